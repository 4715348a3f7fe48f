package com.belvenix.interfaces;

/**
 * The Hibernate data source, as the interfaces.HibernateDataSource setting names it.
 */
public interface IHibernateDataSource {
}
