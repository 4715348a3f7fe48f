package com.belvenix.base;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import org.apache.oro.text.perl.Perl5Util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.collections.SequencedHashMap;

/**
 * This loader is only responsible for loading the "built-in"
 * set of configuration files (framework.properties, project.properties), 
 * optionally provide extensions to that set (isc_interfaces.properties),
 * as well as provide explicit support for the system's 
 * "deployment-specific" settings file (server.properties),
 * which is looked up in the class path, then under webRoot/WEB-INF/classes
 * and webRoot/isomorphicConfig.  Override files listed in loadConfigOverrides
 * and the isc_config.override system property are merged in last.
 */

public class ConfigLoader implements IConfigLoader 
{
    // Logger for this class
    private static Logger log = new Logger(ConfigLoader.class.getName());

    public static String framework = "framework.properties";
    public static String frameworkDevenv = "devenv.framework.properties";
    public static String project = "project.properties";
    public static String devenv = "devenv.properties";
    public static String interfaces = "isc_interfaces.properties";
    public static String server = "server.properties";

    protected static ClassLoader ourClassLoader;

    static {
		// Classpath lookups use the loader that loaded Config.
		ourClassLoader = Config.class.getClassLoader();
	}
	
    //------------------------------------------------------------------------
   
    /**
     * Call loadAndMerge without the suppressLog parameter being set.  This is the default behavior
     * in which we assume an error in loading this file is actually an error.
     */

    protected void loadAndMerge(String fileName, String fileLocation, Map accumulator)
        throws Exception
    {
        loadAndMerge(fileName, fileLocation, accumulator, false, false);
    }

    /**
     * Load the configuration data from fileLocation fileName and merge it into the accumulator.
     * If the file is not found, an exception is thrown; the attempt is only logged if suppressLog
     * is not set.  This is useful when devenv.properties doesn't exist, but
     * we still want to load up devenv.framework.properties anyway for new deployments.  We can just 
     * try to load the latter and if it fails, we don't worry about logging it - just move on. 
     *
     * The fileName is allowed to include forward slashes to indicate a path to WITHIN the
     * system like config/server.properties.
     *
     */

    protected void loadAndMerge(String fileName, String fileLocation, Map accumulator, boolean suppressLog, boolean useJavaPropertyLoader)
        throws Exception
    {
        // A null location is treated as empty, meaning fileName is used as a path on its own.
        if (fileLocation == null) fileLocation = "";

        if (!suppressLog) log.info("Attempting to load "+fileName+" from "+fileLocation);

        InputStream is=null;
        String loadedFromLocation = fileLocation;
        String loadedFilename = fileName;

        ISCFile file = null;

        // "CLASSPATH" is a reserved location name: the file is resolved as a class-loader resource
        // instead of a filesystem path.
        if (fileLocation.equals("CLASSPATH")) {
            file = new ISCFile(DataTools.resourceFromClassLoader(fileName));
        } else {
            String path = fileName;
            if (!"".equals(fileLocation)) {
                path = fileLocation+'/'+fileName;
            } else {
                loadedFromLocation = fileName;
            }

            file = new ISCFile(path);
        }

        if (file.exists()) {
            loadedFilename = file.getCanonicalPath();

            is = file.getInputStream();

            loadedFromLocation += " at location: "+loadedFilename;

            try {
                Map thisConfig=null;

                if (!useJavaPropertyLoader) {
                    LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));

                    String line = null;

                    Perl5Util regex = new Perl5Util();
                    thisConfig = new HashMap();

                    boolean ignoreBlock = false;
                    while ((line=reader.readLine()) != null) {

                        // skip _DOTNET_ONLY blocks
                        if (regex.match("m/^#END_DOTNET_ONLY/",line)) {
                            ignoreBlock = false;
                            continue;
                        } else if (regex.match("m/^#START_DOTNET_ONLY/",line)) {
                            ignoreBlock = true;
                            continue;
                        }    

                        // Only lines starting with '#' in the first column are comments; lines
                        // inside a DOTNET_ONLY block are skipped entirely.
                        if (ignoreBlock || regex.match("m/^#/",line)) continue;

                        // The lazy key stops at the first ':' or '=', so "a = b:c" gives key "a"
                        // and value "b:c". Lines without either separator are ignored.
                        if (regex.match("m/\\s*(.*?)\\s*(:|=)(.*)/",line)) {
                            String key = regex.group(1).trim();
                            String value = regex.group(3).trim();

                            thisConfig.put(key,value);
                        }
                    }

                } else {
                    Properties props = new Properties();
                    props.load(is);
                    thisConfig = props;
                    }

                // Later files override earlier ones for the same key, which is why the load order
                // in loadConfig matters.
                DataTools.mapMerge(thisConfig, accumulator);

                SequencedHashMap configInfo = new SequencedHashMap();        

                configInfo.put("name", fileName);
                configInfo.put("location", fileLocation);
                configInfo.put("loaded_from", loadedFromLocation);
                configInfo.put("filename", loadedFilename);
                configInfo.put("contents", new TreeMap(thisConfig));
                configInfo.put("type", (useJavaPropertyLoader ? "java" : "isomorphic"));

                // This record, especially "filename", is what Config.persistProperty later writes
                // back to.
                Config.loadedConfigFiles.add(configInfo);

                log.info("Successfully loaded "+fileName+" from "+loadedFromLocation);
            
            } finally {
                try { is.close(); } catch (Exception closeE) {}
            }                

        } else {

            if (!suppressLog) log.info("Unable to locate "+fileName+" in "+fileLocation);

            // Missing files always throw; suppressLog only silences the log lines.
            throw new Exception("File not found: "+fileName);
        }
    }

    /**
     * Load and merge all configuration files; the parser is used to read webRoot and
     * loadConfigOverrides from the data accumulated so far.
     */

    public Map loadConfig(ConfigParser parser) throws Exception
    {
        Map accumulator = Collections.synchronizedMap(new HashMap());

        try {
            loadAndMerge(framework, "CLASSPATH", accumulator);
        } catch (Exception e) {
            // framework.properties is the only mandatory file; its absence stops startup with an
            // Error rather than an Exception.
            throw new Error("Can't find framework.properties - unable to proceed.  Please add this file "+
                            "to your classpath and try again.  Actual error: "+e.toString());
        }
        
        try { loadAndMerge(project,"CLASSPATH", accumulator); } catch (Exception e) {}

        // order is important here - allow framework.properties/project.properties to be overridden
        // first, since the framework needs to be initialized with *something* if devenv.properties
        // fails to load.

        try { 
            loadAndMerge(frameworkDevenv, "CLASSPATH", accumulator, true, false); 
        } catch (Exception e) {
        }

        try {
            loadAndMerge(devenv,"CLASSPATH", accumulator, true, false); 
        } catch (Exception e) {
        }

        try {
            loadAndMerge(interfaces,"CLASSPATH", accumulator, true, false);
        } catch (Exception e) {
        }

        /* 
            we need access to the web root for the next step, which requires some parsing :-(
        */

        try {
            // server.properties is searched on the classpath first. Only if that fails is webRoot
            // read from the data merged so far to look on disk.
            loadAndMerge(server, "CLASSPATH", accumulator);
        } catch (Exception e) {
            //load from server/config
            parser.setConfigData(accumulator);

            Config config = new Config(parser);

            String webRoot = config.getString("webRoot");

            // An autodetect webRoot is mapped to the container-relative form so the path can still
            // be resolved.
            if ("__AUTODETECT__".equals(webRoot)) {
                webRoot = "__USE_CONTAINER__";
            }

            String configPath = webRoot+"/WEB-INF/classes";
        
            try {
                //first try - honor the default for standard WAR compliance
                loadAndMerge(server, configPath, accumulator);
            } catch (Exception ex) {
                // fall back to webRoot/isomorphicConfig if the first file didn't load
                configPath = webRoot+"/isomorphicConfig";
                try {
                    loadAndMerge(server,configPath, accumulator);
                } catch (Exception eee) {
                    log.info("Unable to load "+server);
                }
            }
        }

        // Here's where you add any overrides.  You should do this if you have special configurations
        // for test and production machines.

        parser.setConfigData(accumulator);
        // A fresh Config over everything merged so far, including server.properties, is used to
        // read the override list.
        Config config = new Config(parser);

        List configOverrides = config.getList("loadConfigOverrides", new ArrayList());
        for (Iterator i = configOverrides.iterator(); i.hasNext(); ) {
            String override = (String)i.next();
            
            try {
                // Overrides are read with java.util.Properties, unlike the base files. Each
                // override is tried on both the classpath and the filesystem; if both load, the
                // filesystem copy is merged last and wins.
                loadAndMerge(override, "CLASSPATH", accumulator, false, true);
            } catch (Exception e) {
                log.warning("Could not load override: "+override+" via CLASSPATH.");
            }
            
            try {
                loadAndMerge(override, "", accumulator, false, true);
            } catch (Exception e) {
                log.warning("Could not load override: "+override+" via filesystem " 
                            + "- skipping.");
            }
        }

        String cliOverride = null;
        try { 
            // Reading the system property can throw under a security manager; that case is logged
            // and the override is skipped.
            cliOverride = System.getProperty("isc_config.override"); 

        } catch (Exception e999) {
            log.warn("Can't check for command-line config override because system's security " 
                        +"won't alow access to isc_config.override property.");
        }

        if (cliOverride != null) {
            // note - the path specified here is used as-is, not resolved against the classpath
            try {
                // The command-line override is merged last, so its values win over every other
                // file.
                loadAndMerge(cliOverride, "", accumulator, false, true);
            } catch (Exception e) {
                log.warning("Could not load command-line specified override: "
                            +cliOverride+" - skipping.");
            }
        }

        return accumulator;
    }
}
