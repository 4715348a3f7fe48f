package com.belvenix.taglib;

import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;

import javax.servlet.jsp.JspException;

/**
 * JSP tag to load an App from a file given an app ID.<br><br>
 * 
 */
public class LoadAppTag  extends VirtualTag {
    
    /** The ID of the App */
    public String ID;
    
    /**
     * ID starts null, so doStartTag fails until the ID or name attribute is given.
     */
    public LoadAppTag() {
        initFields(); }

    private final void initFields() {
        ID = null;
    }
    /** Override of doStartTag - locates the App file for the ID and outputs it,
     * or virtualizes the tag if virtualization is on.
     */
    @Override
    public int doStartTag() throws JspException {
        init();
        
        // init() already sets log; this guard only matters if a subclass changes init().
        if (log == null) {
            log=new Logger(LoadAppTag.class.getName());
        }        

        try {
            // The ID check comes before virtualization, so even a virtualized tag needs an ID.
            if (ID == null) {
                throw new JspException("App ID not set in tag - unable to proceed.");
            }
            
            if (virtualize) {
                return virtualizeTag("app", ID);
            }
            
            // Looks up the App file for this ID in the "apps" set; null means no file was found.
            String appFile = DataStructCache.getInstanceFile (ID, "apps", "App");
            if (appFile == null) {
                throw new JspException("Unable to locate file for ID: " + ID);
            }
            // Output goes straight to the page writer; the body is never evaluated.
            WidgetXMLTag.parseAndOutputErrors(appFile, pageContext.getOut(), pageContext);
            return SKIP_BODY;
        } catch(Throwable e) { 
            log.error("Exception while attempting to process a loadApp tag.", e);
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
     * 'name' is an alias for ID; whichever setter runs last wins.
     */
    public void setName(String name) {
        this.ID = name;
    }

    public String getName() {
        return this.ID;
    }

}
