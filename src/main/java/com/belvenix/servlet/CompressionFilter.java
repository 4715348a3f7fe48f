package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.interfaces.IServletCompression;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p><b>Compression servlet filter.</b></p>
 *
 * <p>Buffers the response of the filtered resource and, when the browser, the mime type
 * and the response allow it, compresses it through the IServletCompression module.</p>
 *
 *  <p>A typical filter element in your web.xml might look like:
 *  <p>
 *  <pre><code>
 *  &lt;filter&gt;
 *     &lt;filter-name&gt;CompressionFilter&lt;/filter-name&gt;
 *     &lt;filter-class&gt;com.belvenix.servlet.CompressionFilter&lt;/filter-class&gt;
 *
 *     &lt;!-- compress only files larger than 1k --&gt;
 *     &lt;init-param&gt;
 *         &lt;param-name&gt;compressThreshold&lt;/param-name&gt;
 *         &lt;param-value&gt;1024&lt;/param-value&gt;
 *     &lt;/init-param&gt;
 *     &lt;init-param&gt;
 *         &lt;param-name&gt;compressableMimeTypes&lt;/param-name&gt;
 *         &lt;param-value&gt;text/html,text/xml,text/plain,text/css,text/javascript&lt;/param-value&gt;
 *     &lt;/init-param&gt;
 *  &lt;/filter&gt;
 *  
 * &lt;filter-mapping&gt;
 *     &lt;filter-name&gt;CompressionFilter&lt;/filter-name&gt;
 *     &lt;url-pattern&gt;*.js&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * </code></pre>
 *
 * <p><code>compressThreshold</code> should almost always be set to some small
 * value.  The default allows all files to be compressed.
 *
 */
public class CompressionFilter extends BaseFilter {

	private static Logger log = new Logger("com.belvenix.compression.Compression");

    /**
     * The threshold number of bytes in the response stream beyond which compression will
     * automatically kick in.  Defaults to 0, which allows everything.
     *
     */
    public int compressThreshold;
    /**
     * A non-numeric or null value throws NumberFormatException out of this setter.
     */
    public void setCompressThreshold(String value){ compressThreshold = Integer.valueOf(value).intValue(); }

    public List compressableMimeTypes;
    /*	  Accepts a comma-separated list of mime types.
      Responses of these mime types are eligible for compression.
     */
    public void setCompressableMimeTypes(String value){
        // Entries are lower-cased and blank ones dropped; if nothing remains the field is null.
        List list = DataTools.commaSeparatedStringToList(value);
        compressableMimeTypes = new ArrayList();
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            String mimeType = i.next().toString().toLowerCase();
            if (mimeType.equals("")) continue;
            compressableMimeTypes.add(mimeType);
        }
        if(compressableMimeTypes.size() == 0)
            compressableMimeTypes = null;
        log.warn("CompressableMimeTypes: "+(compressableMimeTypes != null ? compressableMimeTypes.toString() : "null"));
    }

	private final void initDefaults(){
		compressableMimeTypes = null;
	}

	public CompressionFilter(){
		super();
		initDefaults();
	}

    private Config cacheControlOverrides;

    public void init(FilterConfig filterConfig) throws ServletException{
        super.init(filterConfig);

        // Keys are Cache-Control header values and each value is the header to send instead, used
        // for MSIE and SVG below.
        cacheControlOverrides = config.getSubtree("compression.ie.svg.cacheControl");
		//we want case-insensitive
		Iterator i = cacheControlOverrides.keySet().iterator();
		while(i.hasNext()) {
			String key = (String)i.next();
			cacheControlOverrides.put(key.toLowerCase(), cacheControlOverrides.get(key));
		}

		// The filter refuses to start without the compression module, so a missing module fails
		// init rather than each request.
		if(!InterfaceProvider.exists("IServletCompression"))
			throw new ServletException("Compression module not found - CompressionFilter unavailable.");
		try {
			IServletCompression compression = (IServletCompression)InterfaceProvider.load("IServletCompression");
		} catch (Exception e) {
			log.error("Failed to load compression module - compression unavailable.", e);
			throw new ServletException(e.toString());
		}
    }

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {

		HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        RequestContext context = null;

        try {
            context = RequestContext.instance(servletContext, request, response);
            String logPrefix = context.requestPath+": ";

            boolean compress = true;


            // container-derived mime type; an unknown (null) mime type is checked again after the response is produced
			String mimeType = ServletTools.mimeTypeForContext(context);

			boolean compressable = false;
			// A null type counts as compressable here, so the decision waits until the response
			// content type is known.
			if(mimeType == null ||
                    (ServletTools.compressionEnabledForMimeType(mimeType, compressableMimeTypes) 
                     && ServletTools.compressionWorksForMimeType(context, mimeType)))
            {
                compressable = true;
			}
			// Kept apart because compress is cleared by earlier checks, and this check must still
			// run after them.
			boolean mimeTypeCompressable = compressable;
            
            if (! ServletTools.compressionEnabled()) {
                compress = false;
                log.debug(logPrefix+ "Compression is disabled in config - not compressing");
            }

            // make sure compression should work on this platform at all
            if (compress && !ServletTools.compressionWorksForContext(context, log)) {
                compress = false;
            }


            // Always-compressed mime types are compressed even when the browser does not advertise
            // gzip.
            if (compress && !(ServletTools.browserClaimsGZSupport(request) || ServletTools.alwaysCompressMimeType(mimeType)))
            {
                compress = false;
                log.debug(logPrefix+ "Browser is not compression-capable - not compressing");
            }
            if (compress && request.getAttribute("isc_dontCompress") != null) {
                compress = false;
                Object reason = request.getAttribute("isc_dontCompress");
                log.debug(logPrefix+ "Compression disabled via isc_dontCompress flag"+
                    (reason instanceof String ? reason.toString() : " - no reason provided")+'.');
            }

            // If a context is being included inside another context (JSP include/forward),
            // don't compress - let the outermost one do the compression
            if (compress && ServletTools.contextIsIncluded(context)) {
                compress = false;
                log.debug(logPrefix+ "Filter invoked as part of include/forward - not compressing");
            }

            // mark the context as being included for future calls
            ServletTools.markContextAsIncluded(context);

            // Comes after markContextAsIncluded, so even requests rejected here for their mime
            // type leave the context marked.
            if (compress && !mimeTypeCompressable) {
                compress = false;
                log.debug(logPrefix+ "Mime type '"+mimeType+"' is not compressable - not compressing");
            }

            if (!compress) {
				chain.doFilter(request, response);
                return;
            }

			log.debug(logPrefix+"Request looks compressable.");

            // create a wrapResponse to get the response output stream.
            ByteArrayOutputStream wrapBuf = new ByteArrayOutputStream();
            ProxyHttpServletResponse wrapResponse =
                new ProxyHttpServletResponse(response, new ProxyServletOutputStream(wrapBuf), "CompressionFilter");

			// The whole downstream response is buffered in memory in wrapBuf until the decision
			// below.
			chain.doFilter(request, wrapResponse);

            // Nothing from wrapBuf is written here, compressed or otherwise.
            if (wrapResponse.dontCopyStreams) {
                log.debug(logPrefix+ "WrapResponse dictates no compression.");
                return;
            }


			try {
				// Pushes output still held by the wrapper into wrapBuf before it is used. A
				// failure to flush does not stop the response.
				wrapResponse.flushBuffer();
            } catch (Exception e){
				//doesn't matter
            }
            wrapBuf.flush();

            /* Don't compress in a couple of circumstances: 
             *  - if the isc_dontCompress flag has been set
             *  - if the filtered content set a content-encoding already 
             *  - if the filtered content set a content-disposition already 
             *  - if the filtered content resulted in a non-OK(200) status 
             *  - if the compression is *not* enabled for the mime-type
             *  - if MSIE browser, an SVG mime type and cache-control: no-cache without a configured override
             */
            if (compress && request.getAttribute("isc_dontCompress") != null) {
                compress = false;
                Object reason = request.getAttribute("isc_dontCompress");
                log.debug(logPrefix+ "Compression disabled via isc_dontCompress flag"+
                          (reason instanceof String ? reason.toString() : " - no reason provided")+'.');
            }
            // Content that already carries an encoding must not be encoded a second time.
            if (compress && response.containsHeader("Content-Encoding")) {
                compress = false;
                log.debug(logPrefix+ "Content-Encoding was set by filtered content - not compressing");
            }
            if (compress && response.containsHeader("content-disposition")) {
                compress = false;
                log.debug(logPrefix+ "content-disposition was set by filtered content - not compressing");
            }
			int status = wrapResponse.getStatus();
			// a status of 0 is treated as not set, i.e. the default 200 OK
			if (compress && status != HttpServletResponse.SC_OK && status != 0) {
                compress = false;
                log.debug(logPrefix+ "Received non-OK ("+HttpServletResponse.SC_OK+") http status: "+status+" - not compressing");
            }

            // an upstream-supplied content type takes precedence over the container-derived one
			String newMimeType = mimeType;
            String wrapMimeType = wrapResponse.iscGetContentType();
            if (compress) {
				if (wrapMimeType != null) {
					newMimeType = wrapMimeType;
                    log.debug(logPrefix+ "Using upstream-specified mime type: "+newMimeType+
                              " (container-derived mime type was: "+mimeType+')');
				} else {
                    log.debug("Using container-derived mime type: "+mimeType);
                }

                // The context goes to compressAndSend, so it must carry the final content type.
                context.contentType = newMimeType;
            }

			// Repeats the mime check with the final type; this is where an unknown container type
			// is decided.
			if (compress && !ServletTools.compressionEnabledForMimeType(newMimeType, compressableMimeTypes)) {
                compress = false;
                log.debug(logPrefix+ "Mime type '"+newMimeType+"' is not compressable - not compressing");
            }

            String cacheControlHeaderValue = wrapResponse.getHeader("cache-control");
            if (compress &&
                cacheControlHeaderValue != null &&
                ServletTools.browserIsMSIE(request) &&
                newMimeType != null &&
                newMimeType.indexOf("svg") != -1)
            {
				// Lower-cased to match the override keys, which init lower-cased.
				cacheControlHeaderValue = cacheControlHeaderValue.toLowerCase();
				// The override is written under the header name as downstream spelled it.
				String cacheControlHeaderName = wrapResponse.getHeaderNameCaseSensitive("cache-control");
				String cacheControlOverride = cacheControlOverrides.getString(cacheControlHeaderValue);
				// An override replaces the header, and compression proceeds. Without one, only an
				// exact "no-cache" stops compression; "no-cache, no-store" does not.
				if (cacheControlOverride != null) {
					log.debug(logPrefix+ "Forcing " + cacheControlHeaderName + " to '" + cacheControlOverride + "' and proceeding with compression.");
					response.setHeader(cacheControlHeaderName,cacheControlOverride);
				}else if (cacheControlHeaderValue.equals("no-cache")) {
					log.warn(logPrefix+ "Mime type '"+newMimeType+"' is not compressable with Cache-Control: no-cache - not compressing.");
					compress = false;
				}
            }

			//compress and send
            if (compress) {
                IServletCompression compression = (IServletCompression)InterfaceProvider.load("IServletCompression");
                // compressThreshold (default 0) goes to the module with the full buffer.
                compression.compressAndSend(context, wrapBuf, compressThreshold);
                return;
            }

            // not compressing: copy the buffered response through unchanged
            OutputStream out = response.getOutputStream();

            // Not compressing: the buffered bytes go out unchanged, and flush failures are
            // ignored.
            wrapBuf.writeTo(out);
			try {
				out.flush();
			}catch(Exception e) {}
            try {
				response.flushBuffer();
			}catch(Exception e) {}

        } catch (ServletException se) {
			throw se;
        } catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			// Only ServletException and IOException reach the caller; any other exception is
			// logged and the response ends with whatever was already written.
			log.error("Caught exception in doFilter() - for URI: "+request.getRequestURI()+'\n'+DataTools.getStackTrace(e));
		}finally{
            // Runs on every exit, including the early returns.
            try {
				response.flushBuffer();
			}catch(Exception e) {}
        }
    }
}
