/*
 * Writes one isc.DMI.bind() JavaScript call to the page for each rpcBinding server object in an
 * App config that lists visible methods. doStartTag loads the config for the tag's ID through
 * RPCDMI, walks its rpcBindings list, takes each object's ID (or className), trims it to the part
 * after the last dot, and collects the names of its visibleMethods. The names are written as a
 * JavaScript list through JSTranslater. Any failure along the way is logged and rethrown as a
 * JspException.
 */
package com.belvenix.taglib;

import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCDMI;
import com.belvenix.util.DataTools;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * JSP tag to load JS Stubs to call the methods on a particular App config (App ID must be supplied)
 * 
 */
public class LoadDMIStubsTag  extends BaseTag {
    
    /** The ID of the App */
    public String ID;
    
    public LoadDMIStubsTag() {
        initFields(); }

    private final void initFields() {
        ID = null;
    }
    /** Override of doStartTag - writes an isc.DMI.bind() call for every rpcBinding
     * of the App config.
     */
    @Override
    public int doStartTag() throws JspException {
        // init must run first because it sets the static webRoot used in the error message below
        // and creates the instance logger.
        init();
        
        if (log == null) {
            log=new Logger(LoadAppTag.class.getName());
        }        
        
        try {
            String appID = getID();
            if (appID == null) {
                throw new JspException("DMI App ID not set in tag - unable to proceed.");
            }
            
            Map appConfig = RPCDMI.loadAppConfig(appID);
            
            // A missing config aborts the tag with a message that points at webRoot +
            // "/shared/app".
            if (appConfig == null) {
                throw new Exception("Unable to locate " + appID + ".app.xml - check to make "+
                                    "sure it's in " + webRoot + "/shared/app");
            }            
            List rpcBindings = (List)appConfig.get("rpcBindings");
            
            if (rpcBindings == null) {
                throw new Exception(appID + ".app.xml does not define any rpcBindings - please "+
                                    "add an <rpcBindings> section to the file");
            }
            
            Writer out = pageContext.getOut();
            JSTranslater jsTrans = new JSTranslater();
            
            Iterator i = rpcBindings.iterator();
            while (i.hasNext()) {
                Map serverObject = (Map)i.next();
                String soID = (String)serverObject.get("ID");
                // className is used only when the block has no ID.
                if (soID == null) soID = (String)serverObject.get("className");
                if (soID == null) {
                    throw new Exception(appID + ".app.xml contains a ServerObject block with no ID or"+
                                        " className - please fix this.");
                }
                
                // For the class name use the package-less version by default
                int dotIndex = soID.lastIndexOf(".");
                // For example, "com.example.OrderService" becomes "OrderService"; a name without a
                // dot is kept unchanged.
                if (dotIndex != -1) {
                    soID = soID.substring(dotIndex + 1);
                }

                List visibleMethods = (List)serverObject.get("visibleMethods");
                // A block without visibleMethods gets only a warning, and no bind call is written
                // for it.
                if (visibleMethods == null) {
                    log.warn(appID + ".app.xml contains a ServerObject block with no <visibleMethods>"+
                             " - skipping.");
                    continue;
                }
                
                // generate an array of visibleMethods names
                List methodNames = new ArrayList();
                Iterator j = visibleMethods.iterator();
                while (j.hasNext()) {
                    Map method = (Map)j.next();
                    // Only each method map's "name" value is kept, so any other method settings
                    // are left out of the output.
                    methodNames.add(method.get("name"));
                }
                
                // For app "shop" and object "OrderService", this writes
                // isc.DMI.bind('shop','OrderService', then the translated name list, then the
                // closing parenthesis.
                out.write("isc.DMI.bind('" + getID()+"','"+soID+"',");
                jsTrans.toJS(methodNames, out);
                out.write(");\n");
            }
            
            return SKIP_BODY;
        } catch(Throwable e) { 
            // The JspException thrown above for a missing ID is also caught here and wrapped
            // again.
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
     * setName writes the same field as setID, so whichever setter runs last decides the ID.
     */
    public void setName(String name) {
        this.ID = name;
    }

    public String getName() {
        return this.ID;
    }

}
