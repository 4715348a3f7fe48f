/*
 * Wraps an HttpServletResponse so that output goes to a ProxyServletOutputStream while status,
 * content type and headers are recorded for later reading. getOutputStream and getWriter share the
 * one proxy stream and refuse to be mixed, as the servlet contract requires. When a matching flag
 * is on, setting a Content-Encoding or Content-Disposition header unwraps the proxy. If its target
 * is a ByteArrayOutputStream, any bytes buffered after a stream or writer was handed out are
 * copied to the real response stream, and later writes go straight there. dontCopyStreams marks a
 * response that has been unwrapped, redirected or sent an error.
 */
package com.belvenix.servlet;

import com.belvenix.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ProxyHttpServletResponse extends HttpServletResponseWrapper {

    /**
     * Last value passed to setStatus, 0 until then; sendError does not change it.
     */
    int status;
    ProxyServletOutputStream out;
    PrintWriter writer;
    public boolean dontCopyStreams;
    private HttpServletResponse response;
    /**
     * Both maps are keyed by the lower-cased header name: headerValues holds the last value set,
     * headerNames the spelling the caller used, e.g. "Content-Type" under "content-type".
     */
    Map headerValues;
    Map headerNames;
    String contentType;
    boolean returnedOut, returnedWriter;
    /**
     * Stack traces of the first getOutputStream or getWriter caller, captured only when debug
     * logging is on, so a later conflicting call can report who came first.
     */
    Exception returnedOutException, returnedWriterException;
    String creator;
    /**
     * Both unwrap flags start true in initDefaults and survive reset().
     */
    boolean unwrapOnContentEncoding;
    boolean unwrapOnContentDisposition;

    public ProxyHttpServletResponse unwrapOnContentEncoding(boolean val) {
        this.unwrapOnContentEncoding = val;
        return this;
    }

    public boolean unwrapOnContentEncoding() {
        return this.unwrapOnContentEncoding;
    }

    public ProxyHttpServletResponse unwrapOnContentDisposition(boolean val) {
        this.unwrapOnContentDisposition = val;
        return this;
    }
    public boolean unwrapOnContentDisposition() {
        return this.unwrapOnContentDisposition;
    }

    /**
     * Clears the recorded headers, content type, status and unwrapped mark; returnedOut,
     * returnedWriter and the unwrap options are left as they are.
     */
    private final void init() {
        dontCopyStreams = false;
        this.headerValues = new HashMap();
        this.headerNames = new HashMap();
        contentType = null;
        status = 0;
    }

    public void resetBuffer() throws IllegalStateException {
        super.resetBuffer();
        // The writer is flushed first so its pending characters land in out and are discarded by
        // the reset, instead of surfacing after it.
        if (returnedWriter) {
            writer.flush();
        }
        out.reset();
    }

    public void reset() throws IllegalStateException {
        super.reset();
        resetBuffer();
        init();
    }

    public void setStatus(int sc) {
        this.status = sc;
        super.setStatus(sc);
    }

    public int getStatus() {
        return this.status;
    }

    public void setOutputStream(ProxyServletOutputStream out) {
        this.out = out;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        // Repeat calls get the same proxy stream.
        if (returnedOut) {
            return out;
        }
        if (returnedWriter) {
            String debugInfo = "Error - getOutputStream() called on a request that has already returned a Writer";
            if (returnedWriterException != null) {
                log.error(debugInfo + " - stack trace for previous getWriter() call: ", returnedWriterException);
                log.error(debugInfo + " - stack trace for this getOutputStream() call: ", new Exception());
            } else {
                debugInfo += " - enable debug logging on " + ProxyHttpServletResponse.class.getName()
                    + " to see a stack trace of the previous caller.";
            }
            throw new java.io.IOException(debugInfo);
        }
        // Building an Exception just to keep its stack trace costs time, so it is done only when
        // debug logging is on.
        if (log.isDebugEnabled()) {
            returnedOutException = new Exception();
        }
        returnedOut = true;
        return out;
    }

    public PrintWriter getWriter() throws IOException {
        if (returnedWriter) {
            return writer;
        }
        if (returnedOut) {
            String debugInfo = "Error - getWriter() called on request that has already returned an OutputStream";
            if (returnedOutException != null) {
                log.error(debugInfo + " - stack trace for previous getOutputStream() call: ", returnedOutException);
                log.error(debugInfo + " - stack trace for this getWriter() call: ", new Exception());
            } else {
                debugInfo += " - enable debug logging on " + ProxyHttpServletResponse.class.getName()
                    + " to see a stack trace of the previous caller.";
            }
            throw new java.io.IOException(debugInfo);
        }

        // The charset comes from the wrapped response; when it is null the writer uses the
        // platform default encoding.
        String charset = getCharacterEncoding();
        OutputStreamWriter osw = null;
        if (charset == null) {
            osw = new OutputStreamWriter(out);
            log.debug("Using default charset (" + creator + ')');
        } else {
            osw = new OutputStreamWriter(out, charset);
            log.debug("Using charset: " + charset + " (" + creator + ')');
        }
        writer = new PrintWriter(osw);
        if (log.isDebugEnabled()) {
            returnedWriterException = new Exception();
        }
        returnedWriter = true;
        return writer;
    }

    public void flushBuffer() throws IOException {
        // Flushing the writer before out moves any characters it still holds into out, so they are
        // not left behind.
        if (returnedWriter) {
            writer.flush();
        }
        out.flush();
    }

    public void setContentType(String type) {
        super.setContentType(type);
        this.contentType = type;
    }

    // the buffered content may be changed before it is sent, so its length is not passed on
    public void setContentLength(int len) {}

    public void addHeader(String name, String value) {
        super.addHeader(name, value);
        rememberHeader(name, value);
    }

    public String getHeader(String name) {
        // Lookup ignores case; a header added several times reports only its last value.
        if (name == null) return null;
        return (String) headerValues.get(name.toLowerCase());
    }

    /**
     * The argument must already be lower case, since headerNames is keyed that way.
     */
    public String getHeaderNameCaseSensitive(String name) {
        return (String) headerNames.get(name);
    }

    public void setHeader(String name, String value) {
        super.setHeader(name, value);
        rememberHeader(name, value);
    }

    public void rememberHeader(String name, String value) {
        if (name == null) return;
        // Once the response is committed, changes are not recorded, so getHeader keeps reporting
        // the values from before the commit.
        if (isCommitted()) return;
        String lcName = name.toLowerCase();
        headerNames.put(lcName, name);
        headerValues.put(lcName, value);
        if (lcName.equals("content-type")) {
            contentType = value;
        }
        value.toLowerCase();
        // Only the first such header unwraps anything; later calls return early because
        // dontCopyStreams is then true.
        if (unwrapOnContentEncoding && lcName.equals("content-encoding")) {
            log.info("content-encoding set to: "+value+" - unwrapping response output stream (" + creator + ')');
            unwrapOutputStream();
        }
        if (unwrapOnContentDisposition && lcName.equals("content-disposition")) {
            log.info("content-disposition set to: "+value+" - unwrapping response output stream (" + creator + ')');
            unwrapOutputStream();
        }
    }

    public void unwrapOutputStream() {
        if (dontCopyStreams) return;
        OutputStream proxiedOutputStream = out.getOutputStream();
        // Only a ByteArrayOutputStream buffer can be copied out; any other target is left in place
        // and the response stays wrapped.
        if (!(proxiedOutputStream instanceof java.io.ByteArrayOutputStream)) {
            log.warn("Configured to unwrap output stream, but can't because the wrapped stream" +
                     " is of type: " + proxiedOutputStream.getClass().getName() + 
                     " instead of the expected type java.io.ByteArrayOutputStream - not unwrapping");
            return;
        }
        ByteArrayOutputStream osBuffer = (ByteArrayOutputStream) proxiedOutputStream;
        ServletOutputStream realOut = null;
        try {
            realOut = response.getOutputStream();
        } catch (Exception e) {
            // If the real stream cannot be obtained, for example because a writer was already
            // taken from the real response, the proxy keeps buffering.
            log.warn("Attempt to unwrap response output stream failed: " + e.toString());
            return;
        }
        // Bytes buffered so far are written to the real stream before retargeting, so they come
        // out ahead of anything written afterwards.
        if (returnedWriter || returnedOut) {
            try {
                osBuffer.writeTo(realOut);
                realOut.flush();
            } catch (IOException ioe) {
                log.warn("Problem dumping output stream to real out - response may be corrupted.");
            }
        }
        out.setOutputStream(realOut);
        dontCopyStreams = true;
    }
    
    /**
     * Set by setContentType or by a Content-Type header, whichever came last; null again after
     * reset().
     */
    public String iscGetContentType() {
        return contentType;
    }

    public void sendRedirect(String location) throws IOException {
        super.sendRedirect(location);
        log.debug("sendRedirect("+location+") - unwrapping ("+creator+')');
        // Marking the response as unwrapped means a later Content-Encoding or Content-Disposition
        // header cannot trigger unwrapOutputStream.
        dontCopyStreams = true;
    }

    public void sendError(int sc, String msg) throws IOException {
        super.sendError(sc, msg);
        log.debug("sendError("+sc+": "+msg+") - unwrapping ("+creator+')');
        dontCopyStreams = true;
    }

    public void sendError(int sc) throws IOException {
        super.sendError(sc);
        log.debug("sendError("+sc+") - unwrapping ("+creator+')');
        dontCopyStreams = true;
    }

    static Class proxyResponseClass;
    /**
     * proxyResponseClass is resolved from the array type name, whose component type is this class,
     * and that class's name names the logger.
     */
    static Logger log = new Logger(((proxyResponseClass!=null) ? proxyResponseClass :
      (proxyResponseClass = classForName("[Lcom.belvenix.servlet.ProxyHttpServletResponse;", false))).getName());

// begin generated code - do not modify or remove the following line
    static Class classForName(String clsName, boolean wantArray) {
        // With wantArray false the array class's component type is returned; a missing class
        // becomes a NoClassDefFoundError carrying the original exception as its cause.
        try {
            Class clazz = Class.forName(clsName);
            return (wantArray) ? clazz : clazz.getComponentType();
        } catch (ClassNotFoundException ex) {
            Throwable ex2 = new NoClassDefFoundError();
            ex2.initCause(ex);
            sneakyThrow(ex2);
            // will not get here
            return null;
        }
    }
    /**
     * The unchecked cast lets any Throwable be thrown without the caller declaring it.
     */
    private static <T extends Throwable>   void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
// end generated code - do not modify or remove the preceding line

    private final void initDefaults() {
        // Called only from the constructor, so reset() keeps these values.
        returnedOut = false;
        returnedWriter = false;
        unwrapOnContentEncoding = true;
        unwrapOnContentDisposition = true;
    }

    public ProxyHttpServletResponse(HttpServletResponse response,
                                    ProxyServletOutputStream out,
                                    String creator) 
    {
        super(response); 
        // initDefaults runs before the output stream is set and init() after it, so the header
        // maps exist before any header can be remembered.
        initDefaults();
        this.response = response;
        this.creator = creator;
        setOutputStream(out);
        init();
    }
}
