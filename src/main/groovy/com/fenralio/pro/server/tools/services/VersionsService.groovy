/*
 * Reports CLI and GUI version strings, each computed once per instance and then cached by
 * @Memoized.
 */
package com.fenralio.pro.server.tools.services

import com.fenralio.pro.server.tools.runners.JamfPro
import groovy.transform.Memoized

class VersionsService
{
	JamfPro jamfPro

	/**
	 * Returns (and memoizes) the version of the CLI reported by the Jamf Pro runner.
	 *
	 * @return A String representation of the CLI version number
	 */
	@Memoized
	String getCliVersion()
	{
		// Takes the second whitespace-separated token of the first output line; for output "tool
		// 1.2" this gives "1.2".
		jamfPro.version().text.readLines()[0].split(/\s+/)[1]
	}

	/**
	 * Returns (and memoizes) the version of the GUI, read from /app.properties.
	 *
	 * @return A String representation of the GUI version number
	 */
	@Memoized
	String getGuiVersion()
	{
		final Properties props = new Properties()

		getClass().getResourceAsStream('/app.properties').withStream { props.load(it) }

		props.getProperty 'version'
	}
}
