/*
 * Implements a JSP tag that builds a DataSource from a database table's metadata and writes it
 * into the page as JavaScript. doStartTag fills whichever of ID and tableName is missing from the
 * other, hands off to virtualizeTag when virtualize is set, and otherwise clears the cached entry
 * for the ID. It then picks the Hibernate or the SQL builder by serverType. The name attribute is
 * an alias for ID.
 */
package com.belvenix.hibernate;

import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.store.DataStructCache;
import com.belvenix.taglib.VirtualTag;
import com.belvenix.util.DataTools;

import javax.servlet.jsp.JspException;

/**
 * Produce a DataSource automatically based on database metadata and write it out as JavaScript.
 */
public class LoadDSFromDBTag extends VirtualTag {
	
	public String ID;  		
	public String serverType;
	public String tableName;
    public String dbName;

	public int doStartTag() throws JspException {
		init();
		try {
			// Locals shadow the fields so the defaulting leaves the tag's attributes untouched;
			// for example, only tableName="orders" gives ID "orders".
			String ID = this.ID, tableName = this.tableName;
			if (ID == null && tableName == null) {
				throw new JspException("Neither DataSource ID nor tableName set in tag - unable to proceed.");
			}
			if (tableName == null)
				tableName = ID;
			if (ID == null)
				ID = tableName;
			if (virtualize) {
				return virtualizeTag("ds", ID);
			}
			DataSource ds = null;
			DataStructCache.removeCachedObjectWithNoConfigFile(ID);
			if ("hibernate".equals(serverType)) {
				ds = HibernateDataSource.fromTable(tableName, ID);
			} else {
				// Any serverType other than "hibernate", including null, reaches the SQL builder.
				ds = SQLDataSource.fromTable(null, tableName, ID, serverType, dbName);
			}
			if (ds == null) {
				throw new JspException("Unable to build DataSource for tableName: " + tableName);
			}
			JSTranslater.get().toJS(ds, this.pageContext.getOut());
			return SKIP_BODY;
		} catch (Throwable e) {
			log.error("Exception while attempting to process a loadDSFromDB tag.", e);
			throw new JspException(DataTools.getStackTrace(e));
		}
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getID() {
		return this.ID;	
	}	
	public void setName(String name) {
		this.ID = name;
	}

	public String getName() {
		return this.ID;	
	}	
	
    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getServerType() {
        return this.serverType;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return this.tableName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbName() {
        return this.dbName;
    }

	private final void reset() { 
		ID = tableName = serverType = dbName = null;
	}

	/**
	 * Calling reset leaves all four attributes null until the setters run.
	 */
	public LoadDSFromDBTag() { 
		super();
		reset();
	}
}
