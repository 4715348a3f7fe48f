package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.pool.ISCPoolableObjectFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

/**
 * Makes the JDBC connections of one database from its sql.NAME settings: driver (the JDBC driver
 * class), driver.url, driver.user and driver.password. A configuration given to the constructor
 * holds those settings without the "sql.NAME." prefix.
 */
public class PoolableSQLConnectionFactory implements ISCPoolableObjectFactory {

    private final String dbName;
    private final Map dbConfig;

    public PoolableSQLConnectionFactory(String dbName, Config dbConfig) {
        this.dbName = dbName;
        // With no configuration given, the global sql.NAME subtree is read.
        this.dbConfig = dbConfig != null ? dbConfig : Config.getGlobal().getSubtree("sql." + dbName);
    }

    private String setting(String name) {
        Object value = dbConfig.get(name);
        return value == null ? null : value.toString();
    }

    public Object makeObject() throws Exception {
        String url = setting("driver.url");
        if (url == null) throw new Exception("No sql." + dbName + ".driver.url is configured for database '" + dbName + "'");
        // Loading the driver class registers the driver with DriverManager for drivers that don't
        // register themselves.
        if (setting("driver") != null) Class.forName(setting("driver"));
        java.util.Properties credentials = new java.util.Properties();
        // The user is sent only when configured. The password is always sent, empty when none is
        // configured.
        if (setting("driver.user") != null) credentials.put("user", setting("driver.user"));
        credentials.put("password", setting("driver.password") == null ? "" : setting("driver.password"));
        Connection connection = DriverManager.getConnection(url, credentials);
        // Every new connection starts in autocommit mode, the same state passivateObject restores.
        connection.setAutoCommit(true);
        return connection;
    }

    public void destroyObject(Object connection) throws Exception {
        ((Connection)connection).close();
    }

    public boolean validateObject(Object connection) {
        try {
            return !((Connection)connection).isClosed();
        } catch (Exception e) {
            // Any error while checking counts as an invalid connection, so the pool won't hand it
            // out.
            return false;
        }
    }

    public void activateObject(Object connection) {
    }

    // a connection goes back to the pool in autocommit mode
    public void passivateObject(Object connection) throws Exception {
        // The rollback discards the borrower's uncommitted work before autocommit is turned back
        // on, so the next borrower doesn't inherit it.
        if (!((Connection)connection).getAutoCommit()) {
            ((Connection)connection).rollback();
            ((Connection)connection).setAutoCommit(true);
        }
    }
}
