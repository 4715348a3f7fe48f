package com.belvenix.sql;

import com.belvenix.util.DataTools;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generates the definition of a data source of a table's rows from the table's columns.
 */
public class SQLDSGenerator {

    private final String tableName;
    private final String serverType;
    private final String dbName;
    private final String timestampType;
    private final boolean returnSQLTypes;

    // timestampType: the field type of TIMESTAMP columns ("datetime" when null); returnSQLTypes
    // keeps each field's column type as sqlType
    public SQLDSGenerator(String tableName, String serverType, String dbName, String timestampType, boolean returnSQLTypes) {
        this.tableName = tableName;
        this.serverType = serverType;
        this.dbName = dbName;
        this.timestampType = timestampType;
        this.returnSQLTypes = returnSQLTypes;
    }

    /**
     * The definition uses the table name as both ID and tableName, and serverType defaults to
     * "sql". The connection is freed even when reading the columns fails.
     */
    public Map generate() throws Exception {
        Connection connection = SQLConnectionManager.getConnection(dbName);
        try {
            List fields = SQLDataSource.getFieldsFromTable(connection, tableName, timestampType);
            // Each field's column type is dropped unless returnSQLTypes asks for it.
            if (!returnSQLTypes) {
                for (Iterator i = fields.iterator(); i.hasNext(); ) ((Map)i.next()).remove("sqlType");
            }
            return DataTools.buildMap("ID", tableName, "serverType", serverType != null ? serverType : "sql",
                                      "tableName", tableName, "dbName", dbName, "fields", fields);
        } finally {
            SQLConnectionManager.free(connection);
        }
    }
}
