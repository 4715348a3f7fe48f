package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.Iterator;
import java.util.List;

/**
 * A field whose value comes from a related data source: includeFrom="relatedDS.field" on a field
 * of this data source, or a criteria/sort field named by that path. The related record is the one
 * that a foreign key of this data source points at (or that points at this one); includeVia names
 * the foreign key field where there are several, and becomes the joined table's alias. When the
 * related field is itself included from a further data source, getTargetIncludeFrom goes on.
 */
public class IncludeFromDefinition {

    private static Logger log = new Logger(IncludeFromDefinition.class.getName());

    private DataSource thisDataSource;
    private String thisFieldName;
    private DSField thisField;
    private DataSource dataSource;
    private String includedFieldName;
    private DSField includedField;
    private Relation relation;
    private IncludeFromDefinition targetIncludeFrom;
    private boolean criteria;
    private boolean sortBy;
    private boolean inError;

    // a path such as "orders.total", which names a related data source's field
    public static boolean isDynamicInclusion(String fieldName) {
        // A dot at position 0 does not count, so ".total" is not a dynamic inclusion, while
        // "orders.total" is.
        return fieldName != null && fieldName.indexOf('.') > 0;
    }

    /**
     * The definition for fieldName in the request's list; when there is none yet, one is made for
     * the data source's includeFrom field (or, for a dynamic inclusion, for the path itself) and
     * added to the list. Null when the field includes nothing.
     */
    public static IncludeFromDefinition forField(List includeFrom, String fieldName, DataSource ds,
                                                 boolean dynamic, boolean isCriteria, boolean isSortBy) {
        if (includeFrom != null) {
            for (Iterator i = includeFrom.iterator(); i.hasNext(); ) {
                IncludeFromDefinition definition = (IncludeFromDefinition)i.next();
                // The first definition with the same field name is reused as it stands, so the
                // criteria and sortBy flags of a later call don't change it.
                if (fieldName.equals(definition.thisFieldName)) return definition;
            }
        }
        DSField field = ds == null ? null : ds.getField(fieldName);
        // The field's own includeFrom wins. The name itself is taken as the path only for a
        // dynamic request on a name with no field.
        String path = field != null ? field.getIncludeFrom() : (dynamic ? fieldName : null);
        if (path == null) return null;
        IncludeFromDefinition definition = new IncludeFromDefinition(ds, fieldName, field, path);
        definition.criteria = isCriteria;
        definition.sortBy = isSortBy;
        // The new definition is remembered only when a list was given.
        if (includeFrom != null) includeFrom.add(definition);
        return definition;
    }

    private IncludeFromDefinition(DataSource thisDataSource, String thisFieldName, DSField thisField, String path) {
        this.thisDataSource = thisDataSource;
        this.thisFieldName = thisFieldName;
        this.thisField = thisField;
        int dot = path.lastIndexOf('.');
        // For "a.b.field": dot is 3, dsPath "a.b", includedFieldName "field", dsName "b". With no
        // dot, dsPath is empty, dataSource stays null and the definition is marked in error.
        String dsPath = path.substring(0, Math.max(dot, 0));
        includedFieldName = path.substring(dot + 1);
        // "a.b.field": the last data source of the chain holds the field
        String dsName = dsPath.substring(dsPath.lastIndexOf('.') + 1);
        try {
            dataSource = dot > 0 ? DataSource.forName(dsName) : null;
        } catch (Exception e) {
            log.warn("Can't load data source '" + dsName + "' of includeFrom '" + path + "': " + e);
        }
        if (dataSource == null) {
            log.warn("includeFrom '" + path + "' of field '" + thisFieldName + "' names no data source");
            inError = true;
            return;
        }
        includedField = dataSource.getField(includedFieldName);
        if (includedField == null) {
            log.warn("includeFrom '" + path + "': data source '" + dsName + "' has no field '" + includedFieldName + "'");
            inError = true;
            return;
        }
        if (includedField.getIncludeFrom() != null) {
            // A related field that is itself included gets its own definition, built recursively
            // against the related data source.
            targetIncludeFrom = new IncludeFromDefinition(dataSource, includedFieldName, includedField, includedField.getIncludeFrom());
        }
        if (thisDataSource != null) {
            // includeVia comes only from a declared field. A dynamic inclusion has no field and
            // takes the first matching foreign key.
            relation = findRelation(thisDataSource, dataSource, thisField == null ? null : (String)thisField.get("includeVia"));
            if (relation == null) {
                log.warn("includeFrom '" + path + "': no foreign key relates '" + thisDataSource.getName() + "' and '" + dsName + "'");
                inError = true;
                return;
            }
            // Links this hop to the next, so the chain of joins can be followed from the first
            // relation.
            if (targetIncludeFrom != null) relation.setNextRelation(targetIncludeFrom.relation);
        }
    }

    // the foreign key from one data source to the other, either way round
    private static Relation findRelation(DataSource from, DataSource to, String includeVia) {
        String alias = includeVia;
        for (Iterator i = from.getFieldNames().iterator(); i.hasNext(); ) {
            DSField field = from.getField((String)i.next());
            String foreignKey = field == null ? null : field.getForeignKey();
            if (foreignKey == null || !foreignKey.startsWith(to.getName() + ".")) continue;
            // includeVia filters only foreign keys declared on this side. The reverse search below
            // ignores it, though the alias is still applied.
            if (includeVia != null && !includeVia.equals(field.getName())) continue;
            // For foreignKey "orders.id", the related field is "id".
            return new Relation(from, field.getName(), to, foreignKey.substring(to.getName().length() + 1), alias);
        }
        for (Iterator i = to.getFieldNames().iterator(); i.hasNext(); ) {
            DSField field = to.getField((String)i.next());
            String foreignKey = field == null ? null : field.getForeignKey();
            if (foreignKey == null || !foreignKey.startsWith(from.getName() + ".")) continue;
            // In the reverse direction, the field on this side is the one that the related data
            // source's key names.
            return new Relation(from, foreignKey.substring(from.getName().length() + 1), to, field.getName(), alias);
        }
        return null;
    }

    public DataSource getThisDataSource() {
        return thisDataSource;
    }

    public String getThisFieldName() {
        return thisFieldName;
    }

    public DSField getThisField() {
        return thisField;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public String getIncludedFieldName() {
        return includedFieldName;
    }

    public DSField getIncludedField() {
        return includedField;
    }

    public Relation getRelation() {
        return relation;
    }

    public String getAlias() {
        // Null when the definition went into error before a relation was found.
        return relation == null ? null : relation.getToAlias();
    }

    public IncludeFromDefinition getTargetIncludeFrom() {
        return targetIncludeFrom;
    }

    // included only because the request filters on it
    public boolean isCriteria() {
        return criteria;
    }

    // included only because the request sorts on it
    public boolean isSortBy() {
        return sortBy;
    }

    // its data source, field or foreign key can't be found; it then adds nothing to a query
    public boolean isInError() {
        return inError;
    }
}
