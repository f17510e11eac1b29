/*
 * Drives the main window of a JavaFX tool. On initialize it builds a map of sidebar tabs, each
 * loading its panel from an FXML view under /views with controllers supplied by the application
 * context, and wires a click on each menu item to show that tab's panel in mainPane. The last
 * clicked tab id is kept in the "selected.tab" system property, so a later initialize reopens it.
 * When Context.hideTitleBar is set, custom close, minimize and maximize buttons are shown, and
 * dragging the title bar moves the stage by the offset saved on mouse press.
 */
package com.fenralio.pro.server.tools.controllers

import com.fenralio.pro.server.tools.Main
import com.fenralio.pro.server.tools.context.Context

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.util.logging.Slf4j

import javafx.application.Platform
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.MenuBar
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox
import javafx.stage.Stage

import java.net.URL
import java.util.ResourceBundle

@Slf4j
class MainController implements Initializable {
    /**
     * Style class that marks the active menu item; resetSelectedTab strips it from every item
     * before one tab adds it back.
     */
    private static final String SELECTED = "selected"

    /**
     * Scene coordinates of the last title-bar press; the drag handler subtracts them so the
     * grabbed point stays under the pointer.
     */
    private double x = 0
    private double y = 0

    /**
     * Not assigned here; the window button and drag handlers dereference it, so it must be set
     * before they fire.
     */
    Stage stage

    /*
     * Window controls
     */
    @FXML MenuBar menuBar
    @FXML HBox titleBar
    @FXML Pane mainPane

    @FXML Button systemCloseButton
    @FXML Button systemMinimizeButton
    @FXML Button systemMaximizeButton

    /*
     * Menu
     */
    @FXML HBox menuBackupAndRestore
    @FXML HBox menuScheduledBackups
    @FXML HBox menuServerToolsDBConnection
    @FXML HBox menuJamfProDBConnection
    @FXML HBox menuTomcatSettings
    @FXML HBox menuPreferences
    @FXML HBox menuMySqlSettings

    @FXML Label titleLabel

    /**
     * Keyed by the ids that menu clicks store in the "selected.tab" property.
     */
    Map<String, Tab> tabs

    /**
     * Inner, non-static class, so select can reach titleLabel, mainPane and resetSelectedTab of
     * the owning controller.
     */
    @ToString
    @EqualsAndHashCode
    class Tab {
        final String title
        final HBox menuItem
        final VBox panel

        Tab(String title, HBox menuItem, String panel) {
            this.title    = title
            this.menuItem = menuItem

            // The panel argument is a file name under /views; load runs inside the constructor, so
            // a missing view fails the whole initialize.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/$panel"))
            loader.controllerFactory = Main.instance.ctx.&getController

            this.panel = loader.load()
            this.panel.visible = false
        }

        void select() {
            resetSelectedTab()

            this.menuItem.styleClass.add(MainController.SELECTED)
            titleLabel.text = title

            // Hides whatever was shown before, then setAll leaves this panel as mainPane's only
            // child.
            mainPane.children?.each {it?.visible = false}
            this.panel.visible = true
            mainPane.children.setAll(this.panel)
        }
    }

    void initialize(URL url, ResourceBundle resourceBundle) {
        tabs = [
            "backup-and-restore"          : new Tab("Backup and Restore"              , menuBackupAndRestore        , "backupAndRestorePanel.fxml"),
            "scheduled-backups"           : new Tab("Scheduled Backups"               , menuScheduledBackups        , "scheduledBackupsPanel.fxml"),
            "server-tools-db-connection"  : new Tab("Server Tools Database Connection", menuServerToolsDBConnection, "serverToolsDBConnectionPanel.fxml"),
            "jamf-pro-db-connection"      : new Tab("Jamf Pro Database Connection"    , menuJamfProDBConnection     , "jamfProDBConnectionPanel.fxml"),
            "tomcat-settings"             : new Tab("Tomcat Settings"                 , menuTomcatSettings          , "tomcatSettingsPanel.fxml"),
            "preferences"                 : new Tab("Preferences"                     , menuPreferences             , "preferencesPanel.fxml"),
            "mysql-settings"              : new Tab("MySQL Settings"                  , menuMySqlSettings           , "mySqlSettingsPanel.fxml")
        ]

        // On macOS the menu bar moves into the system menu bar, deferred until the FX thread runs
        // later.
        if (System.getProperty("os.name").startsWith("Mac")) {
            Platform.runLater {
                menuBar.useSystemMenuBar = true
            }
        }

        /*
         * Wire window controls
         */
        systemCloseButton.onAction = { e ->
            stage.scene.window.close()
        }

        systemMinimizeButton.onAction = { e ->
            stage.scene.window.iconified = true
        }

        systemMaximizeButton.onAction = { e ->
            stage.scene.window.maximized = !stage.scene.window.maximized
        }

        [systemCloseButton, systemMinimizeButton, systemMaximizeButton].each {
            it.focusTraversable = false
            it.visible          = Context.hideTitleBar
        }

        if (Context.hideTitleBar) {
            // Title-bar dragging is wired only when the custom buttons are shown; otherwise both
            // handlers are cleared.
            titleBar.onMouseDragged            = this.&handleWindowMouseDrag
            titleBar.onMousePressed            = this.&handleWindowMousePress
        } else {
            titleBar.onMouseDragged            = null
            titleBar.onMousePressed            = null
        }

        /*
         * Create tab menu options
         */
        tabs.each {title, tab ->
            tab.menuItem.onMouseClicked = {
                tab.select()
                System.setProperty "selected.tab", title
            }
        }

        // Restores the tab from an earlier click, falling back to "backup-and-restore" on first
        // start.
        String active = System.getProperty("selected.tab", "backup-and-restore")
        log.info("Setting active tab: $active")
        tabs[active].select()
    }

    void resetSelectedTab() {
        // removeAll drops every copy of the class, so repeated selects never leave a duplicate
        // behind.
        tabs.each {tab -> tab.value.menuItem.styleClass.removeAll(SELECTED)}
    }

    @FXML def handleWindowMousePress   (MouseEvent e) {
        x = e.sceneX
        y = e.sceneY
    }

    /**
     * Example: a press at sceneX 100 then a drag to screenX 600 puts stage.x at 500.
     */
    @FXML def handleWindowMouseDrag    (MouseEvent e) {
        stage.x = e.screenX - x
        stage.y = e.screenY - y
    }
}
