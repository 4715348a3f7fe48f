package com.belvenix.base;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class Init extends HttpServlet {
	private static Logger log = new Logger(Init.class.getName());
	
    /**
     * Get the ISCInit class to check on base classes and verify that 
     * the base service is running
     */
    public static void go() {
        // A null context keeps any servlet context already stored.
        Init.go(null);
    }
    
    /**
     * Get the ISCInit class to check on base classes and verify that 
     * the base service is running
     */
    public static synchronized void go(ServletContext ctx) {
    	if (ctx != null) ISCFile.servletContext = ctx;
		ISCInit.go();
    }
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Passes the context first so webRoot autodetection can use getRealPath.
        Init.go(config.getServletContext());
    }

}
