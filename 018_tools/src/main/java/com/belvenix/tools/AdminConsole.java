/*
 * Serves database and DataSource administration requests: it edits, tests and lists SQL database
 * definitions, sets the default database, lists DataSources and imports them through SQLImport.
 * The request handlers read parameters from `request` and report through `result`, while the
 * inherited `config` holds the in-memory server settings. Handlers that change settings write them
 * to the server properties file, update `config`, then restart both pool managers so new
 * connections pick up the change. Connection testing opens a connection and probes create
 * privileges by creating and dropping a scratch table.
 */
package com.belvenix.tools;

import com.belvenix.application.AppBase;
import com.belvenix.base.Config;
import com.belvenix.base.ConfigLoader;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.log.Logger;
import com.belvenix.pool.ISCPoolableObjectFactory;
import com.belvenix.servlet.RequestContext;
import com.belvenix.sql.PoolableSQLConnectionFactory;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.taglib.LoadSystemSchemaTag;
import com.belvenix.util.DataTools;

import java.io.CharArrayWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdminConsole extends AppBase {


private static Logger log = new Logger(AdminConsole.class.getName());

/**
 * Probe statement pair used by testDB; both name the same table so the drop undoes the create.
 */
private static String createTest = "CREATE TABLE isc_admin_test (foo varchar(1))";
private static String dropTest = "DROP TABLE isc_admin_test";

/**
 * Filters the map in place and returns the same map, or null for null input: it keeps only
 * non-null entries whose keys start with database, interface, driver or pool. Example:
 * {dbName:"x", driver.url:"u", pool.enabled:null} becomes {driver.url:"u"}.
 */
public Map sanitizeConfig(Map configStructure) throws Exception {

    if (configStructure == null) return null;
    // The keys are copied first so the loop can remove entries without walking the map's live key
    // set.
    List keys = new ArrayList(configStructure.keySet());

    for (int i = 0, length = keys.size(); i < length; i++) {
        String key = (String)keys.get(i);
        // Null values are dropped even under an allowed prefix, which is what lets a blanked field
        // count as deleted in _saveDBConfig.
        if (configStructure.get(key) == null) {
            configStructure.remove(key);
        } else if (key.startsWith("database") || key.startsWith("interface") ||
                   key.startsWith("driver") || key.startsWith("pool"))
        {
            // all good
        } else {
            configStructure.remove(key);
        }
    }
    return configStructure;
}

public void _saveDBConfig() throws Exception {

    DataTypeMap incomingData = new DataTypeMap(request.getValues());
    // dbName must be read before sanitizing, because sanitizeConfig removes the "dbName" key.
    String dbName = incomingData.getString("dbName");
    
    sanitizeConfig(incomingData);
    // pooling is disabled for JNDI connections
    String interfaceType = (String)incomingData.get("interface.type");
    if (interfaceType != null && interfaceType.equals("jndi")) {
        // This is added after sanitizing, so the forced value survives into the saved properties.
        incomingData.put("pool.enabled","false");
    }

    Map properties = new HashMap();
    Iterator e = incomingData.keySet().iterator();

    while (e.hasNext()) {
        String name = (String)e.next();
		// Each field is namespaced under the database; for dbName "orders", "driver.url" becomes
		// "sql.orders.driver.url".
		String realName = "sql." + dbName + "." + name;
        properties.put(realName, incomingData.get(name));
    }

    // alter the system config and write it to disk
    Config.persistProperties(properties, 
                             ConfigLoader.server);
    // The same properties are also applied to the in-memory config so the running server matches
    // what was written.
    DataTools.mapMerge(properties, config);

    // support deleting the driver url via blanking
    String urlKey = "sql." + dbName + ".driver.url";
    // A blanked driver.url was stripped as null, so its absence here means it should be removed
    // from the file and from config; a failed file delete is ignored.
    if (properties.get(urlKey) == null) {
        try {
            Config.deleteProperty(urlKey);
        } catch (Exception ex) {
           
        }
        config.remove(urlKey);
    }

    // restart the pool managers
    SQLConnectionManager.restartPoolManager();
    DataSourceManager.restartPoolManager();

} // end _saveDBConfig

public void _testDB() throws Exception {

    String dbName = (String)request.getParameter("dbName");
    // dbConfig is optional; when absent, c stays null and testDB checks the database's existing
    // saved definition.
    Map dbConfig = (Map)request.getParameter("dbConfig");

    dbConfig = sanitizeConfig(dbConfig);

    Config c = null;
    if (dbConfig != null) c = new Config(dbConfig);

    log.info("testing db '" + dbName + "' with config: " +
                 DataTools.prettyPrint(c));
    // check what happens if we try to connect to it
    try {
        testDB(dbName, c);
    } catch (SQLTestException e) {

        // The reply combines the short reason from the SQLTestException with the driver's own
        // exception text.
        result.setData("Failure: " + e.error + ". Error from Driver: " +
                        e.originalException.toString());
        return;
    }
    result.setData("Database '" + dbName + "' is OK.");

} // end _testDB

/**
 * Test the database with the given name.
 * <p>Throws a SQLTestException if there is a problem
 */
public void testDB(String databaseName, Config dbConfig) throws SQLTestException {

    Connection connection = null;
    try {
        connection = getConnectionForConfig(databaseName, dbConfig);
        if (connection == null) throw new Exception("Can't get connection to '" +
                                                    databaseName + "'");

        // verify create-priviliges by attempting to create a table 
        Statement s = null;
        // A successful create shows the account may create tables; the finally block then drops
        // the table again.
        try {
            s = connection.createStatement();
            s.executeUpdate(AdminConsole.createTest);
        } catch (SQLException e) {
            // The create can fail simply because a leftover test table exists, so a successful
            // drop is taken as proof of sufficient privileges.
            try {
                // the create failed; if the table can be dropped, privileges are sufficient
                s = connection.createStatement();
                s.executeUpdate(AdminConsole.dropTest);
            } catch (SQLException ex) {
                throw new SQLTestException("Insufficient Priveleges", ex);
            }
        } finally {
            // The cleanup drop runs on every path, and its failure is ignored because the table
            // may never have been created.
            try {
                // drop the test table 
                s = connection.createStatement();
                s.executeUpdate(AdminConsole.dropTest);
            } catch (SQLException e){
                // if we can't drop, that's fine
            } finally {
                try { s.close(); } catch (Exception e){}
            }
        }
    } catch (Exception e) { 
        // Failures from obtaining the connection arrive here and are reported as SQLTestException.
        log.info("testDB (" + databaseName + ") error: " + e.toString());
        // catch un-installed JDBC drivers and warn
        if (e.toString().indexOf("ClassNotFoundException") != -1){
            throw new SQLTestException("JDBC Driver not installed", e);
        }
        // anything else
        throw new SQLTestException("Unable to connect", e);
    } finally {
        // The connection is closed on every path, and close errors are swallowed so they cannot
        // hide the real outcome.
        try { if (connection != null) connection.close(); } catch (Exception e) {}
    }
} // end testDB

/**
 * Test the connection specified by the config
 */
public Connection getConnectionForConfig(String databaseName, Config dbConfig)
    throws Exception {

    // With no config, the named database's saved definition is used through SQLConnectionManager.
    // Otherwise a one-off connection is built from the supplied config via the factory's
    // makeObject.
    if (dbConfig == null) {
        log.debug("Testing DB connection for database: " + databaseName);
        return SQLConnectionManager.getNewConnection(databaseName);
    } else {

        log.debug("Testing DB connection for database: " + 
                             databaseName + " with config: " +
                             DataTools.prettyPrint(dbConfig));
        
        ISCPoolableObjectFactory factory = new PoolableSQLConnectionFactory(databaseName,
                                                                             dbConfig);
        return (Connection)factory.makeObject();
    }

}

/**
 * Return a hash for each defined database showing its definition in the server.properties file.
 */
public void _getDefinedDatabases() throws Exception {
    List results = new ArrayList();
    List names = SQLConnectionManager.getDefinedDatabaseNames();

    String defaultDB = config.getString("sql.defaultDatabase");

    // Databases are tested one after another with their saved definitions, so a slow database
    // delays the whole reply.
    for (int i = 0, names_size = names.size(); i < names_size; i++) {
        // get the config subtree for this database
        String dbName = (String)names.get(i);

        Config dbConfig = config.getSubtree("sql." + dbName);
        // Each entry is the database's config subtree plus dbName, an optional isDefault flag and
        // a dbStatus of "OK" or the short failure reason.
        dbConfig.put("dbName", dbName);

        if (dbName.equals(defaultDB)) dbConfig.put("isDefault", new Boolean(true));

        // check if we can really connect to it
        try {
            testDB(dbName, null);
            dbConfig.put("dbStatus", "OK");
        } catch (SQLTestException e) {
            // present just the attempted connection error
            dbConfig.put("dbStatus", e.error);
        }
        results.add(dbConfig);
    }
    result.setData(results);
    result.setSuccess();
}

/**
 * Sets the default database in the server.properties file.
 */
public void _setDefaultDB() throws Exception {

    String defaultDBName = (String)request.getParameter("dbName");
    Config.persistProperty("sql.defaultDatabase", defaultDBName,
                           ConfigLoader.server);
    result.setData(defaultDBName);
    // The setting is written to the file first and then mirrored in memory; the pool restarts make
    // later default-database lookups use it.
    config.put("sql.defaultDatabase", defaultDBName);
    
    // trash the connection manager
    SQLConnectionManager.restartPoolManager();
    DataSourceManager.restartPoolManager();
}

public void _getDefinedDataSources() throws Exception {
    // check that we can possibly save things to the file system
    if (DataTools.isContainerIOPath(RequestContext.config.getPath("webRoot"))) {
        result.setFailure();
        result.setData("Container IO");
    } else {

        config.getPath("project.datasources");
        result.setData(getDefinedDataSources());
    }

}

/**
 * Get the list of all datasources that are defined in the server or app properties
 */
public List getDefinedDataSources() throws Exception {

    // get the full list of all datasources in the system by loading them from the config 
    List datasources = 
        config.getCommaSeparatedList("project.datasources", new ArrayList());
    // Names from project.datasources are expanded by SQLImport before use. If the list is empty,
    // the method returns a one-message list and marks result as failed.
    datasources = SQLImport.getFullDSList(datasources);

    if (datasources.size() == 0) {
        datasources.add("Couldn't load dataSources from project.datasources!");
        result.setFailure();
        return datasources;
    }

    // next, include the datasources defined in the 
    // datasources section of the config, too
    Iterator keys = ((Map)config.getSubtree("datasources")).keySet().iterator();
    while (keys.hasNext()) {

        String key = (String)keys.next();
        // Only keys ending in ".location" name a DataSource, and the name is the text before the
        // first dot: "orders.location" gives "orders". Names already listed are skipped.
        if (key.endsWith(".location")) {
            String datasource = key.substring(0,key.indexOf("."));
            if (!datasources.contains(datasource))  {
                datasources.add(datasource);
            }
        }
    }


    // now, get the projected datasource table info for all of these datasouces
    List intermediate = datasources;
    // The name list is replaced by one info map per DataSource. A name that loads as null or
    // throws is logged and left out rather than failing the call.
    datasources = new ArrayList();
    for (int i = 0, length = intermediate.size(); i < length; i++) {

        String datasource = (String)intermediate.get(i);
        log.debug("Loading DS: " + datasource);
        Map tableInfo = new HashMap();
        DataSource ds = null;
        try {
            ds = DataSourceManager.getDataSource(datasource);

            if (ds != null) {
                tableInfo.put("dsName", datasource);

                String dsType = ds.getType();
                // Missing values get display defaults: type "generic" and filename "In Memory".
                if (dsType == null) dsType = "generic";
                tableInfo.put("dsType", dsType);

                String configFilename = ds.getConfigFilename();
                if (configFilename == null) configFilename = "In Memory";
                tableInfo.put("filename", configFilename);

                String testFileName = ds.getTestFileName();
                if (testFileName != null) {
                    tableInfo.put("testData", "yes");
                    tableInfo.put("testDataFilename", testFileName);
                } else {
                    tableInfo.put("testData", "no");
                    tableInfo.put("testDataFilename", "N/A");
                }
                datasources.add(tableInfo);
            } else {
                log.warn("Couldn't load config-defined datasource: " + datasource);
            }
        } catch (Exception e) {
            log.error("Couldn't load DataSource: " + datasource, e);
        } finally {
            // free the datasource back to the cache if it was ever instantiated
            try {
                // freeDataSource is called in finally even when ds is null, and any error from it
                // is ignored.
                DataSourceManager.freeDataSource(ds);
            } catch (Exception e) {}
        }
    }

    return datasources;
}

public void _importDataSources() throws Exception {

    // Both flags must be present as Booleans; the casts and unboxing assume it.
    boolean importTestData = ((Boolean)request.getParameter("importTestData")).booleanValue();
    boolean replaceTables = ((Boolean)request.getParameter("replaceTables")).booleanValue();
    List dsList = (List)request.getParameter("dsList");

    // These SQLImport settings are static fields, so they are shared and stay in effect after this
    // call.
    SQLImport.schemaOnly = !importTestData;

    // replaceTables switches table dropping and creating on or off together.
    if (replaceTables) {
        SQLImport.dropTables = true;
        SQLImport.createTables = true;
    } else {
        SQLImport.dropTables = false;
        SQLImport.createTables = false;
    }

    // import those DataSources
    List successfulImports = new ArrayList();
    for (int i = 0, length = dsList.size(); i < length; i++) {

        String ds = (String)dsList.get(i);
        try {
            // A false return counts as a failure but the loop continues. An exception instead
            // aborts the whole import and replies with a stack trace, and earlier successes go
            // unreported.
            if (SQLImport.processDataSource(ds)) {
                successfulImports.add(ds);
            };
        } catch (Exception e) {
            String trace = DataTools.getStackTrace(e);
            String errorMessage = "There was a problem importing datasource '" + ds 
            + "'.  The error report below may indicate what the problem was.\r\r" +
                    trace;
            log.error(errorMessage);
            result.setFailure();
            result.setData(errorMessage);
            return;
        }
    }

    String message = "DataSources imported: " + successfulImports;
    if (successfulImports.size() != dsList.size()) {
        // removeAll changes the request's list in place, leaving only the failures. For dsList
        // [a,b,c] with [a,c] imported, the message lists [a, c] and then [b].
        dsList.removeAll(successfulImports); // get failures
        message += "\nThe following DataSources could not be imported: " + 
                                                dsList + ".  Check the server log for details.";
        
    }
    result.setData(message);

}



/**
 * Load the framework DataSources.
 */
public static String loadFrameworkDataSources() throws Exception {
    // Output from LoadSystemSchemaTag is buffered in memory and returned as a single string.
    CharArrayWriter writer = new CharArrayWriter();
    LoadSystemSchemaTag.loadFrameworkDataSources(writer);
    return writer.toString();
}
}
