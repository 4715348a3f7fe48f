package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A private copy of a database, for changes that must not reach the database itself (as when
 * tests run against it): an in-memory HSQLDB database with the tables and rows of the database,
 * which must be an HSQLDB database too. sql.NAME.sandbox.enabled turns sandboxes on
 * for a database; with sql.NAME.sandbox.autoCreateOnWrite the first update makes one. The
 * sandbox in force for a database stays in force until the program stops.
 */
public class DBSandbox {

    private static Logger log = new Logger(DBSandbox.class.getName());

    /**
     * Both are keyed by database name and guarded by the class lock that the static synchronized
     * methods take.
     */
    private static final Map prevailing = new HashMap();
    private static final Map locks = new HashMap();
    /**
     * Counts sandboxes across all databases, so each in-memory database name is distinct, e.g.
     * "main_sandbox1", then "main_sandbox2".
     */
    private static int count = 0;

    private final String dbName;
    private final String sandboxName;
    private Connection connection;

    public static boolean isEnabled(String dbName) {
        return Config.getGlobal().getBoolean("sql." + dbName + ".sandbox.enabled", false);
    }

    public static boolean autoCreateOnWrite(String dbName) {
        return Config.getGlobal().getBoolean("sql." + dbName + ".sandbox.autoCreateOnWrite", false);
    }

    /**
     * Always returns the same object for a database, so callers can synchronize on it.
     */
    public static synchronized Object getLock(String dbName) {
        Object lock = locks.get(dbName);
        if (lock == null) locks.put(dbName, lock = new Object());
        return lock;
    }

    public static synchronized DBSandbox getPrevailingSandbox(String dbName) {
        return (DBSandbox)prevailing.get(dbName);
    }

    /**
     * Replaces any earlier sandbox of the same database.
     */
    public static synchronized void setSessionSandbox(DBSandbox sandbox) {
        prevailing.put(sandbox.dbName, sandbox);
    }

    public DBSandbox(String dbName) throws Exception {
        synchronized (DBSandbox.class) {
            count++;
            this.sandboxName = dbName + "_sandbox" + count;
        }
        this.dbName = dbName;
        // forName gives Generic for a missing or unknown type, so an unset type setting also ends
        // here with an exception.
        if (DBType.forName(Config.getGlobal().getString("sql." + dbName + ".database.type")) != DBType.HSQLDB) {
            throw new Exception("A sandbox of database '" + dbName + "' can't be made: sandboxes copy HSQLDB databases only");
        }
        // A named in-memory HSQLDB database, kept apart from other sandboxes by the numbered name.
        connection = DriverManager.getConnection("jdbc:hsqldb:mem:" + sandboxName, "SA", "");
        Connection primary = SQLConnectionManager.getNewConnection(dbName);
        try (Statement from = primary.createStatement(); Statement to = connection.createStatement()) {
            // the schema: the tables in the order they were made, so that a table comes after those it refers to
            List tables = new ArrayList();
            // HSQLDB's SCRIPT returns the database as statements. Only table creation and ALTER
            // TABLE are replayed here; the rows are copied below.
            try (ResultSet rs = from.executeQuery("SCRIPT")) {
                while (rs.next()) {
                    String sql = rs.getString(1);
                    if (!sql.startsWith("CREATE MEMORY TABLE") && !sql.startsWith("CREATE CACHED TABLE")
                        && !sql.startsWith("ALTER TABLE")) continue;
                    to.execute(sql);
                    // The name is the text between "TABLE " (6 characters) and the first "(", e.g.
                    // "CREATE MEMORY TABLE PUBLIC.T(ID INT)" gives "PUBLIC.T".
                    if (sql.startsWith("CREATE")) tables.add(sql.substring(sql.indexOf("TABLE ") + 6, sql.indexOf('(')));
                }
            }
            // the rows
            for (int t = 0; t < tables.size(); t++) {
                try (ResultSet rows = from.executeQuery("SELECT * FROM " + tables.get(t))) {
                    int columns = rows.getMetaData().getColumnCount();
                    StringBuilder marks = new StringBuilder("?");
                    // One marker per column, e.g. 3 columns give "?, ?, ?".
                    for (int c = 1; c < columns; c++) marks.append(", ?");
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + tables.get(t) + " VALUES (" + marks + ")")) {
                        while (rows.next()) {
                            for (int c = 1; c <= columns; c++) insert.setObject(c, rows.getObject(c));
                            insert.executeUpdate();
                        }
                    }
                }
            }
        } finally {
            // The source connection comes from getNewConnection, outside any pool, so it is closed
            // directly.
            primary.close();
        }
        log.info("Made sandbox " + sandboxName + " of database " + dbName);
    }

    public String getSandboxName() {
        return sandboxName;
    }

    Connection getConnection() {
        return connection;
    }
}
