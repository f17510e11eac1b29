/*
 * Checks whether the database that the tool's config names can be converted to InnoDB, and
 * converts its tables that use another engine, through the MariaDB JDBC driver.
 */
package com.fenralio.pro.server.tools.services

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.controllers.MySqlSettingsController
import com.fenralio.pro.server.tools.runners.JamfPro
import com.fenralio.pro.server.tools.runners.JamfProFX

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

class ConvertToInnodbService {

    /**
     * getStatus returns the first of these that applies, checked in order. READY and COMPLETE come
     * from a successful connection, and NO_CONNECTION from a failed one.
     */
    enum Status { COMPLETE, NOT_ROOT, NO_CONNECTION, REMOTE_DATABASE, TOMCAT_RUNNING, READY, CONVERTING, CHECKING }

    JamfPro jamfPro

    /**
     * Volatile, so a getStatus call on another thread sees a conversion that runConversion has
     * under way.
     */
    private volatile boolean converting

    /**
     * The checks are ordered so that cheap or blocking conditions come before any database
     * connection is opened. Each config read starts a separate CLI run, so one call can start
     * several processes.
     */
    Status getStatus() {
        if (converting) return Status.CONVERTING
        if (!Context.isEscalated()) return Status.NOT_ROOT
        if (!MySqlSettingsController.isLocalhost(config('--database-host'))) return Status.REMOTE_DATABASE
        // An exit value of 0 from 'server status' is taken as the server running. Conversion is
        // refused while that holds.
        if (jamfPro.server('status').exitValue() == 0) return Status.TOMCAT_RUNNING
        try {
            // Groovy truth decides the result: a non-empty list gives READY and an empty list
            // gives COMPLETE. withCloseable closes the connection on either path.
            connect().withCloseable { Connection c -> tablesToConvert(c) ? Status.READY : Status.COMPLETE }
        } catch (SQLException ignored) {
            Status.NO_CONNECTION
        }
    }

    void runConversion() {
        // Set before connecting, so status reads CONVERTING for the whole run. The finally block
        // clears it even when an ALTER throws.
        converting = true
        try {
            // Each table is altered in its own statement. Backticks in a name are doubled, so a
            // name with spaces such as `old table` stays one quoted identifier. The first failure
            // stops the remaining tables.
            connect().withCloseable { Connection c ->
                tablesToConvert(c).each { String table ->
                    c.createStatement().withCloseable { it.execute("ALTER TABLE `${table.replace('`', '``')}` ENGINE=InnoDB") }
                }
            }
        } finally {
            converting = false
        }
    }

    private String config(String flag) {
        // Runs with the prompt on, so an encrypted config asks for its key. A cancelled dialog
        // yields null, which the safe-navigation operator passes on.
        JamfProFX.run(jamfPro, 'config', 'get', flag)?.trim()
    }

    private Connection connect() {
        // Host, port and database name are each read by a separate CLI run.
        String url = "jdbc:mariadb://${config('--database-host')}:${config('--database-port')}/${config('--database-name')}"
        DriverManager.getConnection(url, config('--database-user'), config('--database-password'))
    }

    private static List<String> tablesToConvert(Connection c) {
        List<String> tables = []
        // DATABASE() limits the query to the schema named in the connection URL. The table_type
        // filter leaves views out, and the engine is passed as a bound parameter.
        c.prepareStatement("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() " +
                "AND table_type = 'BASE TABLE' AND engine <> ?").withCloseable { ps ->
            ps.setString(1, 'InnoDB')
            ps.executeQuery().withCloseable { rs -> while (rs.next()) tables << rs.getString(1) }
        }
        tables
    }
}
