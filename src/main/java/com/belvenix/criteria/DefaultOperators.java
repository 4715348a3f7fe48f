package com.belvenix.criteria;

/**
 * The operators of AdvancedCriteria that SQL data sources treat specially, each with the ID that
 * criteria name it by.
 */
public enum DefaultOperators {
    IsNull("isNull"),
    LessOrEqual("lessOrEqual"),
    LessThan("lessThan");

    private final String id;

    DefaultOperators(String id) {
        this.id = id;
    }

    /**
     * Criteria name the operator by this ID, such as "isNull", not by the constant name IsNull.
     */
    public String getID() {
        return id;
    }
}
