package com.belvenix.assembly;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.IAssembly;
import com.belvenix.interfaces.ICompression;
import com.belvenix.interfaces.IInstanceSingleton;
import com.belvenix.interfaces.IObfuscator;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSSyntaxScanner;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.util.ISCSystem;
import com.belvenix.xml.XML;

import isc.org.apache.oro.text.perl.Perl5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.SequencedHashMap;

/** Combines component files into assembled files, optionally stripping and obfuscating
  * JavaScript code along the way.  Can be launched from the command line directly, or
  * used from the server.
  *
  *<P>
  * Usage:
  * <PRE>
  * FileAssembler -c/config <configFileName> -w/webRoot <webRootDir> [-o/outputDir myOutputDirectory]
  * </PRE>
  *
  * Where webRoot is the directory from which you serve application files.
  *
  * @see Component
  */
 public class FileAssembler extends Base implements IAssembly, IInstanceSingleton {

    private static Logger log = new Logger(FileAssembler.class.getName());
    private static boolean canObfuscate = InterfaceProvider.exists("IObfuscator");
    private static boolean canCompress = InterfaceProvider.exists("ICompression");

    private static List stripTokenDefaults = config.getList("fileAssembly.stripTokenDefaults", new ArrayList());

    public static String webRoot = config.getPath("webRoot");

    private static boolean devenv = config.getBoolean("devenv", false);
    private static String devMode = config.getString("devMode","dev");
    private static List devStripTokens = config.getList("devStripTokens", new ArrayList());

    public static Date backCompatDate;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

    public static boolean forceObfuscation = false;
    public static boolean sourceMode = false;

    private static List prodStripTokens = new ArrayList();

    private static boolean assembleInMemory = config.getBoolean("FileAssembler.assembleInMemory",false);

    static final String LINE_COMMENT = "m|//[^\\r\\n]*|";
    static final String BLOCK_COMMENT = "m|/\\*|";
    static final String STRING_START = "m|['\"]|";

    static final PrintStream err = System.err;

    /** A special suffix for the cache dir that is appended when running in production mode. */
    public static String getModeSuffix() {
        return devMode.equals("prod") ?  "-build" : "";
    }

    static {

        if ("prod".equals(devMode)) {
            //if we're in prod mode,  force obfuscation
            //use devStripTokens as prodStripTokens
            //warn prod mode in the logs
            try {
                forceObfuscation = true;
                String project = config.getString("project");
                String subproject = config.getString("dev.branch");
                prodStripTokens = devStripTokens;
                log.warn("FileAssembler operating in 'prod' mode.  Forcing obfuscation on and writing cache to $webRoot/isomorphicCache_prod");

                log.info("Using stripTokens"+ "for project: "+project+", subproject: "+subproject+": "+prodStripTokens.toString());

            } catch (Exception e) {
                throw new Error("Error setting up 'prod' mode: "+e.getMessage());
            }
        }


        String backCompat = config.getString("backCompatDate");
        if (backCompat != null && !"".equals(backCompat)) {
            try {
                backCompatDate = sdf.parse(backCompat);
            } catch (ParseException e) {
                log.warn("backCompatDate unparseable",backCompat);
            }
        }

    }

    private boolean syntaxScanComponentFiles;
    {
        syntaxScanComponentFiles = config.getBoolean("FileAssembler.syntaxScanComponentFiles", devenv);
    }

    /** List of configuration files to load file assembly specs from */
    public List configFiles = null;

    /** Cache directory is location on disk into which the assembled and stripped files are written */
    public String cacheDir = null;
    /** True causes caching of the assembly instructions */
    public boolean cacheAssemblyInstructions = false;
    /** Map of assembly instructions */
    public Map assemblyInstructions = null;
    /** The path (URI) under which a given component results from this FileAssembler's assembly */
    String virtualPath;
    Map assemblyData;
    /** Should debugging code be kept? */
    boolean debugMode;
    /** The fileComponents which make up the components of the assembled file */
    List components;
    /** IObfuscator instance */
    public IObfuscator obfuscator = null;
    /** Cache of file name -> map of parsed data of the stripped file */
    Map strippedStructCache = Collections.synchronizedMap(new HashMap());


    public FileAssembler(String virtualPath, Map assemblyData, boolean debugMode) {
        this();
        configure(virtualPath, assemblyData, debugMode);
    }

    /**
     *  Load file assembly instructions from all config files
     *  @return Map containing assembly instruction data
     */
    public Map loadFileAssembly() throws Exception {
        // Instructions are reloaded on every call unless caching is on and they were already
        // loaded once.
        if (cacheAssemblyInstructions && assemblyInstructions != null) {
            return assemblyInstructions;}

        // Without explicit config files, fileAssembly.xml in isomorphicConfig is used, falling
        // back to fileAssembly.js; if neither exists loading fails.
        if (configFiles == null) {
            configFiles = new ArrayList();
            String xmlConfig = webRoot+"/isomorphicConfig/fileAssembly.xml";
            String jsConfig = webRoot+"/isomorphicConfig/fileAssembly.js";
            String configFile = checkConfigFile(xmlConfig);
            if (configFile == null) configFile = checkConfigFile(jsConfig);
            if (configFile == null) {
                throw new Exception("Can't find default fileAssembly file.  I tried: "+xmlConfig+" and "+jsConfig);
            }
            configFiles.add(configFile);
        }

        // Project config files are optional and only added in devenv. They are appended to
        // configFiles on every call, so a reused list grows with duplicates.
        if (config.getBoolean("devenv", false)) {
            String xmlProjectConfig = webRoot+"/isomorphicConfig/fileAssembly-project.xml";
            String jsProjectConfig = webRoot+"/isomorphicConfig/fileAssembly-project.js";
            //project configs are not required, but allowed in devenv
            String projectConfigFile = checkConfigFile(xmlProjectConfig);
            if (projectConfigFile == null) projectConfigFile = checkConfigFile(jsProjectConfig);
            if (projectConfigFile != null) configFiles.add(projectConfigFile);
        }


        // The ordered map keeps assemblies in config order; later files override earlier ones for
        // the same URI because mapMerge writes into this map.
        assemblyInstructions = new SequencedHashMap(); //preserve order of assemblies
        for (Iterator i=configFiles.iterator(); i.hasNext(); ) {
            String configFile = (String)i.next();
            if (configFile.endsWith(".js")) {
                //use the DataStructCache to load
                DataTools.mapMerge(DataStructCache.getSingleDataMap(configFile), assemblyInstructions);
            } else {
            Map fa = (Map)XML.toDSRecords(configFile);
            if (fa != null && fa.get("assemblies") != null) {
                DataTools.mapMerge((Map)fa.get("assemblies"), assemblyInstructions);
            }
            }
            log.info("read config file: "+configFile);
        }


        return assemblyInstructions;
    }

    public Map getVirtualXMLInstructions() throws Exception {
        Map data = null;
        // Failures to load are swallowed; a null result falls back to basic mode with no stripping
        // and no compression.
        try {
            data = loadFileAssembly();
        } catch (Exception e) {}
        if (data == null) {
            log.info("Couldn't load fileAssembly instructions, switching to basic mode");
            data = new HashMap();
            data.put("jsStripping","none");
            data.put("compress",Boolean.FALSE.toString());
        }

        if (data.containsKey("virtualXML")) return (Map)data.get("virtualXML");
        else return new HashMap();

    }

    public Map getAssemblyInstructions() throws Exception {

        Map data = loadFileAssembly();
        // Data loaded from a .js config may nest assemblies under an "assemblies" key; XML configs
        // are already unwrapped.
        if (data.containsKey("assemblies")) data = (Map)data.get("assemblies");
        return data;
    }

    /** Return the fully prepared (abs path) cacheDir, ensuring it exists */
    public String getCacheDir() throws Exception {
        if (this.cacheDir == null) {
            this.cacheDir = webRoot + "/isomorphicCache"+getModeSuffix();
            if (ISCFile.inContainerIOMode() || assembleInMemory) this.cacheDir = "ram://"+this.cacheDir;
        }
        ISCFile file = new ISCFile(this.cacheDir);
        if (!file.isDirectory()) {
            file.mkdir();
        }
        return file.getPath();
    }

    public String getXMLCacheDir() throws Exception {
        ISCFile xmlDir = new ISCFile(getCacheDir()+"/xml");
        if (!xmlDir.isDirectory()) xmlDir.mkdir();

        return xmlDir.getPath();
    }

    public boolean pathIsRegistered(String virtualPath) throws Exception {
        return getAssemblyInstructions().containsKey(virtualPath);
    }

    public void registerAssemblyData(String virtualPath, Map assemblyData) throws Exception {
        getAssemblyInstructions().put(virtualPath, assemblyData);
    }


    public Map getAssemblyData(String virtualPath) throws Exception  {
            Map assemblyData = (Map)getAssemblyInstructions().get(virtualPath);
            if (assemblyData != null) return assemblyData;

            return null;
    }

    public String fileNameForType(String type, String name) throws Exception {
        String location = null;
        if (type.equals("ds")) location = "datasources";
        else
        if (type.equals("app")) location = "apps";
        else
        if (type.equals("ui")) location = "ui";

        String fileName = DataStructCache.getInstanceFile(name, location, type);
        if (fileName == null) throw new Exception("can't locate file for component type: "+type+" with name: "+name);

        //resolve an absolute path here to something within the context (i.e. relative to webRoot)
        String webRootC = (new ISCFile(webRoot+"/WEB-INF/web.xml")).getCanonicalPath();
        String computedWebRoot = webRootC.substring(0,webRootC.length()-("/WEB-INF/web.xml").length());
        fileName = ISCFile.canonicalizePath(fileName.substring(computedWebRoot.length()));

        return fileName;
    }

    public String assembleVirtualComponent(String type, String name) throws Exception {
        log.debug("assembleVirtualComponent type: "+type+" name: "+name);
        if (type.equals("xmlFile")) {
            if (!(new File(name)).isAbsolute()) name = webRoot + '/' + name;
        } else if (type.equals("ds") || type.equals("app") ||type.equals("ui")) {
            name = fileNameForType(type, name);
        } else {
            throw new Exception("Virtual type '" +type+"' is not supported.");
        }
         name = ISCFile.canonicalizePath(name);
         String virtualPath = name;

         // Files under webRoot map to a path relative to it; others keep their full path under
         // /virtualXML, with ".js" appended.
         if (name.startsWith(webRoot)) virtualPath = virtualPath.substring(webRoot.length());
         virtualPath = "/virtualXML" + DataTools.makePathAppendable(virtualPath) + ".js";
         log.debug("Derived virtualPath: "+virtualPath);

        Map assemblyData = new HashMap();
        List components = new ArrayList();
        assemblyData.put("components", components);

        Map component = DataTools.mapMerge(getVirtualXMLInstructions(),DataTools.buildMap("type","xmlFile", "fileName",name));
        components.add(component);


        configure(virtualPath, assemblyData, config.getBoolean("debug", false));
        return assemble();
    }

    public String assembleFile(String virtualPath) throws Exception {
        return assembleFile(virtualPath, config.getBoolean("debug", false));
    }

    public String assembleFile(String virtualPath, boolean debug) throws Exception {
        Map assemblyData = getAssemblyData(virtualPath);

        if (assemblyData == null)
          {
            // wasn't a request for a valid URI that can be dynamically assembled
            return null;
          }
        configure(virtualPath, assemblyData, debug);
        return assemble();
    }

    public Object staticInstance() throws Exception {
        return new FileAssembler();
    }

    public FileAssembler() {
        initDefaults();
        try {
            if (canObfuscate) obfuscator = (IObfuscator) InterfaceProvider.load("IObfuscator");
        } catch (Exception e) {
            log.fatal("Configuration error - unable to load IObfuscator interface",e);
            throw new Error(e.toString());
        }
    }

    private void initDefaults() {
        configFiles = null;
        cacheDir = null;
        cacheAssemblyInstructions = false;
        obfuscator = null;
        strippedStructCache = Collections.synchronizedMap(new HashMap());
    }  

    public List getRegisteredURLs() throws Exception { 
        return new ArrayList(loadFileAssembly().keySet()); 
    }

    public void configure(String virtualPath, Map assemblyData, boolean debugMode) {
        this.virtualPath = virtualPath;
        this.assemblyData = assemblyData;
        this.debugMode = debugMode;
    }
  
    /** Assemble the component files into an assembled file
      * as required
      *
      */
    public String assemble() throws Exception {


        boolean jarRequest = virtualPath.endsWith(".jar");
        // A ".jar" request assembles the file without the suffix and adds it back to the returned
        // name.
        if (jarRequest) virtualPath = virtualPath.substring(0,virtualPath.lastIndexOf(".jar"));
        log.info("Processing dynamically assembled file "+virtualPath);


        boolean compress = DataTools.getBoolean(assemblyData, "compress");
        if (compress && !canCompress) {
            log.error("Compression is enabled for: "+virtualPath+", but compression module is not present - unable to compress.");
            compress = false;
        }    

        // Compression requires both the per-assembly flag and the global servlet.compress setting.
        if (compress && !config.getBoolean("servlet.compress", false)) {
            log.warn("Compression is enabled for: "+virtualPath+", but compression is globally disabled via servlet.compress: false in server.properties");
            compress = false;
        }

        
        //figure out the fully qualified path for the assembly file
        String assembledFileName = ISCFile.canonicalizePath(getCacheDir()+'/'+virtualPath);
        ISCFile assembledFile = new ISCFile(assembledFileName);
        log.debug("Assembled file name: "+assembledFileName);
        ISCFile parentDir = new ISCFile(assembledFile.getParent());
        if (!parentDir.isDirectory()) parentDir.mkdirs();

        if (!assembledFile.exists()) {
            log.debug("Initial creation for assembled file "+assembledFileName);
        }

        components = (List)assemblyData.get("components");
        components = makeComponentObjects(components);
        

        // The cached file is rebuilt if any component is newer; a missing file has lastModified 0,
        // so it is always built.
        if (componentsUpToDate(assembledFile.lastModified(), components)) {
            log.debug("Assembled file "+assembledFileName+" is up to date");
            //cache is still valid
            return ISCFile.canonicalizePath(assembledFileName + ((jarRequest)?".jar":""));
        }

        log.debug("Assembled file "+assembledFileName+" is stale, rebuilding");

        //reconstruct the file
        ByteArrayOutputStream concatOut = new ByteArrayOutputStream();
        for (Iterator e=components.iterator(); e.hasNext(); ) {
            Component component = (Component)e.next();
            IOUtil.addOutput(concatOut, component.getOutput());
            // The newline after each component stops one file's last line, e.g. a line comment,
            // from swallowing the next file's first line.
            IOUtil.addOutput(concatOut, "\n"); //in order to avoid starting a component's code on the same line as the last line of another component
        }
        
        OutputStream fileOut = assembledFile.getOutputStream();
        try {
            concatOut.writeTo(fileOut);
        } finally {
            try { fileOut.close();} catch (Exception e) {}
        }

        String gzFileName = assembledFileName+".gz";
        String jarFileName = assembledFileName+".jar";

        if (compress) {
            log.debug("Preparing gzipped version of "+virtualPath);

//Gzip Compression
            ICompression compression = (ICompression)InterfaceProvider.load("ICompression");
            String mimeType = (String)assemblyData.get("mimeType");
            if (mimeType == null) {mimeType = DataTools.mimeTypeForFileName(assembledFileName);}

            OutputStream gzFileOut = (new ISCFile(gzFileName)).getOutputStream();

            // construct/populate the stream
            ByteArrayOutputStream compressedBuf = compression.compressBuffer(concatOut, mimeType);
            try {
                compressedBuf.writeTo(gzFileOut);
            } finally {
                try { gzFileOut.close();} catch (Exception e) {}
            }

            log.info("Final sizes: "+(concatOut.size()/1024)+" kb normal, "+(compressedBuf.size()/1024)+" kb compressed");
        } else {  
            // Without compression a stale .gz is removed so it is never served alongside a newer
            // plain file.
            try {
                ISCFile gzFile = new ISCFile(gzFileName);
                if (gzFile.exists()) gzFile.delete();
            } catch (Exception e) {}

            log.info("Final size: "+(concatOut.size()/1024)+" kb normal, compression disabled.");
        } 
  
        return ISCFile.canonicalizePath(assembledFileName + ((jarRequest)?".jar":""));
        
    }
  
    boolean componentsUpToDate(long lastBuilt, List components) throws Exception {

        for (int i=0; i < components.size(); i++) {
            Component component = (Component)components.get(i);
            if (!component.upToDate(lastBuilt)) return false;
        }
        return true;
    }

    List makeComponentObjects(List componentsData) throws Exception {
        List components = new ArrayList();   
        for (int i=0; i < componentsData.size(); i++) {
            
            Object componentData = componentsData.get(i);
            if (componentData instanceof String) {
                String fileName = (String)componentData;


                //wrap into a map so that instructions are picked up below
                Map instructions = new HashMap(this.assemblyData);
                if (fileName.endsWith(".xml") && this.virtualPath.endsWith(".js")) {
                    components.add(new XMLFileComponent(fileName, instructions));
                } else {
                    components.add(new FileComponent(fileName, instructions));
                }
            } else if (componentData instanceof Map) {
                Map m = (Map)componentData;
                if (m.get("jsStripping") == null) {
                    m.put("jsStripping",this.assemblyData.get("jsStripping"));
                }
                if (m.get("jsObfuscation") == null) {
                    m.put("jsObfuscation",assemblyData.get("jsObfuscation"));
                }
                components.add(makeComponent((Map)componentData));
            }
            else {
                throw new Exception("Unsupported assembled file component format"+componentData);
            }
        }
        return components;
    }

    Component makeComponent(Map componentData) throws Exception {

        String type = (String)componentData.get("type");
        if (type == null) throw new Exception("Component has no type: "+componentData);

        if (type.equals("file")) {
            String fileName = (String)componentData.get("fileName");
            if (fileName == null) {
                throw new Exception("Can't find a 'fileName' attribute on component with config block: "+DataTools.prettyPrint(componentData));
            }
            return new FileComponent(fileName, componentData);
        } else if (type.equals("jsFileList") || type.equals("jsModule")) {
            return new JSFileListComponent(componentData);
        } else if (type.equals("xmlFile")) {
            String name = (String)componentData.get("fileName");
            if (name == null) name = (String)componentData.get("name");
            return new XMLFileComponent(name, componentData);
        } else if (type.equals("datasource") || type.equals("ds")) {
            String name = (String)componentData.get("name");
            if (name == null) name = (String)componentData.get("id");
            return new DataSourceComponent(name, componentData);
        } else if (type.equals("app")) {
            String name = (String)componentData.get("name");
            if (name == null) name = (String)componentData.get("id");
            return new AppComponent(name, componentData);
        } else if (type.equals("ui")) {
            String name = (String)componentData.get("name");
            if (name == null) name = (String)componentData.get("id");
            return new UIComponent(name, componentData);
        }
            //arbitrary type - attempt to instantiate object
            Component component;
            // Any other type is taken as a class name, instantiated by reflection and given the
            // config through init().
            try {
                component = (Component)Reflection.newInstance(type);
            } catch (Exception e) {
                throw new Exception("Can't create a component of type '"+type+"', "+DataTools.getStackTrace(e));
            }
            component.init(componentData);
            return component;

        
    }

    /** Translate and, optionally, strip and obfuscate a JS file.
      * If stripped file exists already and is newer than the original file, use it
      * as-is (unless level 2 obfuscation is requested).
      */
    public Reader getStrippedFile(String fileName, Map stripConfig, boolean syntaxScan) throws Exception {

        // calculate the name of the stripped/cache file
        String strippedFileName = getStrippedFileName(fileName);
        String obfuscationLevel = (String)stripConfig.get("jsObfuscation");

        // with level 2 obfuscation the cached stripped file can't be reused
        if (strippedFileIsUpToDate(fileName) && (!"2".equals(obfuscationLevel) || !canObfuscate)) {
            return (new ISCFile(strippedFileName)).getReader(); 
        }

        if (syntaxScanComponentFiles && syntaxScan) {
            String absFileName = webRoot + '/' + fileName;
            JSSyntaxScanner ss = new JSSyntaxScanner();
            ss.scanJS(IOUtil.inputStreamToString((new ISCFile(absFileName)).getInputStream()), absFileName);
        }
        return stripJSFile(fileName, stripConfig);
    }

    boolean strippedFileIsUpToDate(String fileName) throws Exception {
        // originalFile
        ISCFile origFile = new ISCFile(webRoot + '/' + fileName);
        // strippedFile
        String strippedFileName = getStrippedFileName(fileName);
        ISCFile strippedFile = new ISCFile(strippedFileName);

        // if the original file is missing, go with the stripped file alone

        if (!origFile.exists()) {
            if (!strippedFile.exists()) {
                throw new FileNotFoundException("Neither original file '"+origFile.getPath()+
                                                "' nor stripped version '"+strippedFile.getPath()+
                                                "' is present, can't assemble file!");
            } else {
                log.debug("Producion mode: only stripped version of original file '"+origFile.getName()+"' is present");
            }  
        }

        // LASTMODIFIED CHECK
        if (strippedFile.exists() && strippedFile.lastModified() >= origFile.lastModified()) {
            return true;
        }

        return false;
    }

    // return a stripped version of the given file as a Map
    // operates like this:
    //   * load the data using getStrippedFile()
    //   * cache the Map in strippedStructCache
    //   * check that the cache is still valid next time this method is invoked
    //     for the same Map
    Map getStrippedDataMap(String fileName, Map stripConfig, boolean syntaxScan) throws Exception {
        // The parsed map is reused only while the stripped file on disk is still newer than its
        // source; otherwise the file is stripped and parsed again and the cache entry replaced.
        if (strippedStructCache.get(fileName) != null && strippedFileIsUpToDate(fileName)) {
            return (Map)strippedStructCache.get(fileName);
        } else {
            // default to jsStripping = none unless the given stripConfig says otherwise
            Map mergedStripConfig = DataTools.buildMap("jsStripping","none");
            // Values from stripConfig override the "none" default, since mapMerge copies into the
            // second map.
            mergedStripConfig = DataTools.mapMerge(stripConfig, mergedStripConfig);
            Reader reader = getStrippedFile(fileName, mergedStripConfig, syntaxScan);
            Map data = (Map)JSTranslater.instance().fromJSMap(reader);
            reader.close();
            strippedStructCache.put(fileName, data);
            return data;
        }
    }

    /**
     * Strip an individual file, write the result to the stripped file cache and return
     * a reader on the stripped code.
     *  @param fileName      File to strip
     *  @param stripConfig   Map of strip configuration data
     *  @return              Reader to stripped file
     */
    public Reader stripJSFile(String fileName, Map stripConfig) throws Exception {
        String stripType = null;
        String obfuscationLevel = null;
        boolean obfuscatePrivateIdentifiers = false;
        boolean xmlTransform = false;

        if (stripConfig.get("doXmlTransform") != null) xmlTransform = true;
        boolean doXmlTransform = xmlTransform;

        //0. DEFAULT SWITCH SETTINGS AND SETTING ASSERTIONS
        boolean stripLog = DataTools.getBoolean(stripConfig,"jsLogStripping");
        boolean rewriteAddMethods = DataTools.getBoolean(stripConfig,"rewriteAddMethods");
        boolean combineInternalMethods = DataTools.getBoolean(stripConfig,"combineInternalMethods");
        String globalsReporting = null;

        boolean captureCrashFrame = false;


        // Miscellaneous configuration to follow
        if (stripConfig != null) {
            DataTypeMap typedStripConfig = new DataTypeMap(stripConfig);
            stripType = typedStripConfig.getString("jsStripping");

            String type = typedStripConfig.getString("type");
            if (forceObfuscation && fileName.endsWith(".js") && (type == null || (!type.equals("jsFileList") && !type.equals("jsModule")))) 
                 stripType = "full";
            
            obfuscationLevel = typedStripConfig.getString("jsObfuscation");
            if (forceObfuscation && fileName.endsWith(".js") && (type == null || (!type.equals("jsFileList") && !type.equals("jsModule")))) 
                obfuscationLevel = "1";
            
            if (obfuscationLevel != null && (!canObfuscate)) {
                if (forceObfuscation) 
                    throw new Exception("This package requires obfuscation.");
                    log.warn(fileName+" requests obfuscation level "+obfuscationLevel+" - but this package is not capable of obfuscation - NOT OBFUSCATING");
                    obfuscationLevel = null;
            }

            globalsReporting = typedStripConfig.getString("jsGlobalsReporting");
            if (globalsReporting != null && (!canObfuscate)) {
                log.warn(fileName+" requests globals reporting - but this package is not capable of globals reporting - GLOBALS REPORTING OFF");
                globalsReporting = null;
            }

            captureCrashFrame = (!"prod".equals(devMode)) && typedStripConfig.getBoolean("captureCrashFrame", false);
            
            if (captureCrashFrame && (!canObfuscate)) {
                log.warn(fileName+" requests capture of crash frame reporting - but this package is not capable of capture crash frames - CAPTURE CRASH FRAME OFF");
                captureCrashFrame = false;
                
            }

            obfuscatePrivateIdentifiers = typedStripConfig.getBoolean("obfuscatePrivateIdentifiers",false);
            if (forceObfuscation) 
                obfuscatePrivateIdentifiers = true;

            if (obfuscatePrivateIdentifiers && !canObfuscate) {
                if (forceObfuscation) 
                    throw new Exception("This package requires obfuscation");
                    log.warn(fileName+" requests private identifier obfuscation - but this package is not capable of obfuscation - NOT OBFUSCATING");
                    obfuscatePrivateIdentifiers = false;

            }

        // if globals reporting or crash frame capture is requested without an obfuscation level,
        // force a minimal obfuscation level
        if ((globalsReporting != null || captureCrashFrame) && obfuscationLevel == null && !forceObfuscation) {
            obfuscationLevel = "0";
        }

            // combine needs rewriteAddMethods, private identifier obfuscation and obfuscationLevel > 0
            if (combineInternalMethods && (!rewriteAddMethods || !obfuscatePrivateIdentifiers || (obfuscationLevel == null || "0".equals(obfuscationLevel)))) {
                    combineInternalMethods = false;
                    log.warn("combineInternalMethods disabled - requires local variable obfuscation, private identifier obfuscation and rewriteAddMethods to enable");
            }

            if (sourceMode && !forceObfuscation) {
                obfuscationLevel = null;
                rewriteAddMethods = false;
                combineInternalMethods = false;
                globalsReporting=null;
                stripLog = false;
                stripType = "none";
                captureCrashFrame = false;
            }


            
        }

        List stripTokens = getStripTokens(stripConfig, fileName);

        //  Get the originalFile
        String origFileName = webRoot + '/' + fileName;
        ISCFile origFile = new ISCFile(origFileName);
        Reader reader = null;
        if  (doXmlTransform) {
            StringWriter out = new StringWriter();
            // Strip tokens are removed from the raw XML before it is converted to JS, because the
            // markers would not survive the conversion as comments.
            if (stripTokens != null && stripTokens.size() > 0) {
                reader = origFile.getReader();
                IOUtil.copyCharacterStreams(reader, out);
                String buf = doStripTokens(out.toString(), stripTokens);
                out = new StringWriter();
                XML.toJS(buf, out);
            }  else 
                XML.toJS(origFile,out);

                
            reader = new StringReader(out.toString());

        } else {
            reader = origFile.getReader();            
        }

        // by now reader points to either origFile or translated-to-JS-from-XML version of origFile
        if (stripType == null)
        {
          log.debug("jsStripping is null, returning unmodified file");
          return reader;
        }

        StringWriter bufferWriter = new StringWriter();
        IOUtil.copyCharacterStreams(reader, bufferWriter);
        reader.close();

        String buffer = bufferWriter.toString();
        log.debug("===== Processing "+origFile.getName()+" =====");


        //1. STRIP LOGGING AND DEBUGCODE

        int oldSize = buffer.length();
        long start = System.currentTimeMillis();
        
        if (stripLog) {
            buffer = obfuscator.removeLogging(buffer);
        }

        Perl5Util regex = new Perl5Util();
        // Debug blocks run from //>DEBUG to the next //<DEBUG, non-greedy and across lines, so
        // each block is removed separately.
        if (!debugMode) buffer = regex.substitute("s|//>DEBUG.*?//<DEBUG||sg", buffer);
        buffer = doStripTokens(buffer, stripTokens);
        // Back-compat blocks are removed only in full stripping and only when a backCompatDate is
        // configured.
        if ("full".equals(stripType) && backCompatDate != null) 
            buffer = stripBackCompat(buffer, backCompatDate);

        //2. OBFUSCATOR BUFFER STRIPPING
        if (obfuscator != null) buffer = obfuscator.stripJSBuffer(fileName, buffer, stripConfig, stripType);

        //3. STRIP WHITESPACE (for "basic", "full" and default with obfuscation active)

        if (stripType.equals("none") && (obfuscationLevel == null || obfuscationLevel.equals("0"))) {
            //no stripping
        } else {
            long stripStart = System.currentTimeMillis();
            buffer = stripWhitespace(buffer);
            long stripTime = System.currentTimeMillis() - stripStart;

            Logger.timing.debug("Basic strip: "+stripTime+"ms");
        }
        //4. OBFUSCATION
        if (stripType.equals("full") || (obfuscationLevel != null)) {

            if (obfuscationLevel != null) {

                int preOb = buffer.length();
            
                obfuscator.setObfuscationLevel(obfuscationLevel);
                obfuscator.setCombineInternalMethods(combineInternalMethods);
                obfuscator.setRewriteAddMethods(rewriteAddMethods);
                obfuscator.setGlobalsReporting(globalsReporting);
                obfuscator.setCaptureCrashFrame(captureCrashFrame);
                buffer = obfuscator.obfuscate(buffer, origFile.getName());
                log.debug("Obfuscated "+origFile.getName()+": "+preOb+" -> "+buffer.length());
            }
                
            buffer = regex.substitute("s#//\\!((DONT(OBFUSCATE|COMBINE))|(OBFUSCATEOK)).*$##mg", buffer);

        } 

        if (obfuscatePrivateIdentifiers) {
            int preOb = buffer.length();
            buffer = obfuscator.obfuscatePrivateIdentifiers(fileName, buffer);
            log.debug("Obfuscated private identifiers "+origFile.getName()+": "+preOb+" -> "+buffer.length());

        }

        //5. FULL
        if (stripType.equals("full")) {
            // Removes a semicolon directly before a closing brace, e.g. "a=1;}" becomes "a=1}".
            buffer = regex.substitute("s|;\\s*}|}|g",buffer); //trailing semicolon
        } else if (stripType.equals("none")) ;// don't bother            


        String deferredLoading = (String)stripConfig.get("deferredLoading");
        if ("true".equals(deferredLoading)) {
            log.warn("checking for Deferred code blocks");
            boolean codeWasDeferred = false;
            String pattern = "m|//\\!>Deferred[\\s\\r\\n](.*?)//\\!<Deferred|s";
            JSTranslater jsTrans = JSTranslater.instance();

            // Each pass replaces the first Deferred block with isc.defer("...") holding the code
            // as a JS string literal, then searches the new buffer again; the loop ends when no
            // complete block is left.
            while (regex.match(pattern, buffer)) {
                codeWasDeferred = true;
                String deferredCode = regex.group(1);
                int deferStart = regex.beginOffset(0);
                int deferEnd = regex.endOffset(0);
                buffer = buffer.substring(0,deferStart) + "isc.defer(" + jsTrans.toJS(deferredCode)+");" + buffer.substring(deferEnd);
            } 
            if (codeWasDeferred) {
                log.warn("code after deferrals:"+buffer);
            }
        }

        // remove the remaining Deferred markers
        if (stripType.equals("full")) {                       
            // Markers left without a partner, or all markers when deferral is off, are removed in
            // full mode.
            buffer = regex.substitute("s|//\\![<>]Deferred.*$||mg",buffer); 
        }

        // collapse newlines:
        // - whitespace before line breaks becomes a single newline
        // - remove line breaks before and after operators and brackets
        // - turn saved newline markers ";isc.__cr;" into "\n"
        if (stripType.equals("full")) {
           // These passes join lines around operators and brackets, so a line ending in "," or a
           // line starting with ")" is merged with its neighbour. A "+" is joined only when not
           // part of "++", so "a++\nb" keeps its line break.
           buffer = regex.substitute("s/\\s*[\\n\\r]+/\n/g", buffer);
           buffer = regex.substitute("s/[\\n\\r]+([;:.?,|&=\\])}])/$1/g", buffer);
           buffer = regex.substitute("s/([;:.?,|&=[{(])[\\n\\r]+/$1/g", buffer);
           buffer = regex.substitute("s/([^+]\\+)[\\n\\r]+/$1/g", buffer);
           buffer = regex.substitute("s/[\\n\\r]+(\\+[^+])/$1/g", buffer);
        }
        // The ";isc.__cr;" marker becomes a newline after line collapsing, so newlines that must
        // survive it can be written this way.
        buffer = regex.substitute("s/;isc\\.__cr;/\n/g", buffer);

        long totalTime = System.currentTimeMillis() - start;
        log.info("Stripped "+origFile.getName()+": "+oldSize+" -> "+buffer.length()+" ("+
                    ((debugMode)? "keepDebug": "stripDebug")+", "+stripType+
                    ((stripLog)? ", stripLog": "")+
                    ((obfuscatePrivateIdentifiers)? ", obfuscatePrivateIdents" : "")+
                    ") Total time: "+totalTime+"ms");
        

        // The result is cached as a stripped file, which strippedFileIsUpToDate compares with the
        // source on the next request.
        String strippedFileName = getStrippedFileName(fileName);
        Writer out = (new ISCFile(strippedFileName)).getWriter();
        out.write(buffer);
        out.flush();

        out.close();


        return new StringReader(buffer);
    } 

/**
 * Removes spaces/TABs, <br>and multiple occurences of newlines/<CR>/<EOL> markers<br><br>Respects StringLiteral
 * and RegEx Literal syntax. <br>Does not strip anything within single- or double quotes, nor between slashes used
 * for RegEx literals. <br>Requires a given buffer to be syntactically correct.
 */
    public String stripWhitespace(String buffer) throws Exception
    {
        StringBuffer out = new StringBuffer(buffer.length());
        int pos = 0;
        final int TT_EOL = -1;
        final int TT_COMMENT = -2;
        final int TT_STRING = -3;
        final int TT_NUMBER = -4;
        final int TT_WORD = -5;
        final int TT_REGEX = -6;
        int lastToken = TT_EOL;
        int lastQuote = 0;
        boolean stringPlus = false;
        while (pos < buffer.length())
          {
            // if last token was not plus, then this plus isn't eligible for string concat optimization
            if (lastToken != '+') stringPlus = false;
            char theChar = buffer.charAt(pos);
            switch(theChar)
              {
                case ' ':
                case '\t':
                   pos++;
                   break;
                case '\r':
                case '\n':
                   if (lastToken != TT_EOL)
                       out.append('\n');
                   pos++;
                   lastToken = TT_EOL;
                   break;
                case '"':
                case '\'':
                   int end = matchString(buffer, pos); // pos measured to first quote, end to last+1
                   if (stringPlus && theChar == lastQuote) {
                     // A string that directly follows a "+" after a string with the same quote is
                     // merged into it: the last two output chars (the closing quote and "+") are
                     // dropped and the new literal is appended without its opening quote, so
                     // 'ab'+'cd' becomes 'abcd'. Whitespace between them was already skipped, so
                     // those two chars are exactly quote and plus.
                     out.setLength(out.length() - 2);
                     out.append(buffer.substring(pos+1, end));
                   } else {
                     out.append(buffer.substring(pos, end));
                   }
                   stringPlus = false;
                   pos = end;
                   lastToken = TT_STRING;
                   lastQuote = theChar;
                   break;
                case '+':
                   // string concatenation, may be merged (only if the previous token was a string)
                   if (lastToken == TT_STRING) stringPlus = true;
                   // fall-through to append
                default:
                  if (theChar == '/')
                  {
                    // This looks at pos + 1 without a bounds check, so a buffer that ends with a
                    // single "/" throws StringIndexOutOfBoundsException.
                    if (buffer.charAt(pos + 1) == '/')
                    {
                      end = findEOL(buffer, pos + 2);
                      // keep //! marker lines that are processed later
                      if (buffer.charAt(pos + 2) == '!' && end > pos + 5) {
                         String restOfLine = buffer.substring(pos + 4, end);
                         if (restOfLine.startsWith("Deferred") ||
                             restOfLine.startsWith("ONTOBFUSCATE") ||
                             restOfLine.startsWith("ONTCOMBINE") ||
                             restOfLine.startsWith("BFUSCATEOK")) 
                        {
                          out.append(buffer.substring(pos, end));
                          out.append('\n');
                          // pos stops on the line break, which the next iteration turns into at
                          // most one newline since lastToken is already TT_EOL.
                          pos = end; // will point at the \n at the end of the line, strip that next in the loop
                          lastToken = TT_EOL;
                          break;
                        }
                      }
                      if (lastToken != TT_EOL) 
                        out.append('\n');
                      pos = end;
                      lastToken = TT_EOL;
                      break;
                    }
                    else if (buffer.charAt(pos + 1) == '*')
                    {
                      // An unterminated block comment runs to the end of the input.
                      end = buffer.indexOf("*/", pos + 2);
                      end = end == -1 ? buffer.length() : end + 2;
                      pos = end;
                      break;
                    }
                    else if (lastToken == TT_WORD || lastToken == TT_NUMBER || lastToken == ')' || lastToken == ']')
                    {
                      // must be a divide operator, not a regex
                      out.append(theChar);
                      pos++;
                      break;
                    }
                    else 
                      {
                      // assume it's a regex and parse
                      end = matchString(buffer, pos);
                      out.append(buffer.substring(pos, end));
                      log.debug("Skipped regex: "+buffer.substring(pos, end));
                      pos = end;
                      lastToken = TT_REGEX;
                      break;
                    }

                  }
                  else if ('0' <= theChar && '9' >= theChar)
                  {
                    // keep a space between a word and a following digit
                    if (lastToken == TT_WORD) out.append(' ');
                    out.append(theChar);
                    lastToken = TT_NUMBER;
                    pos++;
                  }
                  else if (Character.isJavaIdentifierStart(theChar))
                  {
                    String id = grabIdentifier(buffer, pos);
                    // Always keep one space when two words are adjacent.
                    if (lastToken == TT_WORD) out.append(" ");
                    lastToken = TT_WORD;
                    out.append(id);
                    pos += id.length();
                  }
                  else
                  {
                    out.append(theChar);
                    // Punctuation is recorded by its own char value; token types are negative so
                    // they never collide with a char such as '+' or ')'.
                    lastToken = theChar;
                    pos++;
                  }
              }
          }
        return out.toString();
    }
    /** Return a subset of file names containing only files newer than
      * a given timeStamp.  Missing files are logged and ignored.
      * @param timestamp long timestamp as returned from System.currentTimeMillis() or File.lastModifed()
      * @param files List of String filenames
      * @return names of files newer than timeStamp in order
      * @throws IOException
      */
    public static List filesNewerThan(long timestamp, List files) 
        throws IOException 
    {
        List newerFiles = new ArrayList();

        for (Iterator e = files.iterator(); e.hasNext(); )
        {
            String fileName = (String)e.next();
            ISCFile checkFile = new ISCFile(fileName);
            if (!checkFile.exists()) {
               log.warning("filesNewerThan(): file "+fileName+" doesn't exist, ignoring"); 
               continue;
            }
            if (checkFile.lastModified() > timestamp) {
                newerFiles.add(fileName);
            }
        }
        return newerFiles;
    }
  
    /** Returns the name of the stripped version of a file */
    public String getStrippedFileName(String fileName) throws Exception {    
        ISCFile file = new ISCFile(getCacheDir() + "/stripped/"+fileName);
        ISCFile parentDir = new ISCFile(file.getParent());
        if (!parentDir.isDirectory()) parentDir.mkdirs();

        return file.getPath(); 
    }

    /** get list of tokens to strip
      * Combines fileAssembly.stripTokenDefaults, the stripTokens of the stripConfig, devStripTokens and prodStripTokens
      */
    private final List getStripTokens(Map stripConfig, String fileName) throws Exception{
        List stripTokens = new ArrayList();
        //First copy by value from default stripTokens
        stripTokens.addAll(stripTokenDefaults);        
        Object obj = stripConfig.get("stripTokens");
        if (obj != null) {
            if (obj instanceof List) {
                stripTokens.addAll((List)obj);
            } else if (obj instanceof Map) {
                DataTypeMap stripTokenConfig = new DataTypeMap((Map)obj);
                for (Iterator i = stripTokenConfig.keySet().iterator(); i.hasNext(); ) {
                    String token = (String)i.next();
                    Boolean includeToken = stripTokenConfig.getBoolean(token);
                    
                    if (includeToken == null) 
                        throw new Exception("Unrecognized value '"+stripTokenConfig.get(token).toString()+"' for stripToken '"+
                            token+"' in stripConfig for filename: "+fileName);
                    else if (includeToken.booleanValue()) 
                        stripTokens.add(token);
                    else 
                        stripTokens.remove(token);
                }
            } else {
                throw new Exception("Unsupported stripTokens type: "+obj.getClass().getName()+
                                    " in stripConfig for filename: "+fileName);
            }
        }

        stripTokens.addAll(devStripTokens);
        stripTokens.addAll(prodStripTokens);
        return stripTokens;
    }

    public static String doStripTokens(String buffer, List stripTokens) throws Exception {
        Perl5Util regex = new Perl5Util();

        if (stripTokens != null) {
            for (Iterator i=stripTokens.iterator(); i.hasNext(); ) {
                String token = (String)i.next();
                // Each token removes blocks from //>TOKEN to //<TOKEN; the opening marker must be
                // followed by whitespace, so "//>DEBUGX" does not match token "DEBUG".
                buffer = regex.substitute("s|//>"+token+"[\\s\\r\\n](.*?)//<"+token+"||sg", buffer);
            }
        }
         return buffer;
      }

    public static String stripBackCompat(String buffer, Date backCompatDate) throws Exception  {
        if (backCompatDate == null) return buffer;
        Perl5Util regex = new Perl5Util();
        Writer out = new StringWriter();
        String token;

        // Every //>!BackCompat marker is examined; a block is removed only when its date is
        // strictly before backCompatDate. A missing or unparseable date keeps the block and its
        // marker.
        while (regex.match("m|//>!BackCompat\\s+([\\d\\.]+)?|", buffer)) {
            out.write(regex.preMatch());
            boolean doStrip = true;
            if (regex.group(1) == null) {
                log.warn("No date provided for BackCompat token");
                doStrip = false;
            } else {
                try {
                    Date parsedDate = sdf.parse(regex.group(1));
                    // Example: with backCompatDate 2010.01.01, a block marked 2009.06.01 is
                    // removed and one marked 2010.01.01 is kept.
                    if (backCompatDate.compareTo(parsedDate) <= 0) doStrip = false;
                } catch (ParseException e) {
                    log.warn("Invalid date provided for BackCompat token");
                    doStrip = false;
                }
            }
            token = regex.group(0);
            buffer = regex.postMatch();
            if (doStrip) {
                // The removed block extends to the next closing marker; without one the opening
                // marker is put back and the rest of the buffer stays untouched.
                if (regex.match("m|//<!BackCompat|", buffer)) {
                    buffer = regex.postMatch();
                } else {
                    log.warn("Closing tag not found for BackCompat token");
                    out.write(token);
                }
            } else out.write(token);
            
        }
        out.write(buffer);

        return out.toString();
     }


    
    /** Utility routines */



    /** Return the matching end point of a String literal.  The string is assumed to begin
      * at the pos index and is assumed to be single- or double- quoted.  Escaped quotes (\" or \'
      * are ignored
      */
    public static int matchString(String text, int startPos) {
        char quoteChar = text.charAt(startPos++);
        for (; startPos < text.length(); startPos++)  {
            char theChar = text.charAt(startPos);
            if (theChar == quoteChar) return startPos + 1;
            // A backslash skips the next char, so escaped quotes do not end the literal; an
            // unterminated literal runs to the end of the text.
            if (theChar == '\\') startPos++; //skip escaped char
        }
        return text.length();
    }
    
            
                
    /** Find the next start of a String literal (single- or double-quote) */
    public static int findStringStart(String text, int pos) {
        int singleIndex = text.indexOf('\'', pos); 
        int doubleIndex = text.indexOf('\"', pos); 
        // A missing quote counts as the last index, so the result is text.length() - 1 when
        // neither quote occurs, not -1.
        if (singleIndex == -1) singleIndex = text.length() - 1;
        if (doubleIndex == -1) doubleIndex = text.length() - 1;
        return Math.min(singleIndex, doubleIndex);
    }
    
    /** 
      * Accept a String (or Identifier) - return the character index
      * in the original String of the character AFTER the expression
      * (the expression ends in a semicolon or comma).
      * Begin matching from pos.
      * Ignores comments and StringLiterals.
      */
    public static int matchExpression(String text, int startPos) {      
        
        while (startPos < text.length()) {
            startPos = skipStringsAndComments(text, startPos);
            // Returns -1 when the text ends inside a string or comment before any ";" or ",".
            if (startPos >= text.length()) return -1;
            char theChar = text.charAt(startPos);
            switch (theChar) {

                case '(' :  startPos =  matchNested(text, startPos, '(', ')'); break;
                case '{' :  startPos = matchNested(text, startPos, '{', '}'); break;
                case '[' :  startPos = matchNested(text, startPos, '[', ']'); break;


                case ';' :  
                // Only a top-level ";" or "," ends the expression; those inside brackets are
                // skipped by matchNested.
                case ',' :  return startPos + 1;

                default: startPos++;
            }
        }
        // Reaching the end without a separator returns text.length(); an unclosed bracket makes
        // matchNested return -1, which ends the loop and is returned.
        return startPos;  
    }


  /**
    * Use for matching like parentheses and braces, handles nesting  of the
    * char pairs and ignores comments and StringLiterals
    * @param startPos index into script where matching starts (before or at
    * parenthesis)
    * @param matchStart counted char (for instance, '(')
    * @param matchEnd char counter to matchStart (for instance, ')')
    * @return index after the matching closing char or -1 if none is found
    */
  public static int matchNested(String text, int startPos, char matchStart, char matchEnd)  {
      int matchCount = 0;
      while (startPos < text.length()) {
    
      startPos = skipStringsAndComments(text, startPos);
      if (startPos >= text.length()) return -1;
      char theChar = text.charAt(startPos++);
      if (theChar == matchEnd) 
        { 
            // The count goes up on each opener and the match ends when it returns to zero. A
            // closer seen before any opener drops the count below zero and stops that from
            // happening.
            if (--matchCount == 0)
        	return startPos; }
      else if (theChar == matchStart) ++matchCount;
      }
      
      return -1; // didn't close
  }


    /** Return the index of the first non-whitespace character before a given index, or -1 if none */
    public static int matchWhiteSpaceBefore(String text, int pos) {
        for (int i=pos -1; i >= 0; i--) {
            char theChar = text.charAt(i);
            if (" \t\r\n".indexOf(theChar) == -1) return i;
        }
        return -1;
    }

    /** Return the index of the first non-whitespace character at or after a given index, or -1 if none */
    public static int matchWhiteSpaceAfter(String text, int pos) {
        for (int i=pos; i < text.length(); i++) {
            char theChar = text.charAt(i);
            if (" \t\r\n".indexOf(theChar) == -1) return i;
        }
        return -1;
    }


    /** Determine if a line is meaningful or just in a comment or string.  Does not attempt
      * to understand regular expressions or an odd number of quotes/string literals or
      * other fine grain level details.  Must be currently on the line.
      */
  public static boolean indexIsActiveCode(String text, int index) {
    int lineStart = findLastEOL(text, index);
    int eol = findEOL(text, index);

    int currentPos = lineStart;

    while (currentPos < eol ) {
      // Reaching index while stepping through code means it is active; jumping past it means it
      // lies inside a string or comment.
      if (currentPos == index) return true;
      int newPos = skipStringsAndComments(text, currentPos);
      if (newPos > currentPos) {
        currentPos = newPos;
        if (currentPos > index) return false; // inside non-code
      } else {
        ++currentPos;
      }
    }
    // shouldn't get here
    log.warn("error in indexIsActiveCode");
    return true;
    }

    /** Returns the index of the first occurance of the Identifier in the passed in text
      * starting from startPos.  Ignores the case where the match is actually part of a longer
      * identifier.
      * @param identifier String identifer to match
      * @param text block of JavaScript text
      * @param startPos index to begin search at
      * @return index of first matching identifier at or after startPos
      */

    public static int findIdentifier(String identifier, String text, int startPos) throws Exception {
        int currentPos = startPos;

        while (currentPos < text.length()) {
            int candidateIndex = text.indexOf(identifier, currentPos);
            // no candidate to match
            if (candidateIndex == -1) { return -1; }

            // skip block comments between currentPos and the candidate
            while(true) {
                if (currentPos >= candidateIndex) {
                    break;
                }

                String textBeforeCandidate = text.substring(currentPos,candidateIndex);
                int j = textBeforeCandidate.indexOf("/*");
                if (j == -1) break;
                boolean indexActive = indexIsActiveCode(textBeforeCandidate,j);
                if (indexActive) {
                    if (log.isDebugEnabled()) log.debug("found block comment start, line is: " + lineAroundIndex(textBeforeCandidate, j));

                    // set currentPos to end of the block comment
                    currentPos = skipStringsAndComments(text, currentPos + j);
                    if (currentPos >= text.length()) return -1;

                } else {
                    if (log.isDebugEnabled()) log.debug("ignoring block comment start within string, line is: " + lineAroundIndex(textBeforeCandidate,j));
                    currentPos = currentPos + j + 2; // skip past it
                }
            }

            // the candidate is not inside a block comment - scan its line for whole identifiers
            if (currentPos <= candidateIndex) {
                // The candidate's line is rescanned from its start (not before startPos) so only
                // whole identifiers outside strings count; "foo" inside "foobar" is skipped.
                int eol = findLastEOL(text, candidateIndex);
                currentPos = Math.max(eol, startPos);
                eol = findEOL(text, candidateIndex);
                // If the line holds no exact match, currentPos ends at or after the line end and
                // the outer loop searches again from there.
                while (currentPos < eol) {
                    currentPos = findNextIdentifierStart(text, currentPos);
                    if (currentPos == -1) return -1;
                    String candidate = grabIdentifier(text, currentPos);
                    if (candidate.equals(identifier)) return currentPos;
                    currentPos += candidate.length();

                }
            }
        }
        return -1;
      }

    /** Return the start of the next identifier, skipping strings and comments */
    public static int findNextIdentifierStart(String text, int startPos) {
        char theChar;
        while (startPos < text.length()) {
            startPos = skipStringsAndComments(text, startPos);
            if (startPos >= text.length()) return -1;
            theChar = text.charAt(startPos);
            if (JSTranslater.isJSIdentifierStart(theChar)) return startPos;
            else ++startPos;
        }
        return -1;
    }

     /** Grab an identifier at a position identified by startPos.  startPos must point at
       * the start of an Identifier
       * @param text block of javascript to scan
       * @param startPos index of first character of the identifier
       * @return identifier found
       */
    public static String grabIdentifier(String text, int startPos) throws Exception {
        char theChar = text.charAt(startPos);
        if (!JSTranslater.isJSIdentifierStart(theChar)) {
            throw new Exception("not at the start of an identifier");
        }
        int endPos = startPos;
        while (++endPos < text.length()) {
            theChar = text.charAt(endPos);
            if (!JSTranslater.isJSIdentifierPart(theChar)) break;
        }
        return text.substring(startPos, endPos);
      }


    /** Grab an identifier ending at startPos.  This is useful for instance
      * if you find an identifier, call matchWhiteSpaceBefore(), and then discover if the "ending"
      * character is something like ">"
      */
    static String grabIdentifierBefore(String text, int startPos) throws Exception {
        char theChar = text.charAt(startPos);
        if (!Character.isJavaIdentifierPart(theChar)) {
            throw new Exception("not on a legal identifier char");
        }
        int endPos = startPos;
        // Scans left from startPos and returns the run of identifier chars ending at startPos,
        // e.g. "a.bc" at index 3 gives "bc".
        while (endPos-- > 0) {
            theChar = text.charAt(endPos);
            if (!Character.isJavaIdentifierPart(theChar)) break;
        }
        return text.substring(endPos + 1, startPos + 1);
    }

    /** Skip over String literals, regex literals and comments, returning the index of the
      * next active code character, or the end of the text.
      */
    static int skipStringsAndComments(String text, int startPos) {
        while (startPos < text.length()) {
            char c = text.charAt(startPos);
            int end;
            switch (c) {
            case '\'': case '\"':
                end = matchString(text, startPos);
                startPos = end;
                break;
            case '/' :
                // Reads startPos + 1 without a bounds check, so text ending in a single "/"
                // throws.
                if (text.charAt(startPos+1) == '/') {
                    // line comment - consume to EOL
                    end = findEOL(text, startPos+2);
                    startPos = end;
                    break;
                } else if (text.charAt(startPos+1) == '*') {
                    int closeComment = text.indexOf("*/", startPos + 2);
                    if (closeComment == -1) {
                        log.warn("unterminated block comment, starting in line: " + lineAroundIndex(text, startPos));
                        // no terminator = the rest of the script is a comment
                        return text.length();
                    }

                    end = closeComment + 2;
                    startPos = end;
                    break;
                } else {
                    // look left to tell a division from a regex literal
                    int lastToken = matchWhiteSpaceBefore(text, startPos);

                    // an identifier or a close paren before the slash means a divide expression, e.g. a/b or (a.b)/c
                    if (lastToken != -1 && (Character.isJavaIdentifierPart(text.charAt(lastToken)) || text.charAt(lastToken) == ')')) {
                        return startPos;
                    }

                    // otherwise, treat it as a regex literal
                    end = matchString(text, startPos); // match string will also work for a regex match
                    startPos = end;
                }
                break;
            default:
                // not a string or comment, done
                return startPos;
            }
        }
        return startPos; // it ended in a string or comment, so return the end of the string or comment
    }


    /** Find end of current line - returns index of CR or EOL
      */
    public static int findEOL(String text, int startPos) {
        int pos = startPos;
        while( pos < text.length()) {
            char theChar = text.charAt(pos);
            if (theChar == '\r' || theChar == '\n') return pos;
            ++pos;
        }
        return pos;
    }

    /** Find the last Carriage return or EOL at or before a given index, or 0 if none */
    public static int findLastEOL(String text, int startPos) {
        int pos=startPos;
        while (pos >= 0) {
            char theChar = text.charAt(pos);
            if (theChar == '\r' || theChar == '\n') return pos;
            --pos;
        }
        // Returns 0 both when no line break exists and when it is at index 0, so callers cannot
        // tell these apart.
        return 0;
    }

    public static String lineAroundIndex(String text, int index) {
        return text.substring(findLastEOL(text, index), findEOL(text, index));
    }

    public static String lineBeforeIndex(String text, int index) {
        return text.substring(findLastEOL(text, index), index);
    }


    static int matchInCode(String pattern, String script) throws Exception {
        return matchInCode(pattern, script, 0);
    }

    /** test a regular expression against some JS code, but only match expressions that occur outside
      * of string literals and comments
      */
    static int matchInCode(String pattern, String text, int startPos) throws Exception {
        Perl5Util regex = new Perl5Util();
        while (startPos < text.length()) {
            String matchType = null;
            int lineCommentEnd=0;
            // nothing will start later than text.length() - 1
            int earliestMatch = text.length() - 1;
            // Finds the earliest string, line comment or block comment start and tests the pattern
            // only on the code before it, then jumps past that string or comment and repeats.
            if (regex.match("m|['\"]|", text.substring(startPos)) ) {
                if (startPos + regex.beginOffset(0) < earliestMatch) {
                    earliestMatch = startPos + regex.beginOffset(0);
                    matchType = "STRING_START";
                }
            }
            
            if (regex.match("m|//[^\\r\\n]*|", text.substring(startPos))) {
                // adjust start to *beyond* line comment, or we'll end up in an infinite loop
                lineCommentEnd= startPos + regex.endOffset(0);
                if (startPos + regex.beginOffset(0) < earliestMatch) {
                    earliestMatch = startPos + regex.beginOffset(0);
                    matchType = "LINE_COMMENT";
                }
            }

            if (regex.match("m|/\\*|", text.substring(startPos))) {
                if (startPos + regex.beginOffset(0) < earliestMatch) {
                    earliestMatch = startPos + regex.beginOffset(0);
                    matchType = "BLOCK_COMMENT";
                }
            }
            if (regex.match(pattern, text.substring(startPos, earliestMatch) )) {
                return startPos + regex.beginOffset(0);
            }
            if (earliestMatch == text.length()) return -1;
            // matchType stays null if nothing was found at all.
            if (matchType.equals("STRING_START")) {
                startPos = matchString(text, earliestMatch);
            } else if (matchType.equals("LINE_COMMENT")) {
                startPos = lineCommentEnd;
            } else if (matchType.equals("BLOCK_COMMENT")) {
                int blockCommentEnd = text.indexOf("*/", earliestMatch + 2);
                if (blockCommentEnd == -1) return -1;
                startPos = blockCommentEnd + 2;
            }
        }        
        return -1;
    }

  public void generateIdentifierStats() throws Exception {
      String virtualPath = "/isomorphic/system/Isomorphic_SmartClient.js";
      // clear the cache so the file gets rebuilt
      ISCSystem.execute("clearAssemblyCache").waitFor();

      Map assemblyData = getAssemblyData(virtualPath);
      List components = (List)assemblyData.get("components");
      for (Iterator i = components.iterator(); i.hasNext();) {
          Map component = (Map)i.next();
          if ("isomorphic/system/Isomorphic_SmartClient.js".equals(component.get("fileName"))) {
              component.put("obfuscatePrivateIdentifiers","true");
              component.put("jsObfuscation","1");
          }
      }
      configure(virtualPath, assemblyData, true);
      if (obfuscator != null) obfuscator.setReportPrivateIdentifierStats(true);
      log.warn(assemble());
  }



    class FileComponent implements Component {
        protected String fileName;
        protected Map componentData;

        public void init(Map componentData) throws Exception {
        }

        FileComponent(String fileName, Map componentData) throws Exception {
            // A leading "/" is removed so the name can be joined to webRoot and the stripped cache
            // dir.
            if (fileName.startsWith("/")) fileName = fileName.substring(1);
            this.fileName = fileName;
            this.componentData = componentData;
        }

       

        public boolean upToDate(long timestamp)  throws Exception{
            boolean stale = false;

            ISCFile theFile = new ISCFile(webRoot + '/' + fileName);
            // A missing file has lastModified 0, so it never makes the component stale.
            if (theFile.lastModified() > timestamp) stale = true;

            return !stale;
        }
        
        public Object getOutput() throws Exception {

            return getStrippedFile(fileName, componentData, true);
            
        }
    }

    // a jsFileList names a file on disk holding the list of files to strip and
    // aggregate; remember whether that list had to be reloaded
    class JSFileListComponent implements Component {
        List files;
        DataTypeMap componentData;
        String moduleName;
        boolean reloadedList;
        void loadJSFileList () throws Exception {
            String fileName = (String)componentData.get("fileName");
            moduleName = (String)componentData.get("moduleName");

            // derive the module name from the file name if not given
            if (moduleName == null) {
                // A module name is derived from the file name, e.g. "system/ISC_Core.js" gives
                // "Core".
                moduleName = fileName;
                if (moduleName.indexOf("/") != -1) moduleName  = moduleName.substring(moduleName.lastIndexOf("/")+ 1);
                if (moduleName.indexOf(".") != -1) moduleName = moduleName.substring(0, moduleName.indexOf("."));
                if (moduleName.startsWith("ISC_")) moduleName = moduleName.substring(4);
            }
            // The list file is reloaded when its stripped copy is stale; the flag makes the next
            // upToDate return false once so the assembled file is rebuilt.
            if (!strippedFileIsUpToDate(fileName)) {
                reloadedList = true;
                log.info("Reloading list of component files for: " + fileName);
            }
            Map stripConfig = DataTools.buildMap("stripTokens", componentData.get("stripTokens"));
            stripConfig.put("type","jsFileList"); 
            // no syntax scan for the list file itself
            Map fileListData = getStrippedDataMap(fileName, stripConfig, false);
            List fileNameList = (List)fileListData.get((String)componentData.get("variable"));

            log.debug("File "+ fileName + " contained list of "+fileNameList.size()+" component files");

            //remove explicitly excluded files
            List excludeFiles = (List)componentData.get("excludeFiles");
            
            if (excludeFiles != null) {
                for (Iterator i = excludeFiles.iterator(); i.hasNext(); ) {
                    String excludeFile = (String)i.next();
                    if (!fileNameList.remove(excludeFile)) {
                        log.warn("File list in "+fileName+ " doesn't contain explicitly excluded file: "+excludeFile);                       
                    } else {
                        log.info("File: "+excludeFile+" explicitly excluded.");
                    }
                }
            }

            // each listed file inherits this component's config, merged with its own entry config
            String basePath = (String)componentData.get("basePath");
            List fileComponents = new ArrayList();
            for (Iterator e = fileNameList.iterator(); e.hasNext(); ) {
                String path;
                Map config;
                Object entry = e.next();
                if (entry instanceof String) {
                    // basePath is prefixed as is and may be null, which yields "null" in the path;
                    // names with no dot get ".js".
                    path = basePath+(String)entry;    
                    config = DataTools.mapMerge(componentData, new HashMap());
                } else {
                    Map fileConfig = (Map)entry;
                    path = basePath+(String)fileConfig.get("path");
                    Map baseConfigCopy = DataTools.mapMerge(componentData, new HashMap());
                    config = DataTools.mapMerge(fileConfig, baseConfigCopy);
                }

                if (path.indexOf(".") == -1 ) path += ".js";

                if (path.endsWith(".xml")) config.put("doXmlTransform", new Boolean(true));    
                    
                config.put("type","file");
                
                fileComponents.add(new FileComponent(path, config));
            }
            this.files = fileComponents;
        }

        public void init(Map componentData) throws Exception {
            }

        /**
         * The reload flag is cleared after reporting stale once; later checks compare each listed
         * file.
         */
        public boolean upToDate(long lastBuilt) throws Exception {
            // if we just reloaded the list, it counts as being "not up to date"
            if (reloadedList) {
                reloadedList = false;
                return false;
            }
            for (int i=0; i < files.size(); i++) {
                    Component component = (Component)files.get(i);
                    if (!component.upToDate(lastBuilt)) return false;
                }
                return true;
        }

        public Object getOutput() throws Exception {
            long start = System.currentTimeMillis();
            List outputs = new ArrayList();
            boolean isCore = "Core".equals(moduleName);
            boolean isFileLoader = "FileLoader".equals(moduleName);
            boolean isHistory = "History".equals(moduleName);
            boolean asString = false;
            if (!devMode.equals("prod") ) {
                asString = DataTools.getBoolean(this.componentData,"outputAsString");
            }
            boolean outputAsString = asString;
            String tsCode = "(isc.timestamp?isc.timestamp():new Date().getTime())";
            String moduleLoadStart = "isc._moduleStart=isc._"+moduleName+"_start="+tsCode+";";
            moduleLoadStart += "if(isc._moduleEnd&&(!isc.Log||(isc.Log && isc.Log.logIsDebugEnabled('loadTime')))){";
            moduleLoadStart += "isc._pTM={ message:'"+moduleName+" load/parse time: '" +
                                " + (isc._moduleStart-isc._moduleEnd) + 'ms', category:'loadTime'};\n";
            //If isc.Log is available use logDebug directly
            moduleLoadStart += "if(isc.Log && isc.Log.logDebug)isc.Log.logDebug(isc._pTM.message,'loadTime')\n"; 
            //Otherwise pre-log it until the log is available
            moduleLoadStart += "else if(isc._preLog)isc._preLog[isc._preLog.length]=isc._pTM\n";
            moduleLoadStart += "else isc._preLog=[isc._pTM]}";

            String moduleLoadEnd = "isc._moduleEnd=isc._"+moduleName+"_end="+tsCode+";";
            moduleLoadEnd += "if(isc.Log&&isc.Log.logIsInfoEnabled('loadTime'))";
            moduleLoadEnd += "isc.Log.logInfo('"+moduleName+" module init time: ' + (isc._moduleEnd-isc._moduleStart) + 'ms','loadTime');";


            // Core, FileLoader and History create window.isc themselves; other modules load only
            // when Core is already present.
            if (isCore || isFileLoader || isHistory) outputs.add("var isc = window.isc ? window.isc : {};");
               
           String coreDefined = (!isCore && !isFileLoader && !isHistory) ? "&&window.isc.module_Core" : "";
            // The module body is guarded by isc.module_<name> so a second load only logs a
            // warning.
            outputs.add("if(window.isc"+coreDefined+"&&!window.isc.module_"+moduleName+"){isc.module_"+moduleName+"=1;");
            outputs.add(moduleLoadStart);
            if (outputAsString && !isFileLoader && !isHistory) {
                // output each component file as string literals wrapped in eval calls;
                // Core files before Object.js use plain eval, the rest go through isc.doEval
                boolean seenObjectJS = false;
                for (int i=0; i < files.size(); i++) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    Component component = (Component)files.get(i);
                    IOUtil.addOutput(os,component.getOutput());
                    IOUtil.addOutput(os,"\n");
                    // split the code into chunks on "isc.evalBoundary;" markers
                    String code = os.toString();
                    // Each file is split on "isc.evalBoundary;" and every chunk becomes a separate
                    // eval of a string literal.
                    List chunks = Arrays.asList(code.split("isc\\.evalBoundary;"));
                    String longestChunk = null;
                    long longestChunkLength = 0;
                    // for each chunk, convert it into a string literal and add it
                    for (Iterator c = chunks.iterator(); c.hasNext(); ) {
                        String chunk = (String)c.next();
                        // STATS
                        if (chunk.length() > longestChunkLength) {
                            longestChunk = chunk;
                            longestChunkLength = chunk.length();
                        }
                        String chunkAsString = JSTranslater.instance().toJS(chunk);
                        // in devenv, continue the string literal on a new line after each newline escape
                        if (config.getBoolean("devenv", false))
                            chunkAsString = chunkAsString.replaceAll("([^\\\\])(\\\\n)+", "$1\\\\n\\\\\n");

                        // Core chunks before Object.js use plain eval since isc.doEval is not yet
                        // defined; the flag is set after that file's chunks are added.
                        if (isCore && !seenObjectJS) {
                            outputs.add("eval(");
                            outputs.add(chunkAsString);
                            outputs.add(");\n");
                        } else {
                                outputs.add("eval(isc.doEval(");
                                outputs.add(chunkAsString);
                                outputs.add("));\n");
                        }
                    }
                    if (component instanceof FileComponent && ((FileComponent)component).fileName.endsWith("/Object.js"))
                        seenObjectJS = true;
                }
                outputs.add("isc.finalEval();");
            } else {
                // not asString mode: just add the output of each component
                for (int i=0; i < files.size(); i++) {
                    Component component = (Component)files.get(i);
                    outputs.add(component.getOutput());
                }
            }
            outputs.add(moduleLoadEnd);
            outputs.add("}else{if(window.isc && isc.Log && isc.Log.logWarn)isc.Log.logWarn(\"Duplicate load of module '"+moduleName+"'.\");}");

            long time = System.currentTimeMillis() - start;
            Logger.timing.debug("Total "+moduleName+" preparation time: "+time);
            if (obfuscator != null) {
                log.debug("Short identifiers found during obfuscation: "+obfuscator.getShortIdentifiers().keySet());
            }
            return outputs;
        }

        private final void initDefaults() {
            reloadedList = false;
        }

        JSFileListComponent(Map componentData) throws Exception {
            initDefaults();
            this.componentData = new DataTypeMap(componentData);
            loadJSFileList();
        }
    }

    class DataSourceComponent extends XMLFileComponent {
        DataSourceComponent(String name, Map componentData) throws Exception {
            super(fileNameForType("ds", name), componentData);
        }
    }

    class XMLFileComponent extends FileComponent {
        XMLFileComponent(String fileName, Map componentData) throws Exception {
            super(fileName, componentData);
            // XML components always set doXmlTransform, which changes the passed config map for
            // any other user.
            componentData.put("doXmlTransform", new Boolean(true));
        }
    }
    
    class AppComponent extends XMLFileComponent {
        AppComponent(String name, Map componentData) throws Exception {
            super(fileNameForType("app", name), componentData);
        }
    }

    class UIComponent extends XMLFileComponent {
        UIComponent(String name, Map componentData) throws Exception {
            super(fileNameForType("ui", name), componentData);
        }
    }


    public void addConfigFile(String configFile) {
        if (configFiles == null) configFiles = new ArrayList();
        configFiles.add(configFile);
    }



    public static void main(String args[]) throws Exception {
        CommandLineParser parser = new PosixParser();
        String cmdLineSyntax = "FileAssembler [options]";
        Options options = new Options();
        
        options.addOption("h", "help", false, "Show usage message and exit");
        OptionBuilder.withLongOpt("config");
        OptionBuilder.withDescription("Use configuration file (default is $webRoot/fileAssembly.xml). You may specify more than one config file - in that case the configs will be merged (last config wins for URI conflicts).");
        OptionBuilder.hasArgs();
        OptionBuilder.withArgName("file");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('c'));

        OptionBuilder.withLongOpt("webRoot");
        OptionBuilder.withDescription("webRoot directory (default is defined in config) - the webRoot dir is used as the base dir for relative file reference in the fileAssembly config");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create('w'));


        OptionBuilder.withLongOpt("outputDir");
        OptionBuilder.withDescription("output directory (default is $webRoot/isomorphicCache");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("dir");        
        options.addOption(OptionBuilder.create('o'));
        
        if (devenv) {
            options.addOption("d", "debug", false, "Include debug code (default is false).");
            options.addOption("n", "nodebug", false, "Do not include debug code (default is true),");
            options.addOption("f", "forceObfuscation", false, "Force obfuscation of component files.");
            options.addOption("x", "sourceMode", false, "Source mode - no obfuscation, or transforms, just token stripping.");
            
            OptionBuilder.withLongOpt("stripTokens");
            OptionBuilder.withDescription("comma-separated (with no whitespaces) list of tokens to strip (defaults to config property fileAssembly.stripTokenDefaults)");
            OptionBuilder.hasArg();
            OptionBuilder.withValueSeparator(' ');
            OptionBuilder.withArgName("tokenList");        
            options.addOption(OptionBuilder.create('s'));
        }

        boolean debugMode = config.getBoolean("debug", false);
        String errorPrefix;
        FileAssembler fa = new FileAssembler();
        CommandLine line = parser.parse(options, args); 
        
        // -d and -n are exclusive; they only take effect in devenv.
        if (line.hasOption("d") && line.hasOption("n")) throw new Exception("only one of -n or -d may be specified");
        if (devenv && line.hasOption("d")) debugMode = true;
        if (devenv && line.hasOption("n")) debugMode = false;
        if (devenv && line.hasOption("f")) forceObfuscation = true;
        if (devenv && line.hasOption("x")) sourceMode = true;
        
        if (line.hasOption("h")) {outputHelp(cmdLineSyntax, options); System.exit(0);}
        if (line.hasOption("w")) {
            // The new webRoot is stored in config too so checkConfigFile resolves relative paths
            // against it.
            webRoot = line.getOptionValue("w");
            config.put("webRoot", webRoot);
            if (fa.obfuscator != null) fa.obfuscator.setWebRoot(webRoot);
        }

        errorPrefix = "Specified webRoot '"+webRoot+"' ";
        if (DataTools.isContainerIOPath(webRoot)) {
            throw new Exception(errorPrefix+"relies on containerIO - this is not supported from the command line.");
        }

        ISCFile file = new ISCFile(webRoot);
        if (!file.exists()) {
            throw new Exception(errorPrefix+"does not exist");
        } else if (!file.isDirectory()) {
            throw new Exception(errorPrefix+"is not a directory");
        } else if (!file.canRead()) {
            throw new Exception(errorPrefix+"is not readable");
        }    
        
        log.info("Using webRoot: "+webRoot);

        
        if (line.hasOption("c")) {
                fa.configFiles = DataTools.arrayToList(line.getOptionValues("c"));

                for (Iterator i = fa.configFiles.iterator(); i.hasNext(); ) {
                    String configFile = (String)i.next();
                    if (checkConfigFile(configFile) == null)
                        throw new Exception ("Specified configFile: "+configFile+" does not exist");
                }
        } 
                      
        if (line.hasOption("o")) {
            fa.cacheDir = line.getOptionValue("o");
            file = new ISCFile(fa.cacheDir);
            errorPrefix = "Specified outputDir '"+fa.cacheDir+"' ";
            if (!file.exists()) {
                log.info(errorPrefix+"does not exist - attempting to auto-create.");
                // A missing output dir is created by getCacheDir, which uses the cacheDir set just
                // above.
                fa.getCacheDir();
            } else if (!file.isDirectory()) {
                throw new Exception(errorPrefix+"is not a directory");
            } else if (!file.canRead()) {
                throw new Exception(errorPrefix+"is not readable");
            } else if (!file.canWrite()) {
                throw new Exception(errorPrefix+"is not writeable");
            }
        }

        if (devenv &&line.hasOption("s")) {
            String tokenList = line.getOptionValue("s");
            // Replaces, not extends, the configured default strip tokens.
            stripTokenDefaults = DataTools.simpleSplit(tokenList,",");
        }


        for (Iterator e=fa.getAssemblyInstructions().keySet().iterator(); e.hasNext();) {
            String fileName = (String)e.next();
            System.out.println("Assembling "+fileName);
            try {
                fa.assembleFile(fileName, debugMode);
            } catch (Exception ee) {
                log.error("Top level exception assembling file '"+fileName, ee);
                throw ee;
            }
        }
    }
    
    public static void outputHelp(String cmdLineSyntax, Options options) {
        HelpFormatter formatter = new HelpFormatter();
        
        formatter.printHelp(cmdLineSyntax, "", options, "");
    }

    protected static String checkConfigFile(String configFile) throws Exception {
           // canonicalize the file before proceeding
            configFile = ISCFile.canonicalizePath(configFile);

            // Relative paths resolve against webRoot from config; a missing file returns null, but
            // a directory or unreadable file throws.
            if (DataTools.pathIsRelative(configFile)) {
                configFile = ISCFile.canonicalizePath(config.getString("webRoot") + '/' + configFile);
            }
            ISCFile file = new ISCFile(configFile);
            String errorPrefix = "Specified config file '"+configFile+"' ";
            if (!file.exists()) {
                return null; 
            } else if (file.isDirectory()) {
                throw new Exception(errorPrefix+"exist, but is a directory");
            } else if (!file.canRead()) {
                throw new Exception(errorPrefix+"exists, but is not readable");
            }
            return configFile;
    }

}
