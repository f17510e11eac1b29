/*
 * Drives the backup panel's controller through the CLI: it backs up into a temporary directory,
 * then restores the .sql file it finds there. It awaits the progress lines and the status bar
 * text, and finally checks the encryption-key toggle message.
 */
package com.fenralio.pro.server.tools

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.runners.JamfProFX
import org.junit.Test

import static com.fenralio.pro.server.tools.FxSupport.*

class BackupAndRestoreTest {

    @Test
    void 'a backup is written and restored through the tool with its progress shown'() {
        start()
        Context ctx = new Context(new Properties())
        def controller = load(ctx, 'backupAndRestorePanel.fxml')
        File dir = File.createTempDir()
        // Lines are appended on the JavaFX thread through runConcurrent while await reads them,
        // hence the synchronized list.
        List<String> lines = Collections.synchronizedList([])
        Closure handler = { String line -> lines << line; controller.printProgressLine(line) }
        JamfProFX.runConcurrent(controller.jamfPro, ['database', 'backup', '--backup-dir', dir.path], true, handler)
        await('backup') { lines.any { it.contains('Backup saved') } }
        await('status') { ctx.statusController.statusBarLabel.text?.startsWith('Backup saved') }
        File backup = dir.listFiles().find { it.name.endsWith('.sql') }
        assert backup
        JamfProFX.runConcurrent(controller.jamfPro, ['database', 'restore', backup.path], true, handler)
        // The whole line must match exactly, including its leading escape sequence, because
        // contains on a list compares elements by equality.
        await('restore') { lines.contains('\u001b[KRestore complete') }
        // fx hands back the closure's result, so the action's return value is compared directly.
        assert fx { controller.handleIncludeEncryptionKeyAction() } == 'Including encryption key in next backup'
    }
}
