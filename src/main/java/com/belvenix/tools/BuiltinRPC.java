/*
 * Describes databases, tables and Hibernate mappings for a client, and manages request or session
 * attributes. Every connection-using method picks its source by serverType: the literal
 * "hibernate" uses HibernateDataSource, and any other value, null included, uses
 * SQLConnectionManager with dbName. The same source must take the connection back. The JSON
 * variants build a DataSource through their non-JSON twins and serialize it. setAttributes records
 * session attributes in a Set stored under "_$iscAttrs" that also holds a marker string;
 * getAttributes, getAttribute and clearAttributes read that Set and stop with a warning if it is
 * absent, not a Set, or lacks the marker.
 */
package com.belvenix.tools;

import com.belvenix.base.Reflection;
import com.belvenix.datasource.DataSource;
import com.belvenix.hibernate.HibernateDataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.sql.SQLMetaData;
import com.belvenix.util.DataTools;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Extends the rpc package's class of the same name; the log used below is inherited from it.
 */
public class BuiltinRPC extends com.belvenix.rpc.BuiltinRPC {

	/**
	 * ID falls back to tableName when null, so ("orders", "sql", "main", null) yields ID "orders".
	 * For non-Hibernate servers the connection is held only while SQLDataSource.fromTable runs and
	 * is handed back right after it returns.
	 */
	public static DataSource getDataSourceFromTable(String tableName, String serverType, String dbName, String ID)
		throws Exception
	{
		if (ID == null) ID = tableName;
        DataSource ds = null;
        if ("hibernate".equals(serverType)) {
			ds = HibernateDataSource.fromTable(tableName, ID);
		} else {
			Connection conn = SQLConnectionManager.getConnection(dbName);
			ds = SQLDataSource.fromTable(conn, tableName, ID, "sql", dbName);
			SQLConnectionManager.free(conn);
		}
		return ds;
	}

	public static String getDataSourceJSONFromTable(String tableName, String serverType, String dbName, String ID)
		throws Exception
	{
		DataSource ds = getDataSourceFromTable(tableName, serverType, dbName, ID);
		// __autoConstruct is removed from the config before serializing, so that key does not
		// appear in the returned JSON.
		ds.getConfig().remove("__autoConstruct");
		StringWriter sw = new StringWriter();
		JSTranslater jst = JSTranslater.get();
		// Pretty printing is switched off so the JSON comes back as compact text.
		jst.enablePrettyPrinting(false);
		ds.toJSON(sw, jst);
		return sw.toString();
	}

    /**
     * Same ID defaulting as getDataSourceFromTable, using entityName in place of a table name.
     */
    public static DataSource getDataSourceFromHibernateMapping(String entityName, String ID) 
		throws Exception
	{
		if (ID == null) ID = entityName;
		return HibernateDataSource.fromMappedClass(entityName, ID);
	}

    /**
     * Mirrors getDataSourceJSONFromTable but starts from a Hibernate entity rather than a table.
     */
    public static String getDataSourceJSONFromHibernateMapping(String entityName, String ID) 
		throws Exception
	{
        DataSource ds = getDataSourceFromHibernateMapping(entityName, ID);
		ds.getConfig().remove("__autoConstruct");
		StringWriter sw = new StringWriter();
		JSTranslater jst = JSTranslater.get();
		jst.enablePrettyPrinting(false);
		ds.toJSON(sw, jst);
		return sw.toString();
	}

	public static List getTables(String serverType, String dbName, boolean includeTables, boolean includeViews,
                               String catalog, String schema, List include, List exclude)
		throws Exception
	{
		// JDBC table types to request; each flag adds one type.
		List types = new ArrayList();
		if (includeTables) types.add("TABLE");
		if (includeViews) types.add("VIEW");
		
		Connection conn = null;
        if ("hibernate".equals(serverType)) {
			conn = HibernateDataSource.getConnection();
		} else {
			conn = SQLConnectionManager.getConnection(dbName);
		}
		
		SQLMetaData md = new SQLMetaData(conn);
		List tables = md.getTableNamesAndRemarks(catalog, schema, types);

		// Filtering runs only when include or exclude has entries. A name is kept if it contains,
		// ignoring case, any include entry, and is then dropped if it contains any exclude entry.
		// For example, include ["ord"] with exclude ["tmp"] keeps ORDERS and drops ORDERS_TMP and
		// CUSTOMERS. Rows whose TABLE_NAME is null are left in place.
		if ((include != null && include.size() > 0) || 
			(exclude != null && exclude.size() > 0)) 
		{
			Iterator i = tables.iterator();
			while (i.hasNext()) {
				Map map = (Map)i.next();
				String table = (String)map.get("TABLE_NAME");
				boolean match = false;
				if (table != null && include != null) {
					for (int j = 0; j < include.size(); j++) {
						if (table.toLowerCase().indexOf(include.get(j).toString().toLowerCase()) != -1) {
							match = true;
							break;
						}
					}
					// continue skips the exclude check, because the row is already gone and
					// Iterator.remove may not be called twice for one element.
					if (match == false) { i.remove(); continue; }
				}
				if (table != null && exclude != null) {
					for (int j = 0; j < exclude.size(); j++) {
						String pattern = exclude.get(j).toString().toLowerCase();
						if (table.toLowerCase().indexOf(pattern) != -1) {
							i.remove();
							// break stops at the first matching pattern, so remove runs at most
							// once per row.
							break;
						}
					}
				}
			}
		}

        // The connection goes back to whichever source supplied it, chosen by the same serverType
        // test as above.
        if ("hibernate".equals(serverType)) {
			HibernateDataSource.freeConnection(conn);
		} else {
			SQLConnectionManager.free(conn);
		}
		return tables;
	}

	/**
	 * Reads the column descriptions of tableName through SQLDataSource.getFieldsFromTable,
	 * borrowing and returning a connection by serverType as getTables does.
	 */
	public static List getFieldsFromTable(String tableName, String serverType, String dbName) 
		throws Exception
	{
		Connection conn = null;
        if ("hibernate".equals(serverType)) {
			conn = HibernateDataSource.getConnection();
		} else {
			conn = SQLConnectionManager.getConnection(dbName);
		}
		
		List fields = SQLDataSource.getFieldsFromTable(conn, tableName);
		
		if ("hibernate".equals(serverType)) {
			HibernateDataSource.freeConnection(conn);
		} else {
			SQLConnectionManager.free(conn);
		}
		
		return fields;
	}

	public static List getBeanFields(String className) 
		throws Exception
	{
		return Reflection.getBeanFields(className);
	}

    /**
     * excludeNullMappings is passed straight to getMappedClasses. Each row's entityName is then
     * filtered with the same include and exclude substring rules as getTables.
     */
    public static List getHibernateBeans(List include, List exclude, boolean excludeNullMappings) 
		throws Exception
	{
		List mappings = HibernateDataSource.getMappedClasses(excludeNullMappings);

		if ((include != null && include.size() > 0) || 
			(exclude != null && exclude.size() > 0)) 
		{
			Iterator i = mappings.iterator();
			while (i.hasNext()) {
				Map map = (Map)i.next();
				String entity = (String)map.get("entityName");
				boolean match = false;
				if (entity != null && include != null) {
					for (int j = 0; j < include.size(); j++) {
						if (entity.toLowerCase().indexOf(include.get(j).toString().toLowerCase()) != -1) {
							match = true;
							break;
						}
					}
					if (match == false) { i.remove(); continue; }
				}
				if (entity != null && exclude != null) {
					for (int j = 0; j < exclude.size(); j++) {
						String pattern = exclude.get(j).toString().toLowerCase();
						if (entity.toLowerCase().indexOf(pattern) != -1) {
							i.remove();
							break;
						}
					}
				}
			}
		}
				
		return mappings;
	}

	/**
	 * Asks SQLMetaData for the product name and version over a connection borrowed by serverType,
	 * and returns the connection before the map is handed back.
	 */
	public static Map getDatabaseProductNameAndVersion(String serverType, String dbName) 
		throws Exception
	{	
		Connection conn = null;
        if ("hibernate".equals(serverType)) {
			conn = HibernateDataSource.getConnection();
		} else {
			conn = SQLConnectionManager.getConnection(dbName);
		}
		SQLMetaData md = new SQLMetaData(conn);
		Map map = md.getProductNameAndVersion();
        if ("hibernate".equals(serverType)) {
			HibernateDataSource.freeConnection(conn);
		} else {
			SQLConnectionManager.free(conn);
		}
		return map;
	}

	/**
	 * Stores client-supplied attributes in the session when scope is "session", and in the request
	 * for any other scope, null included. rawAttrs may be one Map or a List of Maps. Only
	 * session-scoped names are recorded in the tracking Set.
	 */
	public static void setAttributes(String scope, Object rawAttrs, String prefix, HttpServletRequest req) 
		throws Exception 
	{
		Set iscAttrs = null;
		if ("session".equals(scope)) {
			Object iscAttrObj = req.getSession().getAttribute("_$iscAttrs");
			// If _$iscAttrs already exists but is not a Set, or is a Set without the marker, it is
			// left untouched and nothing is stored, so a foreign attribute of that name is not
			// overwritten.
			if ((iscAttrObj != null) && !(iscAttrObj instanceof Set)) {
				log.warn("Session attribute '_$iscAttrs' already exists, and is not a Set");
				return;
			} else if ((iscAttrObj != null) && !((Set)iscAttrObj).contains("SmartClient Attribute Marker")) {
				log.warn("Session attribute '_$iscAttrs' already exists, marker is missing");
				return;
			} else if (iscAttrObj == null){
				iscAttrs = new HashSet();
				iscAttrs.add("SmartClient Attribute Marker");
			} else {
				iscAttrs = (Set)iscAttrObj;
			}
		}

		List attrList;
		// A single attribute is wrapped in a one-element list so the loop below handles both
		// shapes alike.
		if (!(rawAttrs instanceof List)) {
			attrList = new ArrayList();
			attrList.add(rawAttrs);
		} else {
			attrList = (List)rawAttrs;
		}

		Iterator i = attrList.iterator();
		while (i.hasNext()) {
			Map attr = (Map)i.next();
			String name = (String)attr.get("name");;
			String type = (String)attr.get("type");
			Object value = attr.get("value");
			// With no name key, a map of exactly one entry is read as name to value: {"theme":
			// "dark"} stores "dark" under "theme". This shorthand skips all type conversion.
			if (name == null) {
				if (attr.size() == 1) {
					name = (String)(attr.keySet().toArray()[0]);
					value = attr.get(name);
				}
			} else if ("boolean".equals(type)) {
				// A null boolean becomes FALSE. Other non-Boolean values go through Boolean's
				// string parse, so "TRUE" gives true and "yes" gives false.
				if (value == null) value = Boolean.FALSE;
				if (!(value instanceof Boolean)) value = new Boolean(value.toString());
			} else if ("integer".equals(type) || "intEnum".equals(type) || "sequence".equals(type)) {
				if (!(value instanceof Integer)) {
					try {
						value = new Integer(value.toString());
					} catch (NumberFormatException nfe) {
						value = value.toString();
					}
				}
			} else if ("float".equals(type)) {
				// Same fallback as for integers: "3.5" becomes 3.5, while "n/a" stays a string.
				if (!(value instanceof Double)) {
					try {
						value = new Double(value.toString());
					} catch (NumberFormatException nfe) {
						value = value.toString();
					}
				}
			} else if ("date".equals(type)) {
				// Values that are not already a Date are converted by DataTools.convertType.
				if (!(value instanceof Date))
                    value = DataTools.convertType(Date.class, value);
			} else {
				// Any other or missing type stores the value's string form, leaving null as null.
				if (value != null) {
					value = value.toString();
				}
			}
			
			// A prefix of "app." turns "theme" into "app.theme", and the prefixed name is the one
			// stored and tracked.
			if (prefix != null) name = prefix + name;
			if ("session".equals(scope)) {
				req.getSession().setAttribute(name, value);
				// Recording the name here is what later lets getAttribute read this attribute and
				// clearAttributes remove it.
				iscAttrs.add(name);
			} else {
				req.setAttribute(name, value);
			}
		}
		
		// Now save the updated Set back into the session
		if ("session".equals(scope)) req.getSession().setAttribute("_$iscAttrs", iscAttrs);
	}

	/**
	 * Removes every session attribute named in the tracking Set, then the Set itself. The same
	 * checks as setAttributes guard against a missing, wrongly typed or unmarked Set.
	 */
	public void clearAttributes(HttpSession session) 
		throws Exception
	{
		Object iscAttrObj = session.getAttribute("_$iscAttrs");
		if (iscAttrObj == null) {
			log.warn("clearAttributes - no attribute named '_$iscAttrs' was found in session scope");
			return;
		} else if (!(iscAttrObj instanceof Set)) {
			log.warn("clearAttributes - _$iscAttrs is not a Set");
			return;
		}
		Set iscAttrs = (Set)iscAttrObj;
		if (!iscAttrs.contains("SmartClient Attribute Marker")) {
			log.warn("clearAttributes - marker is missing from _$iscAttrs");
			return;
		}

		// The Set is in good-shape, remove all referenced attributes
		iscAttrs.remove("SmartClient Attribute Marker");
		// The marker was just removed, so every element iterated here is an attribute name.
		Iterator i = iscAttrs.iterator();
		while (i.hasNext()) {
			String attrName = (String)i.next();
			session.removeAttribute(attrName);
		}

		// Dropping the Set last means a later setAttributes call starts a fresh one with a new
		// marker.
		session.removeAttribute("_$iscAttrs");
	}

	/**
	 * Returns one single-entry map per tracked session attribute, such as [{"app.theme": "dark"}],
	 * skipping the marker. It follows the Set's iteration order, and returns null rather than an
	 * empty list when the tracking Set is absent or invalid.
	 */
	public static List getAttributes(HttpServletRequest req) 
		throws Exception 
	{
		List attrs = new ArrayList();
		
		Object iscAttrObj = req.getSession().getAttribute("_$iscAttrs");
		if (iscAttrObj == null) {
			log.warn("getAttributes - no attribute named '_$iscAttrs' was found in session");
			return null;
		} else if (!(iscAttrObj instanceof Set)) {
			log.warn("getAttributes - _$iscAttrs is not a Set");
			return null;
		}
		Set iscAttrs = (Set)iscAttrObj;
		if (!iscAttrs.contains("SmartClient Attribute Marker")) {
			log.warn("getAttributes - marker is missing from _$iscAttrs");
			return null;
		}

		Iterator i = iscAttrs.iterator();
		while (i.hasNext()) {
			String attrName = (String)i.next();
			if (!"SmartClient Attribute Marker".equals(attrName)) {
				Map map = new HashMap();
				Object attrVal = req.getSession().getAttribute(attrName);
				map.put(attrName, attrVal);
				attrs.add(map);
			}
		}
		return attrs;
	}

	/**
	 * Returns a one-entry map of attrName to its value. In session scope only names recorded by
	 * setAttributes can be read; any other name yields a map holding an "error" entry instead.
	 * Request scope reads the attribute without that check.
	 */
	public static Map getAttribute(String scope, String attrName, HttpServletRequest req) 
		throws Exception 
	{
		Map map = new HashMap();
		
		Object attrVal;
		if ("session".equals(scope)) {
			Object iscAttrObj = req.getSession().getAttribute("_$iscAttrs");
			if (iscAttrObj == null) {
				log.warn("getAttribute - no attribute named '_$iscAttrs' was found in session");
				return null;
			} else if (!(iscAttrObj instanceof Set)) {
				log.warn("getAttribute - _$iscAttrs is not a Set");
				return null;
			}
			Set iscAttrs = (Set)iscAttrObj;
			if (!iscAttrs.contains("SmartClient Attribute Marker")) {
				log.warn("getAttribute - marker is missing from _$iscAttrs");
				return null;
			} else if (!iscAttrs.contains(attrName)) {
				log.warn("getAttribute - attempted to retrieve attribute " + attrName + 
						 ", which was not originally populated bby the client");
				map.put("error", "You cannot retrieve an attribute you did not set");
				return map;
			}
			
			attrVal = req.getSession().getAttribute(attrName);
		} else {
			attrVal = req.getAttribute(attrName);
		}
		
		map.put(attrName, attrVal);
		return map;
	}
}
