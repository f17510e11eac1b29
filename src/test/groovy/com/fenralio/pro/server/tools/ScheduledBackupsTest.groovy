/*
 * Writes a backup schedule into the user's crontab through the panel. It runs the command from the
 * cron line, reloads the panel to read the schedule back, and then disables it.
 */
package com.fenralio.pro.server.tools

import com.fenralio.pro.server.tools.context.Context
import org.junit.Test

import java.time.DayOfWeek

import static com.fenralio.pro.server.tools.FxSupport.*

class ScheduledBackupsTest {

    // Reads the current user's crontab as text.
    static String crontab() { ['crontab', '-l'].execute().text }

    @Test
    void 'a schedule is written to cron and read back'() {
        start()
        def controller = load(new Context(new Properties()), 'scheduledBackupsPanel.fxml')
        // The pause lets the panel finish loading before the test checks that opening it alone
        // wrote no entry.
        sleep 500
        assert !crontab().contains('JamfProServerToolsGui') : 'opening the panel created a schedule'
        fx {
            // Index 2 is 3:00, so with PM and Monday the schedule is hour 15 on day 1, giving the
            // line '0 15 * * 1 '.
            controller.backupHour.selectionModel.select(2)
            controller.backupPeriod.selectionModel.select('PM')
            controller.dayCheckBoxes[DayOfWeek.MONDAY].selected = true
            controller.timeChanged()
        }
        await('cron line') { crontab().contains('0 15 * * 1 ') }
        File folder = new File(HOME, 'chosen')
        fx { controller.backupDirectory.text = folder.path }
        await('folder setting') { cli('config', 'get', '--backup-dir') == folder.path }
        def line = crontab().readLines().find { it.endsWith('JamfProServerToolsGui') }
        // Dropping the five cron time fields leaves the command itself. Running it must exit 0 and
        // write a .sql file into the chosen folder.
        assert line.split(' ').drop(5).execute().waitFor() == 0
        assert folder.list().any { it.endsWith('.sql') }
        def reloaded = load(new Context(new Properties()), 'scheduledBackupsPanel.fxml')
        await('folder shown') { reloaded.backupDirectory.text == folder.path }
        fx {
            assert reloaded.backupHour.value == '3:00' && reloaded.backupPeriod.value == 'PM'
            // Only Monday's checkbox is selected after the reload.
            assert reloaded.dayCheckBoxes.findAll { it.value.selected }*.key == [DayOfWeek.MONDAY]
            reloaded.enableScheduledBackups.selected = false
            reloaded.backupsToggled()
        }
        assert !crontab().contains('JamfProServerToolsGui')
    }
}
