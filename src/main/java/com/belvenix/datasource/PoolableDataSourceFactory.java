/*
 * Keyed pool factory that creates DataSources by name and decides whether pooled instances may be
 * reused. makeObject builds an instance with DataSource.forName on the key's string form.
 * passivateObject and destroyObject both clear the instance's session state. validateObject
 * rejects instances whose names are not whitelisted when wwwProduction is on, then rejects stale
 * ones when the up-to-date check is enabled. Every lifecycle callback increments its own call
 * counter. The static settings are read from the global Config once, when the class is loaded, so
 * later config changes do not reach them.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.pool.IPoolableObjectFactory;
import com.belvenix.pool.ISCKeyedPoolableObjectFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Pooling factory for SmartClient DataSources.
 * 
 * 
 */
public class PoolableDataSourceFactory
    extends ISCKeyedPoolableObjectFactory
{

    private static Logger log = new Logger(PoolableDataSourceFactory.class.getName());

    private static Config config = Config.getGlobal();

    // config for wwwProduction
    private static List nonWebDemosDataSources = config.getList("nonWebDemosDataSources", new ArrayList());
    /**
     * When true, validateObject accepts only DataSource names listed in nonWebDemosDataSources.
     */
    private static boolean wwwProduction = config.getBoolean("wwwProduction", false);

    //
    // POOLING_OBJECT_FACTORY CONTRACT - pooling implementation uses these methods
    //
    
    public IPoolableObjectFactory newInstance(Object key)
        throws Exception
    {
        // The key is ignored, so every new factory reads the same configuration.
        return new PoolableDataSourceFactory();
    }

    public void activateObject(Object key, Object obj) throws Exception {
        numActivateObjectCalls++;
    }

    public void destroyObject(Object key, Object obj) throws Exception {
        numDestroyObjectCalls++;
        // Clear any session state
        DataSource ds = (DataSource)obj;
        ds.clearState();
    }

    public Object makeUnpooledObject(Object key) throws Exception {
        return DataSource.forName(key.toString());
    }

    public Object makeObject(Object key) throws Exception {
        numMakeObjectCalls++;
        return makeUnpooledObject(key);
    }
    
    public void passivateObject(Object key, Object obj) throws Exception {
        numPassivateObjectCalls++;
        // Clear any session state
        DataSource ds = (DataSource)obj;
        ds.clearState();
    }

    public boolean validateObject(Object key, Object obj) { 
        numValidateObjectCalls++;
        // A null object counts as valid, so the production whitelist and staleness checks never
        // see it.
        if (obj == null) return true;

        DataSource ds = (DataSource)obj;
        
        String dsName = ds.getName();
        if (wwwProduction) {
            // If we are on wwwProduction then only dataSources listed in
            // nonWebDemosDataSources are allowed.
            if (!nonWebDemosDataSources.contains(dsName)) {
                return false;
            }
        }
        
        // A false result here is what makes a stale instance get discarded; the log line records
        // which key was dropped.
        if (enableUpToDateCheck) {
            boolean isStale = ds.isStale();

            if (isStale) {
                log.debug("Discarding stale DataSource of type '"+key.toString()+'\'');
            }
            return !isStale;
        }
        
        return true;
    }



    // Instance variables

    private boolean enableUpToDateCheck;
    
    private final void initDefaults() {
        enableUpToDateCheck = false;
    }

    //
    // Constructors
    //
    
    PoolableDataSourceFactory() {
        // initDefaults first sets the check to off, then the configuration decides the final
        // value.
        initDefaults();

        // data sources are checked for staleness if the setting is on, or if it is
        // unset and the default applies
        boolean globalCheckEnabled = config.getBoolean("datasources.enableUpToDateCheck", false);
        Boolean thisCheckEnabled = config.getBoolean("datasources.enableUpToDateCheck", null);
        // Both reads use the same key, so the check is on only when
        // datasources.enableUpToDateCheck is set true; if it is unset, thisCheckEnabled is null
        // and the global default of false applies.
        boolean enabled =
            (thisCheckEnabled != null && thisCheckEnabled) || (thisCheckEnabled == null && globalCheckEnabled);
        enableUpToDateCheck = enabled;
    }
}
