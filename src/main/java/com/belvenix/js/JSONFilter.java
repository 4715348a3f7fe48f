package com.belvenix.js;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Only generate specific properties when encountering the bean object you provide it.
 * The bean object can either be an instance of the class by that name, or a single instance.
 *
 */
public class JSONFilter implements IToJSON {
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

	/**
	 * Writes the object (or each element of a collection) as the Map the bean filter makes of it;
	 * a plain value (a string, number, boolean or date, such as an error message) as it is.
	 */
	public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
		try {
			Object filtered;
			if (obj instanceof Collection) {
				List list = new ArrayList();
				for (Iterator i = ((Collection)obj).iterator(); i.hasNext(); ) list.add(filter(i.next()));
				filtered = list;
			} else {
				filtered = filter(obj);
			}
			jsTrans.toJS(filtered, out);
		} catch (UnconvertableException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw (UnconvertableException)new UnconvertableException("Can't filter " + obj).initCause(e);
		}
	}

	private Object filter(Object o) throws Exception {
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean
		    || o instanceof java.util.Date || o instanceof Character) return o;
		return beanFilter.filter(o);
	}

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
