package com.belvenix.sql;

/**
 * The table of a SQL data source.
 */
public class SQLTable {

    private final String name;

    public SQLTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNameQuotedIfNecessary(SQLDataSource ds) {
        return getNameQuotedIfNecessary(ds, name);
    }

    // a table name as the data source's database takes it: quoted when it isn't a plain identifier
    public static String getNameQuotedIfNecessary(SQLDataSource ds, String tableName) {
        // A null name comes back as null. A name made of letters, digits, underscores and dots
        // that doesn't start with a digit is left bare, so "s.t" is not quoted.
        if (tableName == null || tableName.matches("[A-Za-z_][A-Za-z0-9_.]*")) return tableName;
        return ds.getDriver().escapeColumnName(tableName);
    }
}
