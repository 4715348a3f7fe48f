package com.belvenix.datasource;

/**
 * A Map that is also a bean: its properties are read as a bean's, not as map entries.
 */
public interface ISCMapBean {
}
