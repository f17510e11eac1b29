/*
 * The kinds of alert the tools show: each names the standard Alert kind, the icon under /images
 * and the style class a Banner adds.
 */
package com.fenralio.pro.server.tools.scene

import groovy.transform.CompileStatic
import javafx.scene.control.Alert
import javafx.scene.image.Image
import javafx.scene.image.ImageView

@CompileStatic
enum JamfAlertType {
    ERROR(Alert.AlertType.ERROR, 'error'),
    WARNING(Alert.AlertType.WARNING, 'warning'),
    INFORMATION(Alert.AlertType.INFORMATION, 'information')

    final Alert.AlertType alertType
    final String styleClass

    JamfAlertType(Alert.AlertType alertType, String styleClass) {
        this.alertType = alertType
        this.styleClass = styleClass
    }

    /**
     * A new view each call, since one node can only sit in one scene graph at a time.
     */
    ImageView getImageView() {
        new ImageView(new Image(JamfAlertType.getResource("/images/${styleClass}.png").toExternalForm()))
    }
}
