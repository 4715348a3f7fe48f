package com.belvenix.datasource;

/**
 * The functions that a summary (groupBy) fetch applies to a field, as the request's
 * summaryFunctions name them, with the SQL function each stands for.
 */
public enum SummaryFunctionType {
    SUM("sum", "SUM"),
    AVG("avg", "AVG"),
    MAX("max", "MAX"),
    MIN("min", "MIN"),
    COUNT("count", "COUNT"),
    CONCAT("concat", "CONCAT"),
    /**
     * "first" is carried out as SQL MIN, so it gives the smallest value in the group.
     */
    FIRST("first", "MIN");

    private final String name;
    private final String functionName;

    SummaryFunctionType(String name, String functionName) {
        this.name = name;
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    // the function a request names; null for an unknown name
    public static SummaryFunctionType forName(String name) {
        for (SummaryFunctionType type : values()) {
            // Matching ignores case, so "SUM" and "sum" both give SUM; a null name gives null.
            if (type.name.equalsIgnoreCase(name)) return type;
        }
        return null;
    }
}
