/*
 * Builds a yes/no dialog asking the user to confirm prerequisites before converting the database
 * to InnoDB. It stacks labels for a checklist, a knowledge base note, the article address and a
 * closing question. On Windows the address is a clickable link; elsewhere it is plain text.
 */
package com.fenralio.pro.server.tools.scene

import com.fenralio.pro.server.tools.Main
import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.services.ConvertToInnodbService

import javafx.geometry.Insets
import javafx.scene.control.ButtonType
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.layout.VBox

class ConvertToInnodbDialog extends javafx.scene.control.Dialog<String> {

    ConvertToInnodbDialog(ConvertToInnodbService.Status status) {
        super()
        // The stylesheet is resolved as a class resource and turned into a URL string, the form a
        // stylesheet list takes.
        def css = getClass().getResource(Main.CSS_FILE).toExternalForm()
        dialogPane.stylesheets.add(css)
        dialogPane.setPadding(new Insets(10))

        def view = new VBox()

        def stepsHeaderText = 'Please confirm the following items before converting your database to InnoDB:'
        // stripIndent removes the shared leading whitespace, so the bullets start flush left; the
        // literal's opening newline leaves a blank line after the header.
        def stepsText =
                '''
                    • the database is running locally on this server
                    • the free disk space is greater than the current database size
                    • you have backed up your database
                    • you have stopped the Tomcat server on every node
                    • you have set your InnoDB buffer pool size to an appropriate value
                    '''.stripIndent()
        // The leading newline in this literal, and in footerText, puts a blank line above the
        // text.
        def kbText = '''
You can find more information about these steps on our Knowledge Base article.'''

        def kbUrl = 'https://www.vendor.example/community/articles/531'

        def footerText = '''
Would you like to run the conversion now?'''

        view.children.add(new Label(stepsHeaderText))
        view.children.add(new Label(stepsText))

        view.children.add(new Label(kbText))

        // Only here does the link open the page in a browser, through the application's host
        // services; other platforms show the address as a plain label.
        if (Context.systemPlatform == 'windows') {
            def kbLink = new Hyperlink(kbUrl)
            kbLink.setOnAction { Main.instance.hostServices.showDocument(kbUrl) }

            view.children.add(kbLink)
        } else {
            view.children.add(new Label(kbUrl))
        }

        view.children.add(new Label(footerText))

        // The dialog offers only YES and NO buttons.
        dialogPane.buttonTypes.addAll(ButtonType.YES, ButtonType.NO)
        dialogPane.setContent(view)
    }
}
