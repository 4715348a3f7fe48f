package com.belvenix.criteria;

/**
 * Rules of AdvancedCriteria, the nested {operator, fieldName, value, criteria} form of criteria.
 */
public class AdvancedCriteria {

    // an operator that compares a field with another field (such as "equalsField"), not a value
    public static boolean isFieldComparisonOperator(String operator) {
        // This is a case-sensitive suffix test: null gives false and "equalsfield" does not count.
        return operator != null && operator.endsWith("Field");
    }
}
