package com.belvenix.servlet;

import com.belvenix.interfaces.IAssembly;
import com.belvenix.interfaces.InterfaceProvider;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delivers "virtual" components.
 * <p>
 * Requests arrive at paths built by generateVirtualPath(); the component is
 * assembled via IAssembly and the resulting file is sent back to the client.
 */
public class VirtualXML extends BaseServlet {

    /**
     * The component file is served only after the path passes the ".." check and, for xmlFile, the
     * config checks.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        // Create a RequestTimer for this request
        RequestTimer requestTimer = new RequestTimer(request);

        try {
            RequestContext context = RequestContext.instance(this, request, response);
            // Everything below runs inside the try, so a malformed path ends up in handleError
            // instead of propagating.
            String pathInfo = context.pathInfo;

            // For some reason, pathInfo always starts with a slash.  Get rid of it.
            if (pathInfo.startsWith("/")) pathInfo = pathInfo.substring(1);

            // The pathinfo should be: <VirtualComponentType>/<VirtualComponentName>.js
            // we will simply separate this into the component type and the component name
            String uriElements[] = new String[2];

            // With no "/" pos is -1 and substring throws, reaching handleError; e.g.
            // "DataSource/foo.js" gives type "DataSource".
            int pos = pathInfo.indexOf("/");
            uriElements[0] = pathInfo.substring(0,pos);
            uriElements[1] = pathInfo.substring(pos+1);
            // cut the ".js" to get the name
            uriElements[1] = uriElements[1].substring(0,uriElements[1].lastIndexOf("."));

            String type = uriElements[0];
            String name = uriElements[1];

            // Run on the already split parts; backslashes count as separators, so "..\x" is denied
            // as well.
            if (hasParentSegment(type) || hasParentSegment(name)) {
                throw new Exception("DENIED virtual component fetch: " + pathInfo);
            }

            // for file access, we check config.  For the other types, we don't because naming
            // these things is typed and thus sandboxed already
            if (type.equals("xmlFile")) {
                // File access is off unless the setting is explicitly true.
                if (config.getBoolean("caching.taglib.virtualizeXML.allowFileAccess", false) == false) {
                    throw new Exception("DENIED xml file fetch: " + pathInfo);

                } else {
                    List pathExcludes = config.getCommaSeparatedList("caching.taglib.virtualizeXML.fileAccessPathExcludes");

                    for (Iterator i = pathExcludes.iterator();i.hasNext();) {
                        String pathExclude = (String) i.next();

                        // A plain substring test against the whole pathInfo, not a path-prefix
                        // test.
                        if (pathInfo.indexOf(pathExclude) != -1)
                            throw new Exception("xmlFile access to " + pathInfo + " DENIED by fileAccessPathExclude substring: " + pathExclude);

                    }
                }
            }


            IAssembly fileAssembler = (IAssembly) InterfaceProvider.load("IAssembly");
            String filename = fileAssembler.assembleVirtualComponent(type,name);

            ServletTools.sendStaticFile(context, filename);

            // Runs only after sendStaticFile returns without throwing.
            context.completeResponse();

        } catch (Exception ex) {
            handleError(response, ex);
        } finally {
            // Stop the request timer for this request
            requestTimer.stop();
        }
    }

    private static boolean hasParentSegment(String path) {
        String[] segments = path.replace('\\', '/').split("/");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].trim().equals("..")) return true;
        }
        return false;
    }

    public static String generateVirtualPath(String type, String name) {
        return type + '/' + name + ".js";
    }

    public static String generateScriptTag(String isomorphicURI, String type, String name)
    {
        // Closes the current script block and reopens one after it, so the tag can be emitted from
        // inside script content.
        return "</SCRIPT><SCRIPT SRC=" + isomorphicURI + "virtualXML/" + generateVirtualPath(type, name)+ "></SCRIPT><SCRIPT>";
    }
}
