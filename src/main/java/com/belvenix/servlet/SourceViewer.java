/*
 * Serves the text of web application resources listed in the "file" or "files" parameter,
 * separated by commas. For each name, doGet makes it absolute from the Referer directory, checks
 * its extension against the set built by setAllowedExtensions, and normalizes it with
 * resolveResourcePath. It then reads the resource through the servlet context and writes it after
 * a banner line. Until setAllowedExtensions has filled the set, every request gets a 404.
 */
package com.belvenix.servlet;

import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet which returns the source of web application resources as plain text.
 * Only files whose extension is listed in <code>allowedExtensions</code> are served.
 */
public class SourceViewer extends BaseServlet {
	/**
	 * Keys are allowed extensions without the dot, such as "js"; "*" admits any extension. Values
	 * are unused markers.
	 */
	public Map allowedExtensionsHash = new HashMap();
    
    public SourceViewer() {
    }

    public void setAllowedExtensions(String allowedExtensions) {
        this.allowedExtensions = allowedExtensions;
        if (allowedExtensions == null) return;
        
        // Entries are added to the existing set, so extensions from an earlier call remain; empty
        // entries and entries containing a space are skipped with a warning.
        List extensions = DataTools.commaSeparatedStringToList(allowedExtensions);
        Iterator i = extensions.iterator();
        while (i.hasNext()) {
            String extension = (String) i.next();
            if (extension.equals("") || extension.indexOf(" ") != -1) 
                log.warn("Skipping invalid value for allowedExtensions parameter: ->" + extension + "<-");
            else 
                allowedExtensionsHash.put(extension,new Object());
        }
    }
    public String allowedExtensions;

    /**
     * Resolves "." and ".." segments of a context-relative path.  Returns null if the
     * path leaves the web application root or points into WEB-INF or META-INF.
     */
    private static String resolveResourcePath(String path) {
        // Example: "/a/./b/../c.js" leaves [a, c.js] and gives "/a/c.js"; "/../x" returns null
        // because ".." has nothing to pop; "/x/../WEB-INF/web.xml" resolves to [WEB-INF, web.xml]
        // and returns null, since the WEB-INF and META-INF test runs after resolution.
        LinkedList segments = new LinkedList();
        String[] parts = path.replace('\\', '/').split("/");
        for (int ii = 0; ii < parts.length; ii++) {
            String part = parts[ii];
            if (part.equals("") || part.equals(".")) continue;
            if (part.equals("..")) {
                if (segments.isEmpty()) return null;
                segments.removeLast();
            } else {
                segments.add(part);
            }
        }
        if (!segments.isEmpty()) {
            String first = (String) segments.getFirst();
            if (first.equalsIgnoreCase("WEB-INF") || first.equalsIgnoreCase("META-INF")) return null;
        }
        StringBuffer result = new StringBuffer();
        Iterator i = segments.iterator();
        while (i.hasNext()) result.append('/').append((String) i.next());
        return result.length() == 0 ? "/" : result.toString();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
		
		Writer out = null;
		try {

			RequestContext context = RequestContext.instance(this, request, response);
            // The content type is set before getWriter so it applies to the writer used below.
            context.setContentType("text/plain");
			out = response.getWriter();
			
            String files = request.getParameter("file");
            if (files == null) 
                files = request.getParameter("files");

			if (files == null) {
				out.write("I need a file name as 'file' param");
				return;
			}
			
			// Files are handled in order; any rejection or read failure returns at once, so output
			// already written for earlier files stays in the response.
			List fileList = DataTools.simpleSplit(files, ",");
            boolean firstFile = true;
			Iterator i = fileList.iterator();
			while (i.hasNext()) {
				String file = ((String) i.next()).trim();

                // relative paths are resolved against the directory of the referring page
                if (!file.startsWith("/")) {
                    String referer = request.getHeader("referer");
                    if (referer == null) {
                        out.write("Referer header required for relative links");
                        return;
                    }
                    if (!referer.startsWith("/")) {
                        referer = referer.substring(referer.indexOf("//") + 2);
                        if (referer.indexOf("/") != -1) {
                            referer = referer.substring(referer.indexOf("/"));
                            if (referer.indexOf("/") != -1) {
                                referer = referer.substring(0, referer.lastIndexOf("/"));
                            }
                        } else {
                            referer = "";
                        }
                    }
                    file = referer + "/" + file;
                }

                if (allowedExtensions == null || allowedExtensionsHash.size() == 0) {
                    log.error("allowedExtensions has not been configured.  Source access to: " + file + " DENIED - 404 sent to browser.");
					context.response.sendError(404);
					return;
                } else {
					// The extension is the text after the last dot anywhere in the path; a name
					// with no dot gets "", which can only pass through "*" because empty entries
					// are never stored.
					String fileExtension = "";
					if (file.lastIndexOf(".") != -1)
						fileExtension = file.substring(file.lastIndexOf(".") + 1);

                    boolean extensionIsAllowed = false;
					if (allowedExtensionsHash.get(fileExtension) != null)
                        extensionIsAllowed = true;
					// "*" allows any extension
					if (!extensionIsAllowed && allowedExtensionsHash.keySet().contains("*")) 
                        extensionIsAllowed = true;

                    if (!extensionIsAllowed) {
                        log.warn("Source access to: " + file + " DENIED because file does not match list of allowed extensions: (" + allowedExtensions + ") - 404 sent to browser.");
                        context.response.sendError(404);
                        return;
                    }
				}

				String resolvedFile = resolveResourcePath(file);
				if (resolvedFile == null) {
					log.warn("Source access to: " + file + " DENIED because the path is outside the servable area of the web application - 404 sent to browser.");
					context.response.sendError(404);
					return;
				}
				// Extension checking uses the unresolved name, while reading uses the resolved
				// one.
				file = resolvedFile;

				String source;
				try {
					// Any exception while reading, such as from an unknown resource, is reported
					// in the body rather than as an error status.
					source = IOUtil.inputStreamToString(context.servletContext.getResourceAsStream(file));
				} catch (Exception e) {
					out.write("File not found: " + file);
					return;
				}

				out.write("<!-- **************************************************************************** -->\n");
				out.write("<!-- FILE: " + file + " -->\n");
				out.write("<!-- **************************************************************************** -->\n");

                // pad the first file with 2049 spaces
                if (firstFile) {
                    int ii = 0;
                    // The 2049 spaces are written once per response, after the first file's banner
                    // only.
                    while (ii < 2049) {
                        out.write(" ");
                        ii++;
                    }
                    firstFile = false;
                }
                
                out.write("\n");
                out.write(source);
			}
			
		} catch (Exception e) {
			// The exception text goes into the response body; a failure while writing it is
			// ignored.
			log.error("outputSource", e);
			try {
				if (out != null)
					out.write(e.toString());
            } catch (Exception e2) {}
		} finally {
            // Flushing always runs, even after an early return, and failures are ignored.
            try {
                if (out != null)
                    out.flush();
            } catch (Exception e){}
			try {
				response.flushBuffer();
			} catch (Exception e){}
		}
	}
}
