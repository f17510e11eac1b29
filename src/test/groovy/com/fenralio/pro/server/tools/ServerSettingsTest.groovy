/*
 * Checks the Tomcat and MySQL settings panels against values set through the CLI, including saves
 * where one field is invalid. It then walks ConvertToInnodbService through its statuses by
 * changing server state and config between calls.
 */
package com.fenralio.pro.server.tools

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.services.ConvertToInnodbService
import org.junit.Before
import org.junit.Test

import java.sql.DriverManager

import static com.fenralio.pro.server.tools.FxSupport.*

class ServerSettingsTest {

    @Before
    void reset() { start() }

    @Test
    void 'Tomcat settings show the service status and start it'() {
        // Set before the panel loads, so it is the value the panel reads.
        cli('server', 'config', 'set', '--max-memory', '2048m')
        def controller = load(new Context(new Properties()), 'tomcatSettingsPanel.fxml')
        await('status') { controller.tomcatStatus.text == 'Not Running' }
        await('memory') { controller.maxMemory.text == '2048m' }
        fx { controller.startTomcatAction() }
        await('running') { controller.tomcatStatus.text == 'Running' }
        assert cli('server', 'status') == 'Tomcat is running'
        fx {
            controller.minMemory.value = '512m'
            controller.maxMemory.value = 'lots'
        }
        // The invalid memory value is quoted in the banner. The status bar does not read Saved,
        // and the stored maximum stays 2048m.
        saveKeepsError(controller, "'lots'")
        assert fx { controller.status.statusBarLabel.text } != 'Saved'
        assert cli('server', 'config', 'get', '--max-memory') == '2048m'
    }

    @Test
    void 'MySQL settings show the status and keep a failed field shown'() {
        cli('database', 'config', 'set', '--max-connections', '151')
        def controller = load(new Context(new Properties()), 'mySqlSettingsPanel.fxml')
        await('status') { controller.mySqlStatus.text == 'Running' }
        await('field') { controller.maxConnectionsField.text == '151' }
        fx {
            controller.maxConnectionsField.value = '300'
            controller.keyBufferSizeField.value = 'lots'
        }
        saveKeepsError(controller, 'not a number')
        // The valid field is saved even though key buffer size fails, as the CLI read shows.
        assert cli('database', 'config', 'get', '--max-connections') == '300'
    }

    @Test
    void 'Convert to InnoDB converts the tables of a local MariaDB'() {
        // A MyISAM table whose name contains a space gives the service one table to convert and
        // exercises its identifier quoting.
        DriverManager.getConnection('jdbc:mariadb://localhost:3306/jamfsoftware', 'jamfsoftware', 'jamfsw03').withCloseable {
            it.createStatement().execute('DROP TABLE IF EXISTS `old table`')
            it.createStatement().execute('CREATE TABLE `old table` (id INT) ENGINE=MyISAM')
        }
        def service = new ConvertToInnodbService(jamfPro: Context.jamfPro)
        // NOT_ROOT is checked before everything else, so this passes only when
        // Context.isEscalated() is true.
        assert service.status == ConvertToInnodbService.Status.READY
        service.runConversion()
        assert service.status == ConvertToInnodbService.Status.COMPLETE
        cli('server', 'start')
        assert service.status == ConvertToInnodbService.Status.TOMCAT_RUNNING
        // The server is stopped before the host changes, so TOMCAT_RUNNING, which is checked
        // earlier, cannot mask REMOTE_DATABASE.
        cli('server', 'stop')
        cli('config', 'set', '--database-host', 'db.example.com')
        assert service.status == ConvertToInnodbService.Status.REMOTE_DATABASE
        // The host is set back to localhost before the password changes, so the wrong password
        // reaches the connection attempt and gives NO_CONNECTION.
        cli('config', 'set', '--database-host', 'localhost')
        cli('config', 'set', '--database-password', 'wrong')
        assert service.status == ConvertToInnodbService.Status.NO_CONNECTION
    }
}
