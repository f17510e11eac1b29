/*
 * Shows an optional icon beside a vertical stack of an upper-cased title and a wrapping
 * description. The icon, when present, is scaled to a fixed square and its alert type's style
 * class joins the banner's.
 */
package com.fenralio.pro.server.tools.scene

import groovy.transform.CompileStatic
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

@CompileStatic
class Banner extends HBox {

    private static final int ICON_SIZE = 50

    private final ImageView icon
    private final Label titleLabel
    private final Label descriptionArea

    Banner(JamfAlertType icon, String title, String description) {
        this.icon = icon?.imageView
        // The title is upper-cased here and in setTitle, so getTitle always returns upper-case
        // text; title must be non-null.
        titleLabel = new Label(title.toUpperCase())
        titleLabel.with {
            styleClass.add('title')
            wrapText = false
        }
        descriptionArea = new Label(description)
        descriptionArea.wrapText = true
        VBox textBox = new VBox(titleLabel, descriptionArea)
        styleClass.add('banner')
        if (this.icon) {
            // Here icon is the JamfAlertType parameter, not the ImageView field, so the style
            // class comes from the alert type.
            styleClass.add(icon.styleClass)
            this.icon.fitHeight = ICON_SIZE
            this.icon.fitWidth = ICON_SIZE
            children.add(this.icon)
        }
        children.add(textBox)
    }

    /**
     * Builds a banner with no icon and empty title and description.
     */
    Banner() {
        this(null, '', '')
    }

    void setTitle(String title) {
        titleLabel.text = title.toUpperCase()
    }

    String getTitle() {
        titleLabel.text
    }

    void setDescription(String description) {
        descriptionArea.text = description
    }

    String getDescription() {
        descriptionArea.text
    }
}
