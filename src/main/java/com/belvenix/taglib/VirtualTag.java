/*
 * Base for tags that can write a script reference instead of inlining content. init reads the
 * virtualize flag, a static shared by every instance and subclass and rewritten on each init.
 * virtualizeTag takes isomorphicURI from the request attribute set by LoadTag, falling back to
 * config.
 */
package com.belvenix.taglib;

import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.VirtualXML;

import java.io.Writer;

import javax.servlet.jsp.PageContext;

public abstract class VirtualTag extends BaseTag {
    protected static boolean virtualize;
    protected RequestContext context;

    public void init() {
        super.init();
        virtualize = config.getBoolean("caching.taglib.virtualizeXML", false);
        try {
            // A failure here is only logged, leaving context unset.
            context = RequestContext.instance(pageContext);
        } catch (Exception e) {
            log.error("RequestContext instantiation failed", e); 
        }
    }
    
    public int virtualizeTag(String type, String name) throws Exception {
        Writer out = pageContext.getOut();
        return virtualizeTag(type, name, out, pageContext);
    }
    
    public static int virtualizeTag(String type, String name, Writer out, PageContext pageContext) throws Exception {
        String isomorphicURI = (String) pageContext.getRequest().getAttribute("isomorphicURI");
        if (isomorphicURI == null) {
            isomorphicURI = config.getString("isomorphicURI");
        }
        out.write(VirtualXML.generateScriptTag(isomorphicURI, type, name));
        return SKIP_BODY;
    }
    
}
