/*
 * Command-line entry point that logs a compatibility warning and launches the JavaFX application
 * through MainExt.
 */
package com.fenralio.pro.server.tools

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MainJar {
	private static final Logger log = LoggerFactory.getLogger(MainJar.name)

	static void main(String... args) {
		log.warn 'Running in extended compatibility mode'
		MainExt.launch(MainExt, args)
	}
}
