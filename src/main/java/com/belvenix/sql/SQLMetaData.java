package com.belvenix.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;

/**
 * What a database says of itself through JDBC metadata.
 */
public class SQLMetaData {

    private final DatabaseMetaData meta;

    public SQLMetaData(Connection connection) throws Exception {
        this.meta = connection.getMetaData();
    }

    public Map getProductNameAndVersion() throws Exception {
        // SequencedHashMap keeps insertion order, so the keys come out in the order they are put.
        Map info = new SequencedHashMap();
        info.put("productName", meta.getDatabaseProductName());
        info.put("productVersion", meta.getDatabaseProductVersion());
        info.put("driverName", meta.getDriverName());
        info.put("driverVersion", meta.getDriverVersion());
        return info;
    }

    // the tables (of the given types, such as "TABLE" and "VIEW"): TABLE_NAME, TABLE_SCHEM, TABLE_TYPE, REMARKS ...
    public List getTableNamesAndRemarks(String catalog, String schema, List types) throws Exception {
        // Null types asks JDBC for every table type. The null table pattern matches every table
        // name.
        String[] typeNames = types == null ? null : (String[])types.toArray(new String[0]);
        try (ResultSet rs = meta.getTables(catalog, schema, null, typeNames)) {
            return SQLTransform.toListOfMaps(rs);
        }
    }
}
