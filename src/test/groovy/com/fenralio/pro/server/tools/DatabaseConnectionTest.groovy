/*
 * Loads each database connection panel with a fresh Context after start() has cleared the CLI's
 * home state and the preferences. It then polls its fields, banners and status through await.
 */
package com.fenralio.pro.server.tools

import com.fenralio.pro.server.tools.context.Context
import org.junit.Before
import org.junit.Test

import static com.fenralio.pro.server.tools.FxSupport.*

class DatabaseConnectionTest {

    // Each test begins from a cleared config directory and cleared preferences, so no Tomcat
    // directory is set unless a test sets one.
    @Before
    void reset() { start() }

    @Test
    void 'the server tools connection fields load and test the connection'() {
        def controller = load(new Context(new Properties()), 'serverToolsDBConnectionPanel.fxml')
        await('host') { controller.databaseHost.text == 'localhost' }
        fx { controller.testConnection() }
        await('connected') { controller.connectionStatus.text?.startsWith('Connected to jamfsoftware') }
        assert fx { controller.statusIcon.styleClass.contains('active') }
    }

    @Test
    void 'the Jamf Pro connection reports a missing DataBase xml'() {
        def controller = load(new Context(new Properties()), 'jamfProDBConnectionPanel.fxml')
        // With no Tomcat directory configured, the panel shows this banner and disables every
        // field.
        await('banner') { controller.alertArea.children.any { it.title == 'DATABASE.XML NOT FOUND' } }
        await('disabled') { controller.fields.every { it.disabled } }
    }

    @Test
    void 'the Jamf Pro connection edits DataBase xml and keeps a failed field shown'() {
        // Builds the WEB-INF/xml layout under a temporary directory and points the CLI at it with
        // config set, so the panel reads this file.
        File tomcat = File.createTempDir()
        File xml = new File(tomcat, 'webapps/ROOT/WEB-INF/xml/DataBase.xml')
        xml.parentFile.mkdirs()
        xml.text = '<DataBase><ServerName>localhost</ServerName><ServerPort>3306</ServerPort><DataBaseName>jamfsoftware</DataBaseName>' +
                '<DataBaseUser>jamfsoftware</DataBaseUser><DataBasePassword>jamfsw03</DataBasePassword></DataBase>'
        cli('config', 'set', '--tomcat-dir', tomcat.path)
        def controller = load(new Context(new Properties()), 'jamfProDBConnectionPanel.fxml')
        await('connected') { controller.connectionStatus.text?.startsWith('Connected') }
        fx {
            controller.databaseName.value = 'other'
            controller.databasePort.value = 'not-a-port'
        }
        // saveKeepsError also checks that the banner is still shown half a second later.
        saveKeepsError(controller, 'not a number')
        assert xml.text.contains('<DataBaseName>other</DataBaseName>')
    }
}
