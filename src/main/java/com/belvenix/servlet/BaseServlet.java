package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.base.Init;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
    Base class for custom servlets.  Ensures that an exception is logged and reported in
    the response when servlet logic throws a {@link Throwable}.  Also provides standard
    setup for the {@link Logger logging subsystem}, using the servlet name as an identifier.
 */

public class BaseServlet extends HttpServlet {

    // Reusable variable holding the global config
    protected static Config config;
    // Reusable variable caching the "webRoot" path from the config
    protected static String webRoot;
    protected Logger log;

    /**
     * Overriding subclasses must call this. It sets log and the static config and webRoot, which
     * all subclasses share and each init overwrites.
     */
    public void init (ServletConfig servletConfig) throws ServletException {

        super.init(servletConfig);

        // make sure the global config is initialized
        Init.go(servletConfig.getServletContext());

        // load global config for later
        config = Config.getGlobal();
        webRoot = config.getPath("webRoot");

        // create a logger; optionalPrefix is the servlet name unless the class name already ends with it
        String optionalPrefix;
        String servletName = servletConfig.getServletName();
        String className = this.getClass().getName();
        // For example, the class com.x.DataSourceLoader named "DataSourceLoader" logs without a
        // prefix, while any other servlet name becomes the prefix.
        if (className.endsWith(servletName)) optionalPrefix = null;
        else optionalPrefix = servletName;

        log = new Logger(className  ,  optionalPrefix);
        ServletTools.applyConfigToServletOrFilter(this, servletConfig);
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        try {
            // When ignoreLog is true, logging is muted for this thread until the finally block
            // restores it, so the thread never stays muted for later requests.
            if (ServletTools.ignoreLog(request))
                Logger.ignoreThread();
            super.service(request, response);
        } catch (Throwable e) {
            // Logging is restored before handleError so that the error is recorded even for a
            // muted request.
            Logger.observeThread();
            handleError(response, "BaseServlet Global Exception", e);
        } finally {
            Logger.observeThread();
        }
    }

    public void handleError (HttpServletResponse response, Throwable t) {

        handleError(response, this.getClass().getName()+" top-level exception", t);
    }

    public void handleError (HttpServletResponse response, String errorMessage, Throwable t) {

        //log the exception that the user just triggered
        Logger.observeThread();
        log.error("Top-level servlet error: ", Reflection.getRealTargetException(t));

        // report the error in the response
        ServletTools.handleServletError(response, errorMessage, t);
    }

}
