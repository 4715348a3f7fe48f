package com.belvenix.servlet;

import com.belvenix.io.ISCFile;
import com.belvenix.util.DataTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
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
    A Servlet Filter that applies custom caching headers to all static resources that
    underlie URIs matching a regular expression.
  */
public class CacheFilter extends URIRegexFilter {

    public Map expires;
    
    /**	 
     * Can be configured as a comma-separated list of mappings of mime-types to expiry lengths
     * in seconds, used for static files served by this filter.
     * <P>
	 * Note that response caching can only help with read-only downloadable files
	 * (PDFs, images, etc) and may actually harm performance if used on other
	 * static resources.
	 * <P>
     * For example, to cache html files for 1 hour, configure this property with the value
     * <pre>
	 * text/html:3600
     * </pre>
     * Malformed mappings are logged and ignored.
     */
	
	public void setExpires(String value){
		expires = new HashMap();
		List list = DataTools.commaSeparatedStringToList(value);
		for (Iterator i = list.iterator(); i.hasNext(); ) {
			String mapping = i.next().toString();
			if (mapping.equals("")) continue;
			List split = DataTools.simpleSplit(mapping, ":");
			if (split.size() != 2) {
				log.error("Malformed expiry mapping: " + mapping + " - ignored");
				continue;
			}
			String mimeType = split.get(0).toString().toLowerCase();
			Long expiry = null;
			try {
				expiry = Long.valueOf((String)split.get(1));
			} catch (Exception e) {
				log.error("Malformed expiry mapping: " + mapping + " - ignored", e);
				continue;
			}
			expires.put(mimeType, expiry);
			log.debug("Registered expires mapping - " + mimeType + ": " + expiry + " seconds");
		}
		if (expires.size() == 0) expires = null;
	}

    public Map charsets;

    /**
        Can be configured as a comma-separated list of mappings of mime-types to character sets,
        used for static files served by this filter.
     */
	public void setCharsets(String value){
		charsets = new HashMap();
		List list = DataTools.commaSeparatedStringToList(value);
		for (Iterator i = list.iterator(); i.hasNext(); ) {
			String mapping = i.next().toString();
			if (mapping.equals("")) continue;
			List split = DataTools.simpleSplit(mapping, ":");
			if (split.size() != 2) {
				log.error("Malformed charset mapping: "+mapping+" - ignored");
				continue;
			}
			String mimeType = split.get(0).toString().toLowerCase();
			String charset = (String)split.get(1);
			charsets.put(mimeType, charset);
			log.debug("Registerd charset mapping - "+mimeType+": "+charset);
		}
	}

    public int stripPathComponents;
    /**
        Optional number of leading path components to strip off of incoming request paths
        before the file is looked up under webRoot.  Non-positive values disable stripping.
     */
     public void setStripPathComponents (String s) {
        if (s != null) {
        	try{
        		stripPathComponents = Integer.valueOf(s).intValue();
        	}catch(NumberFormatException e){
        		log.error("Non-integer value provided for stripPathComponents property");
        	}
        	log.debug("stripPathComponents set to "+stripPathComponents);
        }
     }

	private final void initDefaults(){
		stripPathComponents = -1;
		stripIfStartsWith = null;
	}

    public CacheFilter(){
        super();
        initDefaults();
    }

    public String stripIfStartsWith;

    /**
        Optional string that the request path must start with for the <code>stripPathComponents</code> option to be applied.
     */
    public void setStripIfStartsWith (String s) {
        stripIfStartsWith = s;
        log.debug("stripIfStartsWith set to "+stripIfStartsWith);
    }

    public void init (FilterConfig filterConfig) throws ServletException{
		super.init(filterConfig);
	}
    public void match(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        RequestTimer requestTimer = new RequestTimer(request);
        try {
            RequestContext context = RequestContext.instance(servletContext, request, response);

            String isc_delay = context.request.getParameter("isc_delay");
            if ( isc_delay != null ) {
                // at most ten seconds: the delay holds a request thread
                int delay = Math.min(Integer.decode(isc_delay).intValue(), 10000);
                log.debug("Delaying send by: " + delay + "ms");
                Thread.currentThread().sleep(delay);
            }

            String requestPath = request.getServletPath();
            if (request.getPathInfo() != null)
                requestPath = requestPath + request.getPathInfo();

            if (stripPathComponents > 0 && (stripIfStartsWith == null || requestPath.startsWith(stripIfStartsWith)))
                requestPath = ServletTools.stripPathComponents(request, stripPathComponents);

            String rootPath = String.valueOf(config.get("webRoot"));
            String filePath = rootPath + requestPath;

            //take a peek to see if there's a file at this location.  If not, just delegate to servlet container.
            if (!isInsideRoot(rootPath, filePath)) {
                chain.doFilter(request, response);
                return;
            }
            ISCFile file = new ISCFile(filePath);
            if (!file.exists()) {
                chain.doFilter(request, response);

            } else
                ServletTools.sendStaticFile(context, filePath, null, expires, charsets, false);

        } catch (Throwable e) {
            log.error("Error serving " + request.getRequestURI(), e);
            if (!response.isCommitted())
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            requestTimer.stop();
        }
    }

    private static boolean isInsideRoot(String rootPath, String filePath) {
        Path base = Paths.get(rootPath.length() == 0 ? File.separator : rootPath).toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        return target.startsWith(base);
    }
}
