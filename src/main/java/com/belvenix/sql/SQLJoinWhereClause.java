/*
 * Builds the WHERE-clause join conditions for included fields when tables are listed in FROM
 * rather than joined with ANSI syntax. getSQLString gets the relations from relationsOf and turns
 * each one into equality text with condition. It then drops repeated texts and joins the rest with
 * AND. The to-side alias used here must match the alias that SQLTableClause writes after the same
 * table.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.Relation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The conditions that join the tables of included fields without ANSI joins:
 * fromTable.foreignKey = toTable.key for each relation (of one included field, or of all the
 * request's), joined with AND; "1=1" when there are none.
 */
public class SQLJoinWhereClause {

    private final DSRequest request;
    private final IncludeFromDefinition incFrom;

    public SQLJoinWhereClause(DSRequest request, List dataSources, IncludeFromDefinition incFrom, boolean qualifyColumnNames) {
        this.request = request;
        this.incFrom = incFrom;
    }

    /**
     * The left side always uses the from-table's real name, while the right side uses the
     * relation's to-alias when it has one. So a table joined twice under different aliases gives
     * two distinct conditions, for example "orders.customerId = c.id", with columns passed through
     * the driver's escapeColumnName.
     */
    static String condition(Relation relation) {
        SQLDataSource from = (SQLDataSource)relation.getFromDataSource();
        SQLDataSource to = (SQLDataSource)relation.getToDataSource();
        SQLDriver driver = from.getDriver();
        String toTable = relation.getToAlias() != null ? relation.getToAlias() : to.getTable().getNameQuotedIfNecessary(to);
        return from.getTable().getNameQuotedIfNecessary(from) + "." + driver.escapeColumnName(from.columnName(relation.getFromField()))
               + " = " + toTable + "." + driver.escapeColumnName(to.columnName(relation.getToField()));
    }

    /**
     * A non-null incFrom limits the result to that one definition, and null takes every
     * include-from of the request. Definitions in error are skipped, and a relation is kept only
     * when both of its ends are SQL data sources.
     */
    static List relationsOf(DSRequest request, IncludeFromDefinition incFrom) {
        List definitions = incFrom != null ? java.util.Collections.singletonList(incFrom) : request.getIncludeFrom();
        List conditions = new ArrayList();
        for (Iterator i = definitions.iterator(); i.hasNext(); ) {
            IncludeFromDefinition definition = (IncludeFromDefinition)i.next();
            if (definition.isInError()) continue;
            // Walks the chain through getNextRelation, so an include that crosses several tables
            // adds one relation for each hop.
            for (Relation relation = definition.getRelation(); relation != null; relation = relation.getNextRelation()) {
                if (relation.getFromDataSource() instanceof SQLDataSource && relation.getToDataSource() instanceof SQLDataSource) {
                    conditions.add(relation);
                }
            }
        }
        return conditions;
    }

    public String getSQLString() throws Exception {
        List conditions = new ArrayList();
        for (Iterator i = relationsOf(request, incFrom).iterator(); i.hasNext(); ) {
            String condition = condition((Relation)i.next());
            // Repeats are detected on the finished text, so two included fields that share a path
            // produce one condition.
            if (!conditions.contains(condition)) conditions.add(condition);
        }
        // With no relation, "1=1" still gives a valid boolean expression.
        if (conditions.isEmpty()) return "1=1";
        StringBuilder sql = new StringBuilder();
        for (Iterator i = conditions.iterator(); i.hasNext(); ) {
            if (sql.length() > 0) sql.append(" AND ");
            sql.append(i.next());
        }
        return sql.toString();
    }
}
