/*
 * Calls the JamfPro runner directly against the CLI named by JAMF_PRO_CLI. It covers the
 * compatibility check, argument passing, errors turned into exceptions, the encrypted-config
 * message, and a UI update that throws.
 */
package com.fenralio.pro.server.tools

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.runners.JamfPro
import org.junit.Before
import org.junit.Test

import static com.fenralio.pro.server.tools.FxSupport.*

class JamfProTest {
    static final String CLI = System.getenv('JAMF_PRO_CLI')

    @Before
    void reset() { start() }

    @Test
    void 'the CLI check accepts the tool and drops a stale stored path'() {
        // A binary that runs but is not the tool, and a path that does not exist, are both
        // rejected.
        assert JamfPro.isCompatible(CLI)
        assert !JamfPro.isCompatible('/bin/true')
        assert !JamfPro.isCompatible('/no/such/jamf-pro')
        // start() cleared the stored preference, so a null path falls back to the CLI from the
        // environment.
        assert new JamfPro(null).path == CLI
    }

    @Test(timeout = 60000L)
    void 'commands run with their arguments and failures become exceptions'() {
        JamfPro jamfPro = new JamfPro(CLI)
        assert jamfPro.config('get', '--database-host').text.trim() == 'localhost'
        // A 100000-character value checks that a long argument survives the round trip unchanged.
        String longValue = 'x' * 100000
        jamfPro.config('set', '--tomcat-dir', longValue)
        assert jamfPro.config('get', '--tomcat-dir').text.trim() == longValue
        try {
            // An unknown subcommand surfaces as MissingMethodException that names it.
            jamfPro.run('no-such-command')
            assert false
        } catch (MissingMethodException e) {
            assert e.method == 'no-such-command'
        }
        // Writing a key file makes the config encrypted, so a fresh runner's next read fails with
        // the tool's message.
        new File(HOME, '.jamf-pro/key').text = 'secret'
        try {
            new JamfPro(CLI).config('get', '--database-host')
            assert false
        } catch (RuntimeException e) {
            assert e.message == 'Incorrect encryption key used'
        }
    }

    // The timeout makes the test fail if a throwing update leaves its caller blocked. The fx call
    // afterwards shows the JavaFX thread still runs work.
    @Test(timeout = 10000L)
    void 'a failing UI update still releases its caller'() {
        try { Context.runUpdate { throw new IllegalStateException('failed update') } } catch (ignored) { }
        assert fx { true }
    }

    @Test
    void 'the encrypted status is read on a concurrent runner'() {
        new File(HOME, '.jamf-pro').mkdirs()
        new File(HOME, '.jamf-pro/key').text = 'secret'
        assert new JamfPro(CLI).concurrent().encrypted
    }
}
