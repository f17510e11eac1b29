/*
 * Starts Main on a new Stage and checks the whole window. It counts the tabs, checks that one
 * visible content pane is shown, and checks that every @FXML field of each controller held by the
 * Context was injected. It then switches panels through a menu click.
 */
package com.fenralio.pro.server.tools

import javafx.fxml.FXML
import javafx.stage.Stage
import org.junit.Test

import static com.fenralio.pro.server.tools.FxSupport.*

class MainWindowTest {

    @Test
    void 'the main window opens with every panel and every controller field bound'() {
        start()
        Main main = new Main()
        Stage stage = fx { Stage s = new Stage(); main.start(s); s }
        def controller = main.ctx.mainController
        assert stage.showing
        assert controller.tabs.size() == 7
        // The content pane must hold exactly one child, and that child must be visible.
        assert fx { controller.mainPane.children*.visible } == [true]
        [controller, main.ctx.statusController, main.ctx.backupAndRestoreController, main.ctx.scheduledBackupsController,
         main.ctx.serverToolsDBConnectionController, main.ctx.jamfProDBConnectionController,
         main.ctx.tomcatSettingsController, main.ctx.mySqlSettingsController, main.ctx.preferencesController].each { c ->
            c.class.declaredFields.findAll { it.getAnnotation(FXML) }.each { f ->
                f.accessible = true
                assert f.get(c) != null : "${c.class.simpleName}.${f.name}"
            }
        }
        // The handler is called with a null event, then the title is read back to confirm the
        // switch.
        fx { controller.tabs['mysql-settings'].menuItem.onMouseClicked.handle(null) }
        assert fx { controller.titleLabel.text } == 'MySQL Settings'
        fx { stage.close() }
    }
}
