package com.fenralio.pro.server.tools.runners

/**
 * A process whose output is read while it runs, so a full pipe can't stall it, and then handed
 * out from memory. Each stream is one object, so a mark and reset on it keeps its bytes for the
 * next reader.
 */
class BufferedProcess extends Process {
    private final Process process
    private final InputStream input
    private final InputStream error

    BufferedProcess(Process process) {
        this.process = process
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        ByteArrayOutputStream err = new ByteArrayOutputStream()
        process.waitForProcessOutput(out, err)
        input = new ByteArrayInputStream(out.toByteArray())
        error = new ByteArrayInputStream(err.toByteArray())
    }

    @Override
    OutputStream getOutputStream() { process.outputStream }

    @Override
    InputStream getInputStream() { input }

    @Override
    InputStream getErrorStream() { error }

    @Override
    int waitFor() { process.waitFor() }

    @Override
    int exitValue() { process.exitValue() }

    @Override
    void destroy() { process.destroy() }
}
