/*
 * Generic dialog base that adds the application stylesheet to its pane on construction.
 */
package com.fenralio.pro.server.tools.scene

import com.fenralio.pro.server.tools.Main
import groovy.transform.CompileStatic

@CompileStatic
class Dialog<T> extends javafx.scene.control.Dialog<T> {

    Dialog() {
        super()
        dialogPane.stylesheets.add(Main.CSS_FILE)
    }
}
