package com.belvenix.taglib;

import com.belvenix.io.ISCFile;
import com.belvenix.io.SequenceReader;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.jsp.JspException;

/**
 * JSP tag to convert a Java JSP String variable into an equivalent JavaScript String.<br><br>
 *
 * The JSP tag is intended to simply call the
 * {@link com.belvenix.js.JSTranslater#toJS(String,Writer) toJS()} method in
 * JSTranslater.  However, this tag adds an additional
 * option by accepting a file name as an alternate source string to an inner body string - it will
 * then translate that file into equivalent JavaScript.<br>
 * <br>
 * See the {@link com.belvenix.js.JSTranslater#toJS(String,Writer) toJS()} method in JSTranslater for more info.
 * 
 */
public class JSStringTag extends VirtualTag {
    
    public String filename;
    public String var;

    /**
     * Fields start null, so a tag with no filename translates its body and a tag with no var
     * writes a bare JavaScript value.
     */
    public JSStringTag() {
        initFields(); }

    private final void initFields() {
        filename = null;
        var = null;
    }

    /** Override of doStartTag - initializes the tag and asks for the body to be buffered.
     */
    @Override
    public int doStartTag() throws JspException {
        // init() must run first; parseFile reads webRoot from the static config it sets.
        init();
        // Buffering the body is what makes bodyContent available in doAfterBody.
        return EVAL_BODY_BUFFERED;
    }

    /** Override of doAfterBody - this is called once the body content of the tag has been parsed.<br><br>
     * 
     * Implementation details:<br><br>
     * <blockquote>
     * In the doAfterBody method, we:
     * <ul>
     * <li> Get a string containing the contents of the tag body and clear the body. </li>
     * <li> If the body is empty, nothing is output. </li>
     * <li> If a filename is set, translate that file; otherwise translate the body string. </li>
     * <li> Write the resulting JavaScript to the enclosing writer. </li>
     * </ul>
     * </blockquote>
     */
    @Override
    public int doAfterBody() throws JspException {

        String body = bodyContent.getString();
        // Clearing the buffer keeps the raw body text out of the page; only the translated
        // JavaScript is written.
        bodyContent.clearBody();
        
        // An empty body skips output even when a filename is set, so a file-based tag needs some
        // non-empty body to produce anything.
        if (body == null || body.equals("")) return SKIP_BODY;

        try {        
            // The body is wrapped between these two strings, but the reader is never passed on;
            // translation uses the body string or file directly.
            SequenceReader reader = new SequenceReader(
                        "<isomorphicXML xmlns:xsi=\"nativeType\">",
                        new StringReader(body),
                        "</isomorphicXML>"
            );
                
            if (this.getFilename() != null) {
                // Output goes to the enclosing writer, not to bodyContent, since the buffer was
                // just cleared.
                parseFile(this.getFilename(), this.getVar(), getPreviousOut());
            } else {
                parseString(body, this.getVar(), getPreviousOut());
            }
        } catch(Throwable e){ 
            log.error("Exception processing inline String: "+DataTools.getStackTrace(e));
            // Any failure, including an unreadable file, surfaces as a JspException carrying the
            // full stack trace.
            throw new JspException(DataTools.getStackTrace(e));
        }
        return SKIP_BODY;
    }

    /** Called by doAfterBody when a filename is set - this method
     * reads the referenced file and converts its contents into JavaScript.
     * @param filename (String) filename to translate (relative to webroot)
     * @param var (String) optional JavaScript variable name to assign the result to
     * @param out (Writer) stream to write generated JavaScript to
     * @throws Exception
     */
    public static void parseFile(final String filename, String var, Writer out)
        throws Exception
    {
        // The filename is appended to webRoot with a '/'; a leading slash in filename gives a
        // double slash.
        ISCFile file = new ISCFile(config.getPath("webRoot") + '/' + filename);
        StringWriter sw = new StringWriter();
        IOUtil.copyCharacterStreams(file.getReader(), sw);
        parseString(sw.toString(), var, out);
    }

    /** Translates the given string into JavaScript.  It defers
     * to JSTranslater.instance() for the actual translation.
     * @param source source string 
     * @param var optional JavaScript variable name to assign the result to
     * @param out Writer output char stream
     * @throws Exception
     */
    public static void parseString(String source, String var, Writer out)
        throws Exception
    {
        if (var != null) {
            // A non-null var wraps the value in a variable assignment named by var; null emits
            // just the value.
            JSTranslater.instance().toJSVariable(source, var, out);
        } else {
            JSTranslater.instance().toJS(source, out);
        }
    }

    /** Writes an isc.Log.logWarn() call containing the exception's stack trace to the output
      * @param e (Exception) exception
      * @param out (Writer)
      * @throws Exception
      */
    public static void outputParseErrors(Exception e, Writer out)
        throws Exception
    {
        // Uses staticLog because this is static; it is null until some tag has run init().
        staticLog.info("isc:toString tag outputting errors");
        // The stack trace passes through toJS so quotes and newlines in it are escaped inside the
        // JavaScript string.
        out.write("isc.Log.logWarn(" + JSTranslater.instance().toJS(DataTools.getStackTrace(e)) + ")\n");
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return this.filename;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getVar() {
        return this.var;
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
