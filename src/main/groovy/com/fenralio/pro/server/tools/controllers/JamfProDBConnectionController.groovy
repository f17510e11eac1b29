/*
 * Edits the database connection settings kept in DataBase.xml under the Tomcat directory and
 * checks whether they connect. On startup it asks the command-line runner for the Tomcat path,
 * then either shows an error banner and disables the input fields, or hides the connection status
 * and runs a test when the install is not encrypted. A save action on any field enables Apply and
 * Revert. save() writes all fields, retests and asks for a Tomcat restart, revert() resets the
 * fields and retests, and each test runs on its own daemon thread that replaces the previous one.
 */
package com.fenralio.pro.server.tools.controllers

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.runners.JamfPro
import com.fenralio.pro.server.tools.runners.JamfProFX
import com.fenralio.pro.server.tools.scene.Banner
import com.fenralio.pro.server.tools.scene.JamfAlert
import com.fenralio.pro.server.tools.scene.JamfAlertType
import com.fenralio.pro.server.tools.scene.JamfConfigField
import com.fenralio.pro.server.tools.scene.JamfConfigFieldFXML

import groovy.transform.CompileStatic

import java.util.concurrent.TimeUnit

import javafx.application.Platform
import javafx.concurrent.Task
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

@CompileStatic
class JamfProDBConnectionController {
    StatusController status
    JamfPro jamfPro

    @FXML
    JamfConfigFieldFXML<String> databaseHost

    @FXML
    JamfConfigFieldFXML<String> databasePort

    @FXML
    JamfConfigFieldFXML<String> databaseName

    @FXML
    JamfConfigFieldFXML<String> databaseUser

    @FXML
    JamfConfigFieldFXML<String> databasePassword

    @FXML
    HBox connectionBox

    @FXML
    VBox alertArea

    @FXML
    Label connectionStatus

    @FXML
    Label statusIcon

    @FXML
    Button applyButton

    @FXML
    Button revertButton

    /**
     * Filled in initialize() in the order host, port, name, user, password, so the bulk save,
     * reset and disable calls reach every field.
     */
    JamfConfigFieldFXML[] fields

    /**
     * Most recent connection-test thread, kept so a newer test can interrupt it.
     */
    Thread thread

    @FXML
    void initialize() {
        fields = [databaseHost, databasePort, databaseName, databaseUser, databasePassword]
        // Both buttons stay disabled until some field reports a save action.
        [applyButton, revertButton]*.disable = true

        // Each field gets a save action that enables both buttons whatever the message or success
        // flag.
        fields*.jamfConfigField*.saveActions*.add({
            String msg, Boolean success ->
                [applyButton, revertButton].each { it.disable = false }
        } as JamfConfigField.SaveAction)

        Context.runBackground {
            // The path comes from the CLI's config output, and DataBase.xml is resolved under its
            // webapps/ROOT/WEB-INF/xml folder.
            String tomcatPath = JamfProFX.run(jamfPro, "config", "get", "--tomcat-dir")
            File databaseXML = new File(tomcatPath, "webapps/ROOT/WEB-INF/xml/DataBase.xml")

            if (!databaseXML.exists() || !databaseXML.isFile()) {
                Context.runUpdate { alertArea.children.setAll(
                        new Banner(JamfAlertType.ERROR, "DataBase.xml not found",
                                "The DataBase.xml file must reside in the following location:\n" +
                                        "\t" + databaseXML.path)
                ) }

            } else if (!databaseXML.canRead()) {
                Context.runUpdate { alertArea.children.setAll(
                        new Banner(JamfAlertType.ERROR, "Can't read from DataBase.xml",
                                "The DataBase.xml file must have read write permissions to edit for this user:\n" +
                                        "\t" + databaseXML.path)
                ) }
            } else if (!databaseXML.canWrite()) {
                Context.runUpdate { alertArea.children.setAll(
                        new Banner(JamfAlertType.ERROR, "Can't write to DataBase.xml",
                                "The DataBase.xml file must have read write permissions to edit for this user:\n" +
                                        "\t" + databaseXML.path)
                ) }
            } else {
                // Only this fully readable and writable case returns early; every error branch
                // falls through and disables the fields. The status box stays hidden until
                // testConnection() shows it.
                Context.runUpdate { connectionBox.visible = false }

                // Encrypted installs get no automatic test on load.
                if (!jamfPro.encrypted) {
                    testConnection()
                }

                return
            }

            Context.runUpdate { (fields as TextField[]).each { it.disable = true } }
        }

    }

    @FXML
    void testConnection() {
        Platform.runLater {
            connectionBox.visible = true
            // Resetting the style classes removes any active or inactive class left by the last
            // test before the new result arrives.
            statusIcon.styleClass.setAll("statusIcon")
        }

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Values are read when the task runs, so the test uses whatever the fields hold at
                // that moment.
                List flags = ["--host",
                              databaseHost.value,
                              "--port",
                              databasePort.value,
                              "--database",
                              databaseName.value,
                              "--user",
                              databaseUser.value,
                              "--password",
                              databasePassword.value]

                String statusText = null

                if (jamfPro.encrypted) {
                    // The encrypted path prepends the database subcommand and takes the text that
                    // JamfProFX.run returns.
                    flags.addAll(0, "database", "test-connection")
                    statusText = JamfProFX.run(jamfPro, flags.toArray() as String[])
                } else {
                    flags.add(0, "test-connection")
                    Process proc = jamfPro.concurrent().database(flags.toArray() as String[])
                    // Unencrypted tests wait at most one second. Output is stdout followed by
                    // stderr, and a slower process is reported as host:port not responding.
                    if (proc.waitFor(1, TimeUnit.SECONDS)) {
                        statusText = proc.inputStream.text + proc.errorStream.text
                    } else {
                        proc.destroy()
                        statusText = "Error: ${databaseHost.value}:${databasePort.value} was not responding"
                    }
                }

                Platform.runLater {
                    // Null is only possible when JamfProFX.run returned null, and then the label
                    // is left unchanged.
                    if (statusText == null) {
                        return
                    }

                    // Replaces the server-not-running message with one that points to MySQL
                    // Settings, keeping the Error prefix so it still counts as a failure below.
                    if (statusText.startsWith("Error: database server not running.")) {
                        statusText = "Error: database server not running. To start it go to 'MySQL Settings'"
                    }

                    if (statusText.startsWith("Error: ")) {
                        // drop the "Error: " prefix
                        connectionStatus.text = statusText[7..-1]
                        statusIcon.styleClass.add("inactive")
                    } else {
                        connectionStatus.text = statusText
                        statusIcon.styleClass.add("active")
                    }
                }

                return null
            }
        }

        if (thread != null)
            thread.interrupt()

        thread = new Thread(task)
        // Daemon, so a hung test thread does not keep the JVM alive.
        thread.daemon = true
        thread.start()
    }

    @FXML
    void save() {
        Context.runBackground {
            Platform.runLater {
                [applyButton, revertButton].each { it.disable = true }
                status.setStatusText("Saving...")
            }

            // Set when any field's save callback reports success or failure. A failure shows a
            // banner and re-enables the buttons, and keeps that banner from being cleared below.
            Boolean saved = false
            Boolean failed = false

            fields*.save {
                String msg, Boolean success ->
                    if (success) {
                        saved = true
                    } else {
                        failed = true
                        Platform.runLater {
                            [applyButton, revertButton].each { it.disable = false }
                            alertArea.children.setAll(
                                    new Banner(JamfAlertType.ERROR, "Error", msg)
                            )
                        }
                    }
            }

            // Checked after the save calls return, so only callbacks made before then count.
            if (saved && !failed) {
                if (!jamfPro.encrypted) {
                    // Called from the background thread, and testConnection() sends its UI changes
                    // through Platform.runLater.
                    testConnection()
                }

                Platform.runLater {
                    alertArea.children.clear()

                    status.setStatusText("Saved")

                    JamfAlert alert = new JamfAlert(JamfAlertType.INFORMATION)
                    alert.title = "Server Restart Required"
                    alert.headerText = alert.title
                    // stripIndent removes the shared leading whitespace of the triple-quoted text.
                    alert.contentText = """
                    Database connection settings have been saved

                    In order for these apply these changes, you will need to restart Tomcat
                    """.stripIndent()
                    alert.showAndWait()
                }
            }
        }
    }

    @FXML
    void revert() {
        Platform.runLater {
            // Resets the fields first, then disables the buttons and retests so the status matches
            // the reset values.
            fields*.initField()
            [applyButton, revertButton].each { it.disable = true }
            testConnection()
        }
    }
}
