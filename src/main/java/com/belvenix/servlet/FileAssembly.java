/*
 * Serves files produced by an IAssembly implementation, which is loaded through InterfaceProvider
 * on every request. The canonical request URI is passed to assembleFile, and the returned path is
 * sent as a static file. A URI the assembler does not know (null path) becomes an error reported
 * through handleError. The config file is added on each request unless devenv is on and
 * setConfigFile was never called. POST requests are handled exactly like GET.
 */
package com.belvenix.servlet;

import com.belvenix.interfaces.IAssembly;
import com.belvenix.interfaces.InterfaceProvider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileAssembly extends BaseServlet {
    
    /**
     * Appended to webRoot as is before being passed to the assembler.
     */
    public String configFile;
    /**
     * Set only by setConfigFile; an explicit setting keeps the config file in use even in devenv.
     */
    private boolean configFileModified;


    public void setConfigFile(String value) {
          configFile = value;
          
          configFileModified = true;
    }


    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        
        // Local copy, so the devenv override leaves the field untouched for later requests.
        String configFile = this.configFile;
        if (!configFileModified && config.getBoolean("devenv", false)) {
            configFile = null;
        }
        
        RequestTimer requestTimer = new RequestTimer(request);

        try {
            RequestContext context =
                RequestContext.instance(this, request, response);
            IAssembly assembly =
                (IAssembly)InterfaceProvider.load("IAssembly");
            if (configFile != null) {
                assembly.addConfigFile(webRoot + configFile);
            }
            String requestURI = ServletTools.getCanonicalRequestURI(request);
            String assembledFilePath = assembly.assembleFile(requestURI);
            if (assembledFilePath == null) {
                throw new Exception("URI: " + requestURI +
                                    " is not registered with the FileAssembler.");
            }
            ServletTools.sendStaticFile(context, assembledFilePath, null, null,
                                        null, true);
            context.completeResponse();
        } catch (Throwable e) {
            handleError(response, e);
        } finally {

            // Flush failures are ignored so the timer is still stopped.
            try {
                response.flushBuffer();
            } catch (Exception caught) {
            //do nothing
            }
        
            requestTimer.stop();
        }
    }


    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        doGet(request, response);
    }


    private final void initFields() {
        configFile = "/isomorphicConfig/fileAssembly.xml";
        configFileModified = false;
    }


    public FileAssembly() {
        super();
        initFields();
    }
    
}
