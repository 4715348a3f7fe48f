package com.belvenix.js;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;
import com.belvenix.util.DataTools;

import java.util.Collection;

/**
 * Only generate specific properties when encountering the bean object you provide it.
 * The bean object can either be an instance of the class by that name, or a single instance.
 *
 */
public class JSONFilter {
	/**
	 * Stored as given. It is either the object or the class the filter applies to, matched later
	 * by whoever reads getObj().
	 */
	Object obj;
	IBeanFilter beanFilter;
	
	/**
	 * Property-name forms become a KeepPropertiesBeanFilter; the DataSource forms use
	 * DataSourceBeanFilter instead.
	 */
	private final void init(Object obj, Collection propsToKeep) {
		init(obj, new KeepPropertiesBeanFilter(propsToKeep));
	}
	private final void init(Object obj, IBeanFilter beanFilter) {
		this.obj = obj;
		this.beanFilter = beanFilter;
	}
	public IBeanFilter getBeanFilter() { return beanFilter; }
	public Object getObj() {return obj;}
		
	/** Filter based on a DataSource object
	 * @param obj object to match to
	 * @param ds DataSource object, or DataSource name
	 * @param strict if set, omit members not declared in the DataSource
	 */
	public JSONFilter(Object obj, String ds, boolean strict) {
		// A DataSource given by name is passed to DataSourceBeanFilter as is; this class does not
		// resolve it.
		init(obj, new DataSourceBeanFilter(ds, strict));
	}

	/** Filter based on a DataSource object
	 * @param obj object to match to
	 * @param ds DataSource object, or DataSource name
	 * @param strict if set, omit members not declared in the DataSource
	 */
	public JSONFilter(Object obj, DataSource ds, boolean strict) {
		init(obj, new DataSourceBeanFilter(ds, strict));
	}

	/** Filter based on given property names
	 * @param obj object to match to
	 * @param propertiesToKeep properties to keep
	 */
	public JSONFilter(Object obj, Collection propertiesToKeep) {
		init(obj, propertiesToKeep);
	}
	/** Filter based on given property names
	 * @param obj object to match to
	 * @param propertiesToKeep properties to keep
	 */
	public JSONFilter(Object obj, Object[] propertiesToKeep) {
		// The array becomes a list first, so both property-name forms share one filter type.
		init(obj, DataTools.arrayToList(propertiesToKeep));
	}
	/** Filter based on a custom IBeanFilter 
	 * @param obj object to match to
	 * @param beanFilter IBeanFilter that filters out properties
	 */
	public JSONFilter(Object obj, IBeanFilter beanFilter) {
		init(obj, beanFilter);
	}

}
