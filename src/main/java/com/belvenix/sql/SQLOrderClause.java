/*
 * Builds the ORDER BY column list from the request's sortBy. getSQLString strips a leading "-" to
 * mark a field descending, asks columnFor for its column, and joins the columns it finds with
 * commas, each followed by ASC or DESC. columnFor searches the data sources in list order. A field
 * that comes through an include-from resolves to the column of the last definition in its
 * targetIncludeFrom chain. The first data source supplies the driver that escapes every column.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;

import java.util.Iterator;
import java.util.List;

/**
 * The column list of ORDER BY for a request's sortBy ("field" ascending, "-field" descending);
 * empty when the request sorts on nothing.
 */
public class SQLOrderClause {

    private final DSRequest request;
    private final List dataSources;
    /**
     * When true, a plain field's column gets its table name as a prefix; included fields are
     * always qualified, whatever this says.
     */
    private final boolean qualifyColumnNames;

    public SQLOrderClause(DSRequest request, List dataSources, boolean qualifyColumnNames) {
        this.request = request;
        this.dataSources = dataSources;
        this.qualifyColumnNames = qualifyColumnNames;
    }

    public String getSQLString() throws Exception {
        List sortBy = request.getSortByFields();
        // A null sortBy gives the empty string, and an empty list gives it too because the loop
        // appends nothing.
        if (sortBy == null) return "";
        SQLDataSource ds = (SQLDataSource)dataSources.get(0);
        SQLDriver driver = ds.getDriver();
        StringBuilder sql = new StringBuilder();
        for (Iterator i = sortBy.iterator(); i.hasNext(); ) {
            String fieldName = (String)i.next();
            boolean descending = fieldName.startsWith("-");
            if (descending) fieldName = fieldName.substring(1);
            String column = columnFor(fieldName, ds, driver);
            // Unknown fields are skipped rather than failing. For example, ["-total", "nosuch",
            // "name"] gives the total column DESC, then the name column ASC.
            if (column == null) continue;
            if (sql.length() > 0) sql.append(", ");
            sql.append(column).append(descending ? " DESC" : " ASC");
        }
        return sql.toString();
    }

    // the field's column, qualified by its table (or the included field's table); null when no
    // data source knows the field
    private String columnFor(String fieldName, SQLDataSource ds, SQLDriver driver) throws Exception {
        for (Iterator i = dataSources.iterator(); i.hasNext(); ) {
            DataSource candidate = (DataSource)i.next();
            DSField field = candidate.getField(fieldName);
            // The first data source that both defines the field and is an SQL data source wins;
            // later ones are never consulted.
            if (field == null || !(candidate instanceof SQLDataSource)) continue;
            IncludeFromDefinition incFrom = field.getIncludeFromDefinition(request);
            if (incFrom != null) {
                while (incFrom.getTargetIncludeFrom() != null) incFrom = incFrom.getTargetIncludeFrom();
                // An unusable include-from returns null at once, without trying later data
                // sources, so the field drops out of the ordering.
                if (incFrom.isInError() || !(incFrom.getDataSource() instanceof SQLDataSource)) return null;
                SQLDataSource related = (SQLDataSource)incFrom.getDataSource();
                String table = incFrom.getAlias() != null ? incFrom.getAlias() : related.getTable().getNameQuotedIfNecessary(related);
                String column = incFrom.getIncludedField().getNativeName();
                // Uses the included field's name when it has no native name.
                return table + "." + driver.escapeColumnName(column != null ? column : incFrom.getIncludedFieldName());
            }
            String column = field.getNativeName() != null ? field.getNativeName() : fieldName;
            SQLDataSource sqlDS = (SQLDataSource)candidate;
            return (qualifyColumnNames ? sqlDS.getTable().getNameQuotedIfNecessary(sqlDS) + "." : "")
                   + driver.escapeColumnName(column);
        }
        return null;
    }
}
