/*
 * Turns a bean into a Map of its properties through a DataSource, so that DataSource property
 * extraction can be used where a bean filter is expected. A non-null propsToKeep picks the
 * properties directly; otherwise the dropExtraFields and dropIgnoredFields flags decide. A filter
 * built with a DataSource object uses that object on every call. One built with a name gets the
 * DataSource from DataSourceManager on each call and frees it when the call ends.
 */
package com.belvenix.datasource;

import com.belvenix.js.IBeanFilter;

import java.util.Collection;
import java.util.Map;

/**
 * DataSourceBeanFilter exposes the logic for calling {@link DataSource#getProperties(Object,
 * boolean, boolean)} as a {@link com.belvenix.js.IBeanFilter}.  When constructed with a
 * DataSource name, the DataSource is obtained for each call and freed afterwards.
 * 
 */
public class DataSourceBeanFilter implements IBeanFilter {

    String dsName;
    DataSource ds;
    boolean dropExtraFields;
    Collection propsToKeep;
    boolean dropIgnoredFields;

    public Map filter(Object bean) throws Exception {
        boolean freeDS=false;
        if (ds == null) {
            freeDS = true;
            ds = DataSourceManager.get(dsName);
        }
        try {
            // propsToKeep takes precedence, so both flags are ignored whenever it is set.
            if (propsToKeep != null) {
                return ds.getProperties(bean, propsToKeep);
            } else {
                return ds.getProperties(bean, dropExtraFields, dropIgnoredFields);
            }
        } finally {
            // The finally block frees the DataSource even when getProperties throws, but only one
            // that this call looked up itself.
            if (freeDS) {
                DataSourceManager.free(ds);
                // Clearing the field makes the next call look the DataSource up again instead of
                // reusing the freed one.
                ds = null;
            }
        }
    }

    /**
     * Constructors that take no dropIgnoredFields argument keep its default of true.
     */
    private final void init() {
        dropExtraFields = false;
        dropIgnoredFields = true;
    }

    public DataSourceBeanFilter(String dataSource, boolean dropExtraFields) {
        init();
        this.dsName = dataSource;
        this.dropExtraFields = dropExtraFields;
    }

    public DataSourceBeanFilter(DataSource dataSource, boolean dropExtraFields) {
        init();
        this.ds = dataSource;
        this.dropExtraFields = dropExtraFields;
    }

    public DataSourceBeanFilter(String dataSource, boolean dropExtraFields, boolean dropIgnoredFields) {
        init();
        this.dsName = dataSource;
        this.dropExtraFields = dropExtraFields;
        this.dropIgnoredFields = dropIgnoredFields;
    }

    public DataSourceBeanFilter(DataSource dataSource, boolean dropExtraFields, boolean dropIgnoredFields) {
        init();
        this.ds = dataSource;
        this.dropExtraFields = dropExtraFields;
        this.dropIgnoredFields = dropIgnoredFields;
    }

    public DataSourceBeanFilter(String dataSource, Collection propsToKeep) {
        init();
        this.dsName = dataSource;
        this.propsToKeep = propsToKeep;
    }

    public DataSourceBeanFilter(DataSource dataSource, Collection propsToKeep) {
        init();
        this.ds = dataSource;
        this.propsToKeep = propsToKeep;
    }
}
