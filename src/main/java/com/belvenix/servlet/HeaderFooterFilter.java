/*
 * Wraps each filtered response between two included resources: the header, then the rest of the
 * filter chain, then the footer. All three are written to one shared response output stream in
 * that order. header and footer hold the resource paths, set through their setters. An IOException
 * is rethrown unchanged, any other exception is wrapped in a ServletException, and the response
 * buffer is flushed in every case with flush failures ignored.
 */
package com.belvenix.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HeaderFooterFilter extends BaseFilter {
    
    public String header;
    public String footer;


    public void setHeader(String value) {
          header = value;
    }


    public void setFooter(String value) {
          footer = value;
    }


    /**
     * Initialize the Filter
     * 
     */
    public void init(FilterConfig filterConfig)
    throws ServletException {
        super.init(filterConfig);

    }


    /**
     * Execute the Filter
     * @param req Servlet Request
     * @param res Servlet Response
     * @param chain Filter Chain
     * 
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
    throws ServletException, IOException {

    HttpServletRequest request = (HttpServletRequest)req;
    HttpServletResponse response = (HttpServletResponse)res;
    
        try {
            // One stream is shared by all three steps, so their output is concatenated in call
            // order.
            OutputStream out = response.getOutputStream();
            
            ServletTools.bufferedInclude(servletContext, header, request,
                                         response, out, "HeaderFooterFilter");
            ServletTools.bufferedDoFilter(servletContext, chain, request,
                                          response, out, "HeaderFooterFilter");
            ServletTools.bufferedInclude(servletContext, footer, request,
                                         response, out, "HeaderFooterFilter");

        } catch (IOException caught) {
            // Rethrown as is, so it is not wrapped by the broader catch below.
            throw caught;
        } catch (Exception caught) {
            throw new ServletException("HeaderFooterFilter", caught);
        } finally {
            try {
                response.flushBuffer();
            } catch (Exception caught) {
            //do nothing
            }
        }
   
    }
    
}
