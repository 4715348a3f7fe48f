/*
 * Serves admin requests that manage server SQL and DataSource settings, using the inherited
 * request, result and config. Database settings are saved, merged into in-memory config and then
 * applied by restarting both pool managers. Connections are tested by creating and dropping a
 * scratch table. Data sources are listed from project and config definitions, then imported
 * through SQLImport, whose static flags are set before each import run.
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

/**
 * One logger shared by every instance; handlers log test results and import errors through it.
 */
private static Logger log = new Logger(AdminConsole.class.getName());

public AdminConsole() {}

/**
 * Whatever LoadSystemSchemaTag writes is buffered in memory and returned as one string.
 */
public static String loadFrameworkDataSources () throws Exception {
    CharArrayWriter out = new CharArrayWriter();

    LoadSystemSchemaTag.loadFrameworkDataSources(out);

    return out.toString();
}


/**
 * testDB runs these two statements; being able to both create and drop a table proves the
 * connection works and has DDL rights.
 */
private static String createTest = "CREATE TABLE isc_admin_test (foo varchar(1))";
private static String dropTest = "DROP TABLE isc_admin_test";

/**
 * Edits the given map in place and returns the same instance, or null for null input. Example:
 * {"database.type":"mysql", "dbName":"x", "pool.size":null} becomes {"database.type":"mysql"}.
 * Keys are cast to String.
 */
public Map sanitizeConfig (Map passedConfig) throws Exception {

	if (passedConfig == null) return null;

    // remove any keys that aren't database connection settings

    List keys = new ArrayList(passedConfig.keySet());
    // The loop walks a copy of the key set, so removing entries from the live map does not break
    // iteration.
    for (Iterator it = keys.iterator(); it.hasNext();) {
        String key = (String)it.next();
        // keys without a value are dropped
        if (passedConfig.get(key) == null) {
            passedConfig.remove(key);
        } else {
            // This is a prefix test, so a key such as "driverName" is kept as well as
            // "driver.url".
            if (!(key.startsWith("database") || 
                  key.startsWith("interface") ||
                  key.startsWith("driver") ||
                  key.startsWith("pool")   )) { 
		    passedConfig.remove(key);
		}
	    }
	}

    return passedConfig;
}

public void _saveDBConfig () throws Exception {
    
    DataTypeMap form = new DataTypeMap(request.getValues());
    // dbName is read before sanitizing because sanitizeConfig removes the "dbName" key, which has
    // none of the kept prefixes.
    String dbName = form.getString("dbName");

    // this config will come from the tool with the dbName stripped off
    sanitizeConfig(form);
    
    String interfaceType = (String)form.get("interface.type");
    // The pool setting is forced after sanitizing so that this "pool.enabled" entry survives into
    // the saved settings.
    if (interfaceType != null && interfaceType.equals("jndi")) {
        // can't pool JNDI, not the right kind of object
        form.put("pool.enabled", "false");
    }
    
    Map newConfig = new HashMap();
    
    // add the proper prefix, ie, "sql.MySampleDB.driver.url"
    for (Iterator it = form.keySet().iterator(); it.hasNext(); ) {
        String key = (String)it.next();
        // Example: dbName "Orders" with key "driver.url" gives "sql.Orders.driver.url".
        newConfig.put("sql." + dbName + '.' + key, form.get(key));
    }
    
    // save the settings to disk
    Config.persistProperties(newConfig,ConfigLoader.server);
    
    // also stuff them into memory
    DataTools.mapMerge(newConfig,config);
    
    // if no driver url was given, try to delete the property from disk
    // and unset it in memory
    String urlProperty = "sql." + dbName + ".driver.url";
    // sanitizeConfig drops null-valued keys, so the URL is absent here when the form sent none.
    // Failure to delete it from disk is ignored, but it is still removed from memory.
    if (newConfig.get(urlProperty) == null) {
        try {
            Config.deleteProperty(urlProperty);
        } catch (Exception e) {
        }
        config.remove(urlProperty);
    }

    // The restarts come after the disk and memory updates so that the new pools read the new
    // settings.
    SQLConnectionManager.restartPoolManager();
    DataSourceManager.restartPoolManager();
}

public void _testDB () throws Exception {
    
    String dbName = (String)request.getParameter("dbName");
    // With no dbConfig parameter, passedConfig is null, so dbConfig stays null and the saved
    // settings for dbName are tested.
    Map passedConfig = sanitizeConfig((Map)request.getParameter("dbConfig"));
    Config dbConfig = null;
   
    if (passedConfig != null) {
        dbConfig = new Config(passedConfig);
    }
    log.info("testing db '" + dbName + "' with config: " + DataTools.prettyPrint(dbConfig));
    
    try {
        testDB(dbName, dbConfig);
    }
    catch (SQLTestException e) {
        // On failure the reason and the driver's exception text are returned as data, and the
        // success message is skipped.
        result.setData("Failure: " + e.error
                       + ". Error from Driver: " + e.originalException.toString());
        return;
    }
    result.setData("Database '" + dbName + "' is OK.");
}

/**
 * Any failure is reported as an SQLTestException carrying a short reason. If the create fails, a
 * drop is tried: success means the table likely already existed, while failure means missing
 * privileges. The finally block always drops again and ignores errors.
 */
public void testDB(String dbName, Config dbConfig) throws SQLTestException
{
    Connection conn = null;
    try
    {
        conn = getConnectionForConfig(dbName, dbConfig);

        // A null connection is turned into an exception so the outer catch reports it as "Unable
        // to connect".
        if (conn == null) {
            throw new Exception("Can't get connection to '" + dbName + '\'');
        }

        Statement statement = null;
	
        // -----------------------------------------------------------------
        //	attempt to create and drop a test table - if we can, we know 
        //	we're good.  If create fails, try delete and if that works we
        //	probably failed because the table already existed
        // -----------------------------------------------------------------
        try {
            statement = conn.createStatement();
            statement.executeUpdate(createTest);
        } catch (SQLException sqlEx) {
            try {
                statement = conn.createStatement();
                statement.executeUpdate(dropTest);
            } catch (SQLException sqlEx2) {
                throw new SQLTestException("Insufficient Priveleges", sqlEx2);
            }
	      
        } 
	    
        finally {
            try {
                statement = conn.createStatement();
                statement.executeUpdate(dropTest);
            } catch (SQLException sqlEx) {
            } finally { 
                // Closing the statement is attempted even when an earlier step failed; close
                // errors are swallowed.
                try { statement.close(); } catch (Exception e) {}
            }
        }

    }
    catch (Exception e) {
        log.info("testDB ("+dbName+") error: "+e.toString());

        // Check to see if the JDBC Driver is installed.
        if (e.toString().indexOf("ClassNotFoundException") != -1 )
        {
            throw new SQLTestException("JDBC Driver not installed", e);
        }
        else {
            throw new SQLTestException("Unable to connect", e);
        }
    }
    finally {
        // The connection is closed on every path, so each test leaves no open connection behind.
        try { if (conn != null) conn.close(); } catch (Exception e) {}
    }
}

/**
 * With a null config, SQLConnectionManager opens a connection from the saved settings. Otherwise a
 * PoolableSQLConnectionFactory built from the untried config makes one connection directly,
 * bypassing any pool.
 */
public Connection getConnectionForConfig (String dbName, Config dbConfig)
throws Exception
{
    Connection conn = null;
    if (dbConfig == null) {
        // test the existing config for this database

        log.debug("Testing DB connection for database: " + dbName);
        conn = SQLConnectionManager.getNewConnection(dbName);

    } else {
        // they're trying out a new config that hasn't beeen applied

        log.debug("Testing DB connection for database: " + dbName + 
                  " with config: " + DataTools.prettyPrint(dbConfig));

        ISCPoolableObjectFactory factory;
        
        factory = new PoolableSQLConnectionFactory(dbName,dbConfig);

        conn = (Connection)factory.makeObject();
    }

    return conn;
}

/**
 * Each row is the "sql.<name>" config subtree plus dbName, isDefault (only when it is the default)
 * and dbStatus. dbStatus is "OK" or the test's reason, from a live connection test for each
 * database.
 */
public void _getDefinedDatabases () throws Exception {
    List dbList = new ArrayList ();

    List dbNames = SQLConnectionManager.getDefinedDatabaseNames();
    String defaultDatabase = config.getString("sql.defaultDatabase");

    for (Iterator it = dbNames.iterator(); it.hasNext();) {
        String dbName = (String)it.next();
        Config dbConfig = config.getSubtree("sql." + dbName);
        dbConfig.put("dbName", dbName);

        if (dbName.equals(defaultDatabase)) {
            dbConfig.put("isDefault", new Boolean(true));
        }

	    try {
	        testDB(dbName, null);
	        dbConfig.put("dbStatus", "OK");
        } catch (SQLTestException e) {
	        dbConfig.put("dbStatus", e.error);
        }

        dbList.add(dbConfig);
    }

    result.setData(dbList);
    result.setSuccess();

}

public void _setDefaultDB () throws Exception {
    String dbName = (String)request.getParameter("dbName");
    // The new default is persisted, returned, set in memory, and then the pools restart to pick it
    // up.
    Config.persistProperty("sql.defaultDatabase", dbName,
                           ConfigLoader.server);
    result.setData(dbName);
    config.put("sql.defaultDatabase", dbName);

    SQLConnectionManager.restartPoolManager();
    DataSourceManager.restartPoolManager();
}

public void _getDefinedDataSources () throws Exception {
    
    String webRoot = RequestContext.config.getPath("webRoot");
    // When webRoot is a container IO path, the handler fails with "Container IO" instead of
    // listing data sources.
    if (DataTools.isContainerIOPath(webRoot)) {
        result.setFailure();
        result.setData("Container IO");
        return;
    }
    
    config.getPath("project.datasources");

    List dataSources = getDefinedDataSources();

    result.setData(dataSources);
}

// This method lets other code get the list of DataSources
// available to this server.
public static List getDefinedDataSourcesStatically () throws Exception {
    // A fresh instance is built because getDefinedDataSources relies on instance fields.
    AdminConsole curAdminConsole = new AdminConsole();    
    return curAdminConsole.getDefinedDataSources();
}


/**
 * Starts from the full list SQLImport derives from project.datasources. An empty list yields a
 * single message string and marks the result failed. Names found in "datasources.*.location" keys
 * are then added. Each loaded DataSource becomes a row with name, type ("generic" if null), file
 * ("In Memory" if null) and test-data details.
 */
public List getDefinedDataSources () throws Exception {
    
    // get the canonical list, then the defined ones, to make sure
    // everyone is covered
    // if there's nothing in the project.datasources list, we're screwed
    List dsList = 
    	SQLImport.getFullDSList(config.getCommaSeparatedList("project.datasources",
                                                         			 new ArrayList()));

    if (dsList.size() == 0) {
        dsList.add("Couldn't load dataSources from project.datasources!");
	    result.setFailure();
        return dsList;	
    }

    Map dsConfig = config.getSubtree("datasources");

    for (Iterator it = dsConfig.keySet().iterator(); it.hasNext();) {
        String key = (String)it.next();

        if (key.endsWith(".location")) {
            // Takes the text before the first dot: "orders.location" gives "orders".
            String dsName = key.substring(0,key.indexOf("."));
            if (!dsList.contains(dsName)) {
                dsList.add(dsName);
            }
        }
    }

    List dsRows = new ArrayList();
    for (Iterator it = dsList.iterator(); it.hasNext();) {
        String dsName = (String)it.next();

        Map dsRow = new HashMap();
        
        // key on "dsName"
        log.debug("Loading DS: " + dsName);
        DataSource ds = null;
        try {
            ds = DataSourceManager.getDataSource(dsName);
            if (ds != null) {
                dsRow.put("dsName",dsName);
                String dsType = ds.getType();
                if (dsType == null) {
                    dsType = "generic";
                }
                dsRow.put("dsType",dsType);
                String configFilename = ds.getConfigFilename();
                if (configFilename == null) {
                    configFilename = "In Memory";
                }
                dsRow.put("filename", configFilename);
                String testFilename = ds.getTestFileName();
                if (testFilename != null) {
                    dsRow.put("testData","yes");
                    dsRow.put("testDataFilename", testFilename);
                } else {
                    dsRow.put("testData","no");
                    dsRow.put("testDataFilename", "N/A");
                }
                dsRows.add(dsRow);
            } else {
                // A null DataSource is logged and left out of the rows instead of failing the
                // whole list.
                log.warn("Couldn't load config-defined datasource: "+dsName);
            }
        } catch (Throwable e) {
            // a data source whose class refuses to start (FilesystemDataSource, when off) is left out
            log.error("Couldn't load DataSource: " + dsName, e);
        } finally {
            try {
                // Runs even when loading failed and ds is null; any exception from freeing is
                // ignored.
                DataSourceManager.freeDataSource(ds);
            } catch (Exception e) {
            }
        }

    }

    return dsRows;
}

public void _importDataSources() throws Exception {
    
    // Reads two Boolean flags and a list of DataSource names from the request. When tables are
    // replaced and any listed source is of type hibernate, the hibernate schema is recreated and
    // every hibernate source is added to the list.
    boolean importTestData = ((Boolean)request.getParameter("importTestData")).booleanValue();
    boolean replaceTables = ((Boolean)request.getParameter("replaceTables")).booleanValue();
    List dsList = (List)request.getParameter("dsList");
    
    // if they're replacing tables and there's at least one hibernate
    // DS in their list, do the magic hibernate import in addition
    // to what the rest of the import will do
    if (replaceTables) {
	boolean atLeastOneHB = false;

	// The scan stops at the first hibernate source, since one is enough to trigger the schema
	// rebuild.
	for (Iterator dsNameIt = dsList.iterator(); dsNameIt.hasNext();) {
	    String dsName = (String)dsNameIt.next();
	    DataSource ds = DataSource.forName(dsName);
	    if (ds==null || !"hibernate".equals(ds.getType())) {
		continue;
	    }
	    atLeastOneHB = true;
	    break;
	}

	if (atLeastOneHB) {
	    SQLImport.recreateHibernateSchema();
	    
	    // we know at least one hibernate schema has been imported
	    // already - add 'em all
	    List allDSList = getDefinedDataSources();
	    for (Iterator it = allDSList.iterator(); it.hasNext(); ){
		Map dsDef = (Map)it.next();
		if ("hibernate".equals(dsDef.get("dsType"))) {
		    if (!dsList.contains(dsDef.get("dsName"))) {
			dsList.add(dsDef.get("dsName"));
		    }
		}
	    }

	}
    }

    // Tailor the SQLImport process
    SQLImport.schemaOnly = !importTestData;
    
    if (replaceTables) {
	SQLImport.dropTables = true;
	SQLImport.createTables = true;
    } else {
	SQLImport.dropTables = false;
	SQLImport.createTables = false;
    }

    List successful = new ArrayList();

    // Do the import of the data defined by the input list
    for (Iterator dsNameIt = dsList.iterator(); dsNameIt.hasNext();) {
        String dsName = (String)dsNameIt.next();
        try {
	        // A false return marks the source as not imported but lets the loop continue. An
	        // exception stops the whole import, and sources processed earlier stay imported.
	        if (SQLImport.processDataSource(dsName)) {
	            successful.add(dsName);
	        }
        } catch (Exception ee) {
	        String exceptionStackTrace = DataTools.getStackTrace(ee);
	        String error = "There was a problem importing datasource '"
                + dsName
                + "'.  The error report below may indicate what the problem was.\r\r"
                + exceptionStackTrace;
            
	        log.error(error);

            result.setFailure();
	        result.setData(error);
	        return;
        }
    }

    String message = "DataSources imported: " + successful;
    if (successful.size() != dsList.size()) {
	    // dsList is changed in place to hold only the failures. Example: [a,b,c] with [a,c]
	    // succeeding reports [b].
	    dsList.removeAll(successful);
	    message += "\nThe following DataSources could not be imported: "
            + dsList
            + ".  Check the server log for details.";
    }

    result.setData(message);

}

}
