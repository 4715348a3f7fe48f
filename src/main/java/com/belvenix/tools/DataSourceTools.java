/*
 * Builds data source configuration maps from one of three sources: a database table, a Hibernate
 * mapping, or a Java class looked up by name. Table requests with server type "hibernate" go to
 * HibernateDataSource, and other table requests go to an SQLDSGenerator. The Java class path
 * builds its map here from fixed keys, optional version text from the global Config, and a field
 * list from Reflection. The methods share no state and can be called in any order.
 */
package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.hibernate.HibernateDataSource;
import com.belvenix.sql.SQLDSGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for exposing functionality in the com.belvenix classes for
 * use by JSPs, server-side JavaScript, or the like.
 */
public class DataSourceTools extends Base {             


    /**
     * The result is whatever map the chosen generator produces; dbName, timestampType and
     * returnSQLTypes only reach the SQL generator.
     */
    public static Map getDataSourceConfigFromTable(String tableName,
                                        String serverType,
                                        String dbName,
                                        String timestampType,
                                        boolean returnSQLTypes)
    throws java.lang.Exception {

        // Calling equals on the literal means a null serverType falls through to the SQL generator
        // instead of throwing; for "hibernate" every argument but tableName is ignored.
        if ("hibernate".equals(serverType)) return HibernateDataSource.getConfigFromTable(tableName);
        SQLDSGenerator gen = new SQLDSGenerator(tableName,
                                                serverType,
                                                dbName,
                                                timestampType,
                                                returnSQLTypes);

        Map genMap = gen.generate();
        return genMap;
    }

    public static Map getDataSourceConfigFromHibernateMapping(String entityName)
    throws java.lang.Exception {
        // The entity name is passed as both arguments.
        return HibernateDataSource.getConfigFromMappedClass(entityName, entityName);
    }

    public static Map getDataSourceConfigFromJavaClass (String className)
    throws java.lang.Exception {
        // An unknown class name ends here with an exception that propagates to the caller.
        Class clazz = Class.forName(className);
        if (clazz == null) return null;
        Map config = new HashMap();
        // ID is the simple class name: "com.acme.Order" gives "Order", and a name with no dot is
        // kept whole because lastIndexOf returns -1 and substring(0) copies everything.
        config.put("ID", className.substring(className.lastIndexOf('.') + 1));
        config.put("dataSourceVersion", String.valueOf(1));
        config.put("serverType", "generic");
        config.put("beanClassName", className);
        config.put("xmlFromConfig", "true");

        // generatedBy is only set when a global Config exists; its value is iscVersion and
        // iscPackageDate joined by one space.
        Config iscConfig = Config.getGlobal();
        if (iscConfig != null) {
            String version = new StringBuffer().
                                  append(iscConfig.getString("iscVersion")).
                                  append(' ').
                                  append(iscConfig.getString("iscPackageDate")).
                                  toString();
            config.put("generatedBy", version);
        }

        List fields = Reflection.getBeanFields(className);
        config.put("fields", fields);
        return config;
    }

}
