/*
 * Extends Main so that closing the window shuts down JavaFX and then the whole JVM.
 */
package com.fenralio.pro.server.tools

import javafx.application.Platform
import javafx.stage.Stage

class MainExt extends Main {

	@Override
	void start(Stage stage) {
		stage.setOnCloseRequest { event ->
			Platform.exit()
			System.exit(0)
		}

		super.start(stage)
	}
}
