package com.belvenix.taglib;

import com.belvenix.base.Config;
import com.belvenix.base.Init;
import com.belvenix.log.Logger;

import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base class for all isc.tags.
 * 
 */
abstract public class BaseTag  extends BodyTagSupport {

    /** Logger for this class and subclasses */
    public Logger log;
    
    /**
     * Shared by every tag instance; reassigned on each init() call from the global Config.
     */
    protected static Config config;
    protected static Logger staticLog;
    protected static String webRoot;
    
    // This is the class initialization method.  It is normally called
    // in the doStartTag override method, to ensure that all parameters
    // that may need to be configured with the setXXX methods are set.
    public void init() {
        // Must run before Config.getGlobal(), so the global config exists when the first tag on
        // the page asks for it.
        Init.go(pageContext.getServletConfig().getServletContext());
        config = Config.getGlobal();
        webRoot = config.getPath("webRoot");
        log=new Logger(this.getClass().getName());
        // Created once and shared, so the static helpers in subclasses can log without an
        // instance.
        if (staticLog == null) staticLog = new Logger("com.belvenix.taglib.BaseTag");
    }

    /** Set value of 'runat' attribute (not supported - the value is ignored)
     * @param runat (String) ignored
     */
    public void setRunat(String runat) {
    }

    /** Get value of 'runat' attribute (not supported) 
     * @return a string error message - getRunat() is actually invalid for this tag class.
     */
    public String getRunat() {
        return "NOT SUPPORTED";
    }

}
