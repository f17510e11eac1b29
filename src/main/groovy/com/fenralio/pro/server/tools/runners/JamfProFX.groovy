/*
 * Runs jamf-pro commands for the JavaFX screens and hands back their output as text. When the
 * tool's config is encrypted and a prompt is asked for, the key is asked for with a PasswordDialog
 * on the JavaFX thread and written to the tool's standard input, where the tool reads it after
 * printing JamfPro.PSW_PROMPT.
 */
package com.fenralio.pro.server.tools.runners

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.scene.PasswordDialog

class JamfProFX {

    static String run(JamfPro jamfPro, String... args) {
        run(jamfPro, args as List, true)
    }

    /**
     * Returns stdout followed by stderr, trimmed; null when the key dialog was cancelled.
     */
    static String run(JamfPro jamfPro, List args, boolean prompt) {
        Process proc = start(jamfPro, args, prompt)
        if (proc == null) return null
        def out = new StringBuilder(), err = new StringBuilder()
        proc.waitForProcessOutput(out, err)
        // The tool echoes its key prompt first; callers only want the answer.
        (out.toString() + err.toString()).replaceFirst(/^${JamfPro.PSW_PROMPT}.*\R?/, '').trim()
    }

    /**
     * Runs in the background and hands each output line, stdout then stderr, to lineHandler on
     * the JavaFX thread.
     */
    static void runConcurrent(JamfPro jamfPro, List args, boolean prompt, Closure lineHandler) {
        Context.runBackground {
            Process proc = start(jamfPro, args, prompt)
            if (proc == null) return
            Thread errThread = Thread.start { proc.err.eachLine { String line -> Context.runUpdate { lineHandler(line) } } }
            proc.in.eachLine { String line -> Context.runUpdate { lineHandler(line) } }
            errThread.join()
            proc.waitFor()
        }
    }

    private static Process start(JamfPro jamfPro, List args, boolean prompt) {
        String key = null
        if (prompt && jamfPro.encrypted) {
            Context.runUpdate {
                PasswordDialog dialog = new PasswordDialog()
                dialog.title = 'Encrypted config'
                dialog.headerText = JamfPro.PSW_PROMPT
                key = dialog.showAndWait().orElse(null)
            }
            if (key == null) return null
        }
        Process proc = jamfPro.concurrent().run(args.collect { it?.toString() } as String[])
        if (key != null) {
            proc.outputStream.withWriter { it.write(key + '\n') }
        } else {
            proc.outputStream.close()
        }
        proc
    }
}
