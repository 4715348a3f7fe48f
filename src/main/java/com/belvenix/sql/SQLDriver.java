package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Writes the SQL of one kind of database (the sql.NAME.database.type setting): literals, column
 * references, case-insensitive comparisons and the features the database has. This class writes
 * ANSI SQL as HSQLDB takes it; a database that differs has a subclass (MysqlDriver).
 */
public class SQLDriver extends Base {

    private static Logger log = new Logger(SQLDriver.class.getName());

    protected String dbName;
    protected DBType dbType;

    /**
     * The type comes from the sql.<dbName>.database.type setting. MySQL gets a MysqlDriver and
     * every other type gets this class, and each call builds a new driver.
     */
    public static SQLDriver instance(String dbName) {
        DBType type = DBType.forName(config.getString("sql." + dbName + ".database.type"));
        SQLDriver driver = type == DBType.MySQL ? new MysqlDriver() : new SQLDriver();
        driver.dbName = dbName;
        driver.dbType = type;
        return driver;
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getDatabaseProductString() {
        return dbType + " (database " + dbName + ")";
    }

    //-- running SQL -------------------------------------------------------------------------

    // the rows of a query, each a Map of column name to value
    public List executeQuery(String sql) throws Exception {
        // The rows are read into a List before the finally returns the connection, so the caller
        // never holds an open ResultSet.
        Connection connection = SQLConnectionManager.getConnection(dbName);
        // Try-with-resources closes the result set and the statement before the finally block
        // frees the connection, whether the query succeeds or throws.
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            return SQLTransform.toListOfMaps(rs);
        } finally {
            SQLConnectionManager.free(connection);
        }
    }

    public int executeUpdate(String sql) throws Exception {
        // The connection is freed in the finally even when the update throws.
        Connection connection = SQLConnectionManager.getConnection(dbName);
        try (Statement statement = connection.createStatement()) {
            return statement.executeUpdate(sql);
        } finally {
            SQLConnectionManager.free(connection);
        }
    }

    // records the database's state (HSQLDB: a checkpoint of its files) before a test run changes it
    public static void createSnapshot(String dbName) throws Exception {
        log.info("Taking a snapshot of database " + dbName);
        // CHECKPOINT is run through a new driver for the named database, so it uses that
        // database's own connection pool.
        instance(dbName).executeUpdate("CHECKPOINT");
    }

    //-- literals ----------------------------------------------------------------------------

    // a value as a SQL literal for the field's type
    public String sqlInTransform(Object value, DSField field, SQLDataSource ds) throws Exception {
        return sqlInTransform(value, field, ds, false);
    }

    public String sqlInTransform(Object value, DSField field, SQLDataSource ds, boolean forLike) throws Exception {
        // Null is checked first, so field may be null for a null value. Booleans and numbers are
        // written unquoted and the field's type is ignored for them.
        if (value == null) return "NULL";
        if (value instanceof Boolean) return ((Boolean)value).booleanValue() ? "TRUE" : "FALSE";
        if (value instanceof Number) return value.toString();
        String type = field == null ? null : field.getType();
        // A Date whose field is missing, untyped, or neither date nor time is written as a
        // TIMESTAMP literal.
        if (value instanceof Date) {
            if (type != null && DataSource.simpleTypeInheritsFromBuiltInType(type, "date")) {
                // A new SimpleDateFormat is built per call because instances are not thread-safe.
                // Formatting uses the JVM's default time zone.
                return "DATE '" + new SimpleDateFormat("yyyy-MM-dd").format((Date)value) + "'";
            }
            if (type != null && DataSource.simpleTypeInheritsFromBuiltInType(type, "time")) {
                return "TIME '" + new SimpleDateFormat("HH:mm:ss").format((Date)value) + "'";
            }
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)value) + "'";
        }
        return "'" + escapeValueUnquoted(value, forLike) + "'";
    }

    // a value's text with its quotes doubled; for LIKE, its % _ and \ escaped with \
    public String escapeValueUnquoted(Object value, boolean forLike) {
        // Quotes are doubled for every value, for example it's becomes it''s. Backslashes are
        // escaped before % and _, so the backslashes added for those are not doubled again:
        // 50%_a\b becomes 50\%\_a\\b.
        String s = String.valueOf(value).replace("'", "''");
        if (forLike) s = s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return s;
    }

    public String escapeClause(String value) {
        // The value is ignored. The clause names backslash because that is the escape character
        // escapeValueUnquoted adds.
        return " ESCAPE '\\'";
    }

    // the LIKE pattern for a substring ("%v%") or startsWith ("v%") filter, with its escape clause
    public String escapeValueForFilter(String value, String filterStyle) {
        return likePattern(value, filterStyle) + escapeClause(value);
    }

    public String sqlFilterTransform(String value, DSField field, SQLDataSource ds, String filterStyle) {
        return likePattern(value, filterStyle);
    }

    private String likePattern(String value, String filterStyle) {
        String escaped = escapeValueUnquoted(value, true);
        // Any filterStyle other than "startsWith", including null, gives a substring pattern.
        return "startsWith".equals(filterStyle) ? "'" + escaped + "%'" : "'%" + escaped + "%'";
    }

    // the right side of a comparison for the operator: '%v%' for contains, 'v%' for startsWith ...
    public String sqlStringComparisonRValue(String escapedValue, String operator) {
        // The operator is normalised before matching. A leading "i" is dropped, the first letter
        // is lowercased, and a "not" prefix is removed. For example, iNotStartsWith becomes
        // startsWith and gives 'v%'. The operator must be non-empty after the "i" is dropped, or
        // substring throws.
        String op = operator.startsWith("i") ? operator.substring(1) : operator;
        op = op.substring(0, 1).toLowerCase() + op.substring(1);
        if (op.startsWith("not")) op = op.substring(3, 4).toLowerCase() + op.substring(4);
        if (op.startsWith("contains")) return "'%" + escapedValue + "%'";
        if (op.startsWith("startsWith")) return "'" + escapedValue + "%'";
        if (op.startsWith("endsWith")) return "'%" + escapedValue + "'";
        // Operators that match none of the three forms compare against the plain quoted value.
        // escapedValue must already have its quotes doubled.
        return "'" + escapedValue + "'";
    }

    // a prefix before string literals of the field's type (N for national character columns)
    public String getLiteralPrefix(DSField field, BasicDataSource ds) {
        return "";
    }

    public String escapeColumnName(String columnName) {
        // Plain identifiers are returned unchanged. Anything else is double-quoted with embedded
        // quotes doubled, for example a"b becomes "a""b" and order date becomes "order date".
        if (columnName == null || columnName.matches("[A-Za-z_][A-Za-z0-9_]*")) return columnName;
        return "\"" + columnName.replace("\"", "\"\"") + "\"";
    }

    public String sqlConcat(String first, String second) {
        return first + " || " + second;
    }

    public String sqlConcat(String first, String second, String third) {
        return first + " || " + second + " || " + third;
    }

    //-- selected columns --------------------------------------------------------------------

    /**
     * A column in a select list: table.column, inside the summary function when there is one,
     * named alias.
     */
    public String sqlOutTransform(String columnName, String alias, String tableName, String functionName,
                                  DSField field, String unionFieldType) throws Exception {
        // A null column name selects the NULL literal, so the entry still has its alias. A null
        // tableName leaves the column unqualified.
        String column = columnName == null ? "NULL" : (tableName == null ? "" : tableName + ".") + escapeColumnName(columnName);
        if (functionName != null) column = sqlOutTransformFunction(column, functionName, field);
        return alias == null ? column : column + " AS " + escapeColumnName(alias);
    }

    public String sqlOutTransform(String columnName, String alias, String tableName, String functionName,
                                  DSField field) throws Exception {
        return sqlOutTransform(columnName, alias, tableName, functionName, field, null);
    }

    public String sqlOutTransformFunction(String columnOrExpression, String functionName, DSField field) {
        // CONCAT is written as GROUP_CONCAT. Every other function name is used as the SQL function
        // unchanged.
        if ("CONCAT".equalsIgnoreCase(functionName)) return "GROUP_CONCAT(" + columnOrExpression + ")";
        return functionName + "(" + columnOrExpression + ")";
    }

    public boolean referAggregatedFieldByAlias() {
        return false;
    }

    public Boolean useHavingClause() {
        return Boolean.TRUE;
    }

    //-- comparisons -------------------------------------------------------------------------

    public String blankComparison(String column, String operator) {
        if ("notBlank".equals(operator)) return "(" + column + " IS NOT NULL AND " + column + " <> '')";
        // Any operator other than "notBlank" gives the blank test, so NULL and the empty string
        // both count as blank.
        return "(" + column + " IS NULL OR " + column + " = '')";
    }

    public boolean supportsRegexp() {
        return true;
    }

    public String getExpressionForRegexp(String column, String operator, String regexp) {
        String value = "'" + escapeValueUnquoted(regexp, false) + "'";
        // iregexp lowercases both the column and the pattern before matching.
        if ("iregexp".equals(operator)) return "REGEXP_MATCHES(LOWER(" + column + "), LOWER(" + value + "))";
        return "REGEXP_MATCHES(" + column + ", " + value + ")";
    }

    public boolean supportsFieldComparison(String columnType, String otherColumnType) {
        return true;
    }

    public boolean fieldIsSearchable(DSField field) {
        // field must not be null.
        return !field.isBinary();
    }

    // LIKE is case-sensitive here, so case-insensitive matches fold both sides
    public Boolean likeIsCaseSensitive() {
        return Boolean.TRUE;
    }

    // how case is folded for a case-insensitive match: 0 not at all, 1 LOWER, 2 UPPER
    public int caseInsensitiveStrategy() {
        return 1;
    }

    public int caseInsensitiveStrategyForRelativeComparisons() {
        return caseInsensitiveStrategy();
    }

    public boolean forceInsensitive() {
        return false;
    }

    public boolean optimizeCaseSensitiveCriteria() {
        return false;
    }

    public boolean castNumbersBeforeLikeCompare() {
        return true;
    }

    public String caseInsensitiveLikePredicate() {
        return "LIKE";
    }

    public String caseInsensitiveEqualsPredicate() {
        return "=";
    }

    public String caseSensitiveLikePredicate() {
        return "LIKE";
    }

    public String caseSensitiveEqualsPredicate() {
        return "=";
    }

    public String caseSensitiveNotEqualPredicate() {
        return "<>";
    }

    public String caseSensitiveFieldPrefix() {
        return "";
    }

    public String caseSensitiveFieldSuffix() {
        return "";
    }

    public String caseSensitiveFieldPrefixForRelativeComparisons() {
        return "";
    }

    public String caseSensitiveFieldSuffixForRelativeComparisons() {
        return "";
    }

    // the most values an IN (...) list takes
    public int getMaximumSetSize() {
        return 1000;
    }

    //-- paging ------------------------------------------------------------------------------

    public boolean supportsSQLLimit() {
        return true;
    }

    public boolean supportsOffsetFetch() {
        return true;
    }

    // the clause that takes rows startRow to endRow (exclusive) of an ordered query
    public String limitClause(long startRow, long endRow) {
        String clause = " OFFSET " + startRow + " ROWS";
        // A negative endRow means there is no upper bound, so only OFFSET is written. For rows 20
        // to 30 this gives " OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY". An endRow below startRow
        // fetches 0 rows.
        if (endRow >= 0) clause += " FETCH NEXT " + Math.max(endRow - startRow, 0) + " ROWS ONLY";
        return clause;
    }
}
