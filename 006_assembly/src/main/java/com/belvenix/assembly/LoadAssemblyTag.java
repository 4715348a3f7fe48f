/*
 * Writes a script element whose source is the tag's url attribute into the JSP output when the tag
 * starts, and skips the tag body. Any failure is logged and rethrown as a JspException.
 */
package com.belvenix.assembly;

import com.belvenix.taglib.BaseTag;
import com.belvenix.util.DataTools;

import java.io.Writer;

import javax.servlet.jsp.JspException;

public class LoadAssemblyTag extends BaseTag {

    public String url;

    public int doStartTag() throws JspException {
        init();
        try {
            StringBuffer outputHTML = new StringBuffer();
            outputHTML.append("<SCRIPT src='");
            // The url is inserted as given; a null url appends the text null.
            outputHTML.append(url);
            outputHTML.append("'></SCRIPT>\n");
            Writer outJsp = pageContext.getOut();
            outJsp.write(outputHTML.toString());
            // the tag has no body to process
            return SKIP_BODY;
        } catch (Throwable t) {
            log.error("Exception while attempting to process a loadAssembly tag.", t);
            // The exception carries the stack trace as text, not the original throwable.
            throw new JspException(DataTools.getStackTrace(t));
        }
    }

    public void setUrl(String _url) {this.url = _url;}
    public String getUrl() {return this.url;}

    private void initFields() {
        this.url = null;
    }

    public LoadAssemblyTag() {
        super();
        // Starts each new tag with url unset.
        initFields();
    }

}
