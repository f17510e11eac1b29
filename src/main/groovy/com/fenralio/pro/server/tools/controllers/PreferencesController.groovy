/*
 * Backs a JavaFX preferences view that chooses the Jamf Pro command-line executable, the title bar
 * visibility and a Tomcat directory, and offers restart and run-as-admin actions. The stored
 * "jamf.pro.cli" path, the read-only text field and jamfPro.path are changed together by
 * toggleCustomBinary and changeJamfProCli. initialize reads preferences, so that field must be set
 * before the FXML loader calls it. Escalation starts a new instance through sudo and then exits
 * the current process.
 */
package com.fenralio.pro.server.tools.controllers

import com.fenralio.pro.server.tools.Main
import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.runners.JamfPro
import com.fenralio.pro.server.tools.scene.PasswordDialog
import com.fenralio.pro.server.tools.services.VersionsService

import java.util.prefs.Preferences

import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser

import groovy.util.logging.Slf4j

@Slf4j
class PreferencesController {
    private static final def BUNDLE_NAME = "Jamf Server Tools"
    /**
     * Selection index 0 means visible and 1 means hidden; initialize and titleBarVisibilityChanged
     * both rely on this order.
     */
    private static final def TITLE_BAR_STATES = ["Visible", "Hidden"]
    StatusController status
    Preferences preferences
    JamfPro jamfPro
    String jarPath
    String userId

    @FXML
    VBox view
    @FXML
    TextField jamfProCli
    @FXML
    CheckBox customCliToggle
    @FXML
    HBox jamfProCliBox
    @FXML
    Button escalationButton
    @FXML
    ComboBox titleBarVisibility
    @FXML
    TextField tomcatDirectory

    @FXML
    Label guiVersionLabel
    @FXML
    Label cliVersionLabel

    @FXML
    void initialize() {
        def versionsService = new VersionsService()
        versionsService.jamfPro = jamfPro

        def cliPreference = preferences.get(JamfPro.SYSTEM_PROPERTY, null)
        // False when cmdString() returns null or an empty string.
        def hasCmdInPath = JamfPro.cmdString() as Boolean
        jamfProCli.text = cliPreference ? cliPreference : JamfPro.cmdString()
        jamfProCli.editable = false
        jamfProCli.focusTraversable = false

        // With a default command, the toggle shows whether a custom path is stored. Without one, a
        // custom path is the only choice, so the toggle is forced on and locked.
        if (hasCmdInPath) {
            customCliToggle.selected = cliPreference != null
            jamfProCliBox.disable = cliPreference == null
        } else {
            customCliToggle.selected = true
            customCliToggle.disable = true
        }

        // Windows skips the id lookup and keeps "0", so the escalation button is removed there as
        // well as for root.
        userId = "0"
        if (Context.systemPlatform != "windows") {
            userId = ["id", "-u"].execute().text.trim()
        }

        if (userId == "0") {
            view.children.remove(escalationButton)
        }

        titleBarVisibility.items.setAll(TITLE_BAR_STATES)
        titleBarVisibility.selectionModel.select(Context.hideTitleBar ? 1 : 0)

        guiVersionLabel.text = versionsService.guiVersion
        cliVersionLabel.text = versionsService.cliVersion
    }

    @FXML
    void changeJamfProCli() {
        // runLater discards the closure's value. Only a path that JamfPro.isCompatible accepts is
        // stored; otherwise nothing changes.
        Platform.runLater {
            def fileChooser = new FileChooser()
            fileChooser.setTitle("Select the executable")
            def result = fileChooser.showOpenDialog()?.absolutePath
            if (JamfPro.isCompatible(result)) {
                preferences.put(JamfPro.SYSTEM_PROPERTY, result)
                jamfProCli.text = result
                jamfPro.path = result
                result
            } else {
                null
            }
        }
    }

    @FXML
    void toggleCustomBinary() {
        // Example: turning the toggle off while "/opt/x" is shown removes the preference and falls
        // back to cmdString(). An empty field is treated the same way even when the toggle is on.
        jamfProCliBox.disable = !customCliToggle.isSelected()
        if (customCliToggle.isSelected() && !jamfProCli.text.isEmpty()) {
            preferences.put(JamfPro.SYSTEM_PROPERTY, jamfProCli.text)
            jamfPro.path = jamfProCli.text
        } else {
            preferences.remove(JamfPro.SYSTEM_PROPERTY)
            jamfPro.path = JamfPro.cmdString()
        }
        // The field always ends up showing the path in effect.
        jamfProCli.text = jamfPro.path
    }

    @FXML
    void handleChooseTomcatDirectoryButtonAction() {
        setDirectoryFor(tomcatDirectory)
    }

    @FXML
    void restartAction() {
        Main.instance.relaunch()
    }

    /**
     * Example: ("java", "/a.jar", "123", "501") gives java -jar /a.jar -uid 501 -pid 123. A null
     * or empty killPid leaves out the -pid pair.
     */
    static String[] javaCmd(String javaPath, String jarPath, String killPid, String userId) {
        def script = [javaPath, "-jar", jarPath, "-uid", userId]
        if (killPid != null && !killPid.isEmpty()) {
            script += ["-pid", killPid]
        }
        return script as String[]
    }

    void escalationAction() {
        def dialog = new PasswordDialog()
        dialog.title = "Run as admin"
        dialog.headerText = "Enter your administrator password"
        def result = dialog.showAndWait()

        // Cancelling gives an empty Optional, and nothing happens.
        if (result.isPresent()) {
            String[] cmd = null
            // Relative to the working directory, the first candidate that is an existing
            // executable regular file becomes the whole command.
            def bundle = ["../MacOS/${BUNDLE_NAME}", "../${BUNDLE_NAME}"].collect { path -> new File(path) }
            .find { file -> file.exists() && file.isFile() && file.canExecute() }?.absolutePath
            if (bundle) {
                cmd = [bundle] as String[]
            }
            // Without a bundle launcher, the jar is relaunched through java.
            if (cmd == null) {
                if (jarPath == null) {
                    // Resolved once from this class's code source and kept for later calls.
                    jarPath = getClass().protectionDomain.codeSource.location.toURI().path
                }
                // The parent process id is passed on only when the PPID environment variable is
                // set.
                def killPid = System.getenv("PPID")
                def javaPath = "${System.getProperty("java.home")}/bin/java"
                // Falls back to whatever "java" resolves to on the PATH.
                if (!new File(javaPath).exists()) {
                    javaPath = "java"
                }
                cmd = javaCmd(javaPath, jarPath, killPid, userId)
            }
            log.info("Restarting as admin: ${cmd}")
            // sudo -S reads the password from standard input
            def proc = ["sudo", "-S", *cmd].execute()
            def out = proc.outputStream
            out.write(result.get().bytes)
            // The newline ends the password line that sudo reads.
            out.write(("\n" as char) as byte)
            out.flush()
            // Exits without waiting for the sudo process.
            System.exit(0)
        }
    }

    void setDirectoryFor(TextField textField) {
        Platform.runLater {
            DirectoryChooser fileChooser = new DirectoryChooser()
            fileChooser.setTitle("Select the backup directory")
            // Cancelling yields null, leaving the field and the status text untouched.
            def result = fileChooser.showDialog(null)?.absolutePath
            if (result) {
                textField.text = result
                def message = "Set directory to ${result}"
                status.statusText = message
                message
            } else {
                null
            }
        }
    }

    void titleBarVisibilityChanged() {
        // The choice is saved before the relaunch.
        preferences.putBoolean("jamf.pro.hideTitle", titleBarVisibility.selectionModel.selectedIndex == 1)
        Main.instance.relaunch()
    }
}
