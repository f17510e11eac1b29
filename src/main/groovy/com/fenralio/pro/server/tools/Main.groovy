/*
 * Builds and shows the JavaFX main window of the server tools, but only after the Jamf Pro CLI has
 * been located. start loads the Context from a classpath config, hands the stage to the main
 * controller and runs the CLI location dialogs, which loop until the CLI is installed or the JVM
 * exits. Only then does it load the FXML, with controllers supplied by the context, and show a
 * scene styled by hideTitleBar. The constructor publishes itself in a static field so other code
 * can reach it through getInstance and call relaunch.
 */
package com.fenralio.pro.server.tools

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.runners.JamfPro
import com.fenralio.pro.server.tools.scene.JamfAlert
import com.fenralio.pro.server.tools.scene.JamfAlertType

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j

import javafx.application.Application
import javafx.beans.value.ChangeListener
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.paint.Color
import javafx.stage.FileChooser
import javafx.stage.Stage
import javafx.stage.StageStyle

import javax.swing.UIManager

@CompileStatic
@Slf4j
class Main extends Application {

    /**
     * Assigned in the constructor, which Application.launch runs reflectively, so it holds the
     * most recently constructed Main.
     */
    private static volatile Main instance
    static final String TITLE = 'Jamf Pro Server Tools'
    static final String FXML_FILE = '/views/main.fxml'
    static final String CSS_FILE = '/styles/main.css'
    static final String FOCUSED_CSS_FILE = '/styles/focused.css'
    static final String HIDE_TITLE_CSS_FILE = '/styles/hide-title.css'
    static final String APP_CONFIG = '/config.groovy'

    private Stage stage

    private Context ctx

    Main() {
        instance = this
    }

    static Main getInstance() {
        instance
    }

    Context getCtx() {
        ctx
    }

    @Override
    void start(Stage stage) throws Exception {
        UIManager.setLookAndFeel(UIManager.systemLookAndFeelClassName)

        this.stage = stage

        // The context must exist before the controller's stage is set and before the FXML loader
        // asks it for controllers.
        ctx = Context.fromClasspath(APP_CONFIG)

        ctx.mainController.stage = stage

        // Runs before any FXML loads, so the window is only built once the CLI is known; it may
        // end the process instead of returning.
        jamfProCliLocationPopup(stage)

        FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_FILE))
        // The loader asks the context for each controller instead of instantiating controller
        // classes itself.
        loader.setControllerFactory(ctx.&getController)
        Parent root = loader.load()

        // 800 when the testFx property holds a non-empty value, else 690 with a hidden title bar,
        // else 665.
        int HEIGHT = System.getProperty('testFx') ? 800 : Context.hideTitleBar ? 690 : 665
        int WIDTH = 750
        Integer MIN_HEIGHT = 325
        Integer MIN_WIDTH = 275

        Scene scene = new Scene(root, WIDTH, HEIGHT)
        scene.with {
            fill = Color.TRANSPARENT
            getStylesheets().with {
                // Clearing first leaves main.css as the base sheet; the title and focus sheets are
                // layered on top below.
                clear()
                add(CSS_FILE)
            }
        }

        stage.with {
            title = TITLE
            setScene(scene)

            minHeight = MIN_HEIGHT
            minWidth = MIN_WIDTH

            if (Context.hideTitleBar) {
                scene.getStylesheets().add(HIDE_TITLE_CSS_FILE)

                // Toggle the focused stylesheet as the window gains or loses focus
                focusedProperty().addListener({ observable, old, focused ->
                    if (focused) {
                        scene.getStylesheets().add(FOCUSED_CSS_FILE)
                    } else {
                        scene.getStylesheets().remove(FOCUSED_CSS_FILE)
                    }
                } as ChangeListener)

                // JavaFX only accepts initStyle before a stage is first shown, which is why it
                // precedes show and why relaunch passes a fresh Stage.
                initStyle(StageStyle.TRANSPARENT)
            }

            show()
            null
        }
    }

    /**
     * Does nothing if start never ran; otherwise start reloads the context and opens the new
     * window before the old one closes.
     */
    void relaunch() {
        Stage oldStage = stage

        if (oldStage != null) {
            start(new Stage())
            oldStage.close()
        }
    }

    def jamfProCliLocationPopup(Stage stage) {
        if (Context.jamfPro.installed) {
            return null
        }

        ButtonType browseButtonType = new ButtonType('Browse', ButtonBar.ButtonData.LEFT)

        JamfAlert alert = new JamfAlert(JamfAlertType.ERROR)
        alert.headerText = 'Could not find the Jamf Pro CLI'
        alert.contentText = '''
                Click Browse to select the Command-Line Interface in your system
                '''.stripIndent()
        alert.buttonTypes.setAll(browseButtonType, ButtonType.CLOSE)
        alert.graphic = null
        alert.title = 'Jamf Pro Server Tools - Banner'

        JamfAlert incompatibleWarning = new JamfAlert(JamfAlertType.WARNING)
        incompatibleWarning.headerText = 'File not compatible'
        incompatibleWarning.contentText = '''
                The selected file is not compatible with this version of Jamf Pro Server Tools.

                Click Browse to select a different CLI file
                '''.stripIndent()
        incompatibleWarning.title = 'Jamf Pro Server Tools - Warning'
        incompatibleWarning.graphic = null
        incompatibleWarning.buttonTypes.setAll(browseButtonType, ButtonType.CLOSE)

        FileChooser fileChooser = new FileChooser()
        fileChooser.setTitle('Select the executable')

        // Choosing Close exits with status 0; any other result falls through to the file chooser
        // loop.
        alert.showAndWait()
                .filter({ it == ButtonType.CLOSE })
                .ifPresent({ System.exit(0); null })

        // Each pass either stores a compatible path, exits, or shows the warning and offers the
        // chooser again.
        while (!Context.jamfPro.installed) {
            locateCliFileExitIfCanceled(fileChooser, incompatibleWarning, stage)
        }

        return null
    }

    def locateCliFileExitIfCanceled(FileChooser fileChooser, Alert incompatibleWarning, Stage stage) {
        File file = fileChooser.showOpenDialog(stage)
        String result = file?.absolutePath

        // Cancelling the chooser gives a null file, which ends the process with status 1.
        if (result == null) {
            System.exit(1)
            return null
        }

        if (JamfPro.isCompatible(result)) {
            Context.jamfPro.path = result
            // Persists the path under JamfPro.SYSTEM_PROPERTY so it is stored in the preferences,
            // not just in the context.
            Context.preferences.put(JamfPro.SYSTEM_PROPERTY, result)
        } else {
            // Close on the warning exits with status 1; Browse returns to the caller's loop for
            // another choice.
            incompatibleWarning.showAndWait()
                    .filter({ it == ButtonType.CLOSE })
                    .ifPresent({ System.exit(1); null})
        }

        return null
    }

    static void main(String... args) {
        // launch constructs Main, which sets instance, then calls start on the JavaFX application
        // thread.
        Application.launch(Main, args)
    }
}
