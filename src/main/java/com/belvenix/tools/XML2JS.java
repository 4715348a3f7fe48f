/*
 * Maps the request's extra path onto a file under the configured webRoot and streams that file's
 * XML back as JavaScript through XML.toJS. The RequestTimer starts before any work and stops in
 * the finally block, so timing ends on success and on error alike, with failures passed to
 * handleError.
 */
package com.belvenix.tools;

import com.belvenix.io.ISCFile;
import com.belvenix.servlet.BaseServlet;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.RequestTimer;
import com.belvenix.xml.XML;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Takes the following URL pattern: <i>/bleep.servlet/data.xml</i>
 * and reads the XML file <i>bleep/data.xml</i> relative to the WebRoot, returning a
 * JavaScript representation of the data.
 */
public class XML2JS extends BaseServlet {

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException {

        RequestTimer requestTimer= new RequestTimer(request);
        try {

            RequestContext context = RequestContext.instance(this, request, response);

            String filePath = context.request.getPathInfo();
            // A leading slash is forced so that joining with webRoot gives exactly one separator.
            if (filePath.charAt(0) != '/') filePath = "/" + filePath;
            ISCFile xmlFile = new ISCFile(config.getPath("webRoot") + filePath);

            // For "/bleep/data.xml" this yields "/data"; the file to read was already built from
            // the full path above.
            filePath = filePath.substring(filePath.lastIndexOf("/"), filePath.lastIndexOf("."));
            // XML.toJS reads the file and writes the JavaScript straight to the response output.
            XML.toJS(xmlFile, context.out());
            context.completeResponse();
            
        } catch (Exception e) {
            handleError(response, e);
        } finally {
            requestTimer.stop();
        }
    }

}
