/*
 * Serves static files for GET requests by building a path from the request, prefixing the
 * configured webRoot and passing it to ServletTools.sendStaticFile along with per-MIME-type expiry
 * and charset maps. Three string setters parse configuration into those maps and into a count of
 * leading path components to strip, and doGet reads these fields on each request. Any failure goes
 * to handleError, and the finally block stops the request timer whether or not the send succeeds.
 */
package com.belvenix.servlet;

import com.belvenix.util.DataTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileDownload extends BaseServlet {
    
    /**
     * Lowercased MIME type to expiry in seconds; stays null until setExpires finds at least one
     * valid entry.
     */
    public Map expires;
    public Map charsets;
    public int stripPathComponents;


    public void setExpires(String value) {
          expires = new HashMap();
          
          List list = DataTools.commaSeparatedStringToList(value);
          for (Iterator i = list.iterator(); i.hasNext();) {
               String mapping = i.next().toString();
               if (mapping.equals("")) continue;
               // Each entry must split on ':' into exactly two parts, so "text/html:3600"
               // registers while "text/html" is logged and skipped.
               List split = DataTools.simpleSplit(mapping, ":");
               if (split.size() != 2) {
                    log.error("Malformed expiry mapping: " + mapping +
                              " - ignored");
               } else {
                    String mimeType = split.get(0).toString().toLowerCase();
                    Long expiry = null;
                    try {
                        // A non-numeric value such as "text/html:abc" throws here, and the
                        // continue skips the put for that entry only.
                        expiry = Long.valueOf((String)split.get(1));
                    } catch (Exception e) {
                        log.error("Malformed expiry mapping: " + mapping +
                                  " - ignored", e);
                        continue;
                    }
                    expires.put(mimeType, expiry);
                    log.debug("Registered expires mapping - " + mimeType + ": " +
                              expiry + " seconds");
               }
          }
          // An empty map becomes null, so sendStaticFile receives null rather than an empty map;
          // charsets has no such step and may stay empty.
          if (expires.size() == 0) {
              expires = null;
          }
    }


    public void setCharsets(String value) {
          charsets = new HashMap();
          
          List list = DataTools.commaSeparatedStringToList(value);
          for (Iterator i = list.iterator(); i.hasNext();) {
               String mapping = i.next().toString();
               if (mapping.equals("")) continue;
               List split = DataTools.simpleSplit(mapping, ":");
               if (split.size() != 2) {
                    log.error("Malformed charset mapping: " + mapping +
                              " - ignored");
               } else {
                    // Only the MIME type is lowercased; the charset value is stored exactly as
                    // given.
                    String mimeType = split.get(0).toString().toLowerCase();
                    String charset = (String)split.get(1);
                    charsets.put(mimeType, charset);
                    log.debug("Registerd charset mapping - " + mimeType + ": " +
                              charset);
               }
          }
    }


    public void setStripPathComponents(String value) {
        if (null != value) {
            try {
                // On a parse failure the field keeps its earlier value (-1 from initFields), and
                // the debug line below still reports it.
                stripPathComponents = Integer.valueOf(value).intValue();
            } catch (NumberFormatException e) {
                log.error("Non-integer value provided for " +
                          "stripPathComponents property");
            }
            log.debug("stripPathComponents set to " + stripPathComponents);
        }
    }


    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        
        RequestTimer requestTimer = new RequestTimer(request);

        try {
            RequestContext context =
                RequestContext.instance(this, request, response);
            String isc_delay = context.request.getParameter("isc_delay");
            if (isc_delay != null) {
                // at most ten seconds: the delay holds a request thread
                int delay = Math.min(Integer.decode(isc_delay).intValue(), 10000);
                log.debug("Delaying send by: " + delay + "ms");
                Thread.currentThread().sleep(delay);
            }
            String requestPath = request.getServletPath();
            if (null != request.getPathInfo()) {
                requestPath += request.getPathInfo();
            }
            // The default -1, and also 0, skip this; otherwise the path built above is replaced
            // entirely by ServletTools' result.
            if (stripPathComponents > 0) {
                requestPath =
                    ServletTools.stripPathComponents(request, stripPathComponents);
            }
            ServletTools.sendStaticFile(context,
                                        config.get("webRoot") + requestPath,
                                        null, expires, charsets, false);
        } catch (Throwable e) {
            // Catching Throwable also covers a bad isc_delay, which makes decode throw
            // NumberFormatException.
            handleError(response, e);
        } finally {
        
            requestTimer.stop();
        }
    }


    private final void initFields() {
        // Any value below 1 disables stripping because doGet checks for greater than zero.
        stripPathComponents = -1;
    }


    public FileDownload() {
        super();
        initFields();
    }
    
}
