/*
 * Writes a UI definition, looked up by ID, into the page. When virtualization is on, it writes a
 * script reference of type "ui" instead. Otherwise it finds the instance file through
 * DataStructCache and hands it to WidgetXMLTag.parseAndOutputErrors, which converts the XML to
 * JavaScript.
 */
package com.belvenix.taglib;

import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;

import javax.servlet.jsp.JspException;

/**
  * Looks up the UI file for the given ID and writes it inline into the page as JavaScript.
  */
public class LoadUITag extends VirtualTag {

    public String ID; // set from the ID attribute

    // Standard Action Methods
	// ----------------------------------------------------------

    public int doStartTag() throws JspException {
        // log is created here when init leaves it null.
        init(); if (log == null) log = new Logger(LoadUITag.class.getName());
		try {
            if (ID == null) throw new JspException("UI ID not set in tag - unable to proceed.");

            if (virtualize) return virtualizeTag("ui", ID);

            // A null result means no file is registered for this ID and type.
            String uiFile = DataStructCache.getInstanceFile(ID, "ui", "UI");
            if (uiFile == null) {
                throw new JspException("Unable to locate file for ID: " + ID);
			}
            WidgetXMLTag.parseAndOutputErrors(uiFile, pageContext.getOut(), pageContext);
            return SKIP_BODY;
        } catch(Throwable e) {
            // Every failure, including the JspExceptions thrown above, is logged and rewrapped
            // into a JspException whose message is the full stack trace.
            log.error("Exception while attempting to process a loadUI tag.", e);
            throw new JspException(DataTools.getStackTrace(e));
        }
    }

	// Bean Accessor Methods
	// ----------------------------------------------------------

    public void setID (String ID) { this.ID = ID; }
    public String getID () { return ID; }

    /**
     * name is an alias that sets the same field as ID.
     */
    public void setName (String name) { this.ID = name; }
    public String getName () { return ID; }
	public void setRunat(String runat) {} public String getRunat() { return "NOT SUPPORTED"; } // runat is ignored
    
    private final void initFields() {
        ID = null;
    }

    public LoadUITag() {
        super();
        initFields();
    }
}
