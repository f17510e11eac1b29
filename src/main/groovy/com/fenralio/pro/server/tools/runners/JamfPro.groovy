/*
 * Locates the jamf-pro command-line tool and runs its subcommands as child processes. The
 * executable path comes from the constructor or from discovery via cmdString. The run methods
 * build the argument list, log it with any password masked, and start the process. By default they
 * wait and turn known failure output into exceptions, while concurrent() returns a copy that does
 * not wait. Any undeclared method call becomes a subcommand through methodMissing, and the
 * encryption status is fetched once and cached.
 */
package com.fenralio.pro.server.tools.runners

import com.fenralio.pro.server.tools.context.Context
import groovy.util.logging.Slf4j

import java.security.InvalidParameterException

@Slf4j
class JamfPro {
    public static final String SYSTEM_PROPERTY = "jamf.pro.cli"
    public static final String SYSTEM_ENV = "JAMF_PRO_CLI"
    /**
     * Searched in this order and the first existing executable wins; the first two entries are
     * relative, so they resolve against the working directory logged in findInDefaultPaths.
     */
    public static final List<String> DEFAULT_PATHS = Collections.unmodifiableList([
        "jamf-pro-server-tools/jamf-pro",
        "jamf-pro-server-tools\\jamf-pro.exe",
        "/Library/JSS/Bin/jamf-pro",
        "/usr/local/jss/bin/jamf-pro",
        "/usr/local/jamf/bin/jamf-pro",
        "C:\\Program Files\\JSS\\bin\\jamf-pro.exe"
    ])

    private static final String UNKNOWN_CMD = 'Error: unknown command'

    /**
     * Pins major and minor to 2.4 and accepts any patch number, so "2.4.12" matches and "2.5.0"
     * does not.
     */
    private static final String COMPATIBLE_VERSION = "(2\\.4)\\.\\d+"

    String path
    boolean waitForCompletion

    JamfPro(String path = null) {
        this(path, true)
    }

    private JamfPro(String path, boolean waitForCompletion) {
        // This can still be null when discovery finds nothing; isInstalled then reports false and
        // run throws.
        this.path = path ?: cmdString()
        this.waitForCompletion = waitForCompletion
    }

    JamfPro concurrent() {
        return new JamfPro(this.path, false)
    }

    boolean isInstalled() {
        return this.path
    }

    /**
     * An unknown call such as backup("x") runs "<path> backup x", with the arguments converted to
     * String[].
     */
    Process methodMissing(String name, Object args) {
        return run(name, args as String[])
    }

    static String cmdString() {
        // Precedence is environment variable, then system property, then the PATH lookup, then the
        // fixed default locations.
        System.env.get(SYSTEM_ENV) ?: System.getProperty(SYSTEM_PROPERTY) ?: findInPath() ?: findInDefaultPaths()
    }

    protected static String findInDefaultPaths(List<String> paths = DEFAULT_PATHS) {
        log.info("Working Directory: ${System.getProperty("user.dir")}")
        return paths.find {
            File f = new File(it)
            return f.exists() && f.canExecute()
        }
    }

    protected static String findInPath() {
        List command
        if (Context.systemPlatform == 'windows') {
            command = ['powershell', '-command', '(get-command jamf-pro.exe).Source']
        } else {
            command = ['which', 'jamf-pro']
        }

        try {
            final proc = command.execute()
            // The lookup gets 10 s, as a shell may take seconds to start; on a zero exit status
            // the trimmed stdout is used as the path.
            proc.waitForOrKill(10000)
            if (proc.exitValue() == 0) {
                return proc.text.trim()
            } else {
                return null
            }
        } catch (IOException ignored) {
            return null
        }
    }

    static boolean isCompatible(String path) {
        if (!path) return false

        final file = new File(path)
        if (!file.exists() || !file.canExecute()) return false

        final proc = [path, 'version'].execute()
        proc.waitForOrKill(200)
        final String stdout = proc.in.text ?: ''
        // The Matcher is coerced to boolean by Groovy truth, so a match anywhere in the version
        // output is enough.
        return stdout =~ /Version:\s+${COMPATIBLE_VERSION}/
    }

    Process run(String method, String... args) {
        if (path == null) throw new RuntimeException("path is not set")
        // A null method shifts the arguments, so run(null, "server", "start") becomes
        // run("server", "start").
        if (method == null) {
            if (args.length > 0) {
                return run(args[0], args.drop(1) as String[])
            } else {
                throw new MissingMethodException(method, this.class, args)
            }
        }

        List<String> command = [path, method]
        command.addAll(args)
        // Null arguments are dropped, so callers can pass optional values as null.
        command.removeIf { String c -> c == null }
        if (Context.systemPlatform == 'windows') {
            command = command.collect { '"' + it + '"' }
        }
        // The list's toString looks like "[p, config, password, s3cret]", and the element after
        // "password" becomes "<hidden>" before logging.
        String output = command
            .toString()
            .replaceAll(/password, [^,\]]+/, 'password, <hidden>')

        log.debug("Running command: $output")
        final ProcessBuilder builder = new ProcessBuilder(command)
        // The process is started without a terminal type
        builder.environment().remove("TERM")
        Process process = builder.start()
        // Without waiting, no exit status is checked and the caller owns error handling on the
        // returned process. Waiting reads the output meanwhile, so a full pipe can't stall it.
        if(waitForCompletion) {
            process = new BufferedProcess(process)
            if(process.exitValue() != 0) {
                // Unknown-command output is checked first, then the password failures, then
                // missing MySQL; any other non-zero exit returns the process unchanged.
                if (inputStreamStartWith(process.err, UNKNOWN_CMD)) {
                    throw new MissingMethodException(method, this.class, args)
                }
                if (PasswordError.checkProc(process)) {
                    throw new PasswordError()
                }
                if (MissingMySQLError.checkProc(process)) {
                    throw new MissingMySQLError()
                }
            }
        }
        return process
    }

    Process run(String... args) {
        if(args.length > 0) { return this.run(args[0], args.drop(1) as String[]) }

        throw new InvalidParameterException("Expected at least one parameter")
    }

    //Command specific 'methods'

    Process completion(String... args) {
        return this.run('completion', args)
    }

    Process config(String... args) {
        return this.run('config', args)
    }

    Process database(String ... args) {
        return this.run('database', args)
    }

    Process server(String ... args) {
        return this.run('server', args)
    }

    Process help(String ... args) {
        return this.run('help', args)
    }

    Process version(String ... args) {
        return this.run('version', args)
    }

    private static boolean inputStreamStartWith(InputStream stream, String msg) {
        byte[] message = msg as byte[]
        int errLength = message.length

        // Peeks without consuming: mark and reset leave the bytes for the caller to read later. It
        // returns false when mark is unsupported or not more than the message length is already
        // available.
        if (stream.markSupported() && stream.available() > errLength) {
            stream.mark(errLength)
            byte[] buffer = new byte[errLength]
            stream.read(buffer, 0, errLength)
            stream.reset()
            // Groovy == compares array contents, not identity.
            return buffer == message
        } else {
            return false
        }
    }

    /**
     * Being volatile lets getEncrypted's unlocked fast path see a value published inside the
     * synchronized block.
     */
    private volatile Boolean encryptedCache

    // Evaluated once, on first access
    boolean getEncrypted() {
        Boolean cached = encryptedCache
        if (cached != null) { return cached }

        synchronized (this) {
            if (encryptedCache == null) {
                // Runs "config encrypt status" through the waiting run path, so exitValue is
                // available. The result is true only for exit status 0 with stdout starting with
                // "encrypted".
                encryptedCache = {
                    Process proc = this.config("encrypt", "status")
                    String text = proc.text
                    proc.waitFor() == 0 && text.startsWith("encrypted")
                }()
            } else {
                encryptedCache
            }
        }
    }

    boolean isEncrypted() {
        return this.getEncrypted()
    }

    /**
     * These are matched as prefixes of the process output by inputStreamStartWith.
     */
    static final String PSW_ERROR = "Error: incorrect encryption key used"
    static final String PSW_PROMPT = "Enter the key to encrypt the config file with"
    static final String MYSQL_ERROR = "Error: could not find MySQL binaries in"

    // Custom JamfPro Runtime Exceptions
    class PasswordError extends RuntimeException {
        PasswordError() { super("Incorrect encryption key used") }

        /**
         * A key problem shows up either as the tool prompting on stdout for a key or as the error
         * text on stderr.
         */
        private static boolean checkProc(Process process) { checkStdIn(process) || checkStdErr(process) }
        private static boolean checkStdIn(Process process) { inputStreamStartWith(process.in, PSW_PROMPT) }
        private static boolean checkStdErr(Process process) { inputStreamStartWith(process.err, PSW_ERROR) }
    }

    class MissingMySQLError extends RuntimeException {
        MissingMySQLError() { super("MySQL could not be located") }

        private static boolean checkProc(Process process) { inputStreamStartWith(process.err, MYSQL_ERROR) }
    }
}
