package com.belvenix.taglib;

import com.belvenix.util.DataTools;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/** loadISC and loadModules are the main startup tags you'll want to use to get SmartClient loaded on your page. loadISC also
  * loads a skin and lets you choose whether simple (non-namespaced) class names are used. loadModules only loads the .js classes
  * included via the modules list (optional).
  * Example with skin = "standard" and simple names turned off:
  * <pre>
  * < isc:loadISC skin="standard" useSimpleNames="false" />
  * </pre>
  *
  */
public class LoadISCTag extends LoadModulesTag {
public Boolean useSimpleNames;
public String skinDir;
public String skin;

public LoadISCTag() {
        initFields(); }

    private final void initFields() {
        this.skin = null;
        this.skinDir = null;
        // Simple names are on by default; the attribute must parse to false to turn them off.
        this.useSimpleNames = new Boolean(true);
    }
    /** Override of doStartTag - outputs the SmartClient framework (as one file or as modules)
     * followed by the skin.  Only one loadISC tag is allowed per request.
     */
    @Override
    public int doStartTag() throws JspException {
        init();

        try {
            Writer out = pageContext.getOut();
            
            String isomorphicURI = getIsomorphicURI();
            
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            
            // The request attribute marks that loadISC already ran; a second tag on the same
            // request, including one from an included JSP, fails.
            if (request.getAttribute("isc_loadISCTag") != null) {
                throw new Exception("Multiple loadISC tags on page - not allowed (check your"+
                                        " jsp includes).");
            }
            request.setAttribute("isc_loadISCTag", new Object());
            
            // written before any framework script is loaded
            if (!useSimpleNames) {
                String html = "<SCRIPT>window.isc_useSimpleNames = false;</SCRIPT>\n";
                out.write(html);
            }

            // With loadISC.useModules, modules are written through the shared module path, and
            // loadISC is marked so its onload goes to the skin.
            if (config.getBoolean("loadISC.useModules", false)) {
                outputModules(pageContext, true);
            } else {
                out.write("<SCRIPT>window.isomorphicDir='" + isomorphicURI + "';</SCRIPT>\n");
                // A suffix "min" and "_min" both give Isomorphic_SmartClient_min.js; null gives no
                // suffix.
                out.write("<SCRIPT SRC=" + addVersion(isomorphicURI + "system/Isomorphic_SmartClient" +
                        (suffix == null ? "" : (suffix.startsWith("_") ? suffix : "_" + suffix)) + ".js"));
                out.write("></SCRIPT>\n");
            }
    
            // The skin always comes last, after the framework it depends on.
            LoadSkinTag.outputSkin(out, this.skin, this.skinDir, this);
            
            return SKIP_BODY;
        } catch(Throwable e) { 
            log.error("Exception while attempting to process a loadISC tag.", e);
            throw new JspException(DataTools.getStackTrace(e));
        }
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public String getSkin() {
        return this.skin;
    }
    
    public void setSkinDir(String skinDir) {
        this.skinDir = skinDir;
    }

    public String getSkinDir() {
        return this.skinDir;
    }

    public void setUseSimpleNames(String useSimpleNames) {
        // Any value other than "true" (case-insensitive), including null, gives false.
        this.useSimpleNames = Boolean.valueOf(useSimpleNames);
    }

    public String getUseSimpleNames() {
        return this.useSimpleNames.toString();
    }

}
