package com.belvenix.datasource;

import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.Map;

public class DSField extends HashMap {
    public boolean getBoolean(String property) {
        return DataTools.getBoolean(this, property);
    }

    public boolean getBoolean(String property, boolean defaultValue) {
        return DataTools.getBoolean(this, property, defaultValue);
    }

    // "dataSource.field": the related data source's field whose value this field shows
    public String getIncludeFrom() {
        return (String) get("includeFrom");
    }

    public IncludeFromDefinition getIncludeFromDefinition(DSRequest request) {
        if (getIncludeFrom() == null) return null;
        for (Object o : request.getIncludeFrom()) {
            IncludeFromDefinition definition = (IncludeFromDefinition) o;
            if (getName().equals(definition.getThisFieldName())) return definition;
        }
        return null;
    }

    // a field that does not apply to this data source: never selected or filtered on
    public boolean isInapplicable() {
        return getBoolean("inapplicable");
    }

    // a binary field whose value is sent base64-encoded in responses
    public boolean shouldEncodeInResponse() {
        return getBoolean("encodeInResponse");
    }

    // a field matched exactly whatever textMatchStyle the request names
    public Boolean shouldIgnoreTextMatchStyle() {
        return Boolean.valueOf(getBoolean("ignoreTextMatchStyle"));
    }

    public String getName() {
        return (String) get("name");
    }

    public boolean isMultiple() {
        return getBoolean("multiple");
    }

    public boolean isDerived() {
        return getBoolean("derived");
    }

    public boolean isRequired() {
        return getBoolean("required");
    }

    public String getType() {
        return (String) get("type");
    }

    public Long getLength() {
        // Returns null rather than zero when no length is set, so callers can tell the two apart.
        if (get("length") == null) return null;
        return new Long(DataTools.getLong(this, "length"));
    }

    public String getTitle() {
        return (String) get("title");
    }

    public boolean isPrimaryKey() {
        return getBoolean("primaryKey");
    }

    public String getForeignKey() {
        return (String) get("foreignKey");
    }

    // Falls back to the field's name when "nativeName" is not set
    public String getNativeName() {
        return get("nativeName") != null ? (String) get("nativeName") : getName();
    }

    public String getUniqueProperty() {
        return (String) get("uniqueProperty");
    }

    public boolean isPropertiesOnly() {
        return getBoolean("propertiesOnly");
    }

    public String getValueXPath() {
        return (String) get("valueXPath");
    }

    public boolean isBinary() {
        String type = getType();
        boolean result = false;
        if (type != null) {
            // The match is case-sensitive, and a null type counts as not binary.
            result = type.equals("binary") || type.equals("blob");
        }
        return result;
    }

    public String getProperty(String propName) {
        return (String) get(propName);
    }

    // Copies the field data, then marks ignored fields as hidden and makes fields
    // with a tableName non-saveable unless canSave is given.
    public DSField(Map fieldData) {
        // The merge runs first so the checks below see the supplied values and only fill in what
        // is missing.
        DataTools.mapMerge(fieldData, this);

        boolean ignore = getBoolean("ignore");
        if (ignore) {
            boolean hidden = getBoolean("hidden");
            // An ignored field ends up hidden even when the input sets hidden to false.
            if (!hidden) put("hidden", Boolean.TRUE);
        }

        if (get("tableName") != null) {
            // Any canSave value that is present is kept, so only an absent one gets the false
            // default.
            if (get("canSave") == null) put("canSave", Boolean.FALSE);
        }
    }
}
