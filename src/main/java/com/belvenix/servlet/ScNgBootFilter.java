package com.belvenix.servlet;

import com.belvenix.log.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a normal Dashboards &amp; Tools page on the ng tier when the request opts in
 * with {@code ?sc-ng}.
 *
 * <p>Without {@code sc-ng} the request passes straight through untouched.
 *
 * <p>On an opted-in request the response is buffered.  If the page is ng-eligible (see
 * {@link ScNgRewriter}) the {@code ISC_*.js} load block is replaced in place with the
 * boot module, and inline scripts after it are split out of the page to deferred files.
 * If the page is not eligible, or the rewrite fails, the buffered response is served
 * unchanged.  If the module map is missing or the ng bundles are not built, the page is
 * served classic.
 *
 * <p>The split-out files are served from a cache keyed by URI, whether or not the
 * request carries {@code ?sc-ng}.
 *
 * <p>Init params {@code ngRoot} (default {@code /isomorphic/ng}), {@code defaultSkin}
 * (default {@code Shiva}) and {@code bundleRoot} (default {@code /isomorphic/ng/es}).
 *
 * @see ScNgModuleMap
 * @see ScNgRewriter
 */
public class ScNgBootFilter implements Filter {

    private static Logger log = new Logger(ScNgBootFilter.class.getName());

    public static final String FLAG = "sc-ng";

    private String ngRoot = "/isomorphic/ng";
    private String defaultSkin = "Shiva";
    private String bundleRoot = "/isomorphic/ng/es";

    private static final long BUILT_CHECK_TTL_MS = 5000;
    private static final long NOT_BUILT_LOG_INTERVAL_MS = 60000;
    private volatile long builtCheckedAt = 0;
    private volatile boolean builtVerdict = false;
    private volatile long notBuiltLoggedAt = 0;

    private FilterConfig filterConfig;
    private ScNgModuleMap moduleMap;

    /**
     * The cache keeps at most 2000 split-out scripts; once a put takes it past that, the eldest
     * entry is evicted. Every access goes through the synchronized wrapper, since requests share
     * one filter instance.
     */
    private final Map<String, String> extracted = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        protected boolean removeEldestEntry(Map.Entry<String, String> e) {
            return size() > 2000;
        }
    });

    public void init(FilterConfig config) throws ServletException {
        filterConfig = config;

        String root = config.getInitParameter("ngRoot");
        if (root != null) ngRoot = root;
        String skin = config.getInitParameter("defaultSkin");
        if (skin != null) defaultSkin = skin;
        String bundles = config.getInitParameter("bundleRoot");
        if (bundles != null) bundleRoot = bundles;

        try {
            moduleMap = ScNgModuleMap.load(config.getServletContext(), ngRoot + "/module-bundle-map.properties");
        } catch (IOException e) {
            log.warn("sc-ng module map unavailable (" + e.getMessage()
                    + "); ?sc-ng requests will be served as classic.");
            moduleMap = null;
        }
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;

        // an inline script split out of a page rewritten earlier, looked up by URI
        String cached = extracted.get(request.getRequestURI());
        if (cached != null) {
            response.setContentType("text/javascript; charset=UTF-8");
            response.getWriter().write(cached);
            return;
        }

        // A missing module map leaves every request classic, and init has already logged that
        // once.
        if (request.getParameter(FLAG) == null || moduleMap == null) {
            chain.doFilter(req, res);
            return;
        }

        if (!ngBuilt()) {
            // opt-in to a tier that is not on this build: serve classic, say so
            long now = System.currentTimeMillis();
            // This logs at most once a minute, so a flood of opted-in requests on a build without
            // ng does not fill the log.
            if (now - notBuiltLoggedAt > NOT_BUILT_LOG_INTERVAL_MS) {
                notBuiltLoggedAt = now;
                log.info("sc-ng: ng not built at " + bundleRoot + "; serving classic");
            }
            chain.doFilter(req, res);
            return;
        }

        // the page HTML is rewritten here, so it must reach this filter uncompressed
        request.setAttribute("isc_dontCompress", "ScNgBootFilter rewrites the page HTML");

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ProxyHttpServletResponse wrapped = new ProxyHttpServletResponse(response,
                new ProxyServletOutputStream(buf), "ScNgBootFilter") {
            // The length the inner chain declares is for the original page, and it would be wrong
            // once the HTML is rewritten. All Content-Length forms are swallowed here, and
            // writeBytes sets the real length later.
            public void setContentLength(int len) {}
            public void setContentLengthLong(long len) {}
            @Override public void setHeader(String name, String value) {
                if (!ScNgBootFilter.isContentLength(name)) super.setHeader(name, value);
            }
            @Override public void addHeader(String name, String value) {
                if (!ScNgBootFilter.isContentLength(name)) super.addHeader(name, value);
            }
            @Override public void setIntHeader(String name, int value) {
                if (!ScNgBootFilter.isContentLength(name)) super.setIntHeader(name, value);
            }
            @Override public void addIntHeader(String name, int value) {
                if (!ScNgBootFilter.isContentLength(name)) super.addIntHeader(name, value);
            }
        };

        chain.doFilter(request, wrapped);
        try {
            // A failure while flushing is ignored on purpose. The page then decides from whatever
            // bytes reached the buffer.
            wrapped.flushBuffer();
        } catch (Exception e) {
            // fall through with whatever is buffered
        }
        buf.flush();

        String contentType = wrapped.getContentType();
        // A missing content type counts as not HTML and is copied through unchanged.
        if (contentType == null || contentType.indexOf("text/html") < 0) {
            // not a page (a static asset, an error) - pass it through byte-for-byte
            writeBytes(response, buf.toByteArray());
            return;
        }

        // The buffer is decoded with the charset the page declared, or UTF-8 if it declared none.
        // writeThrough encodes with the same charset, so the classic fallback round-trips.
        String html = buf.toString(getCharset(contentType));
        ScNgRewriter.Result result;
        try {
            ScNgRewriter rewriter = new ScNgRewriter(moduleMap, ngRoot, defaultSkin);
            if (bundleRoot != null) rewriter.setBundleRoot(bundleRoot);
            result = rewriter.rewrite(html, request);
        } catch (Exception e) {
            // the rewrite is best-effort: any unexpected page shape degrades to classic
            log.warn("sc-ng rewrite failed for " + request.getRequestURI() + "; serving classic. " + e);
            writeThrough(response, contentType, html);
            return;
        }

        if (!result.eligible) {
            log.info("sc-ng: " + request.getRequestURI() + " is not ng-eligible (" + result.note + "); serving classic.");
            writeThrough(response, contentType, html);
            return;
        }

        // register the split-out inline scripts this page refers to
        String base = stripQuery(request.getRequestURI());
        // The directory keeps its trailing slash, so "/a/b/page.jsp" gives "/a/b/". The cache keys
        // then match the "./name" src values that the rewriter writes into the page.
        String dir = base.substring(0, base.lastIndexOf('/') + 1);
        for (Map.Entry<String, String> e : result.inlineScripts.entrySet()) {
            extracted.put(dir + e.getKey(), e.getValue());
        }

        // The rewritten page is always sent as UTF-8, whatever charset the page declared, because
        // it is encoded with getBytes("UTF-8") below.
        response.setContentType("text/html; charset=UTF-8");
        // the rewritten html must never be cached
        response.setHeader("Cache-Control", "no-store");
        writeBytes(response, result.html.getBytes("UTF-8"));
    }

    /** True if the built ng bundles exist under bundleRoot. The answer is cached for a
     * few seconds. */
    private boolean ngBuilt() {
        long now = System.currentTimeMillis();
        // Within 5000 ms of the last check the cached verdict is returned. Concurrent callers may
        // race and both re-check, which only costs an extra lookup.
        if (now - builtCheckedAt < BUILT_CHECK_TTL_MS) return builtVerdict;
        boolean built;
        try {
            ServletContext ctx = filterConfig.getServletContext();
            // Both files must be present. A partial deploy that has only one of them counts as not
            // built.
            built = ctx.getResource(bundleRoot + "/build-stamp.json") != null
                    && ctx.getResource(bundleRoot + "/vui-core.js") != null;
        } catch (Exception e) {
            built = false;
        }
        builtVerdict = built;
        builtCheckedAt = now;
        return built;
    }

    private void writeThrough(HttpServletResponse response, String contentType, String html) throws IOException {
        response.setContentType(contentType);
        writeBytes(response, html.getBytes(getCharset(contentType)));
    }

    private static void writeBytes(HttpServletResponse response, byte[] bytes) throws IOException {
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }

    private static boolean isContentLength(String name) {
        return name != null && name.equalsIgnoreCase("Content-Length");
    }

    private static String stripQuery(String uri) {
        int q = uri.indexOf('?');
        return q < 0 ? uri : uri.substring(0, q);
    }

    private static String getCharset(String contentType) {
        // Only the charset token is captured. For example, "text/html; charset=ISO-8859-1" yields
        // "ISO-8859-1".
        Matcher m = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
        return m.find() ? m.group(1) : "UTF-8";
    }
}
