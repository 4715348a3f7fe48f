package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.Relation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ANSI joins of included fields: " LEFT OUTER JOIN toTable [alias] ON from.fk = to.key" for
 * each relation (of one included field, or of all the request's); empty when there are none.
 */
public class SQLAnsiJoinClause {

    private final DSRequest request;
    private final IncludeFromDefinition incFrom;

    public SQLAnsiJoinClause(DSRequest request, List dataSources, IncludeFromDefinition incFrom, boolean qualifyColumnNames) {
        this.request = request;
        this.incFrom = incFrom;
    }

    public String getSQLString() throws Exception {
        List joins = new ArrayList();
        for (Iterator i = SQLJoinWhereClause.relationsOf(request, incFrom).iterator(); i.hasNext(); ) {
            Relation relation = (Relation)i.next();
            SQLDataSource to = (SQLDataSource)relation.getToDataSource();
            // With an alias, the same table can appear in more than one join.
            String join = " LEFT OUTER JOIN " + to.getTable().getNameQuotedIfNecessary(to)
                          + (relation.getToAlias() != null ? " " + relation.getToAlias() : "")
                          + " ON " + SQLJoinWhereClause.condition(relation);
            // Identical joins are written once, e.g. two fields included through the same
            // relation. Order of first appearance is kept.
            if (!joins.contains(join)) joins.add(join);
        }
        StringBuilder sql = new StringBuilder();
        for (Iterator i = joins.iterator(); i.hasNext(); ) sql.append(i.next());
        return sql.toString();
    }
}
