/*
 * Converts the WSDL at a URL into JavaScript and writes it into the page, with optional disk
 * caching. getAbsoluteURL turns the url attribute into an absolute URL. The cache lifetime in
 * seconds comes from the tag or from config. A static map shared by all instances and threads
 * remembers which cache file belongs to which URL. Output goes straight to the page when the
 * container IO mode is active or the lifetime is zero or negative. Otherwise the cache file is
 * refreshed when it is missing or too old, and then copied to the page.
 */
package com.belvenix.taglib;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
  * This tag loads a WSDL and writes its JavaScript form into the page,
  * optionally caching the result on disk.
  */
public class LoadWSDLTag extends VirtualTag {

    /**
     * Keyed by absolute URL; the value is a file path built from the MD5 of that URL, so equal
     * URLs share one file. Entries are never removed.
     */
    private static Map cacheMap = Collections.synchronizedMap(new HashMap());

	public String url;
	public Integer cache;

    public int doStartTag() throws JspException {
        init();
        
        // The default is 60 * 60 = 3600 seconds, one hour.
        if (cache == null) cache = config.getInteger("loadWebServices.cache", new Integer(60 * 60));
    
        String absoluteURL = null;
        try {
            absoluteURL = getAbsoluteURL(url, (HttpServletRequest)pageContext.getRequest());
            if (ISCFile.inContainerIOMode() || cache.intValue() <= 0) {
                XML.loadWSDL(absoluteURL, pageContext.getOut());
            } else {
                String cacheFileName = (String)cacheMap.get(absoluteURL);
                if (cacheFileName == null) {
                    cacheFileName = webRoot + "/isomorphicCache/loadWebService/" + 
                        DataTools.getPlaintextMD5Hash(absoluteURL);

                    cacheMap.put(absoluteURL, cacheFileName);
                }
                File cacheFile = new File(cacheFileName);
                // A file counts as stale when it was modified before now minus the lifetime; with
                // 3600 that is 3,600,000 ms ago. The 1000L keeps the multiplication in long
                // arithmetic.
                if (!cacheFile.exists() || 
                    cacheFile.lastModified() < (System.currentTimeMillis() - (cache.intValue() * 1000L))) {

                    try {
                        // The WSDL is converted into memory first, so the old cache file is
                        // deleted only after a successful fetch.
                        StringWriter sw = new StringWriter();
                        XML.loadWSDL(absoluteURL, sw);

                        if (cacheFile.exists()) cacheFile.delete();
                        cacheFile.getParentFile().mkdirs();
                        cacheFile.createNewFile();
                        FileWriter fw = new FileWriter(cacheFile);
                        IOUtil.copyCharacterStreams(new StringReader(sw.toString()), fw);
                        fw.close();
                    } catch (Exception e) {
                        // fall back to an existing cache file, if there is one
                        if (!cacheFile.exists()) throw e;
                        log.warn("Failed to fetch: " + absoluteURL + ", using possibly stale cache.");
                    }
                }
                // The reader is closed in finally even if writing to the page fails.
                FileReader fr = new FileReader(cacheFile);
                try {
                    IOUtil.copyCharacterStreams(fr, pageContext.getOut());
                } finally {
                    fr.close();
                }
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, and the tag still skips its body.
            log.error("Unable to load schema from url: " + url + " (absoluteURL: " + absoluteURL + ')', e);
        }
		return SKIP_BODY;
	}

    /**
     * http and https URLs pass unchanged. Paths starting with "/" get the webRoot prefix. Other
     * paths are resolved against the directory of the request URI, e.g. request "/app/page.jsp"
     * with "svc.wsdl" gives "/app/svc.wsdl" before the prefix. The request is needed only in that
     * last case.
     */
    public static String getAbsoluteURL(String url, HttpServletRequest request) throws Exception {
        String absoluteURL = url;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (!url.startsWith("/")) {
                if (request == null) {
                    throw new Exception("getAbsoulteURL() passed relative path: " + url + " with no request for context.");
                }
                String requestURI = request.getRequestURI();
                int lastSlashIndex = requestURI.lastIndexOf("/");
                // A request URI with no slash makes the url root-relative.
                if (lastSlashIndex == -1) {
                    absoluteURL = "/" + url;
                } else {
                    absoluteURL = requestURI.substring(0, lastSlashIndex + 1) + url;
                }
            }
            absoluteURL = Config.getGlobal().getPath("webRoot") + absoluteURL;
        }

        return absoluteURL;
    }

	// Bean Accessor Methods
	// ----------------------------------------------------------

	public void setUrl(String url) { this.url = url; }   public String getUrl() { return url; }
	public void setCache(Integer cache) { this.cache = cache; }   public Integer getCache() { return cache; }
   
    private final void initFields() { 
        url = null; 
        cache = null; 
    } 

    public LoadWSDLTag() {
        super();
        initFields();
    }
 
}
