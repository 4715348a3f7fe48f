/*
 * Gathers the static helpers of the servlets and filters: it applies init-params to them by
 * reflection, builds and reads URLs and query strings, decides from headers and global Config
 * settings whether a response may be gzipped, writes error and HTML output, buffers an include or
 * a filter chain before copying it to a stream, and sends static files with caching headers. The
 * helpers share no state of their own beyond the logger. Request attributes carry state between
 * calls: markContextAsIncluded sets the marker that contextIsIncluded reads. sendStaticFile stores
 * its content type on the RequestContext, which mimeTypeForContext then prefers to a guess from
 * the URI.
 */
package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.interfaces.IServletCompression;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Static helpers of the framework's servlets and filters.
 */
public class ServletTools {

    private static Logger log = new Logger(ServletTools.class.getName());

    /**
     * Request attribute set by markContextAsIncluded, so a context can count as included even when
     * the container's own include attribute is absent.
     */
    private static final String INCLUDED_ATTRIBUTE = "isc.contextIsIncluded";

    //-- configuration -----------------------------------------------------------------------

    /**
     * Applies the init-params of a servlet or filter (a ServletConfig or FilterConfig) to it:
     * each through a setter taking a String (setName), or else a public field of that name.
     */
    public static void applyConfigToServletOrFilter(Object target, Object servletOrFilterConfig) throws ServletException {
        // A ServletException passes through unchanged. Any other failure arrives wrapped with the
        // target's class name, including reflection errors, a number that won't parse, and an
        // exception thrown inside a setter, which reflection delivers as
        // InvocationTargetException.
        try {
            applyInitParameters(target, servletOrFilterConfig);
        } catch (ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException("Can't apply the init-params of " + target.getClass().getName() + ": " + e, e);
        }
    }

    private static void applyInitParameters(Object target, Object servletOrFilterConfig) throws Exception {
        Map params = initParameters(servletOrFilterConfig);
        for (java.util.Iterator i = params.keySet().iterator(); i.hasNext(); ) {
            String name = (String)i.next();
            String value = (String)params.get(name);
            // The setter name is built from the param name, so "bufferSize" looks for
            // setBufferSize(String).
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method method = null;
            try {
                // getMethod finds only public methods, inherited ones included, whose single
                // parameter is exactly String.
                method = target.getClass().getMethod(setter, String.class);
            } catch (NoSuchMethodException e) {
                // no setter - try the field
            }
            // A setter wins: when one exists, a public field of the same name is never touched.
            if (method != null) {
                method.invoke(target, value);
                continue;
            }
            try {
                Field field = target.getClass().getField(name);
                Class type = field.getType();
                // Converts the value by the field's type: "true" goes through
                // DataTools.asBooleanObject, and " 30 " is trimmed to 30. A non-number makes
                // valueOf throw, which the caller wraps. Any other type only logs a warning, and
                // the loop goes on.
                if (type == String.class) field.set(target, value);
                else if (type == boolean.class || type == Boolean.class) field.set(target, DataTools.asBooleanObject(value));
                else if (type == int.class || type == Integer.class) field.set(target, Integer.valueOf(value.trim()));
                else if (type == long.class || type == Long.class) field.set(target, Long.valueOf(value.trim()));
                else log.warn("Can't apply init-param " + name + " to a field of type " + type.getName());
            } catch (NoSuchFieldException e) {
                // A param matching no member is only logged at debug level, so a misspelled name
                // fails quietly.
                log.debug("No setter or field for init-param " + name + " on " + target.getClass().getName());
            }
        }
    }

    public static Map servletOrFilterParametersToMap(FilterConfig config) {
        return initParameters(config);
    }

    private static Map initParameters(Object config) {
        Map params = new SequencedHashMap();
        // Any config that isn't a FilterConfig is cast to ServletConfig, so another kind of object
        // throws ClassCastException. The SequencedHashMap keeps the order in which the container
        // enumerates the names.
        Enumeration names = config instanceof FilterConfig ? ((FilterConfig)config).getInitParameterNames()
                                                           : ((ServletConfig)config).getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            params.put(name, config instanceof FilterConfig ? ((FilterConfig)config).getInitParameter(name)
                                                            : ((ServletConfig)config).getInitParameter(name));
        }
        return params;
    }

    //-- URLs and paths ----------------------------------------------------------------------

    public static String addQueryParameter(String url, String name, String value) {
        try {
            // The separator depends on whether the URL already has a query: ("/a?x=1", "n", "a b")
            // gives "/a?x=1&n=a+b", since URLEncoder turns a space into "+".
            return url + (url.indexOf('?') == -1 ? '?' : '&') + URLEncoder.encode(name, "UTF-8") + "="
                   + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    // a path from the web application's root becomes a path from the server's root
    public static String adjustForContextPath(String path, HttpServletRequest request) {
        String contextPath = request.getContextPath();
        // With context "/app", the path "/img/a.png" becomes "/app/img/a.png". "/app" and "/app/x"
        // stay as they are, as do relative paths and any path under a root context.
        // "/application/x" is not under "/app", because the check needs the slash, so it becomes
        // "/app/application/x".
        if (path == null || !path.startsWith("/") || contextPath == null || contextPath.length() == 0
            || path.equals(contextPath) || path.startsWith(contextPath + "/")) {
            return path;
        }
        return contextPath + path;
    }

    // the request's path within the web application, canonicalized
    public static String getCanonicalRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        // The context path is cut off before decoding. A decode failure, such as a malformed %
        // escape, keeps the encoded text, and decoding runs before canonicalizing, so encoded dots
        // and slashes reach ISCFile.canonicalizePath decoded.
        if (contextPath != null && uri.startsWith(contextPath)) uri = uri.substring(contextPath.length());
        try {
            uri = URLDecoder.decode(uri, "UTF-8");
        } catch (Exception e) {
            // keep it encoded
        }
        uri = ISCFile.canonicalizePath(uri);
        return uri.startsWith("/") ? uri : "/" + uri;
    }

    // the request's path within the web application without its first count components
    public static String stripPathComponents(HttpServletRequest request, int count) {
        // With servlet path "/files" and path info "/a/b.txt", count 1 gives "/a/b.txt" and count
        // 2 gives "/b.txt". Count 3 finds no slash after index 0 and yields "/", and every further
        // pass stays "/".
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        for (int i = 0; i < count; i++) {
            int next = path.indexOf('/', 1);
            path = next == -1 ? "/" : path.substring(next);
        }
        return path;
    }

    public static Map parseQueryString(String query) throws UnsupportedEncodingException {
        Map params = new SequencedHashMap();
        // A null or empty query gives an empty map, not null.
        if (query == null || query.length() == 0) return params;
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            // Empty pairs, as in "a=1&&b", are skipped. A pair without '=' gets the value "". Name
            // and value are decoded separately, so an encoded "=" or "&" stays inside the value. A
            // malformed escape makes URLDecoder throw IllegalArgumentException.
            if (pairs[i].length() == 0) continue;
            int eq = pairs[i].indexOf('=');
            String name = URLDecoder.decode(eq == -1 ? pairs[i] : pairs[i].substring(0, eq), "UTF-8");
            String value = eq == -1 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
            // Repeated names are gathered by DataTools.putMultiple.
            // ISCHttpServletRequest.getQueryParameter accordingly reads a value either as a String
            // or as a List.
            DataTools.putMultiple(params, name, value);
        }
        return params;
    }

    //-- browsers and compression ------------------------------------------------------------

    public static boolean browserClaimsGZSupport(HttpServletRequest request) {
        String accept = request.getHeader("Accept-Encoding");
        // A case-insensitive substring test: "GZIP" or "gzip;q=0" both count as support, because
        // q-values are not read.
        return accept != null && accept.toLowerCase().indexOf("gzip") != -1;
    }

    public static boolean browserIsMSIE(HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        // "Trident/" matches the Internet Explorer user agents that don't contain "MSIE".
        return agent != null && (agent.indexOf("MSIE") != -1 || agent.indexOf("Trident/") != -1);
    }

    public static String getBrowserSummary(RequestContext context) {
        return context.request.getHeader("User-Agent") + " (" + context.request.getRemoteAddr() + ")";
    }

    public static boolean compressionEnabled() {
        return Config.getGlobal().getBoolean("compression.enabled", false);
    }

    public static boolean alwaysCompressMimeType(String mimeType) {
        List types = Config.getGlobal().getCommaSeparatedList("compression.alwaysCompressMimeTypes");
        // The entries must be lowercase base types to match, since the mime type is stripped of
        // its parameters and lowercased before the lookup.
        return types != null && mimeType != null && types.contains(baseMimeType(mimeType));
    }

    public static boolean compressionEnabledForMimeType(String mimeType, List compressableMimeTypes) {
        return mimeType != null && compressableMimeTypes != null && compressableMimeTypes.contains(baseMimeType(mimeType));
    }

    // an included response can't set its own encoding, and a client that can't read gzip gets none
    public static boolean compressionWorksForContext(RequestContext context, Logger log) {
        // The include check comes first, so an included response is never compressed, whatever the
        // client accepts.
        if (contextIsIncluded(context)) {
            log.debug("Response is included in another - not compressing");
            return false;
        }
        // A type listed in compression.alwaysCompressMimeTypes is compressed even when the client
        // sends no gzip in Accept-Encoding.
        if (!browserClaimsGZSupport(context.request) && !alwaysCompressMimeType(mimeTypeForContext(context))) {
            log.debug("Client doesn't accept gzip - not compressing");
            return false;
        }
        return true;
    }

    // Internet Explorer only decompresses the types it renders itself
    public static boolean compressionWorksForMimeType(RequestContext context, String mimeType) {
        // Non-IE clients and unknown types pass. For IE, "text/css; charset=UTF-8" and
        // "application/x-javascript" pass, but "image/svg+xml" doesn't.
        if (!browserIsMSIE(context.request) || mimeType == null) return true;
        String type = baseMimeType(mimeType);
        return type.startsWith("text/") || type.indexOf("javascript") != -1;
    }

    public static String mimeTypeForContext(RequestContext context) {
        if (context.contentType != null) return context.contentType;
        // The URI's extension is a fallback only. The result is null when no content type was set
        // and there is no servlet context.
        return context.servletContext == null ? null : context.servletContext.getMimeType(context.request.getRequestURI());
    }

    private static String baseMimeType(String mimeType) {
        int semicolon = mimeType.indexOf(';');
        // "Text/HTML; charset=UTF-8" becomes "text/html".
        return (semicolon == -1 ? mimeType : mimeType.substring(0, semicolon)).trim().toLowerCase();
    }

    public static boolean contextIsIncluded(RequestContext context) {
        // The container sets this spec-defined attribute while a RequestDispatcher.include is
        // running.
        return context.request.getAttribute("javax.servlet.include.request_uri") != null
            || context.request.getAttribute(INCLUDED_ATTRIBUTE) != null;
    }

    public static void markContextAsIncluded(RequestContext context) {
        context.request.setAttribute(INCLUDED_ATTRIBUTE, Boolean.TRUE);
    }

    //-- logging and errors ------------------------------------------------------------------

    // requests for paths listed in servlet.ignoreLogURIs are not logged
    public static boolean ignoreLog(HttpServletRequest request) {
        List ignored = Config.getGlobal().getCommaSeparatedList("servlet.ignoreLogURIs");
        // An exact match against the canonical path within the web application, so entries must
        // read like "/ping", not "/app/ping", and no prefix matching happens.
        return ignored != null && ignored.contains(getCanonicalRequestURI(request));
    }

    public static void handleServletError(HttpServletResponse response, String message, Throwable t) {
        log.error(message, t);
        try {
            // A committed response can no longer change its status, so then the error is only
            // logged. A failing sendError is logged too, not thrown.
            if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
        } catch (IOException e) {
            log.warn("Can't send the error response: " + e);
        }
    }

    public static void sendFormattedError(HttpServletResponse response, Exception e) throws IOException {
        log.error("Sending error to client", e);
        // After a commit, the status and type stay as they were, but the stack trace is still
        // written to the body.
        if (!response.isCommitted()) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/html");
        }
        Writer out = response.getWriter();
        sendHTMLStart(out);
        out.write("<PRE>" + escapeHTML(DataTools.getStackTrace(e)) + "</PRE>");
        sendHTMLEnd(out);
        out.flush();
    }

    private static String escapeHTML(String s) {
        // The "&" is replaced first, or the "&" of each new "&lt;" and "&gt;" would be escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    //-- HTML output -------------------------------------------------------------------------

    public static void sendHTMLStart(Writer out) throws IOException {
        out.write("<HTML><BODY>\n");
    }

    public static void sendHTMLEnd(Writer out) throws IOException {
        out.write("</BODY></HTML>");
    }

    public static void sendScriptBlock(String script, Writer out) throws IOException {
        out.write("<SCRIPT>" + script + "</SCRIPT>\n");
    }

    // browsers render a streamed block only once they hold a few KB, so the block is padded
    public static void sendScriptBlockWithPadding(String script, Writer out) throws IOException {
        sendScriptBlock(script, out);
        // "<!--" plus spaces up to 1024 chars, closed by "-->\n", makes a 1028-char comment that
        // the browser doesn't render. The flush pushes it to the client at once.
        StringBuilder padding = new StringBuilder("<!--");
        while (padding.length() < 1024) padding.append(' ');
        out.write(padding.append("-->\n").toString());
        out.flush();
    }

    //-- buffered output ---------------------------------------------------------------------

    public static void bufferedInclude(ServletContext servletContext, String path, HttpServletRequest request,
                                       HttpServletResponse response, OutputStream out, String creator) throws Exception {
        // The included output is held whole in memory and copied to out only after the include
        // returns, so a failing include throws before any of its output reaches out.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ProxyHttpServletResponse proxy = new ProxyHttpServletResponse(response, new ProxyServletOutputStream(buffer), creator);
        servletContext.getRequestDispatcher(path).include(request, proxy);
        proxy.flushBuffer();
        buffer.writeTo(out);
    }

    public static void bufferedDoFilter(ServletContext servletContext, FilterChain chain, HttpServletRequest request,
                                        HttpServletResponse response, OutputStream out, String creator) throws Exception {
        // As in bufferedInclude: the chain's whole output is buffered, and nothing reaches out
        // unless doFilter returns normally.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ProxyHttpServletResponse proxy = new ProxyHttpServletResponse(response, new ProxyServletOutputStream(buffer), creator);
        chain.doFilter(request, proxy);
        proxy.flushBuffer();
        buffer.writeTo(out);
    }

    //-- static files ------------------------------------------------------------------------

    public static void sendStaticFile(RequestContext context, String path) throws Exception {
        // Uses the mime type implied by the file name, with no expiry, no charset and no
        // compression.
        sendStaticFile(context, path, null, null, null, false);
    }

    /**
     * Sends a file with its mime type (the one given, or the one its name implies), the charset
     * and the expiry (in seconds) that the maps give for that mime type, and Last-Modified; a
     * request whose If-Modified-Since is not older than the file gets 304. With compress, the
     * response is gzipped (by the IServletCompression module) where the client takes it.
     */
    public static void sendStaticFile(RequestContext context, String path, String mimeType, Map expires,
                                      Map charsets, boolean compress) throws Exception {
        HttpServletResponse response = context.response;
        ISCFile file = new ISCFile(path);
        if (!file.exists()) {
            // The error message is the request URI, not the file path.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, context.request.getRequestURI());
            return;
        }
        if (mimeType == null) mimeType = DataTools.mimeTypeForFileName(path);
        // Truncated to whole seconds, since HTTP dates carry seconds: 12345 ms becomes 12000. An
        // If-Modified-Since that echoes the sent Last-Modified then compares equal and gets 304.
        long lastModified = file.lastModified() / 1000 * 1000;
        long ifModifiedSince = context.request.getDateHeader("If-Modified-Since");
        // getDateHeader returns -1 when the header is absent. A lastModified of 0 means the time
        // is unknown and never yields 304. The 304 is sent before any content type or caching
        // header is set.
        if (ifModifiedSince != -1 && lastModified != 0 && lastModified <= ifModifiedSince) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        // The charset and expiry maps are keyed by the bare mime type, before "; charset=" is
        // appended.
        String charset = charsets == null ? null : (String)charsets.get(mimeType);
        context.contentType = charset == null ? mimeType : mimeType + "; charset=" + charset;
        response.setContentType(context.contentType);
        if (lastModified != 0) response.setDateHeader("Last-Modified", lastModified);
        Object expiry = expires == null ? null : expires.get(mimeType);
        if (expiry != null) {
            // An expiry of "3600" gives Expires one hour from now and "max-age=3600". A non-number
            // throws NumberFormatException after the other headers are already set.
            long seconds = Long.parseLong(expiry.toString().trim());
            response.setDateHeader("Expires", System.currentTimeMillis() + seconds * 1000);
            response.setHeader("Cache-Control", "max-age=" + seconds);
        }
        InputStream in = file.getInputStream();
        try {
            // Compression needs all three conditions. The whole file is read into memory before
            // being handed to the module.
            if (compress && browserClaimsGZSupport(context.request) && InterfaceProvider.exists("IServletCompression")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                IOUtil.copyStreams(in, buffer);
                ((IServletCompression)InterfaceProvider.load("IServletCompression")).compressAndSend(context, buffer, 0);
            } else {
                IOUtil.copyStreams(in, response.getOutputStream());
            }
        } finally {
            // The file stream is closed on both branches, and whatever the copy or the compression
            // throws propagates.
            in.close();
        }
    }
}
