/*
 * Builds the FROM table list and joins the names with commas in first-seen order. With a data
 * source list, it names each SQL data source's table once. With a null list, it walks incFrom's
 * relation chain instead. For each hop it adds the from-table, then the to-table followed by the
 * to-alias when there is one.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.Relation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The table list of FROM: the data sources' tables, and, without ANSI joins (dataSources null),
 * the tables that an included field's relations join, each under its alias when it has one.
 */
public class SQLTableClause {

    /**
     * A null value selects the relation-chain branch, and incFrom must then be non-null.
     */
    private final List dataSources;
    private final IncludeFromDefinition incFrom;

    public SQLTableClause(DSRequest request, List dataSources, IncludeFromDefinition incFrom) {
        this.dataSources = dataSources;
        this.incFrom = incFrom;
    }

    public String getSQLString() throws Exception {
        List tables = new ArrayList();
        if (dataSources != null) {
            for (Iterator i = dataSources.iterator(); i.hasNext(); ) {
                Object ds = i.next();
                if (ds instanceof SQLDataSource) {
                    String table = ((SQLDataSource)ds).getTable().getNameQuotedIfNecessary((SQLDataSource)ds);
                    // Repeats are compared as quoted text, so two data sources on the same table
                    // appear once.
                    if (!tables.contains(table)) tables.add(table);
                }
            }
        } else {
            for (Relation relation = incFrom.getRelation(); relation != null; relation = relation.getNextRelation()) {
                if (relation.getFromDataSource() instanceof SQLDataSource) {
                    SQLDataSource from = (SQLDataSource)relation.getFromDataSource();
                    String table = from.getTable().getNameQuotedIfNecessary(from);
                    if (!tables.contains(table)) tables.add(table);
                }
                SQLDataSource to = (SQLDataSource)relation.getToDataSource();
                String table = to.getTable().getNameQuotedIfNecessary(to)
                               + (relation.getToAlias() != null ? " " + relation.getToAlias() : "");
                // The aliased text is the key for dropping repeats, so one table under two aliases
                // appears twice, as the per-alias conditions of SQLJoinWhereClause expect.
                if (!tables.contains(table)) tables.add(table);
            }
        }
        StringBuilder sql = new StringBuilder();
        for (Iterator i = tables.iterator(); i.hasNext(); ) {
            if (sql.length() > 0) sql.append(", ");
            sql.append(i.next());
        }
        return sql.toString();
    }
}
