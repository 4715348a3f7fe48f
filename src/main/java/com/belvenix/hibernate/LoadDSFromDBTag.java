package com.belvenix.hibernate;

import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.store.DataStructCache;
import com.belvenix.taglib.VirtualTag;
import com.belvenix.util.DataTools;

import javax.servlet.jsp.JspException;

/**
 * Implements a taglib class that builds a DataSource from a database table
 * (via Hibernate or SQL, depending on serverType) and writes it to the page
 * as JavaScript, or virtualizes the tag when virtualization is enabled.
 */
public class LoadDSFromDBTag extends VirtualTag
{

	// ID
	// ---------------------------------------------------------------------------------
	
	/**
	 * DataSource ID/name for the dataSource to be filled out.
	 * Optional only if tableName is specified.
	 * If this attribute is not provided, and tableName is, tableName will be used 
	 * as the name of the DataSource.
	 */
	public String ID;
	public void setID(String id) { ID = id; }
	public String getID() { return ID; }
	
	/**
	 * Alias for ID.
	 */
	public void setName(String name) { ID = name; }
	public String getName() { return ID; }
	
	
	/** Type of server this DataSource is going to */
	public String serverType;
	public void setServerType(String sT) { serverType = sT; }
	public String getServerType() { return serverType; }
	
	
	/** tableName for the database table underlying this dataSource*/
	public String tableName;
	public void setTableName(String tN) { tableName = tN; }
	public String getTableName() { return tableName; }
	
	/** dbName for the database underlying this dataSource*/
	public String dbName;
	public void setDbName(String dbN) { dbName = dbN; }
	public String getDbName() { return dbName; }
	
	
	
	/**
	 * The constructor calls this so every attribute starts out null.
	 */
	private final void reset() {
		ID = null;
		serverType = null;
		tableName = null;
		dbName = null;
	}
	
	public LoadDSFromDBTag() {
		reset();
	}
	
	//	HANDLE TAG
	// ---------------------------------------------------------------------------------

	public int doStartTag() throws JspException {
		
		init();
		
		try {
			
			if (ID == null && tableName == null) {
				throw new JspException("Neither DataSource ID nor tableName set in tag - unable to proceed.");
			}
			
			// Each of ID and tableName falls back to the other, so a tag that sets only one still
			// has both; the check above makes sure one is present.
			String tableName = this.tableName == null ? ID : this.tableName;
			String ID = this.ID == null ? tableName : this.ID;
			
			// When virtualizing, the DataSource is neither built nor written here; only the ID is
			// passed on.
			if (virtualize) {
				return virtualizeTag("ds", ID);
			} else {
				DataSource ds = null;
				// Any cached DataSource with this ID is dropped first, so the table is read again
				// on every page render rather than served from the cache.
				DataStructCache.removeCachedObjectWithNoConfigFile(ID);
				// Any serverType other than "hibernate", null included, goes through the SQL path.
				if ("hibernate".equals(serverType))
					ds = HibernateDataSource.fromTable(tableName, ID);
				else
					ds = SQLDataSource.fromTable(null, tableName, ID, serverType, dbName);
				if (ds == null)
					throw new JspException("Unable to build DataSource for tableName: " + tableName);
				JSTranslater.get().toJS(ds, pageContext.getOut());
			}
					
		} catch (Throwable e) {
			log.error("Exception while attempting to process a loadDSFromDB tag.", e);
			// Every failure, including the JspExceptions thrown above, is logged and rethrown with
			// the full stack trace as its message.
			throw new JspException(DataTools.getStackTrace(e));
		}
		
		// The tag's body is never evaluated.
		return SKIP_BODY;
		
	}
}
