package com.belvenix.sql;

/**
 * The kinds of database a SQLDriver writes SQL for, as the sql.NAME.database.type setting names
 * them.
 */
public enum DBType {
    HSQLDB, MySQL, PostgreSQL, Oracle, SQLServer, Generic;

    /**
     * Matches ignoring case. A null or unknown name gives Generic.
     */
    public static DBType forName(String name) {
        for (DBType type : values()) {
            if (type.name().equalsIgnoreCase(name)) return type;
        }
        return Generic;
    }
}
