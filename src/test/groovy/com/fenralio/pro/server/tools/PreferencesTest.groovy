/*
 * Loads the preferences panel, checks the labels it fills from the CLI, and stores a custom binary
 * path and a Tomcat directory.
 */
package com.fenralio.pro.server.tools

import com.fenralio.pro.server.tools.context.Context
import org.junit.Test

import static com.fenralio.pro.server.tools.FxSupport.*

class PreferencesTest {

    @Test
    void 'preferences show the CLI, the versions and store the Tomcat directory'() {
        start()
        Context ctx = new Context(new Properties())
        def controller = load(ctx, 'preferencesPanel.fxml')
        String path = System.getenv('JAMF_PRO_CLI')
        fx {
            assert controller.jamfProCli.text == path
            assert controller.guiVersionLabel.text == '1.0.0'
            assert controller.cliVersionLabel.text == '2.4.0'
            assert controller.titleBarVisibility.value == 'Visible'
            controller.customCliToggle.selected = true
            // Turning on the custom binary stores the current CLI path in the Context preferences
            // under jamf.pro.cli.
            controller.toggleCustomBinary()
        }
        assert ctx.preferences.get('jamf.pro.cli', null) == path
        fx { controller.tomcatDirectory.text = '/opt/tomcat' }
        // The directory is saved without blocking, so the test polls the CLI until the new value
        // reads back.
        await('saved') { cli('config', 'get', '--tomcat-dir') == '/opt/tomcat' }
    }
}
