/*
 * Converts XML into JavaScript in the page. The XML comes from the file named by the filename
 * attribute at the start tag, from the buffered tag body after it is evaluated, or from both. Both
 * paths end in toJS, which builds records with DataSource.recordsFromXML and writes them through
 * JSTranslater. XML parsing errors become Log.logWarn lines, and validation errors become an
 * "errors" JS variable. The static helpers are also used by LoadUITag. For files, virtualization
 * may replace the inline output with a script reference.
 */
package com.belvenix.taglib;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.io.SequenceReader;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;
import com.belvenix.xml.XMLParsingException;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
  * This tag reads XML, either from the file named by the filename attribute or from
  * the tag body, and outputs it as JavaScript.  XML parsing errors are written out
  * as Log.logWarn() calls.
  */
public class WidgetXMLTag extends VirtualTag {
    public String filename; // set from the filename attribute
    
    // Standard Action Methods

    public int doStartTag() throws JspException {
        init();
        
        // at start tag we handle the value of the "filename" attribute, if specified.
        if (filename != null) {
            try {
                // File output goes to the current writer, before any body content.
                parseAndOutputErrors(filename, pageContext.getOut(), pageContext);

            } catch (Throwable e) {
                log.warn("Exception processing XML from file '" + filename + "': " + DataTools.getStackTrace(e));
                throw new JspException(DataTools.getStackTrace(e));
            } 
        }
        
        // always evaluate the body; any inline XML in it is handled in doAfterBody
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() throws JspException {
        String body = bodyContent.getString();
        bodyContent.clearBody(); // don't waste memory, we have a copy

        if ((body != null) && (!body.equals(""))) {
            try {
                // Wrapping the body in one isomorphicXML root lets a body with several top-level
                // elements parse as a single well-formed document.
                Reader reader = new SequenceReader("<isomorphicXML xmlns:xsi=\"nativeType\">",
                                                   new StringReader(body),
                                                   "</isomorphicXML>");
                // Writes to the enclosing writer, because bodyContent is only the buffer for this
                // tag's body.
                parseAndOutputErrors(new InputSource(reader), getPreviousOut());
            } catch (Throwable e) {
                log.error("Exception processing inline XML: " + DataTools.getStackTrace(e));
                throw new JspException(DataTools.getStackTrace(e));
            }
        }
        
        // Returning SKIP_BODY here stops any further evaluation of the body.
        return SKIP_BODY;
    }

    public static void parseAndOutputErrors(String filename, Writer out, PageContext pageContext) throws Exception {
        try {
            // Under virtualization, an absolute path is inlined with a warning. A relative path
            // becomes a script reference only when allowFileAccess is true; otherwise it is
            // inlined.
            if (virtualize) {
                if (new File(filename).isAbsolute()) {
                    staticLog.warn("XML Virtualization is on, but tag filename property specifies absolute path(" + 
                                   filename + ").  Absolute paths cannot be virtualized - inlining instead.");
                } else if (config.getBoolean("caching.taglib.virtualizeXML.allowFileAccess", false)){
                    virtualizeTag("xmlFile", filename, out, pageContext);
                    return;
                } else {
                    staticLog.info("XML Virtualization is on, but allowFileAccess is off. inlining " + filename);
                }
            }
            Document doc = XML.getXMLDocument(filename);

            toJS(doc, out);
        } catch (XMLParsingException e) {
            outputParseErrors(e, out);
        }
    }

    public static void parseAndOutputErrors(InputSource source, Writer out) throws Exception {
        try {
            Document doc = XML.parseXML(source);
            toJS(doc, out);
        } catch (XMLParsingException e) {
            outputParseErrors(e, out);
        }
    }

    /**
     * Each message gets a prefix, becomes a JS string literal, and is written as its own
     * Log.logWarn line; an empty list writes nothing.
     */
    public static void outputParseErrors(XMLParsingException e, Writer out) throws Exception {
        staticLog.info("isc:XML tag outputting XML parsing errors");
        List errors = e.getErrors();
        Iterator i = errors.iterator();
        while (i.hasNext()) {
            String errorMessage = (String)i.next();
            errorMessage = "Server-generated XML parsing error: " + errorMessage;

            String jsString = new JSTranslater().toJS(errorMessage);
            out.write("Log.logWarn(" + jsString + ")\n");
        }
    }

    public static void toJS(Document doc, Writer out) throws Exception {
        // XML -> JS conversion
        ValidationContext context = new ValidationContext();
        Object result = DataSource.recordsFromXML(doc.getDocumentElement(), context);
        new JSTranslater().toJS(result, out);
        

        // handle validation errors
        if (context.hasErrors()) {
            out.write("\n");
            new JSTranslater().toJSVariable(context.getErrors(), "errors", out);
        }
    }

    // Bean Accessor Methods

    public void setFilename(String filename) { this.filename = filename; }
    public String getFilename() { return filename; }
	public void setRunat(String runat) {} public String getRunat() { return "NOT SUPPORTED"; } // runat is ignored
    
    /**
     * Resets filename to null; the constructor calls it.
     */
    private final void initFields() { 
        filename = null; 
    } 

    public WidgetXMLTag() {
        super();
        initFields();
    }
 }
