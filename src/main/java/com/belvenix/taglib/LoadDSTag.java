package com.belvenix.taglib;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;

import javax.servlet.jsp.JspException;

/**
 * JSP tag to retrieve DataSources from the DataSourceManager in Java and output them into the
 * JSP page.
 * 
 */
public class LoadDSTag  extends VirtualTag {
    
    /** The ID of the DataSource(s) we want to retrieve.  You can declare multiple IDs by
     * separating them with commas */
    public String ID;
    
    /** Optional serverType attribute - stored but not used by this tag */
    public String serverType;

    /** Optional tableName attribute - stored but not used by this tag */
    public String tableName;

    /** Optional dbName attribute - stored but not used by this tag */
    public String dbName;

    public LoadDSTag() {
        initFields(); }

    private final void initFields() {
        ID = null;
        serverType = null;
        tableName = null;
        dbName = null;
    }
    /** Override of doStartTag - outputs the JavaScript definition of each listed DataSource,
     * or virtualizes the tag if virtualization is on.
     */
    @Override
    public int doStartTag() throws JspException {
        init();
        
        try {
            if (ID == null) {
                throw new JspException("DataSource ID not set in tag - unable to proceed.");
            }
            
            // The ID check comes before virtualization, so a virtualized tag still needs an ID.
            if (virtualize) {
                return virtualizeTag("ds", ID);
            }
    
            // "a, b" gives "a" and " b"; each is trimmed before lookup. An empty entry such as
            // "a,,b" is looked up as "".
            String[] multipleIDs = ID.split(",");

            for (int i = 0; i < multipleIDs.length; i++) {
                DataSource ds = DataSourceManager.getDataSource(multipleIDs[i].trim());
                // The first unknown ID aborts the tag, but DataSources already written stay in the
                // output.
                if (ds == null) {
                    throw new JspException("Unable to load DataSource for ID: " + multipleIDs[i]);
                }
                // Each DataSource is written as its own JavaScript definition, in the order
                // listed.
                JSTranslater.get().toJS(ds, pageContext.getOut());
            }
    
            return SKIP_BODY;
        } catch(Throwable e) { 
            log.error("Exception while attempting to process a loadDS tag.", e);
            throw new JspException(DataTools.getStackTrace(e));
        }
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getID() {
        return this.ID;
    }
    /**
     * 'name' is an alias for ID.
     */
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

}
