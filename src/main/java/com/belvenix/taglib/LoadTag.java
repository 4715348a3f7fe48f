/*
 * Emits the script tags that tell the client where the isomorphic directory is and, when asked,
 * load the FileLoader module. init writes the window.isomorphicDir setup script and the FileLoader
 * script tag, and guards each with its own request attribute so either is written at most once per
 * request. getIsomorphicURI resolves the base URI from the tag attribute, then the request
 * attribute, then config, and stores the result back on the request. That stored value is what
 * VirtualTag.virtualizeTag later reads. addVersion optionally appends version query parameters to
 * the FileLoader URL.
 */
package com.belvenix.taglib;

import com.belvenix.io.ISCFile;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/***
    Writes the isomorphicDir setup script and, when defer or cacheOnly is set, the FileLoader
    
    script tag, each at most once per request.
***/

public class LoadTag extends BaseTag {
    /**
     * Tag attribute values stay raw strings; init treats defer and cacheOnly as enabled only for
     * the exact text "true".
     */
    public String suffix;
    public String defer;

    public String cacheOnly;
    public String onload;
    public String version;
    public String isomorphicURI;

    public void setSuffix(String suffix) { this.suffix = suffix; }
    public String getSuffix () { return suffix; }
    public void setDefer(String defer) { this.defer= defer; }
    public String getDefer() { return defer; }
    public void setCacheOnly(String cacheOnly) { this.cacheOnly = cacheOnly; }
    public String getCacheOnly () { return cacheOnly; }
    public void setOnload(String onload) { this.onload = onload; }
    public String getOnload () { return onload; }
    public void setVersion(String version) { this.version = version; }
    public String getVersion() { return version; }
    public void setIsomorphicURI(String isomorphicURI) { this.isomorphicURI = isomorphicURI; }
    public String getIsomorphicURI() { 
        String isomorphicURI = this.isomorphicURI;
        if (isomorphicURI == null) {
            isomorphicURI = (String) pageContext.getRequest().getAttribute("isomorphicURI");
        }
        // A value from the tag or the request is returned as is, without the trailing-slash step
        // or storing it on the request again.
        if (isomorphicURI != null) return isomorphicURI;

        isomorphicURI = config.getPath("isomorphicURI");

        
        //if config is set to __auto__ we autogenerate the correct ../ structure to reach the isomorphic
        //directory, relative to the web container's root.
        if ("__auto__".equals(isomorphicURI)) {
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
                
            String uri = ServletTools.getCanonicalRequestURI(request);
            List pathComponents = DataTools.simpleSplit(uri, "/");
            int count = pathComponents.size() - 1;
            if (uri.endsWith("/")) count++;

            String relativeComponent = "";
            for (int i = count; i > 0; i--) {
                relativeComponent += "../";
            }
            isomorphicURI = relativeComponent + config.getPath("isomorphicPathRootRelative");
            // The combined relative path is canonicalized before the trailing slash is ensured.
            isomorphicURI = ISCFile.canonicalizePath(isomorphicURI);
            if (!isomorphicURI.endsWith("/")) isomorphicURI += '/';
           
        } 
        log.debug("isomorphicURI not specified in tag, defaulting to: " + isomorphicURI);

        if (!isomorphicURI.endsWith("/")) isomorphicURI += '/';
        // Caching the URI on the request lets later calls, on this tag or on others in the same
        // request, return early above.
        pageContext.getRequest().setAttribute("isomorphicURI", isomorphicURI);

        return isomorphicURI;
    }

    public void init() {
        super.init();
        boolean defer = "true".equals(getDefer());
        boolean cacheOnly = "true".equals(getCacheOnly());

        try {
            // Several load tags on one page share this request flag, so the setup script appears
            // only once.
            if (pageContext.getRequest().getAttribute("_isc_isomorphicDir") == null) {
                pageContext.getOut().write("<SCRIPT>window.isomorphicDir='" + getIsomorphicURI() + "';</SCRIPT>\n");
                pageContext.getRequest().setAttribute("_isc_isomorphicDir", new Boolean(true));
            }

            
            // The FileLoader tag is needed only for defer or cacheOnly, and it has its own
            // per-request flag.
            if ((defer || cacheOnly) && pageContext.getRequest().getAttribute("_isc_fileLoader") == null) {
                getVersion();


                pageContext.getOut().write("<SCRIPT SRC=" + addVersion(getIsomorphicURI() + "system/modules/ISC_FileLoader.js") + "></SCRIPT>");
                // Caching is turned off on the client only when config asks for it and no
                // enableFileLoaderCaching attribute is set on the request.
                if (config.getBoolean("FileLoader.disableCaching", false) && 
                    pageContext.getRequest().getAttribute("enableFileLoaderCaching") == null) {

                    pageContext.getOut().write("<SCRIPT>isc.FileLoader.disableCaching=true;</SCRIPT>");
                }


                pageContext.getRequest().setAttribute("_isc_fileLoader", new Boolean(true));
            }
        } catch (Exception e) {
            log.error("caught exception sending fileLoader", e);
        }
    }

    /**
     * The tag's version attribute takes precedence over the configured iscVersionNumber.
     */
    protected String getIsomorphicVersion() {
        String version = getVersion();
        if (version == null) version = config.getString("iscVersionNumber");

        return version;
    }

    /**
     * Returns url unchanged unless isc.addVersionToLoadTags is true. Otherwise it adds a version
     * parameter whose value ends in ".js", e.g. version 1 becomes "1.js", and adds a devMode
     * parameter only when devMode is not the default "dev".
     */
    protected String addVersion(String url) {
        if (!config.getBoolean("isc.addVersionToLoadTags", false)) return url;

        String version = getIsomorphicVersion();        
        String versionParamName = config.getString("isc.versionParamName");

        url = ServletTools.addQueryParameter(url, versionParamName, version + ".js");


        String devMode = config.getString("devMode", "dev");
        if (!devMode.equals("dev")) url = ServletTools.addQueryParameter(url, "devMode", devMode + ".js");
        
        
        return url;
    }
    

    /**
     * Resets every attribute to null; the constructor calls it.
     */
    private final void initFields() {
        suffix = null;
        defer = null;


        cacheOnly = null;
        onload = null;
        version = null;
        isomorphicURI = null;

    }

    public LoadTag() {
        initFields();
    }
}
