/*
 * Buffers a filtered response, scans it for JavaScript trailing commas, and then passes it on.
 * doFilter first decides whether to scan, using compression support, the mime type, the ignore
 * list built in init and the framework's own module or isomorphic paths; if it won't scan, the
 * request passes through unbuffered. Otherwise the chain writes into an in-memory buffer through a
 * proxy response, the mime type is rechecked, and HTML goes to scanHTML while other types go to
 * scanJS. A TrailingCommaException triggers a search of the source for the offending line, and
 * then either an HTML error report or the buffered bytes are sent.
 */
package com.belvenix.js;

import com.belvenix.interfaces.IAssembly;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.servlet.BaseFilter;
import com.belvenix.servlet.ProxyHttpServletResponse;
import com.belvenix.servlet.ProxyServletOutputStream;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet filter scans the output of the resources in the path it filters for JS syntax
 *  problems such as trailing commas.
 *  <p>
 *  NOTE that the filter only scans when compression works for the request context.
 *
 *  The filter wraps the response, then scans resulting HTML for all &lt;script&gt; blocks.
 *  If the resulting response is of any other scannable mime type, the entire response is
 *  scanned as JS. URLs registered with the FileAssembler are skipped unless
 *  scanAssembledFiles is set.
 */
public class JSSyntaxScannerFilter extends BaseFilter {

    /**
     * Maps a canonical request URI to the reason it is skipped. It is filled in init only when
     * scanAssembledFiles is false and stays null otherwise, so doFilter then skips the ignore
     * check.
     */
    Map ignoreList;
    public void setScanAssembledFiles(String scan) {
        // Boolean.valueOf is true only for "true" in any case; null or any other text gives false.
        scanAssembledFiles = (Boolean.valueOf(scan)).booleanValue();
    }
    public boolean scanAssembledFiles;
    
    public void setScannableMimeTypes(String typeString) {
        // Each call replaces the whole list. Entries are lowercased and empty ones dropped, so
        // "text/html, ,javascript" keeps two entries.
        List mimeTypes = DataTools.commaSeparatedStringToList(typeString);
        scannableMimeTypes = new ArrayList();
        for (Iterator i = mimeTypes.iterator(); i.hasNext();) {
            String mimeType = i.next().toString().toLowerCase();
            if (mimeType.equals("")) continue;
            scannableMimeTypes.add(mimeType);
        }
    }
    /**
     * It stays null until the setter runs, and a null list makes mimeTypeIsScannable false, so
     * every request passes through unscanned.
     */
    public List scannableMimeTypes;

    public void setSendErrorsToBrowser(String val) {
        sendErrorsToBrowser = (Boolean.valueOf(val)).booleanValue();
    }
    public boolean sendErrorsToBrowser;
    
    private String isomorphicURI;
    private String modulesURI;
    private String devModulesURI;
    private boolean devenv;

    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        try {
            // init reads this flag, so setScanAssembledFiles must run before init for it to affect
            // the ignore list.
            if (!scanAssembledFiles) {
                synchronized(this) {
                    if (ignoreList == null) ignoreList = new HashMap();
                    if (InterfaceProvider.exists("IAssembly")) {
                        try {
                            IAssembly assemblyInterface = (IAssembly)InterfaceProvider.load("IAssembly");
                            Iterator i = assemblyInterface.getRegisteredURLs().iterator();
                            while (i.hasNext()) ignoreList.put(i.next(), "URL is registered with the FileAssembler");
                        } catch (Exception e) {
                            // On failure the ignore list is left as an empty map, not null, so no
                            // URL is skipped for this reason.
                            log.info("Couldn't load list of FileAssembler URLs - if the filter "+
                                     "intercepts those URLs, they will be scanned.");
                        }
                    }
                    // The ignore list is printed even when it is empty.
                    log.debug("Ignore list: " + DataTools.prettyPrint(ignoreList));
                }
            }

            // Only this path gets a leading slash added; the two module URIs are used exactly as
            // configured. All three are matched as prefixes in doFilter.
            isomorphicURI = "/"+config.getPath("isomorphicPathRootRelative");
            modulesURI = config.getPath("modulesURI");
            devModulesURI = config.getPath("devModulesURI");
            devenv = config.getBoolean("devenv", false);
        } catch (Exception e) {
            log.error("Failed to initialize JSSyntaxScannerFilter.", e);
            // Any failure, including the config lookups, aborts init; only the message is passed
            // on, not the cause.
            throw new ServletException(e.getMessage());
        }
    }

    /**
     * A null type or a null list means not scannable.
     */
    private final boolean mimeTypeIsScannable(String mimeType) {
        if (mimeType == null || scannableMimeTypes == null) return false;
        mimeType = mimeType.toLowerCase();
        for (Iterator i = scannableMimeTypes.iterator(); i.hasNext();) {
            // Matching is by substring on the lowercased type, so "Text/HTML; charset=UTF-8"
            // matches the entry "text/html".
            if (mimeType.indexOf((String)i.next()) != -1) return true;
        }
        return false;
    }
    
    public void doFilter(ServletRequest req, 
                         ServletResponse res, 
                         FilterChain chain) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;
        RequestContext context = null;
        try {

            context = RequestContext.instance(servletContext, request, response);
            String logPrefix = context.requestPath + ": ";
            String requestURI = ServletTools.getCanonicalRequestURI(context.request);
            boolean scan = true;
            // Every check below can only clear this flag, never set it again.
            if (!ServletTools.compressionWorksForContext(context, log)) scan = false;

            String mimeType = ServletTools.mimeTypeForContext(context);
            // A null type doesn't stop the scan here. The decision waits until the downstream
            // content has set its own content type.
            if (scan && mimeType != null && !mimeTypeIsScannable(mimeType)) {
                scan = false;
                log.debug(logPrefix+"ignoring non-scannable mimeType: " + mimeType + 
                          ", not bufferring");
            }
            
            if (ignoreList != null) {
                // The lookup uses the canonical URI, so registered URLs must match that exact
                // form.
                String ignoreReason = (String)ignoreList.get(requestURI);
                if (ignoreReason != null) {
                    scan = false;
                    log.debug(logPrefix+"not scanning URI: " + requestURI + 
                              " because: " + ignoreReason);
                }
            }

            if (scan) {
                // don't scan SmartClient's own modules / isomorphic path
                if (devenv) {
                    // In a dev environment the two module prefixes are exempt; otherwise only the
                    // isomorphic root is.
                    if (requestURI.startsWith(modulesURI) || requestURI.startsWith(devModulesURI))
                        scan = false;
                } else {
                    if (requestURI.startsWith(isomorphicURI)) scan = false;
                }
            }

            if (!scan) {
                // Unscanned requests write straight to the real response with no buffering.
                chain.doFilter(request, response);
                return;
            }

            // The whole response body is held in memory until the scan ends.
            ByteArrayOutputStream wrapBuf = new ByteArrayOutputStream();
            ProxyHttpServletResponse wrapResponse = new ProxyHttpServletResponse(
                response,
                new ProxyServletOutputStream(wrapBuf), "JSSyntaxScannerFilter");
                
            // Let the rest of the chain generate the content into the buffer
            chain.doFilter(request, wrapResponse);
            // Pushes anything still held by the proxy into wrapBuf before the buffer is read.
            wrapResponse.flushBuffer();
            if (wrapResponse.dontCopyStreams) {
                log.debug(logPrefix+"WrapResponse dictates no stream - not scanning.");
                // This returns without copying wrapBuf to the real response; the finally block
                // still flushes it.
                return;
            }

            // check headers to verify that it was OK to buffer the content

            // detect if content-encoding was set (by filtered content)
            if (response.containsHeader("Content-Encoding")) {
                // Checked on the real response. The buffered bytes are then not scanned as text,
                // but they are still copied out below.
                scan = false;
                log.debug(logPrefix+
                          "Content-Encoding was set by filtered content - not scanning");
            }
            
            String wrapMimeType = wrapResponse.iscGetContentType();
            // A content type set by the downstream content overrides the one found before the
            // chain ran. If neither exists, mimeType stays null and the check below turns scanning
            // off.
            if (wrapMimeType != null) mimeType = wrapMimeType;
            if (scan && !mimeTypeIsScannable(mimeType)) {
                scan = false;
                log.debug(logPrefix+"ignoring non-scannable mimeType: " + mimeType);
            }
            boolean doSendErrorsToBrowser = sendErrorsToBrowser;
            String errors = null;
            if (scan) {
                JSSyntaxScanner scanner = JSSyntaxScanner.instance();
                try {
                    // mimeType can't be null here, because scan is true only after
                    // mimeTypeIsScannable accepted it.
                    if (mimeType.indexOf("text/html") != -1) {
                        // For a JSP the name gets a note, because reported line numbers count
                        // lines of the generated output.
                        String fileName = requestURI;
                        if (requestURI.toLowerCase().endsWith(".jsp")) {
                            fileName += " (line numbers refer to result of jsp execution, "+
                                              "considering only JS script blocks)";
                        }
                        log.info(logPrefix+"scanning <script> tags in html output");
                        // toString() decodes the buffer with the platform default charset.
                        scanner.scanHTML(wrapBuf.toString(), fileName);
                    } else {
                        // For non-HTML types the errors are only logged, so the original body is
                        // always sent.
                        doSendErrorsToBrowser = false;
                        log.info(logPrefix+"scanning js source");
                        scanner.scanJS(wrapBuf.toString(), requestURI);
                    }
                } catch (TrailingCommaException tce) {
                    // If we come across trailing commas, then try to find which line of the
                    //  source this might be coming from.
                    
                    errors = tce.toString();
                    log.error(tce);
                    
                    // This prefers the static resource at the request URI, so line numbers refer
                    // to that file rather than generated output.
                    String source =
                        IOUtil.inputStreamToString(servletContext.getResourceAsStream(requestURI));
                    // When that yields null, as it can for generated content, the buffered output
                    // is searched instead.
                    if (source == null) source = wrapBuf.toString();
                    LineNumberReader reader = new LineNumberReader(new StringReader(source));
                    String line;
                    String commaLine = tce.commaLine;
                    boolean foundMatch = false;
                    String errorLocation;
                    while ((line = reader.readLine()) != null) {
                        // Every line starting with the reported line is listed, so repeated code
                        // gives several candidate locations. getLineNumber is 1-based after
                        // readLine.
                        if (line.startsWith(commaLine)) {
                            foundMatch = true;
                            errorLocation =
                                "possible source of last error: " + requestURI +
                                ", line: "+reader.getLineNumber() +
                                " - line reads:\n" + line;
                            errors += '\n' + errorLocation;
                            log.error(errorLocation);
                        }
                    }
                    
                    // if we didn't find a source line - try again with the line trimmed
                    if (!foundMatch) {
                        // A second pass uses a trimmed substring match to allow for differing
                        // indentation: "  a: 1," becomes "a: 1," and is found inside "\t\ta: 1,".
                        commaLine = commaLine.trim();
                        reader = new LineNumberReader(new StringReader(source));
                        while ((line = reader.readLine()) != null) {
                            if (line.indexOf(commaLine) != -1) {
                                errorLocation =
                                    "possible source of last error: " + requestURI +
                                    ", line: "+reader.getLineNumber() +
                                    " - line reads:\n" + line;
                                errors += '\n' + errorLocation;
                                log.error(errorLocation);
                            }
                        }
                    }
                } // catch (TrailingCommaException
            } // if scan
            
            // errors is set only in the catch, so an error-free scan always falls through to
            // copying the buffer.
            if (errors != null && doSendErrorsToBrowser) {
                // The report is written through the request context's output instead of the
                // buffered content, which is dropped.
                context.out().write(
                    "<HTML><BODY>"+
                    "<B><U>JSSyntaxScannerFilter Error Report:</U></B><P>"+
                    "<PRE>");
                context.out().write(errors);
                context.out().write("</PRE></BODY></HTML>");
                return;
            }
            
            // write the buffered content to the real stream
            OutputStream out = response.getOutputStream();
            // Copies the whole buffer to the real stream at once.
            wrapBuf.writeTo(out);
            try {
                out.flush();
            } catch (Exception e) {
                // ignored
            }
        } 
        catch (ServletException se) {
            throw se;
        }
        catch (IOException ioe) {
            throw ioe;
        }
        catch (Exception e) {
            // Any other exception is logged and swallowed. The buffered content may then never
            // reach the client.
            log.error("Caught exception in doFilter() - for URI: "+
                request.getRequestURI()+'\n'+DataTools.getStackTrace(e));
        }
        finally {
            try {
                // This runs on every path, including the early returns and swallowed exceptions.
                response.flushBuffer();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * By default assembled files are skipped and errors go to the browser. The null type list
     * makes nothing scannable until setScannableMimeTypes is called.
     */
    private final void initializeDefaults() {
        scanAssembledFiles = false;
        scannableMimeTypes = null;
        sendErrorsToBrowser = true;
    }
    public JSSyntaxScannerFilter() {
        super();
        initializeDefaults();
    }
}
