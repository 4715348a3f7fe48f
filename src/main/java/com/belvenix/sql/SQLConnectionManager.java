/*
 * Hands out JDBC connections per database name, keeping one ISCObjectPool per name, built on first
 * use from the sql.NAME.pool settings subtree. getConnection borrows from that pool and records in
 * borrowedFrom which pool each connection came from. free looks that record up, after unwrapping a
 * sandbox proxy, and returns the connection to its pool; a connection with no record, such as one
 * from getNewConnection, is closed instead. restartPoolManager closes and forgets every pool, so
 * the next getConnection for a name builds a fresh one.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.pool.ISCObjectPool;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The JDBC connections of the databases the sql.NAME settings define (sql.defaultDatabase names
 * the one used when none is named), pooled unless sql.NAME.pool.enabled is false.
 */
public class SQLConnectionManager {

    private static Logger log = new Logger(SQLConnectionManager.class.getName());

    private static Map pools = new HashMap();
    /**
     * Keyed by object identity, so each borrowed Connection maps to its own pool; synchronized
     * because borrows and frees run outside the class lock.
     */
    private static Map borrowedFrom = Collections.synchronizedMap(new IdentityHashMap());

    private static String resolve(String dbName) {
        return dbName != null ? dbName : Config.getGlobal().getString("sql.defaultDatabase");
    }

    public static Connection getConnection(String dbName) throws Exception {
        dbName = resolve(dbName);
        if (!Config.getGlobal().getBoolean("sql." + dbName + ".pool.enabled", true)) return getNewConnection(dbName);
        ISCObjectPool pool;
        // The class lock makes lookup-and-create atomic, so two threads asking for a new database
        // at once build only one pool.
        synchronized (SQLConnectionManager.class) {
            pool = (ISCObjectPool)pools.get(dbName);
            if (pool == null) {
                pool = new ISCObjectPool(new PoolableSQLConnectionFactory(dbName, null),
                                         Config.getGlobal().getSubtree("sql." + dbName + ".pool"));
                pools.put(dbName, pool);
            }
        }
        Connection connection = (Connection)pool.borrowObject();
        borrowedFrom.put(connection, pool);
        // With the sandbox enabled the caller gets a proxy, while borrowedFrom holds the
        // underlying connection.
        return DBSandbox.isEnabled(dbName) ? (Connection)new WrappedConnection(dbName, connection).getWrappedInstance() : connection;
    }

    // a connection of its own, outside the pool; free() closes it
    public static Connection getNewConnection(String dbName) throws Exception {
        return (Connection)new PoolableSQLConnectionFactory(resolve(dbName), null).makeObject();
    }

    public static void free(Connection connection) {
        if (connection == null) return;
        // Without this unwrapping the lookup below would miss, and a pooled connection would be
        // closed rather than returned.
        if (Proxy.isProxyClass(connection.getClass()) && Proxy.getInvocationHandler(connection) instanceof WrappedConnection) {
            connection = ((WrappedConnection)Proxy.getInvocationHandler(connection)).getPrimaryConnection();
        }
        ISCObjectPool pool = (ISCObjectPool)borrowedFrom.remove(connection);
        try {
            if (pool != null) pool.returnObject(connection);
            else connection.close();
        } catch (Exception e) {
            log.warn("Problem freeing a connection: " + e);
        }
    }

    // the names of the databases that sql.NAME.driver.url settings define
    public static List getDefinedDatabaseNames() {
        List names = new ArrayList();
        for (Iterator i = Config.getGlobal().keySet().iterator(); i.hasNext(); ) {
            String key = String.valueOf(i.next());
            if (key.startsWith("sql.") && key.endsWith(".driver.url")) {
                // substring(4) drops the "sql." prefix; for example "sql.main.driver.url" yields
                // "main".
                String name = key.substring(4, key.length() - ".driver.url".length());
                if (!names.contains(name)) names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    // closes the pooled connections, so that changed settings take effect
    public static synchronized void restartPoolManager() {
        for (Iterator i = pools.values().iterator(); i.hasNext(); ) {
            try {
                ((ISCObjectPool)i.next()).close();
            } catch (Exception e) {
                log.warn("Problem closing a connection pool: " + e);
            }
        }
        pools.clear();
    }
}
