/*
 * Drives a JavaFX screen that shows Tomcat's state, starts, stops or restarts it, and edits the
 * minimum and maximum memory fields. Each server command and status check calls jamfPro.server,
 * and the exit value of the returned Process decides what the screen shows. The initialize block
 * attaches save callbacks to both fields so that a successful field save enables Apply and Revert.
 * save stores both fields in the background and asks for a restart, and revert reloads them. The
 * status and jamfPro properties must be assigned before initialize's deferred block runs.
 */
package com.fenralio.pro.server.tools.controllers

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.runners.JamfPro
import com.fenralio.pro.server.tools.scene.Banner
import com.fenralio.pro.server.tools.scene.JamfAlert
import com.fenralio.pro.server.tools.scene.JamfAlertType
import com.fenralio.pro.server.tools.scene.JamfConfigField
import com.fenralio.pro.server.tools.scene.JamfConfigTextField
import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j
import javafx.application.Platform
import javafx.concurrent.Task
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox

@Slf4j
@CompileStatic
class TomcatSettingsController {

    StatusController status
    JamfPro jamfPro

    @FXML Pane tomcatButtonsPane
    @FXML JamfConfigTextField minMemory
    @FXML JamfConfigTextField maxMemory
    @FXML Label tomcatStatus
    @FXML Label statusIcon
    @FXML Button restartTomcatButton
    @FXML Button startTomcatButton
    @FXML Button stopTomcatButton
    @FXML VBox alertArea
    @FXML Button applyButton
    @FXML Button revertButton

    /**
     * Holds the worker for the latest start, stop or restart; the next action interrupts it before
     * replacing it.
     */
    Thread thread

    @FXML
    void initialize() {
        Platform.runLater {
            [minMemory, maxMemory].each {
                // The memory fields can be edited only when Server Tools runs escalated; the
                // null-safe operator skips fields that were not injected.
                it?.disable = !Context.isEscalated()
            }

            applyButton.disable = true
            revertButton.disable = true

            updateTomcatStatus()

            // Adds one SaveAction to each field's save list: a successful field save enables Apply
            // and Revert, and a failed one shows its message in the status bar.
            [minMemory, maxMemory]*.jamfConfigField*.saveActions*.add({ String msg, Boolean success ->
                if (success) {
                    applyButton.disable = false
                    revertButton.disable = false
                } else {
                    status.statusText = msg
                }
            } as JamfConfigField.SaveAction)
        }
    }

    @FXML
    restartTomcatAction() {
        tomcatStatus.text = "Restarting"
        tomcatAction "restart"
    }

    @FXML
    startTomcatAction() {
        tomcatStatus.text = "Starting"
        tomcatAction "start"
    }

    @FXML
    stopTomcatAction() {
        tomcatStatus.text = "Stopping"
        tomcatAction "stop"
    }

    void updateTomcatStatus() {
        Platform.runLater {
            // These button states are defaults, shown until the status check below replaces them.
            restartTomcatButton.visible = true
            stopTomcatButton.visible = false
            startTomcatButton.visible = true

            if (!Context.isEscalated()) {
                alertArea.children.add(new Banner(
                    JamfAlertType.WARNING,
                    "Unable to get status",
                    "Run Server Tools as an administrator to edit these settings."
                ))
                // setAll replaces every style class, so any earlier active or inactive marker is
                // removed.
                statusIcon.styleClass.setAll('statusIcon', 'unknown')
                tomcatStatus.text = "Unknown"
                tomcatButtonsPane.disable = true

            } else {

                // An exit value of 0 from the status command counts as running, and any other
                // value as not running; this call is made on the FX thread.
                boolean running = jamfPro.server("status").exitValue() == 0

                tomcatStatus.text = running ? "Running" : "Not Running"
                statusIcon.styleClass.add(running ? 'active' : 'inactive')
                restartTomcatButton.visible =  running
                stopTomcatButton.visible = running
                startTomcatButton.visible = !running

            }
        }
    }

    def tomcatAction(String action) {

        Platform.runLater {
            // Resets the icon to its base class while the command runs.
            statusIcon.styleClass.setAll('statusIcon')
            status.statusText = "${action.capitalize()} Tomcat..."
        }

        // Keeps a reference to the controller so the anonymous Task can reach its fields and
        // methods.
        def controller = this

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Process process = jamfPro.server action
                Platform.runLater {
                    // Reads all of stdout and stderr, capitalizes each, and joins them into one
                    // status message.
                    controller.status.statusText = process.in.text.capitalize() + process.err.text.capitalize()
                }
                if (process.exitValue() == 0) {
                    // On success, updateTomcatStatus checks the state again and posts its own UI
                    // update.
                    controller.updateTomcatStatus()
                } else {
                    Platform.runLater {
                        controller.statusIcon.styleClass.setAll('statusIcon', 'inactive')
                        controller.tomcatStatus.text = "Error"
                    }
                }
                return null
            }
        }

        if (thread) { thread.interrupt() }
        thread = new Thread(task)
        // As a daemon, the worker does not keep the JVM alive after the window closes.
        thread.daemon = true
        thread.start()
    }

    @FXML
    void save() {
        Context.runBackground {

            Platform.runLater {
                [applyButton, revertButton].each { it?.disable = true }
                status.statusText = "Saving..."
            }

            // saved becomes true if any field saves, failed if any fails.
            Boolean saved = false
            Boolean failed = false
            // A failed field re-enables the buttons and shows an error banner, which stays.
            [minMemory, maxMemory].each {
                it?.save({ String msg, Boolean success ->
                    if (success) {
                        saved = true
                        true
                    } else {
                        failed = true
                        Platform.runLater {
                            [applyButton, revertButton].each { it?.disable = false }
                            alertArea.children.setAll new Banner(JamfAlertType.ERROR, "Error", msg)
                        }
                        null
                    }
                })
            }

            // The confirmation appears only when at least one field saved and none failed.
            if (saved && !failed) {
                Platform.runLater {
                    alertArea.children.clear()
                    status.statusText = "Saved"
                    def alert = new JamfAlert(JamfAlertType.INFORMATION)
                    alert.title = "Server Restart Required"
                    alert.headerText = alert.title
                    // stripIndent removes the shared leading spaces from the text block.
                    alert.contentText = '''
                    Tomcat settings have been saved

                    In order for these apply these changes, you will need to restart Tomcat
                    '''.stripIndent()
                    alert.showAndWait()
                }
            }
        }
    }

    @FXML
    void revert() {
        Platform.runLater {
            [minMemory, maxMemory].each {
                // initField reloads each field's value; with nothing pending, both buttons are
                // disabled again.
                it?.initField()
            }
            applyButton.disable = true
            revertButton.disable = true
        }
    }
}
