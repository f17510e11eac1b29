/*
 * Builds an OK/Cancel password prompt: a label and masked field sit in a grid, and the result
 * converter maps OK to the typed text.
 */
package com.fenralio.pro.server.tools.scene

import groovy.transform.CompileStatic
import javafx.application.Platform
import javafx.geometry.Insets
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.layout.GridPane
import javafx.util.Callback

/**
 * A dialog prompting for a password; its result is the entered text when OK is pressed.
 */
@CompileStatic
class PasswordDialog extends Dialog<String>
{
	PasswordDialog()
	{
		getDialogPane().getButtonTypes().addAll ButtonType.OK, ButtonType.CANCEL

		final GridPane grid = new GridPane()

		grid.setHgap 10
		grid.setVgap 10
		grid.setPadding new Insets(20, 150, 10, 10)

		final PasswordField field = new PasswordField()

		field.setPromptText 'Password'

		grid.add new Label('Password:'), 0, 0
		grid.add field, 1, 0

		dialogPane.setContent grid

		// Deferred with runLater so focus is requested after construction, once the field can be
		// in a displayed scene.
		Platform.runLater { field.requestFocus() }

		setResultConverter({ dialogButton ->
			if (dialogButton == ButtonType.OK)
				return field.getText()

			// Cancel or any other non-OK close yields null.
			return null
		} as Callback)
	}
}
