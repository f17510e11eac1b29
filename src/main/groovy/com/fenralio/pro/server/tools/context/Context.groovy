/*
 * Builds the application's shared context: it parses a configuration through ConfigSlurper and
 * hands out one lazily built instance of each screen controller. Each controller except
 * MainController and StatusController gets the memoized StatusController and JamfPro runner, and
 * PreferencesController also gets the shared Preferences node. getController maps a requested
 * class to its getter. Static helpers report the host platform and whether the process is
 * escalated, read user preferences, and move work between a single background thread and the
 * JavaFX application thread.
 */
package com.fenralio.pro.server.tools.context

import com.fenralio.pro.server.tools.controllers.BackupAndRestoreController
import com.fenralio.pro.server.tools.controllers.JamfProDBConnectionController
import com.fenralio.pro.server.tools.controllers.MainController
import com.fenralio.pro.server.tools.controllers.MySqlSettingsController
import com.fenralio.pro.server.tools.controllers.PreferencesController
import com.fenralio.pro.server.tools.controllers.ScheduledBackupsController
import com.fenralio.pro.server.tools.controllers.ServerToolsDBConnectionController
import com.fenralio.pro.server.tools.controllers.StatusController
import com.fenralio.pro.server.tools.controllers.TomcatSettingsController
import com.fenralio.pro.server.tools.exceptions.UnsupportedPlatformException
import com.fenralio.pro.server.tools.runners.JamfPro
import groovy.transform.Memoized
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.prefs.Preferences
import javafx.application.Platform
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Context {

    ConfigObject config                                                                         // Our configuration
    
    /**
     * Single-thread executor, so tasks passed to runBackground run one at a time in submission
     * order.
     */
    static ExecutorService background = Executors.newSingleThreadExecutor()                     // Persistent background thread
    
    private static final transient Logger log = LoggerFactory.getLogger('com.fenralio.pro.server.tools.context.Context')
    
    /**
     * Use {@link fromClasspath} or {@link fromProperties}
     * to create a context. 
     */
    Context(URL configUrl) {
        // Both constructors only parse configuration; controllers are created later, on first
        // request.
        config = new ConfigSlurper().parse(configUrl)
    }
    Context(Properties properties) {
        config = new ConfigSlurper().parse(properties)
    }
    static Context fromClasspath(String path) {
        // Class.getResource resolves a path without a leading slash relative to this class's
        // package.
        new Context(Context.getResource(path))
    }
    static Context  fromProperties(Properties properties) {
        new Context(properties)
    }
    
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    static Preferences getPreferences() {
        // Node is keyed on the package of java.lang.Class
        Preferences.userNodeForPackage(Context.class.getClass())
    }
    
    /**
     * Memoized, so the stored path is checked once and every controller shares one JamfPro.
     */
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    static JamfPro getJamfPro() {
        String location = preferences.get(JamfPro.SYSTEM_PROPERTY, null)
        // A stale entry is dropped and null is passed on: if the saved file is missing or cannot
        // be executed, the preference is removed so it is not retried on the next start.
        if (location != null) {
            File f = new File(location)
            if (!(f.exists() && f.canExecute())) {
                preferences.remove(JamfPro.SYSTEM_PROPERTY)
                location = null
            }
        }
        new JamfPro(location)
    }
    
    /**
     * Fetch (or create) the MainController
     */
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    MainController getMainController() {
        new MainController()
    }
    
    /**
     * Fetch (or create) the BackupAndRestoreController
     */
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    BackupAndRestoreController getBackupAndRestoreController() {
        BackupAndRestoreController controller =  new BackupAndRestoreController()

        // The runner and status come from memoized getters, so this controller shares them with
        // the other controllers of this context.
        controller.jamfPro = getJamfPro()
        controller.status = getStatusController()

        return controller        
    }
    
    /**
     * Fetch (or create) the ScheduledBackupsController.
     */
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    ScheduledBackupsController getScheduledBackupsController() {
        ScheduledBackupsController controller = new ScheduledBackupsController()
        
        controller.status = getStatusController()
        controller.jamfPro = getJamfPro()
        
        return controller

    }
    
    /**
     * Fetch (or create) the TomcatSettingsController
     */
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    TomcatSettingsController getTomcatSettingsController() {
        TomcatSettingsController controller = new TomcatSettingsController()
        
        controller.status = getStatusController()
        controller.jamfPro = getJamfPro()

        return controller

    }
    
    /**
     * Fetch (or create) the MySqlSettingsController
     */
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    MySqlSettingsController getMySqlSettingsController() {
        MySqlSettingsController controller = new MySqlSettingsController()
    
        controller.status = getStatusController()
        controller.jamfPro = getJamfPro()
    
        return controller

    }
    
    /**
     * Fetch (or create) the PreferencesController
     */
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    PreferencesController getPreferencesController() {
        PreferencesController controller = new PreferencesController()

        controller.status = getStatusController()
        controller.preferences = getPreferences()
        controller.jamfPro = getJamfPro()

        return controller
    }
    
    /**
     * Fetch (or create) the ServerToolsDBConnectionController
     */
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    ServerToolsDBConnectionController getServerToolsDBConnectionController() {
        ServerToolsDBConnectionController controller = new ServerToolsDBConnectionController()

        controller.status = getStatusController()
        controller.jamfPro = getJamfPro()

        return controller
    }
    
    /**
     * Fetch (or create) the JamfProDBConnectionController
     */
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    JamfProDBConnectionController getJamfProDBConnectionController() {
        JamfProDBConnectionController controller = new JamfProDBConnectionController()

        controller.status = getStatusController()
        controller.jamfPro = getJamfPro()

        return controller
    }
        
    /**
     * Fetch (or create) the StatusController
     */
    @Memoized(protectedCacheSize = 1, maxCacheSize = 1)
    StatusController getStatusController() {
        // This single instance is injected into every other controller except MainController, so
        // all of them report to one status view.
        new StatusController()
    }
    
    /**
     * Fetch a controller for a class
     */
    
    def getController(Class c) {
        // Groovy's in operator calls isCase on the right-hand class, which for a Class argument
        // tests assignability. A subclass therefore matches its superclass's branch, and the first
        // matching branch wins.
        if (c in MainController) {
            return getMainController()
        }
        else if (c in StatusController) {
            return getStatusController()
        }
        else if (c in PreferencesController) {
            return getPreferencesController()
        }
        else if (c in MySqlSettingsController) {
            return getMySqlSettingsController()
        }
        else if (c in TomcatSettingsController) {
            return getTomcatSettingsController()
        }
        else if (c in BackupAndRestoreController) {
            return getBackupAndRestoreController()
        }
        else if (c in ScheduledBackupsController) {
            return getScheduledBackupsController()
        }
        else if (c in JamfProDBConnectionController) {
            return getJamfProDBConnectionController()
        }
        else if (c in ServerToolsDBConnectionController) {
            return getServerToolsDBConnectionController()
        }
        else {
            // Any class outside the listed controllers fails here rather than returning null.
            throw new IllegalArgumentException("Class $c not found")
        }        
    }
    
    static boolean getHideTitleBar() {
        // Defaults to false when the key was never stored.
        preferences.getBoolean('jamf.pro.hideTitle', false)
    }
    
     @Memoized
    String getPlatform() {
        // The configured value wins when it is set and Groovy-true; a missing value falls back to
        // detecting the host OS.
        config.getProperty('platform') ?: getSystemPlatform()
    }
    
    /**
     * Run something in the background. Can be used from within the application thread.
     */
    static Future<?> runBackground(Runnable task) {
        background.submit(task)
    }
    
    /**
     * Run something on the UI thread. 
     * Blocks until the task has been run. Can be used from within the application
     * thread itself.
     */
    static void runUpdate(Runnable task) {
        // A null task is ignored.
        if (task==null) return
        // On the JavaFX thread the task runs inline, because posting it with runLater and then
        // waiting would block the only thread that could run it.
        if (Thread.currentThread().name == 'JavaFX Application Thread') {
            task.run()
        }
        else {
            // The semaphore starts with zero permits, so acquire blocks the caller until the
            // posted closure has run the task and released a permit.
            def s = new Semaphore(0)
            Platform.runLater {
                try { task.run() } finally { s.release() }
            }
            s.acquire()
        }
    }
    
    /**
     * Returns our identified system platform.
     * Possible values are mac, windows and linux
     */
    
    @Memoized
    static String getSystemPlatform() {
        // For example, "Mac OS X" becomes "mac os x".
        String platform = System.getProperty('os.name').toLowerCase()
        // Groovy matches a Pattern case against the whole string, so "mac os x" matches mac.* but
        // a name that only contains "mac" later on does not.
        switch(platform) {
            case ~/mac.*/:
                return 'mac'
            case ~/linux.*/:
                return 'linux'
            case ~/windows.*/:
                return 'windows'
        }
        // Any other OS name fails here, and so does every call that needs the platform.
        throw new UnsupportedPlatformException("Platform $platform is not supported")
    }

    /**
     * Are we running as an escalated user (root under Mac/Linux or under a Windows platform)
     */
    @Memoized
    static boolean isEscalated() {
        // Memoized, so the check runs once per process.
        switch(systemPlatform) {
            case 'windows':
                // Windows is reported as escalated without any check.
                return true
            default:
                // On mac and linux this runs the external id -u command and treats uid 0 (root) as
                // escalated.
                String userId = ['id', '-u'].execute().text.trim()
                return userId == '0'
        }
    }
}
