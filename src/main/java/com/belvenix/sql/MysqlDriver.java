/*
 * Supplies the MySQL forms of the SQL pieces that SQLDriver asks its subclasses for. It quotes
 * names and escapes values for MySQL's backslash rules, and it picks case sensitivity by prefixing
 * BINARY. It also builds CONCAT and REGEXP expressions and pages with LIMIT/OFFSET rather than
 * OFFSET/FETCH.
 */
package com.belvenix.sql;

/**
 * The SQL of MySQL: backquoted names, LIKE that ignores case (a case-sensitive match compares
 * BINARY values), CONCAT(), REGEXP and LIMIT paging.
 */
public class MysqlDriver extends SQLDriver {

    public String escapeColumnName(String columnName) {
        // Plain identifiers stay bare. Anything else is backquoted with inner backquotes doubled:
        // "my`col" becomes "`my``col`".
        if (columnName == null || columnName.matches("[A-Za-z_][A-Za-z0-9_]*")) return columnName;
        return "`" + columnName.replace("`", "``") + "`";
    }

    public String escapeValueUnquoted(Object value, boolean forLike) {
        // Each backslash is doubled after the base escaping, because MySQL string literals treat a
        // backslash as an escape by default.
        return super.escapeValueUnquoted(value, forLike).replace("\\", "\\\\");
    }

    public String escapeClause(String value) {
        // The SQL text reads ESCAPE '\\', which MySQL's literal rules turn into a single
        // backslash.
        return " ESCAPE '\\\\'";
    }

    public Boolean likeIsCaseSensitive() {
        return Boolean.FALSE;
    }

    public int caseInsensitiveStrategy() {
        return 0;
    }

    public boolean castNumbersBeforeLikeCompare() {
        return false;
    }

    public boolean optimizeCaseSensitiveCriteria() {
        return true;
    }

    public String caseSensitiveFieldPrefix() {
        return "BINARY ";
    }

    public String caseSensitiveFieldPrefixForRelativeComparisons() {
        return "BINARY ";
    }

    public String sqlConcat(String first, String second) {
        return "CONCAT(" + first + ", " + second + ")";
    }

    public String sqlConcat(String first, String second, String third) {
        return "CONCAT(" + first + ", " + second + ", " + third + ")";
    }

    public String getExpressionForRegexp(String column, String operator, String regexp) {
        String value = "'" + escapeValueUnquoted(regexp, false) + "'";
        // "iregexp" leaves the column as it is, while any other operator prefixes BINARY to match
        // case-sensitively.
        return ("iregexp".equals(operator) ? column : "BINARY " + column) + " REGEXP " + value;
    }

    public boolean supportsOffsetFetch() {
        return false;
    }

    public String limitClause(long startRow, long endRow) {
        // Start 20 and end 30 give LIMIT 10 OFFSET 20. A negative end gives LIMIT Long.MAX_VALUE,
        // and an end below the start gives LIMIT 0.
        return " LIMIT " + (endRow >= 0 ? Math.max(endRow - startRow, 0) : Long.MAX_VALUE) + " OFFSET " + startRow;
    }
}
