package com.belvenix.datasource;

/**
 * A data source of type "view": it holds no records of its own, and is served like a basic data
 * source, through its operation bindings and server object.
 */
public class VirtualDataSource extends BasicDataSource {
}
