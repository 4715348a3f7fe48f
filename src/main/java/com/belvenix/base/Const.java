package com.belvenix.base;

/**
 * Status codes shared by the RPC and data source responses.
 */
public class Const {
    /** no status has been set on the response yet */
    public static final int UNSET = Integer.MIN_VALUE;
    /**
     * Status code for a response whose values failed validation.
     */
    public static final int VALIDATION_ERROR = -4;
}
