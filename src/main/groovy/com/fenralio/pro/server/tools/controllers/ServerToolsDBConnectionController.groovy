/*
 * Lets the user edit database settings and shows whether that database can be reached. On load,
 * each of the five database fields gets a save callback, and unless the settings are encrypted a
 * connection test runs at once and after every successful save. Each test runs on a background
 * thread and passes its text back to the JavaFX thread for the label and icon.
 */
package com.fenralio.pro.server.tools.controllers

import com.fenralio.pro.server.tools.runners.JamfPro
import com.fenralio.pro.server.tools.runners.JamfProFX
import com.fenralio.pro.server.tools.scene.JamfConfigField
import com.fenralio.pro.server.tools.scene.JamfConfigFieldFXML

import groovy.transform.CompileStatic

import java.util.concurrent.TimeUnit

import javafx.application.Platform
import javafx.concurrent.Task
import javafx.fxml.FXML
import javafx.scene.control.Label
import javafx.scene.layout.HBox

@CompileStatic
class ServerToolsDBConnectionController {

    StatusController status
    JamfPro jamfPro

    @FXML JamfConfigFieldFXML databaseHost
    @FXML JamfConfigFieldFXML databasePort
    @FXML JamfConfigFieldFXML databaseName
    @FXML JamfConfigFieldFXML databaseUser
    @FXML JamfConfigFieldFXML databasePassword

    @FXML HBox connectionBox
    @FXML Label connectionStatus
    @FXML Label statusIcon

    /**
     * Thread of the latest test, interrupted when a new test starts.
     */
    Thread thread

    @FXML void initialize() {
        Platform.runLater {
            connectionBox.visible = false
            // register a save action on every database field
            [databaseHost, databasePort, databaseName, databaseUser, databasePassword]*.jamfConfigField*.saveActions*.add({ String msg, Boolean success ->
                if (success) {
                    status.statusText = 'Changes saved to settings file'
                    if (!jamfPro.encrypted) testConnection()
                } else {
                    // A failure returns its message to the save action's caller, while success
                    // falls through to null.
                    status.statusText = msg
                    return msg
                }
                null
            } as JamfConfigField.SaveAction)
            if (!jamfPro.encrypted) testConnection()
        }
    }

    @FXML void testConnection() {
        Platform.runLater {
            connectionBox.visible = true
            // setAll drops the previous 'active' or 'inactive' class, so the icon shows neither
            // until this test reports.
            statusIcon.styleClass.setAll('statusIcon')
        }
        def task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                String statusText = null
                if (jamfPro.encrypted) {
                    statusText = JamfProFX.run(jamfPro, 'database', 'test-connection')
                } else {
                    Process proc = jamfPro.concurrent().database('test-connection')
                    // Waits at most one second; if the process has not exited by then, a timeout
                    // message built from the host and port fields is shown.
                    if (proc.waitFor(1, TimeUnit.SECONDS)) {
                        // Output and error text are joined so a message from either stream reaches
                        // the label.
                        statusText = proc.inputStream.text + proc.errorStream.text
                    } else {
                        proc.destroy()
                        statusText = "Error: ${databaseHost.value}:${databasePort.value} was not responding"
                    }
                }
                Platform.runLater {
                    if (statusText == null) return
                    if (statusText.startsWith('Error: database server not running.')) {
                        statusText = 'Error: database server not running. To start it go to \'MySQL Settings\''
                    }
                    // For example 'Error: Access denied' shows 'Access denied' with the inactive
                    // icon; any other text counts as success.
                    if (statusText.startsWith('Error: ')) {
                        // drop the 'Error: ' prefix
                        connectionStatus.text = statusText[7..-1]
                        statusIcon.styleClass.add('inactive')
                    } else {
                        connectionStatus.text = statusText
                        statusIcon.styleClass.add('active')
                    }
                }
                return null
            }
        }
        if (thread) thread.interrupt()
        thread = new Thread(task)
        // A daemon thread does not keep the application running if a test hangs.
        thread.daemon = true
        thread.start()
    }
}
