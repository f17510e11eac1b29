/*
 * Drives the Backup & Restore tab: file and directory choosers pick paths, which become argument
 * lists passed to JamfProFX.runConcurrent with the shared jamfPro instance. Output lines from
 * those runs come back through printProgressLine, which posts them to the status controller on the
 * JavaFX thread. The omit-encryption-key checkbox adds a flag to the backup arguments and also
 * toggles a warning pane and a status message. Both jamfPro and status are assigned from outside
 * and must be set before any handler runs.
 */
package com.fenralio.pro.server.tools.controllers

import com.fenralio.pro.server.tools.runners.JamfPro
import com.fenralio.pro.server.tools.runners.JamfProFX

import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.CheckBox
import javafx.scene.control.Tooltip
import javafx.scene.layout.Pane
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser

/**
 * The Backup & Restore tab controller.
 */
class BackupAndRestoreController {
	/**
	 * A reference to the {@link JamfPro} instance that will be used to interact with the Jamf Server Tools.
	 */
	JamfPro jamfPro
	/**
	 * A reference to the status controller so it can be updated based on the tabs 'events'.
	 */
	StatusController status
	/**
	 * The encryption checkbox field.
	 */
	@FXML CheckBox omitEncryptionKey
	/**
	 * The pane that contains the {@code Omitting encryption key} {@code Label}.
	 */
	@FXML Pane omitMsg

	/**
	 * Performs the initialization of the Backup &amp; Restore tab.
	 */
	@FXML
	@SuppressWarnings('Indentation')
	void initialize() {
	    // Kept hidden until handleIncludeEncryptionKeyAction shows it for a checked box.
	    omitMsg.visible = false
	    omitEncryptionKey.tooltip = new Tooltip('Omitting the encryption key will ' +
	    'produce a backup \nthat can not be restored.')
	}

	/**
	 * {@code Button.onAction} implementation that processes the database backup using a {@code directory chooser}.
	 */
	@FXML
	@SuppressWarnings('Indentation')
	void handleSaveBackupButtonAction() {
		def directoryChooser = new DirectoryChooser()
		directoryChooser.setTitle 'Select a backup directory'

		def result = directoryChooser.showDialog()?.absolutePath
		// A cancelled dialog gives null, so nothing runs and the status text stays unchanged.
		if (result == null) return

		status.statusText = 'Saving...'
		def args = ['database', 'backup', '--backup-dir', result ]
		if (omitEncryptionKey.selected) {
			// The flag is appended after the directory: a checked box gives database backup
			// --backup-dir <dir> --omit-encryption-key.
			args << '--omit-encryption-key'
		}
		JamfProFX.runConcurrent jamfPro, args, true, this.&printProgressLine
	}

	/**
	 * {@code CheckBox.onAction} implementation that updates the status message based on if the encryption key
	 * should be used.
	 *
	 * @return the status message describing the current encrypted settings
	 */
	@FXML
	def handleIncludeEncryptionKeyAction() {
		omitMsg.visible = omitEncryptionKey.selected
		// A checked box gives "Omitting encryption key from next backup"; an unchecked one gives
		// "Including encryption key in next backup".
		def phrase = omitEncryptionKey.selected ? ['Omitting', 'from'] : ['Including', 'in']
		def message = "${phrase[0]} encryption key ${phrase[1]} next backup"
		status.statusText = message
		message
	}

	/**
	 * {@code Button.onAction} implementation that processes the database restoration using a {@code file chooser}.
	 *
	 * @return any resulting output from the operation
	 */
	@FXML
	def handleRestoreBackupButtonAction() {
		def fileChooser = new FileChooser()
		fileChooser.setTitle 'Select the database restore file'
		def result = fileChooser.showOpenDialog()?.absolutePath
		if (result == null) return

		JamfProFX.runConcurrent jamfPro, ['database', 'restore', result], true, this.&printProgressLine
	}

	/**
	 * Prints the progress to the status field.
	 *
	 * @param line the text to print
	 */
	void printProgressLine(String line) {
		// Runs on the FX thread because the status field is a UI control. After trimming, a line
		// such as "[KSaving" loses its two-character prefix and becomes "Saving".
		Platform.runLater {
			line = line.trim()
			// The Jamf Server Tools adds extra characters that we need to strip out.
			if (line.startsWith('[K')) {
				line = line[2..-1]
			}
			status.setStatusText(line, false)
		}
	}
}
