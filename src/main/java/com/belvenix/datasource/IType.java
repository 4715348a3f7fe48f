package com.belvenix.datasource;

/**
 * A type that values are validated and created as: a data source or a simple type.
 */
public interface IType {
    String getName();
    /**
     * Builds a value of this type from value, throwing when it can't.
     */
    Object create(Object value, ValidationContext context) throws Exception;
}
