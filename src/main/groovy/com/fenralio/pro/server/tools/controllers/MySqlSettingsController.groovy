/*
 * Provides a JavaFX screen for managing the MySQL server and its settings. It covers starting,
 * stopping and restarting the server, editing its configuration fields, and running a one-time
 * InnoDB conversion. Long-running work runs off the FX thread, through Context.runBackground or a
 * daemon Thread. Every widget change is posted back with Platform.runLater. updateMySqlStatus is
 * the single place that rebuilds the server panel, and it is called on load, whenever the view
 * becomes visible, and after a successful action. The conversion panel is driven only by passing a
 * Status to updateConvertToInnodbStatus.
 */
package com.fenralio.pro.server.tools.controllers

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.runners.JamfPro
import com.fenralio.pro.server.tools.runners.JamfProFX
import com.fenralio.pro.server.tools.scene.Banner
import com.fenralio.pro.server.tools.scene.ConvertToInnodbDialog
import com.fenralio.pro.server.tools.scene.JamfAlert
import com.fenralio.pro.server.tools.scene.JamfAlertType
import com.fenralio.pro.server.tools.scene.JamfConfigCheckBox
import com.fenralio.pro.server.tools.scene.JamfConfigField
import com.fenralio.pro.server.tools.scene.JamfConfigFieldFXML
import com.fenralio.pro.server.tools.scene.JamfConfigTextField
import com.fenralio.pro.server.tools.services.ConvertToInnodbService
import com.fenralio.pro.server.tools.services.ConvertToInnodbService.Status

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Task
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox

/**
 * A class for configuring and maintaining the locally-installed MySQL database
 */
class MySqlSettingsController {
    /**
     * Status bar that receives progress and command output messages from MySQL actions and saves.
     */
    StatusController status
    /**
     * Read by initialize, which hands it to the conversion service, so it must be set before
     * initialize runs.
     */
    JamfPro jamfPro
    // Services
    ConvertToInnodbService convertToInnodbService
    // FXML - View
    @FXML VBox view
    // FXML - MySQL Inputs
    @FXML Pane mysqlInputsPane
    /**
     * Disabled together with the inputs pane unless the tools run with escalated rights.
     */
    @FXML Pane mysqlButtonsPane
    @FXML JamfConfigTextField maxAllowedPacketField
    @FXML JamfConfigTextField maxConnectionsField
    @FXML JamfConfigTextField maxBinaryLogSizeField
    @FXML JamfConfigTextField flushBinaryLogsField
    @FXML JamfConfigTextField keyBufferSizeField
    @FXML JamfConfigTextField bufferPoolSizeField
    @FXML JamfConfigTextField flushLogAtTrxCommitField
    @FXML JamfConfigCheckBox filePerTableField
    // FXML - MySQL Status
    @FXML Label mySqlStatus
    @FXML Label statusIcon
    @FXML Button restartMySqlButton
    @FXML Button startMySqlButton
    @FXML Button stopMySqlButton
	// FXML - Convert to InnoDB
    @FXML Label convertToInnodbStatusIcon
    @FXML Label convertToInnodbStatusText
    /**
     * Detached from the view for terminal states such as COMPLETE, after which it is not shown
     * again for this view instance.
     */
    @FXML Pane convertToInnodbButtonsPane
    @FXML Button convertToInnodbButton
    @FXML Button refreshInnodbStatusButton
    // FXML - MySQL
    @FXML VBox alertArea
    @FXML Button applyButton
    @FXML Button revertButton

    // Background thread running the current MySQL action
    Thread thread
    /**
     * Editable settings shared by initialize, save and revert; every field is handled the same
     * way, so adding a field here enrolls it in all three.
     */
    JamfConfigFieldFXML[] fields

    @FXML
    void initialize() {
        // Setup fields
        fields = [
            maxAllowedPacketField,
            maxConnectionsField,
            maxBinaryLogSizeField,
            flushBinaryLogsField,
            keyBufferSizeField,
            bufferPoolSizeField,
            flushLogAtTrxCommitField,
            filePerTableField
        ] as JamfConfigFieldFXML[]

		// Initialize services
		convertToInnodbService = new ConvertToInnodbService()
		// The service needs the Jamf Pro runner before any status is read from it, which happens
		// in the background block below.
		convertToInnodbService.jamfPro = jamfPro

        // Fills in the server panel once at load; the visibility listener below refreshes it
        // later.
        updateMySqlStatus()

        // Apply and Revert stay disabled until some field reports a successful change.
        applyButton.disable = true
        revertButton.disable = true
        // Each field gets the same save action: success enables Apply and Revert, failure pushes
        // the message to the status bar.
        fields*.jamfConfigField*.saveActions*.add({ String msg, Boolean success ->
            if (success) {
                applyButton.disable = false
                revertButton.disable = false
                return false
            }
            status.setStatusText(msg)
            return msg
        } as JamfConfigField.SaveAction)

        // Update MySql status when displayed
        view.visibleProperty().addListener({ ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue ->
            if (newValue) {
                updateMySqlStatus()
            }
        } as ChangeListener)

		// Shows CHECKING first, then reads the real status off the FX thread and shows it.
		Context.runBackground {
			updateConvertToInnodbStatus(Status.CHECKING)
			updateConvertToInnodbStatus(convertToInnodbService.status)
		}
    }

    /**
     * Restart MySQL from the command line
     */
    @FXML
    def restartMySqlAction() {
        mySqlStatus.text = 'Restarting'
        mySqlAction('restart')
    }

    /**
     * Start MySQL from the command line
     */
    @FXML
    def startMySqlAction() {
        mySqlStatus.text = 'Starting'
        mySqlAction('start')
    }

    /**
     * Stop MySQL from the command line
     */
    @FXML
    def stopMySqlAction() {
        mySqlStatus.text = 'Stopping'
        mySqlAction('stop')
    }

	/**
	 * Asks for confirmation and then converts the database in a background thread
	 */
	@FXML
	def convertToInnodbAction() {
        ConvertToInnodbDialog dialog = new ConvertToInnodbDialog(convertToInnodbService.status)

        Optional result = dialog.showAndWait()
        // Only a YES answer starts anything; any other button leaves the database untouched.
        if (result.get() == ButtonType.YES) {
            return Context.runBackground {
                updateConvertToInnodbStatus(Status.CHECKING)
                // Status is read again after confirmation, so conversion runs only if the database
                // is still READY at this moment.
                if (convertToInnodbService.status == Status.READY) {
                    updateConvertToInnodbStatus(Status.CONVERTING)
                    convertToInnodbService.runConversion()
                }
                // The status is re-read after conversion instead of assuming COMPLETE, so a failed
                // run shows whatever state the service reports.
                updateConvertToInnodbStatus(Status.CHECKING)
                updateConvertToInnodbStatus(convertToInnodbService.status)
            }
        }
	}

	/**
	 * Refresh the ConvertToInnoDB status
	 */
	@FXML
	def refreshInnodbStatusAction() {
		// Same CHECKING-then-actual sequence as at load, so both buttons stay disabled while the
		// check runs.
		return Context.runBackground {
			updateConvertToInnodbStatus(Status.CHECKING)
			updateConvertToInnodbStatus(convertToInnodbService.status)
		}
	}

    /**
     * Updates the MySQL status element and limits button availablity according to the status
     */
    void updateMySqlStatus() {
        // The status queries run in the background; only their results reach the UI thread.
        Context.runBackground {
            boolean local = Context.isEscalated() && isMysqlLocallyConfigured()
            boolean mySqlRunning = local && jamfPro.database('status').exitValue() == 0
            // Initialize the state of the UI
            Platform.runLater {
                // Defaults for the early-return cases: restart and start shown, stop hidden, status
                // Unknown and inputs disabled.
                restartMySqlButton.visible = true
                stopMySqlButton.visible = false
                startMySqlButton.visible = true

                // Disable the inputs by default
                alertArea.children.clear()
                statusIcon.styleClass.setAll('statusIcon','unknown')
                mySqlStatus.text = 'Unknown'
                mysqlInputsPane.disable = true
                mysqlButtonsPane.disable = true

                // Editing requires administrator rights
                if (!Context.isEscalated()) {
                    // Returns before re-enabling the panes, so without escalation the inputs stay
                    // disabled and only the warning banner shows.
                    return alertArea.children.add(new Banner(JamfAlertType.WARNING, 'Unable to edit', 'Run Server Tools as an administrator to edit these settings.'))
                }
                mysqlInputsPane.disable = false
                mysqlButtonsPane.disable = false

                // The database can only be managed locally.
                if (!local) {
                    // The panes are already enabled here, so settings stay editable for a remote host;
                    // only the live status is skipped.
                    return alertArea.children.add(new Banner(JamfAlertType.WARNING, 'Unable to get status', 'Only local MySQL servers can be managed.'))
                }

                // Style the icon by the queried MySQL status
                mySqlStatus.text = (mySqlRunning ? 'Running' : 'Not Running')
                statusIcon.styleClass.setAll('statusIcon', (mySqlRunning ? 'active' : 'inactive'))

                // Show only the relevant buttons to the current status
                restartMySqlButton.visible = mySqlRunning
                stopMySqlButton.visible = mySqlRunning
                startMySqlButton.visible = !mySqlRunning
            }
        }
    }

    /**
     * Runs the specified action on the MySQL database
     *
     * @param action - The action to run
     */
    def mySqlAction(String action) {
        // Indicate that a MySQL action has been submitted
        Platform.runLater {
            // Drops the state class so the icon shows no running or stopped colour while the
            // action is pending.
            statusIcon.styleClass.setAll('statusIcon')
            // For 'restart' this shows "Restart MySQL database...".
            status.setStatusText("${action.capitalize()} MySQL database...")
        }

        // Setup a new Task to run the action in a background thread
        MySqlSettingsController controller = this
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Process results = jamfPro.database(action)

                Platform.runLater {
                    // Show the output of the command
                    controller.status.setStatusText(results.in.text.capitalize() + results.err.text.capitalize())
                }

                // Check to see if the action succeeded
                if (results.exitValue() == 0) {
                    // On success the whole panel is rebuilt from a fresh status query rather than
                    // guessed from the action name.
                    controller.updateMySqlStatus()
                } else {
                    // Set the MySQL status label to reflect errored state
                    Platform.runLater {
                        controller.statusIcon.styleClass.setAll('statusIcon', 'inactive')
                        controller.mySqlStatus.text = 'Error'
                    }
                }
                return null
            }
        }

        // Cancel thread before replacing it to keep things clean
        if (thread != null) {
            // Only one action thread is tracked, and starting a new action interrupts the previous
            // one.
            thread.interrupt()
        }

        // Start the background thread
        thread = new Thread(task)
        // As a daemon, the thread does not keep the JVM alive if the application exits during a
        // slow command.
        thread.daemon = true
        thread.start()
    }

	/**
	 * Shows the given ConvertToInnoDB status and sets the button availability accordingly
	 */
	public void updateConvertToInnodbStatus(Object status) {
		// A value matching none of these cases leaves the panel unchanged.
		switch (status) {
			case Status.COMPLETE:
				setConvertToInnodbStatus(
					'\u2714',
					'Complete',
					'complete',
					true, // disable convert button
					true, // disable refresh button
					true // hide the buttons because they won't be used anymore
				)
				break
			// No conversion is allowed without admin rights, and the buttons pane is removed, so
			// Refresh cannot be reached either.
			case Status.NOT_ROOT:
				setConvertToInnodbStatus(
						'?',
						'Unknown - Run Server Tools as admin',
						'unknown',
						true, // disable convert button
						false, // enable refresh button
						true // hide buttons
				)
				break
			case Status.NO_CONNECTION:
				setConvertToInnodbStatus(
						'?',
						'Unknown - Cannot connect to database',
						'unknown',
						true, // disable convert button
						false, // enable refresh button
						false // show buttons
				)
				break
			case Status.REMOTE_DATABASE:
				setConvertToInnodbStatus(
					'\u2718',
					'Not Ready - Remote conversions not supported',
					'incomplete',
					true, // disable convert button
					false, // enable refresh button
					false // show buttons
				)
				break
			case Status.TOMCAT_RUNNING:
				setConvertToInnodbStatus(
					'\u2718',
					'Not Ready - Please stop Tomcat',
					'incomplete',
					true, // disable convert button
					false, // enable refresh button
					false // show buttons
				)
				break
			case Status.READY:
				setConvertToInnodbStatus(
					'\u2718',
					'Ready to convert',
					'incomplete',
					false, // enable convert button
					false, // enable refresh button
					false // show buttons
				)
				break
			case Status.CONVERTING:
				// CONVERTING and CHECKING disable both buttons so no second check or conversion
				// can start while one is in progress.
				setConvertToInnodbStatus(
					' ',
					'Converting... (this could take some time)',
					'',
					true, // disable convert button
					true, // disable refresh button
					false // show buttons
				)
				break
			case Status.CHECKING:
				setConvertToInnodbStatus(
					' ',
					'Checking status...',
					'',
					true, // disable convert button
					true, // disable refresh button
					false // show buttons
				)
				break
		}
	}

	public void setConvertToInnodbStatus(String icon, String text, String style, boolean disableConvert, boolean disableRefresh, boolean removeButtons) {
		// All widget changes are posted to the FX thread, so this can be called from the
		// background blocks above.
		Platform.runLater {
			convertToInnodbStatusIcon.text = icon
			convertToInnodbStatusText.text = text
			convertToInnodbStatusIcon.styleClass.setAll('convertToInnodbStatus', style)
			convertToInnodbButton.disable = disableConvert
			refreshInnodbStatusButton.disable = disableRefresh
			if (removeButtons) {
				// Removing a pane that is already detached does nothing, so repeated terminal
				// states are harmless.
				view.children.remove(convertToInnodbButtonsPane)
			}
		}
	}

    /**
     * Checks whether the configured MySQL server is local
     *
     * @return True if the configured database is local, false otherwise
     */
    boolean isMysqlLocallyConfigured() {
        // Get the configured mysql database host
        String host = JamfProFX.run(jamfPro, 'config', 'get', '--database-host').trim()

        return isLocalhost(host)
    }

    /**
     * Checks whether the specified host is "localhost" or the IP of the local host
     *
     * @param host - The hostname to be checked
     *
     * @return True if the host is the local host
     */
    static boolean isLocalhost(String host) {
        return (['localhost', '127.0.0.1'].any { it == host })
    }

    /**
     * Saves all of the fields on this page
     *
     * Each failing field is reported in the alert area.
     */
    @FXML
    void save() {
        Context.runBackground {
            // Default state for Saving
            Platform.runLater {
				// Buttons are disabled right away to stop a second save while this one runs.
				[applyButton, revertButton].each { it?.disable = true }
                status.setStatusText('Saving...')
            }

            // Store saving status
            Boolean saved = false
            Boolean failed = false

            // saved becomes true if any field succeeds, failed if any fails. Each failure
            // replaces the alert area, so only the last error message stays visible.
            fields*.save({ String msg, Boolean success ->
                // Save Action - Report Failure
                if (success) {
                    saved = true
                    return true
                }
                // Re-enable the buttons and show the error
                failed = true
                Platform.runLater {
					[applyButton, revertButton].each { it?.disable = false }
                    alertArea.children.setAll( new Banner(JamfAlertType.ERROR, 'Error', msg))
                }
            })
            // The confirmation appears only when at least one field saved and none failed.
            if (saved && !failed) {
                Platform.runLater {
                    alertArea.children.clear()

                    status.setStatusText('Saved')
                    JamfAlert confirmation = new JamfAlert(JamfAlertType.INFORMATION)
                    confirmation.title = 'Database Restart Required'
                    confirmation.headerText = confirmation.title
                    // stripIndent removes the shared leading whitespace so the dialog text is not
                    // indented by the source layout.
                    confirmation.contentText = '''
                    MySQL settings have been saved

                    In order for these apply these changes, you will need to restart MySQL
                    '''.stripIndent()
                    confirmation.showAndWait()
                }
            }
        }
    }

    /**
     * Reverts any changes the user has made to the fields on the page
     */
    @FXML
    void revert() {
        Platform.runLater {
            // Re-initializing each field restores its stored value. Apply and Revert are then
            // disabled until a field reports a new change.
            fields?.each({ it?.initField() })
            applyButton.disable = true
            revertButton.disable = true
        }
    }
}
