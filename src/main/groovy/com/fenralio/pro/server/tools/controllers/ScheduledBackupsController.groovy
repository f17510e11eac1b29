/*
 * Drives the JavaFX panel that turns a weekly database backup schedule on or off and sets its hour
 * and days. On load, `initialize` builds the day checkboxes, wires every time control to
 * `timeChanged`, and reads any existing schedule back from crontab or from Windows scheduled
 * tasks. Each edit re-creates the schedule through `jamfPro.database('schedules', ...)` with
 * `--force`, and unticking the main checkbox removes it. The schedule is found and replaced
 * through the single name `SCHEDULE_NAME`. An encrypted config, or a user id of 0, locks the whole
 * panel.
 */
package com.fenralio.pro.server.tools.controllers

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.models.Frequency
import com.fenralio.pro.server.tools.models.FrequencyGenerator
import com.fenralio.pro.server.tools.runners.JamfPro
import com.fenralio.pro.server.tools.scene.Banner
import com.fenralio.pro.server.tools.scene.JamfAlertType

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j

import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.regex.Matcher

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.stage.DirectoryChooser

@CompileStatic
@Slf4j
class ScheduledBackupsController implements Initializable {
    /**
     * Used as the schedule name on create and remove, and as the suffix both restore methods
     * search for.
     */
    private static final String SCHEDULE_NAME = "JamfProServerToolsGui"

    /**
     * Holds "1:00" to "12:00", so a selected index plus one is the clock hour, and the Windows
     * restore can select an entry by its text.
     */
    private static final List<String> HOURS = (1..12).collect { "${it}:00" as String }

    JamfPro			jamfPro

    StatusController	status

    @FXML CheckBox enableScheduledBackups
    @FXML VBox		scheduledBackupDetailsPanel
    @FXML ComboBox  backupHour
    @FXML ComboBox  backupPeriod
    @FXML TextField backupDirectory
    @FXML Button chooseBackupDirectoryButton
    @FXML HBox daysPanel
    @FXML VBox alertArea

    /**
     * Filled in `initialize` with insertion order Monday to Sunday; the restore methods tick boxes
     * by looking up a `DayOfWeek` here.
     */
    Map<DayOfWeek, CheckBox> dayCheckBoxes

    @Override
    void initialize(URL url, ResourceBundle resourceBundle) {
        backupHour.items.setAll(HOURS)
        backupPeriod.items.setAll("AM", "PM")

        dayCheckBoxes = [:]

        (1..7).each {
            // `DayOfWeek.of` counts from 1 = MONDAY, so 1..7 lays the boxes out Monday to Sunday.
            DayOfWeek day = DayOfWeek.of(it)
            CheckBox checkBox = new CheckBox()
            checkBox.text = day.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
            checkBox.id = "${day.getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase()}Backup"
            checkBox.onAction = this.&timeChanged
            dayCheckBoxes[day] = checkBox
            daysPanel.children.add(checkBox)
        }

        // Restoring runs before the combo boxes get their handlers, because selecting a value
        // fires their action as a user's choice would.
        if(Context.systemPlatform == 'windows'){
            restoreFromSchtasks()
        } else {
            restoreFromCron()
        }
        [backupHour, backupPeriod]*.setOnAction(this.&timeChanged)

        // Deferred so `jamfPro`, which is set on the controller after loading, is available when
        // the lock check runs.
        Platform.runLater {
            String userid
            if(Context.systemPlatform != 'windows'){
                // On Unix `id -u` prints the numeric user id. On Windows the placeholder "na"
                // never equals 0, so only the encrypted flag can lock the panel there.
                userid = ["id", "-u"].execute().text.trim()
            }
            else {
                userid = "na"
            }
            if(jamfPro.encrypted || userid == "0") {
                scheduledBackupDetailsPanel.disable = true
                enableScheduledBackups.selected = false
                enableScheduledBackups.disable = true
                if(userid == "0") {
                    alertArea.children.add(new Banner(JamfAlertType.WARNING, "Cannot schedule backups", "Run Server Tools as a non-administrator to edit these settings."))
                }
                if(jamfPro.encrypted) {
                    alertArea.children.add(new Banner(JamfAlertType.ERROR, "Error", "Scheduled backups are not supported with an encrypted config"))
                }
            }
            else {
                // Otherwise the details stay editable only while scheduling is enabled.
                scheduledBackupDetailsPanel.disable = !(enableScheduledBackups.selected)
            }
        }
    }

    @FXML
    void backupsToggled(){
        // Ticking the box creates the schedule from the current controls. Unticking it removes the
        // schedule by name.
        String backupStatus = (enableScheduledBackups.selected)?"scheduled":"unscheduled"
        if(enableScheduledBackups.selected)
            timeChanged()
        else
            jamfPro.database('schedules','remove','--schedule-name',SCHEDULE_NAME)
        status.setStatusText("Backups ${backupStatus}")
        scheduledBackupDetailsPanel.disable = !(enableScheduledBackups.selected)
    }

    @FXML
    void handleChooseBackupDirectoryButtonAction() {
        Platform.runLater {
            DirectoryChooser fileChooser = new DirectoryChooser()
            fileChooser.setTitle('Select the backup directory')
            // Cancelling the dialog gives null, so `result` is null and the field keeps its old
            // text.
            File file = fileChooser.showDialog(null)
            String result = file?.getAbsolutePath()
            if (result) {
                backupDirectory.text = result
                def msg = "Set backup directory to ${result}"
                status.setStatusText(msg)
                msg
            }
            else {
                null
            }
        }
    }

    void timeChanged(ActionEvent event = null) {
        // Index 2 ("3:00") gives hour 3, which `FrequencyGenerator` combines with "AM" or "PM"
        // into the hour value used in the schedule.
        int hour = FrequencyGenerator.convertHours(backupHour.selectionModel.selectedIndex + 1, backupPeriod.value as String)
        // Collects only the ticked days; an empty array is passed when none are ticked.
        DayOfWeek[] daySchedule = dayCheckBoxes.findAll { it.value.selected }*.key.toArray() as DayOfWeek[]
        String frequency = FrequencyGenerator.get(hour, daySchedule)

        Platform.runLater {
            Process result = jamfPro.database("schedules",
                "create",
                "--schedule-name",SCHEDULE_NAME,
                "--frequency",frequency,
                "--force")

            // Standard error and standard output are read to the end. Standard output becomes the
            // status line, and any error text becomes a banner. Success clears the earlier
            // banners.
            String err = result.err.text
            String output = result.in.text

            status.setStatusText(output)
            if(err) {
                alertArea.children.add(new Banner(JamfAlertType.ERROR, "Error", err))
            }
            else {
                alertArea.children.clear()
            }
        }
    }

    void restoreFromCron() {
        // Starts from the defaults "1:00" AM, which stay in place when no matching line is found.
        backupHour.selectionModel.select(0)
        backupPeriod.selectionModel.select(0)

        Process cron = ["crontab", "-l"].execute()
        cron.waitFor()
        // Takes the first crontab line ending in the schedule name and splits it on whitespace.
        // For example, "0 14 * * 1,3 cmd JamfProServerToolsGui" gives hour field "14" and day
        // field "1,3".
        String[] out = cron.text.split('\\n').find({ it.endsWith(SCHEDULE_NAME) })?.split()

        // More than five fields means the five cron time fields plus at least one command word
        // exist.
        boolean isAGuiCronSet = (out != null && out.length > 5)
        if (isAGuiCronSet) {
            //Set time
            if(out[1].isInteger()) {
                // Changes the 24-hour value into a 1–12 hour and a period. The hour becomes a list
                // index by subtracting 1.
                Frequency frequency = FrequencyGenerator.convertHours(out[1] as int)
                backupHour.selectionModel.select(frequency.hour - 1)
                backupPeriod.selectionModel.select(frequency.period)
                //Set days if this is one
                try {
                    // Only plain integers are used, so "*" or ranges such as "1-5" tick nothing.
                    // `DayOfWeek` addition wraps modulo 7, so 0 and 7 both give Sunday and "1,3"
                    // ticks Monday and Wednesday.
                    out[4].split(',').findAll({ it.isInteger() }).
                        collect({ DayOfWeek.SUNDAY + (it as int) }).
                        each({
                            dayCheckBoxes[it].selected = true
                            true
                        })
                } catch (DateTimeException e) {
                    log.error(e.message)
                }
            }
        }
        // A matching cron line enables scheduling even when its hour field was not an integer.
        enableScheduledBackups.selected = isAGuiCronSet
        scheduledBackupDetailsPanel.disable = !isAGuiCronSet
    }

    void restoreFromSchtasks() {
        backupHour.selectionModel.select(0)
        backupPeriod.selectionModel.select(0)

        // Maps "MON", "TUE", and so on to their days, matching the upper-case day names in the
        // schtasks listing.
        Map<String,DayOfWeek> days = [:]
        (1..7).collect({ DayOfWeek.of(it) }).
            each { DayOfWeek day -> days[day.getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase()] = day }

        Process schtasks = ['schtasks',
                            '/query',
                            '/fo',
                            'LIST',
                            '/tn',
                            "\\jamf-pro database backup ${SCHEDULE_NAME}",
                            '/v'].execute()
        schtasks.waitFor()
        // `\R` splits on any line break, including the Windows CRLF.
        String[] out = schtasks.text.split('\\R')

        // splitting empty output still yields one empty line
        boolean hasTask = out.any { String line -> line.trim() }
        enableScheduledBackups.selected = hasTask
        scheduledBackupDetailsPanel.disable = !hasTask

        out.each({ String line ->
            switch (line) {
                // "... 03:00:00 PM" yields "3:00" and "PM". The optional leading zero is dropped
                // so the text matches an entry in `HOURS`.
                case ~/^Next Run Time:.+\s0?(\d{1,2}:00):00 ([AP]M)$/:
                    Matcher matcher = Matcher.lastMatcher
                    backupHour.selectionModel.select(matcher.group(1))
                    backupPeriod.selectionModel.select(matcher.group(2))
                    break
                // The day pattern is built from the map keys, so only the seven abbreviations are
                // accepted. `Matcher.lastMatcher` holds the match from the switch case.
                case ~/^Days:\s+((?:(?:${days.keySet().join('|')})(?:,\s?)?)+)/:
                    log.info(Matcher.lastMatcher.group(1))
                    // For example, "MON, WED" splits to "MON" and " WED", and trimming lets both
                    // find their day in the map.
                    Matcher.lastMatcher.group(1).split(',').
                        collect({ String day -> days[day.trim()] }).
                        each({ dayCheckBoxes[it].selected = true })
                    break
            }
        })
    }
}
