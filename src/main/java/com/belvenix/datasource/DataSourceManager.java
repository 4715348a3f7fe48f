package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;
import com.belvenix.pool.PoolManager;

/** DataSource manager hands out pooled datasource objects */
public class DataSourceManager extends Base {

    private static Logger log = new Logger(DataSourceManager.class.getName());

    /** this is the singleton pool all callers will use */
    public static PoolManager manager;

    static {
        // A single pool keyed by DataSource name is shared by all callers.
        manager = new PoolManager("datasources", new PoolableDataSourceFactory());
    }

    /** restarts the datasource pool */
    public static void restartPoolManager() {
        // Replaces the pool reference without returning or closing objects borrowed from the old
        // one; those later go back through free() into the new pool.
        manager = new PoolManager("datasources", new PoolableDataSourceFactory());
    }

    /** gets a datasource object for a given dataSource fileName
        <p/>
        NOTE!
        This should always have a finally block immediately after this method call
        calling DataSourceManager.freeDataSource(ds); that way, the
        datasource is always put back into the free pool, no matter what
        went wrong during the main try{} block.
        @param fileName - the name of the datasource you want
        @return DataSource object for that fileName
        @throws Exception if the datasource could not be obtained
     */
    public static DataSource getDataSource(java.lang.String fileName) throws Exception {
        return (DataSource)manager.borrowObject(fileName);
    }

    /**
     * The object still comes from the pool manager but outside the pool, so it should not need
     * returning with free().
     */
    public static DataSource getUnpooledDataSource(java.lang.String fileName) throws Exception {
        // bypasses the data source pool
        return (DataSource)manager.borrowUnpooledObject(fileName);
    }

    /** this should be called in all finally{} blocks in which you have called getDataSource()
     * 
     */
    public static void freeDataSource(DataSource ds) {
        free(ds);
    } // freeDataSource

    public static void free(DataSource ds) {
        // Null is ignored so free(ds) can sit in a finally block even when getDataSource threw
        // before ds was set.
        if (ds == null) return;
        String name = ds.getName();
        // Objects are returned under ds.getName(), so this must match the fileName they were
        // borrowed with.
        manager.returnObject(name, ds);
    } // free

    // convenience method for users
    public static DataSource get(String name) throws Exception {
        return DataSourceManager.getDataSource(name);
    }

}
