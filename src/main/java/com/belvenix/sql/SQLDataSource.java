/*
 * Serves fetch, add, update and remove against one database table. init resolves the table,
 * database name and SQLDriver, which every operation then uses to quote names and write
 * database-specific SQL. A fetch assembles SELECT, FROM with ANSI joins, WHERE, GROUP BY and ORDER
 * BY from clause builders, optionally counts and pages the rows, then renames columns back to
 * field names. Writes map field values to the table's own columns and bind them as statement
 * parameters; an add or single-row update then re-fetches the row by its primary keys to return
 * what the database stored. Static helpers turn JDBC metadata into field definitions and data
 * sources.
 */
package com.belvenix.sql;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;

/**
 * A data source whose records are the rows of a database table: tableName (default: the ID) in
 * the database dbName (default: sql.defaultDatabase). Fetches are built by SQLSelectClause,
 * SQLWhereClause and SQLOrderClause; adds, updates and removes pass their values as parameters.
 */
public class SQLDataSource extends BasicDataSource {

    private static Logger log = new Logger(SQLDataSource.class.getName());

    private SQLTable table;
    private String dbName;
    private SQLDriver driver;

    public void init(Map theConfig) throws Exception {
        super.init(theConfig);
        String tableName = (String)dsConfig.get("tableName");
        table = new SQLTable(tableName != null ? tableName : getName());
        dbName = (String)dsConfig.get("dbName");
        // config holds the global settings here, so a definition without dbName uses the default
        // database, and the driver below is chosen by that database's type setting.
        if (dbName == null) dbName = config.getString("sql.defaultDatabase");
        driver = SQLDriver.instance(dbName);
    }

    public SQLTable getTable() {
        return table;
    }

    public SQLDriver getDriver() {
        return driver;
    }

    public String getDbName() {
        return dbName;
    }

    // the column of a field: its nativeName, or its name
    String columnName(String fieldName) {
        DSField field = getField(fieldName);
        // An unknown field, or one with no nativeName, falls back to the given name, so unknown
        // names pass through unchanged.
        String column = field == null ? null : field.getNativeName();
        return column != null ? column : fieldName;
    }

    //-- data sources made from tables ------------------------------------------------------

    // the fields of a table's columns: name, type, length, primaryKey, required (and sqlType)
    public static List getFieldsFromTable(Connection connection, String tableName) throws Exception {
        return getFieldsFromTable(connection, tableName, "datetime");
    }

    static List getFieldsFromTable(Connection connection, String tableName, String timestampType) throws Exception {
        DatabaseMetaData meta = connection.getMetaData();
        String table = tableName;
        // When no column matches the name as given, the upper-cased name is used instead, since
        // some databases store unquoted identifiers in upper case; for example "orders" becomes
        // "ORDERS".
        try (ResultSet probe = meta.getColumns(null, null, table, null)) {
            if (!probe.next()) table = tableName.toUpperCase();
        }
        List primaryKeys = new ArrayList();
        try (ResultSet rs = meta.getPrimaryKeys(null, null, table)) {
            while (rs.next()) primaryKeys.add(rs.getString("COLUMN_NAME"));
        }
        List fields = new ArrayList();
        try (ResultSet rs = meta.getColumns(null, null, table, null)) {
            while (rs.next()) {
                Map field = new SequencedHashMap();
                String column = rs.getString("COLUMN_NAME");
                field.put("name", column);
                String type = fieldType(rs.getInt("DATA_TYPE"), timestampType);
                // An auto-increment integer column becomes a sequence; below, a sequence is never
                // marked required even when NOT NULL, because the database supplies its value.
                if ("YES".equals(rs.getString("IS_AUTOINCREMENT")) && "integer".equals(type)) type = "sequence";
                field.put("type", type);
                // Only text fields get a length, taken from COLUMN_SIZE.
                if ("text".equals(type)) field.put("length", Long.valueOf(rs.getInt("COLUMN_SIZE")));
                if (primaryKeys.contains(column)) field.put("primaryKey", Boolean.TRUE);
                if (rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls && !"sequence".equals(type)) field.put("required", Boolean.TRUE);
                field.put("sqlType", rs.getString("TYPE_NAME"));
                fields.add(field);
            }
        }
        // No columns under either spelling; the message names the table as the caller passed it.
        if (fields.isEmpty()) throw new Exception("No table named '" + tableName + "'");
        return fields;
    }

    private static String fieldType(int sqlType, String timestampType) {
        switch (sqlType) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT:
                return "integer";
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC:
                return "float";
            case Types.BOOLEAN: case Types.BIT:
                return "boolean";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                // A null timestampType falls back to datetime, so both overloads yield a type.
                return timestampType != null ? timestampType : "datetime";
            case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                return "binary";
            default:
                // Any type not listed above, such as VARCHAR or CLOB, becomes text.
                return "text";
        }
    }

    // the definition of a data source of a table's rows; fieldAttributes (field name -> properties) adds to its fields
    public static Map getConfigFromTable(Connection connection, String tableName, String ID, String serverType,
                                         String dbName, Map fieldAttributes) throws Exception {
        // A connection is borrowed only when the caller passes none; otherwise own stays null,
        // free returns at once, and the caller's connection stays open.
        Connection own = connection == null ? SQLConnectionManager.getConnection(dbName) : null;
        try {
            List fields = getFieldsFromTable(connection != null ? connection : own, tableName);
            if (fieldAttributes != null) {
                for (Iterator i = fields.iterator(); i.hasNext(); ) {
                    Map field = (Map)i.next();
                    Map extra = (Map)fieldAttributes.get(field.get("name"));
                    // putAll lets the extra properties replace derived ones such as type or
                    // required.
                    if (extra != null) field.putAll(extra);
                }
            }
            Map config = new SequencedHashMap();
            config.put("ID", ID != null ? ID : tableName);
            config.put("serverType", serverType != null ? serverType : "sql");
            config.put("tableName", tableName);
            if (dbName != null) config.put("dbName", dbName);
            config.put("fields", fields);
            return config;
        } finally {
            SQLConnectionManager.free(own);
        }
    }

    public static DataSource fromTable(Connection connection, String tableName, String ID, String serverType,
                                       String dbName) throws Exception {
        return fromTable(connection, tableName, ID, serverType, dbName, false, null);
    }

    // a data source made from the table as it is now: its fields are derived already, so its
    // definition asks for no further derivation (autoDeriveSchema)
    public static DataSource fromTable(Connection connection, String tableName, String ID, String serverType,
                                       String dbName, boolean autoDeriveSchema, Map fieldAttributes) throws Exception {
        Map config = getConfigFromTable(connection, tableName, ID, serverType, dbName, fieldAttributes);
        config.put("__autoConstruct", Boolean.TRUE);
        return DataSource.fromConfig(config);
    }

    //-- what the clause builders ask ---------------------------------------------------------

    // field name -> column name, for the fields of all the data sources (the first one's win)
    public static Map getField2ColumnMap(List dataSources) {
        Map map = new SequencedHashMap();
        for (Iterator i = dataSources.iterator(); i.hasNext(); ) {
            DataSource ds = (DataSource)i.next();
            for (Iterator f = ds.getFieldNames().iterator(); f.hasNext(); ) {
                String fieldName = (String)f.next();
                // On duplicate field names the first data source wins, matching
                // getColumn2TableMap's rule.
                if (map.containsKey(fieldName)) continue;
                DSField field = ds.getField(fieldName);
                String column = field == null ? null : field.getNativeName();
                map.put(fieldName, column != null ? column : fieldName);
            }
        }
        return map;
    }

    // column name -> the table that holds it, for several data sources
    public static Map getColumn2TableMap(List dataSources) {
        Map map = new HashMap();
        for (Iterator i = dataSources.iterator(); i.hasNext(); ) {
            Object ds = i.next();
            if (!(ds instanceof SQLDataSource)) continue;
            SQLDataSource sqlDS = (SQLDataSource)ds;
            for (Iterator c = getField2ColumnMap(DataTools.makeList(sqlDS)).values().iterator(); c.hasNext(); ) {
                Object column = c.next();
                // The first SQLDataSource holding a column wins; non-SQL data sources are skipped
                // entirely.
                if (!map.containsKey(column)) map.put(column, sqlDS.getTable().getNameQuotedIfNecessary(sqlDS));
            }
        }
        return map;
    }

    /**
     * How a request's rows are paged: the operation binding's sqlPaging, else the data source's,
     * else "sqlLimit" where the database has it; "none" takes all rows.
     */
    public static String getPaging(DSRequest request, Map operationBinding, SQLDataSource ds) {
        Object paging = operationBinding == null ? null : operationBinding.get("sqlPaging");
        if (paging == null) paging = ds.dsConfig.get("sqlPaging");
        // Precedence: an operation binding saying "none" beats a data source saying "sqlLimit";
        // with neither set, the driver decides.
        if (paging == null) paging = ds.getDriver().supportsSQLLimit() ? "sqlLimit" : "none";
        return paging.toString();
    }

    // a paged fetch needs an order, so that its pages don't overlap
    public boolean shouldForceSort(DSRequest request) {
        return !"none".equals(getPaging(request, getOperationBinding(request), this));
    }

    //-- operations --------------------------------------------------------------------------

    public DSResponse executeFetch(DSRequest req) throws Exception {
        List dataSources = DataTools.makeList(this);
        SQLSelectClause select = new SQLSelectClause(req, this, true);
        String selectColumns = select.getSQLString(driver);
        String textMatchStyle = req.getTextMatchStyle();
        boolean filter = "substring".equals(textMatchStyle) || "startsWith".equals(textMatchStyle);
        String where = new SQLWhereClause(true, req, dataSources, filter, textMatchStyle).getSQLString();
        String from = table.getNameQuotedIfNecessary(this) + new SQLAnsiJoinClause(req, dataSources, null, true).getSQLString();

        StringBuilder sql = new StringBuilder("SELECT ").append(selectColumns).append(" FROM ").append(from)
            .append(" WHERE ").append(where);
        if (select.isGroupBy()) sql.append(" GROUP BY ").append(select.getGroupByString());
        String order = new SQLOrderClause(req, dataSources, true).getSQLString();
        boolean paged = req.isPaged() && !"none".equals(getPaging(req, getOperationBinding(req), this));
        // A paged fetch with no requested order is sorted by the first primary key, so consecutive
        // pages neither skip nor repeat rows; with no primary key it stays unordered.
        if (order.length() == 0 && paged && !getPrimaryKeys().isEmpty()) {
            order = table.getNameQuotedIfNecessary(this) + "." + driver.escapeColumnName(columnName(getPrimaryKeys().get(0)));
        }
        if (order.length() > 0) sql.append(" ORDER BY ").append(order);

        Connection connection = SQLConnectionManager.getConnection(dbName);
        try (Statement statement = connection.createStatement()) {
            long totalRows = -1;
            if (paged) {
                // The count drops the ORDER BY and wraps the rest; "SELECT a FROM t WHERE x ORDER
                // BY a" becomes "SELECT COUNT(*) FROM (SELECT a FROM t WHERE x) counted". It runs
                // before the limit is appended, so it counts every matching row.
                String count = "SELECT COUNT(*) FROM (" + sql.substring(0, order.length() > 0 ? sql.indexOf(" ORDER BY ") : sql.length()) + ") counted";
                try (ResultSet rs = statement.executeQuery(count)) {
                    rs.next();
                    totalRows = rs.getLong(1);
                }
                // Appended after ORDER BY; startRow 20 and endRow 40 give " OFFSET 20 ROWS FETCH
                // NEXT 20 ROWS ONLY".
                sql.append(driver.limitClause(req.getStartRow(), req.getEndRow()));
            }
            log.debug("Fetch SQL: " + sql);
            List rows;
            try (ResultSet rs = statement.executeQuery(sql.toString())) {
                rows = toRecords(rs);
            }
            DSResponse response = new DSResponse(this);
            response.setData(rows);
            // Paged: startRow 20 with 15 rows returned gives endRow 35 and totalRows from the
            // count; unpaged: rows 0 to size, with totalRows equal to size.
            response.setStartRow(paged ? req.getStartRow() : 0);
            response.setEndRow((paged ? req.getStartRow() : 0) + rows.size());
            response.setTotalRows(paged ? totalRows : rows.size());
            response.setSuccess();
            return response;
        } finally {
            SQLConnectionManager.free(connection);
        }
    }

    // the rows with their columns named as the fields they stand for
    private List toRecords(ResultSet rs) throws Exception {
        List rows = SQLTransform.toListOfMaps(rs);
        Map fieldForLabel = new HashMap();
        for (Iterator i = getFieldNames().iterator(); i.hasNext(); ) {
            String fieldName = (String)i.next();
            // Keys are upper-cased so a label the database returns in another case, such as
            // ORDERID for orderId, still maps to its field; labels matching no field keep their
            // own name.
            fieldForLabel.put(fieldName.toUpperCase(), fieldName);
        }
        List records = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext(); ) {
            Map row = (Map)i.next();
            Map record = new SequencedHashMap();
            for (Iterator c = row.keySet().iterator(); c.hasNext(); ) {
                String label = (String)c.next();
                String fieldName = (String)fieldForLabel.get(label.toUpperCase());
                record.put(fieldName != null ? fieldName : label, row.get(label));
            }
            records.add(record);
        }
        return records;
    }

    // the record whose primary keys have the values in keys
    private Map fetchByPrimaryKeys(Map keys) throws Exception {
        DSRequest fetch = new DSRequest(getName(), "fetch");
        // Only the primary-key entries become criteria; going through executeFetch returns the row
        // renamed and joined like any fetch.
        fetch.setCriteria(DataTools.subsetMap(keys, getPrimaryKeys()));
        List rows = executeFetch(fetch).getDataList();
        return rows.isEmpty() ? null : (Map)rows.get(0);
    }

    // the values of the fields that are this table's own columns
    private Map columnValues(Map values) {
        Map columns = new SequencedHashMap();
        for (Iterator i = values.keySet().iterator(); i.hasNext(); ) {
            String fieldName = (String)i.next();
            DSField field = getField(fieldName);
            // Skips unknown fields, fields included from another data source, customSQL fields and
            // fields naming another table, none of which is a column of this table.
            if (field == null || field.getIncludeFrom() != null || field.getBoolean("customSQL")
                || field.get("tableName") != null) continue;
            columns.put(columnName(fieldName), values.get(fieldName));
        }
        return columns;
    }

    private static void bind(PreparedStatement statement, List parameters) throws Exception {
        for (int i = 0; i < parameters.size(); i++) {
            Object value = parameters.get(i);
            // A plain java.util.Date becomes a Timestamp, keeping its time of day; JDBC parameters
            // count from 1, hence i + 1.
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date)value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }

    // each of the request's value sets as a row (DataSource.insert of a list adds them all)
    public DSResponse executeAdd(DSRequest req) throws Exception {
        List valueSets = req.getValueSets();
        // One value set or none inserts once and returns that row; otherwise each set is inserted
        // separately, data is the list of each row's data and affected rows are summed, so three
        // one-row inserts give 3.
        if (valueSets.size() <= 1) return insertRow(req.getValues());
        List data = new ArrayList();
        long count = 0;
        for (Iterator i = valueSets.iterator(); i.hasNext(); ) {
            DSResponse row = insertRow((Map)i.next());
            count += row.getAffectedRows();
            data.add(row.getData());
        }
        DSResponse response = new DSResponse(this);
        response.setAffectedRows(count);
        response.setData(data);
        response.setSuccess();
        return response;
    }

    private DSResponse insertRow(Map values) throws Exception {
        Map columns = columnValues(values);
        StringBuilder names = new StringBuilder(), marks = new StringBuilder();
        for (Iterator i = columns.keySet().iterator(); i.hasNext(); ) {
            names.append(names.length() > 0 ? ", " : "").append(driver.escapeColumnName((String)i.next()));
            marks.append(marks.length() > 0 ? ", ?" : "?");
        }
        String sql = "INSERT INTO " + table.getNameQuotedIfNecessary(this) + " (" + names + ") VALUES (" + marks + ")";
        // A copy, so a generated key can be added without changing the caller's values.
        Map keys = new HashMap(values);
        Connection connection = SQLConnectionManager.getConnection(dbName);
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, new ArrayList(columns.values()));
            int count = statement.executeUpdate();
            try (ResultSet generated = statement.getGeneratedKeys()) {
                String key = getPrimaryKeys().isEmpty() ? null : getPrimaryKeys().get(0);
                // The generated key fills only the first primary key, only when the values left it
                // null, and only from the first generated column.
                if (key != null && keys.get(key) == null && generated.next()) keys.put(key, generated.getObject(1));
            }
            DSResponse response = new DSResponse(this);
            response.setAffectedRows(count);
            // Without a primary key the row cannot be re-read, so the submitted values are
            // returned as they are.
            response.setData(getPrimaryKeys().isEmpty() ? values : fetchByPrimaryKeys(keys));
            response.setSuccess();
            return response;
        } finally {
            SQLConnectionManager.free(connection);
        }
    }

    // the WHERE of an update or remove: each primary key equal to a parameter
    private String primaryKeyCondition(Map keys, List parameters) throws Exception {
        // Every primary key must have a non-null value, so the WHERE always names all of them.
        if (getPrimaryKeys().isEmpty()) throw new Exception("Data source '" + getName() + "' declares no primary key");
        StringBuilder where = new StringBuilder();
        for (Iterator i = getPrimaryKeys().iterator(); i.hasNext(); ) {
            String key = (String)i.next();
            if (keys.get(key) == null) throw new Exception("The request names no value for the primary key '" + key + "'");
            where.append(where.length() > 0 ? " AND " : "").append(driver.escapeColumnName(columnName(key))).append(" = ?");
            // Key parameters are appended after any SET parameters already in the list, matching
            // the order of the ? marks in the final statement.
            parameters.add(keys.get(key));
        }
        return where.toString();
    }

    public DSResponse executeUpdate(DSRequest req) throws Exception {
        Map keys = new HashMap(req.getCriteria());
        // Keys come from the criteria first; values fill in only primary keys the criteria lack,
        // so criteria win on conflict.
        DataTools.putAllNotPresent(keys, DataTools.subsetMap(req.getValues(), getPrimaryKeys()));
        // Primary keys are removed from the values, so they are never in the SET; values {id: 5,
        // name: "x"} set only name.
        Map columns = columnValues(DataTools.mapDisjunction(req.getValues(), getPrimaryKeys()));
        List parameters = new ArrayList();
        StringBuilder set = new StringBuilder();
        for (Iterator i = columns.keySet().iterator(); i.hasNext(); ) {
            String column = (String)i.next();
            set.append(set.length() > 0 ? ", " : "").append(driver.escapeColumnName(column)).append(" = ?");
            parameters.add(columns.get(column));
        }
        if (set.length() == 0) throw new Exception("The update names no values to change");
        // a multi-record update changes every row its criteria match; any other, the one its keys name
        String where = req.getAllowMultiUpdate()
            ? new SQLWhereClause(false, req, DataTools.makeList(this), false, null).getSQLString()
            : primaryKeyCondition(keys, parameters);
        // SET parameters were added before primaryKeyCondition appended the key parameters, so
        // their order matches the placeholders.
        String sql = "UPDATE " + table.getNameQuotedIfNecessary(this) + " SET " + set + " WHERE " + where;
        DSResponse response = new DSResponse(this);
        response.setAffectedRows(executeWrite(sql, parameters));
        // A multi-record update returns no data, since its rows are not re-read.
        response.setData(req.getAllowMultiUpdate() ? null : fetchByPrimaryKeys(keys));
        response.setSuccess();
        return response;
    }

    public DSResponse executeRemove(DSRequest req) throws Exception {
        List parameters = new ArrayList();
        // Keys come only from the criteria, and the criteria are returned as the response data.
        String sql = "DELETE FROM " + table.getNameQuotedIfNecessary(this) + " WHERE " + primaryKeyCondition(req.getCriteria(), parameters);
        DSResponse response = new DSResponse(this);
        response.setAffectedRows(executeWrite(sql, parameters));
        response.setData(req.getCriteria());
        response.setSuccess();
        return response;
    }

    // the number of rows an UPDATE or DELETE with these parameters changed
    private int executeWrite(String sql, List parameters) throws Exception {
        // Each write borrows its own connection and frees it even when the statement fails.
        Connection connection = SQLConnectionManager.getConnection(dbName);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            return statement.executeUpdate();
        } finally {
            SQLConnectionManager.free(connection);
        }
    }
}
