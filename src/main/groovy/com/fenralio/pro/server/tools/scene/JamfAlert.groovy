/*
 * Alert whose kind and graphic come from a JamfAlertType, which supplies both the standard Alert
 * kind and the image view.
 */
package com.fenralio.pro.server.tools.scene

import com.fenralio.pro.server.tools.Main
import groovy.transform.CompileStatic

import javafx.beans.NamedArg
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType

@CompileStatic
class JamfAlert extends Alert {

    /**
     * The NamedArg annotations let FXML build this alert by argument name.
     */
    JamfAlert(@NamedArg("alertType") JamfAlertType alertType) {
        this(alertType, "")
    }

    JamfAlert(@NamedArg("alertType") JamfAlertType alertType, @NamedArg("contentText") String contentText, @NamedArg("buttonTypes") ButtonType... buttons) {
        super(alertType.alertType, contentText, buttons)

        dialogPane.with {
            graphic = alertType.imageView
            // setAll replaces any existing stylesheets, leaving only the application's.
            stylesheets.setAll(Main.CSS_FILE)
        }
    }
}
