package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.base.Init;
import com.belvenix.log.Logger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
    Base class for custom servlet filters.
    This filter provides a logger (log) and applies the filter config
    to any JavaBean-style properties.
 */

public class BaseFilter implements Filter {

    // Reusable variable holding the global config
    protected static Config config;
    // Reusable variable caching the "webRoot" path from the config
    protected static String webRoot;
    protected FilterConfig filterConfig;
    protected ServletContext servletContext;
    protected Logger log;

    /**
     * Subclasses that override init must call this, since it sets config, webRoot and log.
     */
    public void init(FilterConfig filterConfig) throws ServletException {

        this.filterConfig = filterConfig;
        this.servletContext = filterConfig.getServletContext();

        // make sure the global config is initialized
        Init.go(filterConfig.getServletContext());

        // load global config for later
        config = Config.getGlobal();
        // Both statics are shared by all subclasses, and each init overwrites them.
        webRoot = config.getPath("webRoot");

        // create a logger; optionalPrefix is the filter name unless the class name already ends with it
        String optionalPrefix;
        String filterName = filterConfig.getFilterName();
        String className = this.getClass().getName();
        // For example, the class com.x.AuthFilter named "AuthFilter" gets no prefix, while the
        // filter name "auth" would become the prefix.
        if (className.endsWith(filterName)) optionalPrefix = null;
        else optionalPrefix = filterName;

        log = new Logger(this.getClass().getName(), optionalPrefix);

        //apply filter config to javabean properties
        ServletTools.applyConfigToServletOrFilter(this, filterConfig);
    }
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {

        // Subclasses must override doFilter, because this version fails every request.
        throw new ServletException("BaseFilter is not for direct use.");
    }

    public void destroy() {}
}
