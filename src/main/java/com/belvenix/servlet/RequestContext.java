package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.base.Init;
import com.belvenix.interfaces.IServletCompression;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;

import org.apache.oro.text.perl.Perl5Util;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
   <p>RequestContext manages the HTTP Request and several helper objects for a single response cycle. 
   
   <p>It gives access to "context variables": the HttpServletRequest, HttpServletResponse,
   HttpSession, ServletContext, and resources that are useful for a request, such as a Logger.
   
   <p>An instance may be obtained by calling
   RequestContext.instance(ServletContext,ServletRequest,ServletResponse) or one of the other
   instance() overloads.
 */
public class RequestContext {

	/**
	 * Shared by all requests and set by the first init(). Later calls reuse it, so changes to the
	 * global Config object made after that first call are only seen if they mutate that same
	 * object.
	 */
	public static Config config;

    /**
     * Logger for this request, in the category
     * <code>com.belvenix.servlet.RequestContext</code>.
     */
    public Logger log;

	/** Exposes a convenient JSTranslater instance. */
	public JSTranslater jsTrans;

	/**
	 * Stays null until compressIfPossible() loads the module. completeResponse() hands the
	 * response to it only when it is non-null.
	 */
	protected IServletCompression compression;

	/** Current servlet context.<br> */
	public ServletContext servletContext;
	
	/** Wrapper around the underlying <code>HttpServletRequest</code>. */
	public ISCHttpServletRequest request;

	/** Current HTTP response. */
	public HttpServletResponse response;

	/** HTTP session associated with this request. */
	public HttpSession session;

	/** Current output stream.<br> */
	protected Writer out;
	/** Whether this request has already sent the client context header.<br> */
	public boolean clientContextHeaderSent;
	/** Whether caching is still enabled, i.e. no-cache headers have not been set yet.<br> */
	public boolean cachingEnabled = true;
	/** Current MIME type of the response.<br> */
	public String contentType;

	/** Current request path based on the request URI.<br> */
	public String requestPath;
	/** Current servlet path.<br>
	    @see javax.servlet.http.HttpServletRequest#getServletPath */
	public String servletPath;
	/** Current path info.<br>
	    @see javax.servlet.http.HttpServletRequest#getPathInfo */
	public String pathInfo;

	
	
	
	/**
	 * Instantiate a fully-populated RequestContext.
	 * @param pageContext pageContext from JSP
	 * @return a fully-populated RequestContext
	 */
	public static RequestContext instance(PageContext pageContext)  throws Exception {
		return RequestContext.instance(
				pageContext.getServletContext(),
				pageContext.getRequest(),
				pageContext.getResponse()
				);
	}
	
	/**
	 * Instantiate a fully-populated RequestContext.
	 * @param request the servlet request
	 * @param response the servlet response
	 * @return a fully-populated RequestContext.
	 */
	public static RequestContext instance(ServletRequest request, ServletResponse response)  throws Exception {
		// With a null ServletContext, init() skips Init.go() and leaves servletContext null. The
		// debug log then omits the real filesystem path.
		return RequestContext.instance(
				(ServletContext) null, 
				(HttpServletRequest) request, 
				(HttpServletResponse) response
				);
	}

	/** 
	    Primary constructor for use with any servlet.

	    @param servlet current servlet
	    @param request current HTTP request
	    @param response current HTTP response

	    @return a new RequestContext associated with servlet and populated with the given 
	    request and response
	 */
	public static RequestContext instance(Servlet servlet, HttpServletRequest request, HttpServletResponse response)  throws Exception {
		return RequestContext.instance(
				servlet.getServletConfig().getServletContext(), 
				request, 
				response
				);
	}

	/**
	    Convenience constructor for use with a pre-opened output stream.

	    @param servlet current servlet
	    @param request current HTTP request
	    @param response current HTTP response
	    @param out current output stream

	    @return a new RequestContext associated with servlet and populated with the given 
	    request, response, and output stream
	 */
	public static RequestContext instance(Servlet servlet, HttpServletRequest request, HttpServletResponse response, Writer out)  throws Exception {
		RequestContext glob = RequestContext.instance(
				servlet.getServletConfig().getServletContext(), 
				request, 
				response
				);
		// Safe right after instance(), because init() never assigns out. A second setOut() on the
		// same context throws.
		glob.setOut(out);
		return glob;
	}

	/**
	 * Instantiate a fully-populated RequestContext.
	 * @param servletContext the servlet context
	 * @param request the servlet request
	 * @param response the servlet response
	 * @return a fully-populated RequestContext.
	 */
	static public RequestContext instance(ServletContext servletContext, ServletRequest request, ServletResponse response)  throws Exception {
		RequestContext instance = new RequestContext();
		instance.init(servletContext, (HttpServletRequest) request, (HttpServletResponse) response);
		return instance;
	}
	
    /**
     * Initializer method, automatically called via RequestContext.instance.
     */
	public void init(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Init and the servletContext field are only set when a context is available
		if (servletContext != null) {
			// Runs on every request that has a context, not only the first.
			Init.go(servletContext);
			this.servletContext = servletContext;
		}

        
		// staticLog is created only inside this block, so it exists once the first init() has run.
		// The static setNoCacheHeaders() null-checks it for calls made before then.
		if (config == null) {
			config = Config.getGlobal();

        // create the shared static logger once
        if (RequestContext.staticLog == null) {
            RequestContext.staticLog = new Logger(RequestContext.class.getName()); 
        }
		}
		

        // Must be set before getRequestPath() below, which reads this static flag. The value is
        // recomputed on every init() but is shared across threads.
        ias6 = config.getString("servlet.engine", "generic").equals("ias6");
        
        requestPath = getRequestPath(request);
        servletPath = request.getServletPath();
        pathInfo = request.getPathInfo();
        
        log = new Logger(RequestContext.class.getName());
        
		this.request = new ISCHttpServletRequest(request);

		this.response = response;
		this.jsTrans = JSTranslater.instance();

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer().
					append("Paths for request:\nServlet path: '").
					append(request.getServletPath()).
					append("'\nRequest URI: '").
					append(request.getRequestURI()).
					append("'\nPath Info: '").
					append(request.getPathInfo()).
					append("'\nPath Translated: '").
					append(request.getPathTranslated()).
					append(servletContext!=null?"'\nReal FileSystem Path: '"+servletContext.getRealPath(requestPath):"").
					append('\'').
					toString());

			if (config.getBoolean("requestContext.reportParams", false)) {
				log.debug("Request parameters: " + getParamsAsString());
			}
		} 
			
        if (log.isInfoEnabled()) {
           
            // A conditional GET is one whose If-Modified-Since header is present and non-empty.
            boolean isCGET = request.getHeader("If-Modified-Since") != null && !"".equals(request.getHeader("If-Modified-Since"));
            boolean alreadyLoggedURL = request.getAttribute("isc_alreadyLoggedURL") != null;
            
            // conditional GETs are only logged at debug level, and each request's URL is logged once
            if ((!isCGET || log.isDebugEnabled()) && !alreadyLoggedURL) {

                // The attribute lives on the request, so a second RequestContext built for the
                // same request does not log the URL again.
                request.setAttribute("isc_alreadyLoggedURL", new Object());
                
                log.info((isCGET ? "CGET " : "") + "URL: '" + requestPath + "', User-Agent: '" + request.getHeader("User-Agent") + "'" + ": " + ServletTools.getBrowserSummary(this));
            }
		}

		// These checks are off by default, and each one reads the config on every request.
		if (config.getBoolean("servlet.logCookies", false))
			logCookies();
		
		if (config.getBoolean("servlet.logHeaders", false))
			logHeaders();
	}

	
	/**
    * Outputs current cookies to the RequestContext log at INFO level.
	 */
	public void logCookies() {
		if (log.isInfoEnabled()) {
			log.info(getCookiesAsString());
		}
	}

    /**
     * @return current cookies as a string which can be logged.
     */
	public String getCookiesAsString() {
		String output = "Cookies:";
		Cookie[] cookies = request.getCookies();
		// The servlet API returns null, not an empty array, when the request carries no cookies.
		if (cookies == null) {
			output += " NONE";
		} else {
			for (int ii = 0; ii < cookies.length; ii++) {
				output += new StringBuffer().
					append("\nName: '").
					append(cookies[ii].getName()).
					append("', value: '").
					append(cookies[ii].getValue()).
					append("', domain: '").
					append(cookies[ii].getDomain()).
					append("', path: '").
					append(cookies[ii].getPath()).
					append("', maxAge: '").
					append(cookies[ii].getMaxAge()).
					append("', isSecure: '").
					append(cookies[ii].getSecure()).
					append('\'').
					toString();
			}
        }
		return output;
	}         

	/**
    * Outputs current HTTP headers to the Log at INFO level.
	 */
	public void logHeaders() {
		if (log.isInfoEnabled()) {
			log.info(getHeadersAsString());
		}
	}

    /**
     * @return current HTTP headers as a string which can be logged.
     */
    public String getHeadersAsString() {
		String output = "Client HTTP Headers:";
		Enumeration headers = request.getHeaderNames();
        // Containers may return null here when they do not allow header access.
        if (headers != null) {
            while (headers.hasMoreElements()) {
                String headerName = (String) headers.nextElement();
                output += '\n' + headerName + ": " + request.getHeader(headerName);
            }
        } else {
            output += " request.getHeaderNames() returned null";
        }
		return output;
	}

    /**
     * @return current request parameters as JavaScript, which can be logged.
     */
	public String getParamsAsString() throws Exception {
		return jsTrans.toJS(request.getParams());
	}
	
    /**
     * Returns the request URI; when running on IAS 6, double slashes are collapsed
     * into single slashes.
     *
     * @param request Current request object
     * @return Path for the current request.
     */
    public static String getRequestPath(HttpServletRequest request) {
        String requestPath = request.getRequestURI();

        // ias6 is false until some init() has run, so early calls return the URI unchanged.
        // Replacement is non-overlapping: "/a//b///c" becomes "/a/b//c".
        if (ias6) {
            if (requestPath.indexOf("//") != -1) {
                Perl5Util regex = new Perl5Util();
                requestPath = regex.substitute("s#//#/#g", requestPath);
            }
        }
        return requestPath;
    }

	
	/**
	 * Sends the client context header at most once per request.
	 */
	public final void sendClientContextHeader() {
		if (clientContextHeaderSent) 
			return;
		// The flag is set before the hook runs, so a re-entrant call or a hook that throws will
		// not send the header twice.
		clientContextHeaderSent = true;
		_sendClientContextHeader();
	}
	
	protected void _sendClientContextHeader() {}

    /**
     * Sets appropriate HTTP headers to try and disable browser and proxy caching for the 
     * response.  Can be called multiple times.
	 * @throws Exception if the response has already been committed
     */
	public void setNoCacheHeaders() throws Exception {
		// Headers cannot change once the response is committed, so this fails loudly instead of
		// silently doing nothing.
		if (response.isCommitted()) {
			throw new Exception("Response has already been committed, unable to setNoCacheHeaders()");
		}
		// After the first successful call, later calls are no-ops apart from the commit check.
		if (cachingEnabled) {
			setNoCacheHeaders(response);
			cachingEnabled = false;
		}
	}

    /**
     * Sets appropriate HTTP headers to try and disable browser and proxy caching for the 
     * given response.  Can be called multiple times.
     * @param response the response to affect
     */
	public static void setNoCacheHeaders(HttpServletResponse response) {
		if (staticLog != null) staticLog.debug("Setting headers to disable caching");

		// HTTP 1.1 cache header
		response.setHeader("Cache-Control", "no-cache");

		// HTTP 1.0 caching header
		response.setHeader("Pragma", "no-cache");

		// expire immediately
		response.setDateHeader("Expires", System.currentTimeMillis());
	}
		
	/**
	 * Set the content-type for the current response.
	 * @param contentType a valid content type, like "text/html"
	 */
	public void setContentType(String contentType) throws IOException {
		// A differing second value is only warned about. The new type still replaces the old one.
		if ((this.contentType != null) && !contentType.equals(this.contentType)) {
			log.warning("Content type has already been set to: " + this.contentType + " - setting to: " + contentType);
		}
		this.contentType = contentType;
		setContentType(contentType, response);
	}
	
	/**
	 * Set the content-type for the given response.
	 * @param contentType a valid content type, like "text/html"
	 * @param response the response to affect 
	 */
	public static void setContentType(String contentType, HttpServletResponse response) {
		response.setContentType(contentType);
	}

	public boolean compressIfPossible() throws Exception {
		// Once the module is loaded, this returns true without asking it again, regardless of what
		// its first answer was.
		if (compression != null) return true;
		try {
			compression = (IServletCompression) InterfaceProvider.load("IServletCompression");
		} catch (Exception e) {
			// compression stays null on failure, so the next call tries to load the module again.
			// The error is logged only when config says compression should work.
			if (ServletTools.compressionEnabled())
				log.error("Compresion enabled in config, but compression module not present - unable to compress", e);
			return false;
		}
		
		return compression.compressIfPossible(this);
	}

	public Writer out() throws IOException {
		if (out == null) {
			log.debug("Getting output stream via servletResponse.getWriter()");
			// The content type must be set before getWriter(), because the writer's character
			// encoding is taken from it at that point.
			if (contentType == null) 
				setContentType(config.getString("requestContext.defaultMimeType", "text/html"));
			setOut(response.getWriter());
		}
		return out;
	}
	
	/**
    * Setter for the current result-stream.  Throws an exception if a result stream has
    * already been set on this RequestContext.
	 */
	public void setOut(Writer out) throws IOException {
		if (this.out != null) throw new IOException("The output stream has already been set");
		this.out = out;
	} 
	
	/**
     * Completes the HTTP response, flushing all output written to this RequestContext 
     * and letting the compression module finish the response, if one is in use.<br>
     *
	 * Errors while flushing are silently ignored.
	 */
	public void completeResponse() throws Exception {
		// Nothing was written through this context, so there is nothing to flush or hand to
		// compression.
		if (out == null) {
			log.debug("out is null, completeResponse() ignored");
			return;
		}
		
		try {
			// Order matters: the writer is flushed first so compression sees all output, and the
			// container buffer is flushed last.
			out.flush();
		} catch (Exception e) {}

        if (compression != null) {
			compression.completeResponse(this);
		}

		try {
			response.flushBuffer();
		} catch (Exception e) {}
	}       

	public RequestContext() {
	}

	public RequestContext(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws Exception {
		init(servlet.getServletConfig().getServletContext(), request, response);
	}

	public static Logger staticLog;
	protected static boolean ias6;
}
