package com.fenralio.pro.server.tools

import com.fenralio.pro.server.tools.context.Context
import javafx.application.Platform
import javafx.fxml.FXMLLoader

/** Starts JavaFX once, resets the stand-ins' state and loads views as the program does. */
class FxSupport {
    static final File HOME = new File(System.getenv('HOME'))
    private static boolean started

    static synchronized void start() {
        if (!started) { Platform.startup {}; Platform.implicitExit = false; started = true }
        new File(HOME, '.jamf-pro').deleteDir()
        new File(HOME, '.crontab').delete()
        HOME.mkdirs()
        Context.preferences.clear()
    }

    static <T> T fx(Closure<T> c) {
        T result = null
        Throwable error = null
        Context.runUpdate { try { result = c() } catch (Throwable t) { error = t } }
        if (error) throw error
        result
    }

    /** Loads the status bar and then the view, with controllers from ctx; returns the view's controller. */
    static <T> T load(Context ctx, String view) {
        fx {
            ['statusBar.fxml', view].collect { String v ->
                FXMLLoader loader = new FXMLLoader(FxSupport.getResource("/views/$v"))
                loader.controllerFactory = ctx.&getController
                loader.load()
                loader.controller
            }[1]
        }
    }

    static void await(String what, Closure<Boolean> condition) {
        for (int i = 0; i < 150; i++) {
            if (fx(condition)) return
            sleep 100
        }
        throw new AssertionError("timed out waiting for $what")
    }

    /** Saves through the controller; the error banner naming text appears and stays. */
    static void saveKeepsError(controller, String text) {
        controller.save()
        Closure<Boolean> shown = { controller.alertArea.children.any { it.description?.contains(text) } }
        await('error banner', shown)
        sleep 500
        assert fx(shown)
    }

    static String cli(String... args) {
        def proc = ([System.getenv('JAMF_PRO_CLI')] + (args as List)).execute()
        def out = new StringBuilder()
        proc.waitForProcessOutput(out, out)
        out.toString().trim()
    }
}
