/*
 * Adds no-cache headers to each HTTP response that passes through the filter, by building a
 * RequestContext for the request and response and calling setNoCacheHeaders on it. Any exception
 * thrown while doing so is logged with the canonical request URI and swallowed. A failed header
 * step therefore never stops the request from continuing down the chain.
 */
package com.belvenix.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NoCacheFilter extends BaseFilter {

    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
    }
    
    public void doFilter(ServletRequest req, ServletResponse res, 
                         FilterChain chain)
        throws ServletException, IOException
    {        
        // The casts sit outside the try block, so a request that is not HTTP fails here with a
        // ClassCastException.
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            RequestContext context = RequestContext.instance(
                servletContext, request, response);
            context.setNoCacheHeaders();
            log.info("Applied no-cache headers to: " + context.request.getRequestURI());
        } catch (Exception e) {
            log.error("Error setting noCache headers for URI: " 
                      + ServletTools.getCanonicalRequestURI(request), e);
        }
        
        // Pass request back down the filter chain
        chain.doFilter(request, response);
    }
}
