package com.belvenix.datasource;

import java.util.Iterator;
import java.util.Map;

/**
 * A data source whose records are those of several member data sources together. Its fields are
 * the union's; a member whose field goes by another name lists it under "renames":
 * {memberDS: {memberField: unionField}}.
 */
public class UnionDataSource extends BasicDataSource {

    private Map renamesOf(DataSource member) {
        Map renames = (Map)dsConfig.get("renames");
        Map memberRenames = renames == null ? null : (Map)renames.get(member.getName());
        // With no renames for the member, an empty map is returned, so every name passes through
        // unchanged.
        return memberRenames == null ? new java.util.HashMap() : memberRenames;
    }

    // the member's name for a union field
    public String getOriginalFieldName(DataSource member, String unionFieldName) {
        Map renames = renamesOf(member);
        for (Iterator i = renames.keySet().iterator(); i.hasNext(); ) {
            Object memberField = i.next();
            // This is a reverse lookup. If two member fields rename to the same union field,
            // whichever the map yields first wins.
            if (unionFieldName.equals(renames.get(memberField))) return (String)memberField;
        }
        return unionFieldName;
    }

    /**
     * The request does not change the answer.
     */
    public String getOriginalFieldName(DataSource member, String unionFieldName, DSRequest request) {
        return getOriginalFieldName(member, unionFieldName);
    }

    // the union's field that a member's field stands for
    public DSField getRenamedField(DataSource member, DSField memberField) {
        Object unionName = renamesOf(member).get(memberField.getName());
        return getField(unionName == null ? memberField.getName() : (String)unionName);
    }

    public DSField getUnionField(String fieldName, DSRequest request) {
        return getField(fieldName);
    }
}
