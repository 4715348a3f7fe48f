/*
 * Performs one-time startup of the configuration system and works out the web application root
 * directory, and can be called repeatedly, for example from each servlet. The first call loads or
 * creates the global Config and initializes logging; webRoot resolution is retried on each call
 * until it succeeds, since it may need a servlet context supplied later. A configured path is used
 * if it is a directory holding the marker path, or a container IO path; the AUTODETECT value
 * derives the root from the servlet context, falling back to container IO. Errors are printed to
 * standard error rather than thrown.
 */
package com.belvenix.base;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.File;

/**
 * class ISCInit.
 * checks for all required servlet wiring and initializes the Config system
 */
public class ISCInit {
    /**
     * Set on the first pass and read by verifyWebRoot, so webRoot resolution must follow it.
     */
    private static Config config;
    private static boolean initialized = false;
    /**
     * Stays false after a failed or deferred resolution so the next go() call tries again.
     */
    public static boolean webRootSet = false;
    /**
     * Cached from the webRoot config path on first resolution and not refreshed afterwards, even
     * when auto-detection writes a new value into config.
     */
    private static String webRoot;
    private static Logger log = new Logger(ISCInit.class.getName());

    /**
     * Marker value in the webRoot setting that asks for the root to be derived from the servlet
     * context.
     */
    public static final String AUTODETECT = "__AUTODETECT__";

    /**
     * make sure all required ISC services are running
     * should be called by each servlet No non-optional code should be put behind this check
     */
    public static void go() {
        try {
            // Once both flags are set the call does nothing.
            if (!(initialized && webRootSet))  {
                if (!initialized) {
                    log.info("Isomorphic SmartClient Framework - Initializing");
                    config = Config.getGlobal();
                    if (config == null) {
                        config = Config.initGlobalConfig();
                    }
                    Logger.initialize();
                    initialized = true;
                    String iscVersion = config.getString("iscVersion");
                    String iscPackageDate = config.getString("iscPackageDate"); 
                    log.info("Isomorphic SmartClient Framework (" + iscVersion + " " + iscPackageDate + ") - Initialization Complete");
                }

                if (!webRootSet) {
                    if (webRoot == null) {
                        webRoot = config.getPath("webRoot");
                    }
                    
                    // Entered for the AUTODETECT marker, or for a configured path that neither
                    // verifies nor is a container IO path.
                    if (AUTODETECT.equals(webRoot) || !(verifyWebRoot(webRoot) || ISCFile.isContainerIOPath(webRoot))) {
                        if (AUTODETECT.equals(webRoot)) {
                            // iscInit is called from Init.go in servlet init() method
                            if (ISCFile.servletContext != null) {
                                // the real path of the web application root
                                String realPath = fixRealPath(ISCFile.servletContext.getRealPath("/"));
                                if (realPath != null) {
                                    if (verifyWebRoot(realPath)) {
                                        config.put("webRoot", realPath);
                                        log.info("Auto-detected webRoot - using: " + realPath);
                                    } else {
                                        config.put("webRoot", "__USE_CONTAINER__");
                                        log.info("WebRoot auto-detection failed - using container IO");
                                    }
                                } else {
                                    log.info("Container refusing to provide getRealPath() - assuming WAR context and using container IO");
                                    config.put("webRoot", "__USE_CONTAINER__");
                                }
                            } else {
                                //No ServletContext yet; could be a JSP page, or some such.  Use
                                //safe (maybe slow) mode for now but don't set webRootSet to true.
                                log.info("No ServletContext available yet - using container IO for now");
                                config.put("webRoot", "__USE_CONTAINER__");
                                // Returns with webRootSet still false so a later call, once a
                                // servlet context exists, can auto-detect properly.
                                return;
                            }
                        } else {
                            // Caught below; webRootSet stays false, so every later call retries
                            // and reports again.
                            throw new Exception("Configured webRoot path is invalid please check your server.properties " +
                                    "setting.  Current value is: " + webRoot);
                        }
                    } else {
                        log.info("Using Configured webRoot: " + webRoot);
                    }

                    webRootSet = true;
                }
            }
        } catch (Throwable t) {
            // Catching Throwable means go() never propagates a failure to the calling servlet.
            System.err.println("Isomorphic Init: Exception in Init.go()");
            t.printStackTrace(System.err);
        }
    }

    /**
     * Returns the canonical form of the path, the raw path if canonicalization fails, and null for
     * null.
     */
    private static final String fixRealPath(String rawPath) {
        if (rawPath == null) return null;
        try {
            return new File(rawPath).getCanonicalPath();
        } catch (Exception e) {
            return rawPath;
        }
    }

    /**
     * A root is valid only when it is an existing directory containing the path given by
     * isomorphicPathRootRelative; a bare directory without that marker is rejected.
     */
    private static final boolean verifyWebRoot(String webRoot) {
        log.debug("Verifying webroot: " + webRoot);
        String nuPath = ISCFile.canonicalizePath(webRoot);
        File webRootDir = new File(nuPath);
        if (webRootDir.exists() && webRootDir.isDirectory()) {
            String rootPathRelative = ISCFile.canonicalizePath(nuPath + '/' + 
                    config.getPath("isomorphicPathRootRelative"));
            File rootRelativeFile = new File(rootPathRelative);
            try {
                // Failure to make the path absolute is ignored; the existence check then uses the
                // path as is.
                rootRelativeFile = rootRelativeFile.getAbsoluteFile();
            } catch (Exception e) {
            }
            if (!rootRelativeFile.exists()) {
                log.error("Can't find marker file for webRoot: " + rootPathRelative +
                        " for configured/autodetected webRoot - if you moved the 'isomorphic' directory, please set isomorphicDirRootRelative in " +
                        "server.properties to the new location and restart the servlet engine.");
                return false;
            } else {
                return true;
            }
        } else 
            return false;
    }

}
