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

import org.apache.oro.text.perl.Perl5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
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
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.SequencedHashMap;

/** Assembles files based on configuration files (default: $webRoot/isomorphicConfig/fileAssembly.xml).
 *
 * <P>FileAssembler also strips debug code and strip tokens, optionally obfuscates, and generates
 *  "compressed" versions if enabled.
 */
public class FileAssembler extends Base implements IAssembly, IInstanceSingleton {
    /**
     * {@inheritDoc}
     */
    public Object staticInstance() throws Exception {
        // Each call returns a new, separately configured instance.
        return new FileAssembler();
    }
    private static Logger log = new Logger(FileAssembler.class.getName());

    private static boolean canObfuscate = InterfaceProvider.exists("IObfuscator");
    private static boolean canCompress = InterfaceProvider.exists("ICompression");

    private static List stripTokenDefaults = config.getList("fileAssembly.stripTokenDefaults", new ArrayList());

    public static String webRoot = config.getPath("webRoot");
    private static boolean devenv = config.getBoolean("devenv", false);
    private static String devMode = config.getString("devMode", "dev");
    private static List devStripTokens = config.getList("devStripTokens", new ArrayList());
    public static Date backCompatDate = null;

		/**
		 * Format of backCompatDate and of the dates on //>!BackCompat markers.
		 */
		private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

    public static boolean forceObfuscation = false;
    public static boolean sourceMode = false;

    // Build-mode overrides for stripTokens.
    private static List prodStripTokens = new ArrayList();

    static {

        if ("prod".equals(devMode)){
            
            try {
                // project and subproject are only used for logging
                String project = config.getString("project");                                                                           
                String subProject = config.getString("dev.branch");

                forceObfuscation = true;
                
                // Use the same tokens as the dev environment.
                prodStripTokens = devStripTokens;
                log.warn("FileAssembler operating in 'prod' mode.  " +
                         "Forcing obfuscation on and writing cache to $webRoot/isomorphicCache_prod");
                log.info("Using stripTokensfor project: "+project +", subproject: "+subProject+": "+prodStripTokens.toString());
            } catch (Exception e){
                // A failure here makes initialization of the FileAssembler class fail.
                throw new Error("Error setting up 'prod' mode: "+e.getMessage());
            }
        }

        String backCompatString = config.getString("backCompatDate");
        if(backCompatString != null && !"".equals(backCompatString)) {
            try {
                // An unparseable date leaves backCompatDate null, which disables BackCompat
                // stripping.
                backCompatDate = sdf.parse(backCompatString);
            } catch(ParseException e) {
                log.warn("backCompatDate unparseable", backCompatString);
            }
        }

    }

    // If we're operating in production mode, add a "-build" suffix to our cache dir
    // and make that the default cacheDir.
    
    public static String getModeSuffix () {
        // Operating in production mode:
        // Use a different cacheDir to avoid meddling with dev or prod workspace trees
        if (devMode.equals("prod")) return "-build"; 
        return "";
    }

        /** Load config for file assembly.  Uses configFiles if set, otherwise
         *  $webRoot/isomorphicConfig/fileAssembly.xml (or fileAssembly.js).
         *  <P>
         *  In a dev environment, $webRoot/isomorphicConfig/fileAssembly-project.xml (or .js) is loaded
         *  as well; entries in later files override entries in earlier ones.
         */
        public Map loadFileAssembly () throws Exception {

            // read fileAssembly info from file:
            if (cacheAssemblyInstructions && (assemblyInstructions != null)) {
                return assemblyInstructions;
            }
           
            // Config files given through addConfigFile or the command line replace the default
            // lookup. Without them fileAssembly.xml is preferred over fileAssembly.js, and finding
            // neither is an error.
            if (configFiles == null) {
                configFiles = new ArrayList();
                String fileAssemblyXMLPath   = webRoot+"/isomorphicConfig/fileAssembly.xml";
                String fileAssemblyJSPath    = webRoot+"/isomorphicConfig/fileAssembly.js";

                String configFile = checkConfigFile(fileAssemblyXMLPath);
                if (configFile == null) configFile = checkConfigFile(fileAssemblyJSPath);        
                
                if (configFile != null) {
                    configFiles.add(configFile);
                } else {
                    throw new Exception("Can't find default fileAssembly file.  I tried: "+fileAssemblyXMLPath+" and "+fileAssemblyJSPath);
                }
            }

            // if we're in dev env, then load the project's fileAssembly-project.xml or js file also:
            if (config.getBoolean("devenv", false)) {
                String projectXMLPath = webRoot+"/isomorphicConfig/fileAssembly-project.xml";
                String projectJSPath  = webRoot+"/isomorphicConfig/fileAssembly-project.js";

                String configFile = checkConfigFile(projectXMLPath);
                if (configFile == null) configFile = checkConfigFile(projectJSPath);
                
                if (configFile != null) configFiles.add(configFile);
            }

    
            assemblyInstructions = new SequencedHashMap(); // keeps configured entries in order

            for (Iterator iter = configFiles.iterator(); iter.hasNext();) {
                String configFile = (String) iter.next();

                if (configFile.endsWith(".js")) {
                    // A .js config is merged whole, while an XML config contributes only its
                    // assemblies entry.
                    DataTools.mapMerge(DataStructCache.getSingleDataMap(configFile), assemblyInstructions);
                } else {
                    Map xmlMap = (Map) XML.toDSRecords(configFile);

                    if (xmlMap != null && xmlMap.get("assemblies") != null) {
                        DataTools.mapMerge(
                                           (Map) xmlMap.get("assemblies"),
                                           assemblyInstructions
                                           );
                    }
                }
                log.info("read config file: "+configFile);
            }

            return assemblyInstructions;
        }


    /** Return the "virtual" XML instructions to be used for xml files.
     *
     * These config options are used as the configuration for
     * any xml file being assembled as a virtual component.
     *
     * Here's an example configuration from fileAssembly.xml:
     * <data>
     *    <virtualXML>
     *      <value>
     *      <jsStripping>none</jsStripping>
     *        <compress>true</compress>
     *      </value>
     *    </virtualXML>
     *  </data>
     *
     * If the fileAssembly instructions can't be loaded, basic defaults are used instead
     * (no stripping, no compression).
     */
    public Map getVirtualXMLInstructions () throws Exception {

        Map cachedInstructions = null;

        // Load failures are ignored here. The fallback map has no virtualXML entry, so in that
        // case an empty map is returned.
        try {
            cachedInstructions = loadFileAssembly();
        } catch (Exception e) {
        }

        // if we couldn't load fileAssembly.xml, then build custom instructions
        if (cachedInstructions == null) {
            log.info("Couldn't load fileAssembly instructions, switching to basic mode");
            cachedInstructions = new HashMap();
            cachedInstructions.put("jsStripping", "none");
            cachedInstructions.put("compress", "false");
        }

        if (cachedInstructions.containsKey("virtualXML")) {
            return (Map) (cachedInstructions.get( "virtualXML" ));
        }

        return new HashMap();        
    }



    /** Return the Map of assembly instructions, keyed by URL.
     */
    public Map getAssemblyInstructions () throws Exception {
        Map cachedInstructions = loadFileAssembly();

        // A .js config may wrap its entries in an assemblies key. XML configs are already
        // unwrapped when loaded, so for them the whole map is returned.
        if (cachedInstructions.containsKey("assemblies")) {
            return (Map) (cachedInstructions.get( "assemblies" ));
        }
        return cachedInstructions;
    }

    public List configFiles;
    public void addConfigFile(String configFile) {
        if (configFiles == null) {
            configFiles = new ArrayList();
        }
        configFiles.add(configFile);
    }

    public String cacheDir = null;
    /** Return the cache directory, creating it if needed.
    */
    public String getCacheDir() throws Exception {
        // In prod mode the default becomes $webRoot/isomorphicCache-build.
        if (cacheDir == null) cacheDir = webRoot+"/isomorphicCache" + getModeSuffix();  // cache all assembly data in webRoot
        File cDir = new File(cacheDir);
        // mkdir creates only the last directory level, so the parent of cacheDir must already
        // exist.
        if (!cDir.isDirectory()) cDir.mkdir();  // ensure cache Dir exists.
        
        return cDir.getPath();

    }

    /** returns the xml cache dir, an "xml" subdir of the main cache dir.
     */
    public String getXMLCacheDir() throws Exception {
        File sDir = new File(getCacheDir() + "/xml");
        if (!sDir.isDirectory()) sDir.mkdir();  // ensure "xml" Dir exists.

        return sDir.getPath();
    }

    /** Was the resource specified by the passed URL registered in fileAssembly?
     */
    public boolean pathIsRegistered (String url) throws Exception {
        Map assemblyInstructions = getAssemblyInstructions();
        return assemblyInstructions.containsKey( url );

    }
    /** Register assembly data for the specified URL.
     */
    public void registerAssemblyData (String url, Map assemblyData) throws Exception {

        Map assemblyInstructions = getAssemblyInstructions();
        // Unless cacheAssemblyInstructions is set, this entry lives only in the map just loaded;
        // the next lookup rereads the config files.
        assemblyInstructions.put(url, assemblyData);

    }


    /** Get the assemblyData that was registered for the specified URL, if any.
     */
    public Map getAssemblyData (String url) throws Exception {
        Map assemblyInstructions = getAssemblyInstructions();
        Map assemblyData = (Map) assemblyInstructions.get(url);
        if (assemblyData != null) return assemblyData;
        return null;
    }

    /** Given a type and name, determine the file name, relative to webRoot where possible
     */
    public String fileNameForType (String type, String name) throws Exception {

        String subdir = null;
        // Types other than ds, app and ui pass a null subdirectory.
        if (type.equals("ds")) subdir = "datasources";
        else if (type.equals("app")) subdir = "apps";
        else if (type.equals("ui")) subdir = "ui";

        String fileName = DataStructCache.getInstanceFile(name, subdir, type);
                       
        if (fileName == null) {
            throw new Exception("can't locate file for component type: "+type+" with name: "+name);
        }

        ISCFile webRootFile = new ISCFile(webRoot);
                
        String canonicalizedWebRoot = webRootFile.getCanonicalPath();
                              
        // make the path relative to webRoot
        if (fileName!=null && fileName.startsWith(canonicalizedWebRoot)) {
            // The +1 also drops the separator, e.g. with webRoot "/w" the file
            // "/w/datasources/a.xml" becomes "datasources/a.xml".
            fileName = fileName.substring(canonicalizedWebRoot.length()+1);
        }
                
        return fileName;
    
    } 
            
    /** Produce a "virtual" SmartClient file assembly, by first producing an XML style input file
     *  which is then assembled normally.
     *  <p>
     *  @param type The type of the input file: "ds", "app", "ui" or "xmlFile"
     *  @param name the component name, or the file path for "xmlFile"
     */
    public String assembleVirtualComponent (String type, String name) throws Exception {
        
        log.debug("assembleVirtualComponent type: "+type+" name: "+name);
        
        // handle "xml" type differently, since we allow arbitrary uris with
        // no registration required if type is xml
        if (type.equals("xmlFile")) {
            File xmlFile = new File(name);
            if (!xmlFile.isAbsolute()) {
                name = webRoot+'/'+name;
            }
        } else if (type.equals("ds")||  
                   type.equals("app")|| 
                   type.equals("ui")) {
            name = fileNameForType(type, name);
        } else {
            throw new Exception("Virtual type '"+type+"' is not supported.");
        }

        name = ISCFile.canonicalizePath(name);

        String virtualPath = name;


        // e.g. with webRoot "/w", "/w/shared/a.xml" becomes "/shared/a.xml". It is then prefixed
        // with /virtualXML and given a .js suffix, which also names the cached output file.
        if (virtualPath.startsWith(webRoot)) {
            virtualPath = virtualPath.substring(webRoot.length());
        }

        virtualPath = "/virtualXML"+DataTools.makePathAppendable(virtualPath)+".js";

        log.debug("Derived virtualPath: "+virtualPath);

        Map assemblyData = new HashMap();
        List components = new ArrayList();

        assemblyData.put("components", components);

        Map virtualXMLInstructions = getVirtualXMLInstructions();

        Map dsOpts = DataTools.buildMap(
                                        "type", "xmlFile",
                                        // a file within webRoot by its path there, as FileComponent takes it
                                        "fileName", name.startsWith(webRoot) ? name.substring(webRoot.length()) : name
                                        );

        components.add(DataTools.mapMerge(virtualXMLInstructions, dsOpts));

        // configure replaces the url, data and debug flag held by this instance, so one assembler
        // builds one assembly at a time.
        configure( virtualPath , assemblyData , config.getBoolean("debug", false));
        return assemble();

    }


    /** Assemble a file from the specified url if it is registered.
     *  <p>
     *  @param url URL of the file to assemble
     *  @return the generated file, or null if the url isn't registered
     */
    public String assembleFile(String url) throws Exception {
        return assembleFile(url, config.getBoolean("debug", false));
    }

    /** Assemble a file from the specified url if it is registered.
     *  @param url URL of the file to assemble
     *  @param removeDebug used as debugMode; if true, //>DEBUG blocks are kept in the output.
     */
    public String assembleFile (String url, boolean removeDebug) throws Exception {
        Map assemblyData = getAssemblyData(url);
        if (assemblyData == null) return null;
        configure(url, assemblyData, removeDebug);
        return assemble();
    }

    String virtualPath;
    Map assemblyData;
    boolean debugMode;

    private void initFields() {
        this.syntaxScanComponentFiles =
          config.getBoolean( "FileAssembler.syntaxScanComponentFiles" , devenv );
        this.configFiles = null;
        this.cacheDir = null;
        this.cacheAssemblyInstructions = false;
        this.obfuscator = null;
        strippedStructCache = Collections.synchronizedMap(new HashMap());
    }

    public FileAssembler (String url, Map assemblyData, boolean removeDebug) {
        this();
        configure(url, assemblyData, removeDebug);
    }

    /** Return a List of Strings of registered URLs that the file assembly will use
     */
    public List getRegisteredURLs() throws Exception {
        return new ArrayList(loadFileAssembly().keySet());
    }

    public void configure (String url, Map assemblyData, boolean removeDebug) {
        this.virtualPath = url;
        this.assemblyData = assemblyData;
        this.debugMode = removeDebug;
    }

    List components;
    public IObfuscator obfuscator;

    /** if true, we syntaxScan all component files.  This is quite slow, so by default it's only done in
     *  a dev environment
     */
    private boolean syntaxScanComponentFiles;

    public boolean cacheAssemblyInstructions;
    public java.util.Map assemblyInstructions;
    Map strippedStructCache;

    /* Assembles the configured file if any of its components are newer than the assembled file,
     * and returns the path of the assembled file.
     */
    public String assemble () throws Exception {
        boolean returnJARName = false;

        // A .jar url is assembled under the name without ".jar", and ".jar" is added back to the
        // returned path only. virtualPath keeps the shortened name.
        if (virtualPath.endsWith(".jar")) {
            returnJARName = true;
            virtualPath = virtualPath.substring(0, virtualPath.lastIndexOf(".jar"));
        }

        // Process the file
        log.info("Processing dynamically assembled file "+virtualPath);

        boolean keepCompressed = DataTools.getBoolean(assemblyData, "compress");        

        if (keepCompressed && !canCompress) {
            log.error("Compression is enabled for: "+virtualPath+", but compression module is not present - unable to compress.");
            keepCompressed = false;
        }

        // Compression needs both the compression module and servlet.compress set to true.
        if (keepCompressed && !config.getBoolean("servlet.compress", false)) {
            log.warn("Compression is enabled for: "+virtualPath+", but compression is globally disabled via servlet.compress: false in server.properties");
            keepCompressed = false;
        }

        String fileName = getCacheDir()+'/'+virtualPath;
        fileName = ISCFile.canonicalizePath(fileName);
            
        File file = new File(fileName);

        log.debug("Assembled file name: "+fileName);

        File parent = new File(file.getParent());

        if (!parent.isDirectory()) {
            parent.mkdirs();
        }

        if (!file.exists()) {
            log.debug("Initial creation for assembled file "+fileName);
        }

        components = (List) assemblyData.get("components");

        // Building the component objects also loads file lists, which can mark a list component as
        // reloaded before the up-to-date check below.
        components = makeComponentObjects(components);

        // A missing assembled file reports 0 from File.lastModified(), so any component file with
        // a modification time makes it stale.
        boolean componentsUpToDate = componentsUpToDate(file.lastModified(), components);

        if (componentsUpToDate) {
            log.debug("Assembled file "+fileName+" is up to date");

            String path =  ISCFile.canonicalizePath(returnJARName ? fileName + ".jar" : fileName);
                
            return path;
        }

        // Stale, rebuild it.
        log.debug("Assembled file "+fileName+" is stale, rebuilding");

        ByteArrayOutputStream strippedOutputBuffer = new ByteArrayOutputStream();


        for (Iterator iter = components.iterator(); iter.hasNext(); ) {
            Component component = (Component) iter.next();

            // Each component is followed by a newline so the last line of one file never runs into
            // the first line of the next.
            IOUtil.addOutput(strippedOutputBuffer, component.getOutput());
            IOUtil.addOutput(strippedOutputBuffer, "\n");

        }

        FileOutputStream outputStream = new FileOutputStream(fileName);
        try {
            strippedOutputBuffer.writeTo(outputStream);
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        }

        String fileNameGZ = fileName+".gz";
        String fileNameJAR = fileName+".jar";

        if (keepCompressed) {
            log.debug("Preparing gzipped version of "+virtualPath);

            ICompression compressor = (ICompression) InterfaceProvider.load("ICompression");

            String contentType = (String) assemblyData.get("mimeType");
            if (contentType == null) {
                contentType = DataTools.mimeTypeForFileName(fileName);
            }
            FileOutputStream compressedOutputStream = new FileOutputStream(fileNameGZ);
                
            ByteArrayOutputStream compressedOutputBuffer = compressor.compressBuffer(strippedOutputBuffer, contentType);

            try {
                compressedOutputBuffer.writeTo(compressedOutputStream);
            } finally {
                try {
                    compressedOutputStream.close();
                } catch (Exception e) {
                }
            }

            // Sizes use integer division, e.g. 1500 bytes are logged as 1 kb.
            log.info("Final sizes: "+ (strippedOutputBuffer.size()/1024) +" kb normal, "+
                         (compressedOutputBuffer.size()/1024)+" kb compressed");
        } else {

            try {
                File fileGZ = new File (fileNameGZ);
                // Without compression, any .gz left from an earlier build is removed, so it cannot
                // sit next to the rebuilt file.
                if (fileGZ.exists()) fileGZ.delete();
            } catch (Exception e) {
                // GZ file may not exist, no problem
            }

            log.info("Final size: "+ (strippedOutputBuffer.size() / 1024) + " kb normal, compression disabled.");

        }

        return ISCFile.canonicalizePath(returnJARName ? fileName + ".jar" : fileName);
    }

    /** Return true if all components for an assembly are up to date relative to the
        passed in timestamp.
    */
    boolean componentsUpToDate (long time, List components) throws Exception {

        boolean upToDate = true;

        for (int i = 0; i < components.size(); i++) {
            Component component = (Component) components.get(i);

            // The loop stops at the first stale component; an empty list counts as up to date.
            if (!component.upToDate(time)) {
                return false;
            }
        }

        return upToDate;
    }


    /** convert a List of String component specs into a more complex List where each entry is a Component object instance
     */
    List makeComponentObjects (List componentInput) throws Exception {
        List components = new ArrayList();
        for (int i = 0; i < componentInput.size(); i++) {
            Object inputComponent = componentInput.get(i);
            if (inputComponent instanceof String) {
                String fileName = (String) inputComponent;
                // .xml files assembled into a .js file are translated to JS
                HashMap arbitraryConfig = new HashMap(assemblyData);
                if (fileName.endsWith(".xml") && virtualPath.endsWith(".js")) {
                    components.add(new XMLFileComponent(fileName, arbitraryConfig));
                } else {
                    components.add(new FileComponent(fileName,  arbitraryConfig));
                }
            } else if (inputComponent instanceof Map) {
                // inherit the assembly's stripping and obfuscation settings if not set on the component
                Map componentConfigBlock  = (Map) (inputComponent);
                // Map components are changed in place. A null assembly setting is stored as null.
                if (componentConfigBlock.get("jsStripping") == null)
                    componentConfigBlock.put("jsStripping", assemblyData.get("jsStripping"));
                if (componentConfigBlock.get("jsObfuscation") == null)
                    componentConfigBlock.put("jsObfuscation",assemblyData.get("jsObfuscation"));
                Component newComponent = makeComponent((Map)inputComponent);
                components.add(newComponent);

            } else {
                throw new Exception("Unsupported assembled file component format"+inputComponent);
            }
        }
        return components;
    }

    Component makeComponent (Map componentData) throws Exception {
        String componentType = (String) componentData.get("type");
        Component returnComponent;
        if (componentType == null) {
            throw new Exception("Component has no type: "+componentData);
        }

        if (componentType.equals("file")) {

            String fileName = (String) componentData.get("fileName");

            if (fileName == null) {
                throw new Exception("Can't find a 'fileName' attribute on component with config block: "+
                                    DataTools.prettyPrint(componentData)
                                    );
            }
            return (Component) new FileComponent(fileName, componentData);
        } else if (componentType.equals("jsFileList") || componentType.equals("jsModule")) {
            return (Component) new JSFileListComponent(componentData);

        } else if (componentType.equals("xmlFile")) {
            String xmlName = (String) componentData.get("fileName");
            if (xmlName == null) xmlName = (String) componentData.get("name"); // backCompat

            return (Component) new XMLFileComponent(xmlName, componentData);
        } else if (componentType.equals("datasource")||componentType.equals("ds")) {
            String dsName = (String) componentData.get("name");
            if (dsName == null) dsName = (String) componentData.get("id");
            return (Component) new DataSourceComponent(dsName, componentData);
        } else if (componentType.equals("app")) {

            String appName = (String) componentData.get("name");
            if (appName == null) appName = (String) componentData.get("id"); // backCompat
            return (Component) new AppComponent(appName, componentData);

        } else if (componentType.equals("ui")) {
            String appName = (String) componentData.get("name");
            if (appName == null) appName = (String) componentData.get("id"); // backCompat
            return (Component) new UIComponent(appName, componentData);
        } else {
            // otherwise the type is treated as a Component class name
            try {
                // Any other type is taken as a class name. Only these components get init() called
                // with their config.
                returnComponent = (Component) Reflection.newInstance(componentType);

            } catch (Exception e) {
                throw new Exception("Can't create a component of type '"+componentType+"', "+DataTools.getStackTrace(e));
            }
            returnComponent.init(componentData);
            return returnComponent;
        }

    }

    class DataSourceComponent extends XMLFileComponent {
        DataSourceComponent (String componentName, Map data) throws Exception {
            super(fileNameForType("ds", componentName), data);
        }
    }

    class AppComponent extends XMLFileComponent {
        AppComponent (String componentName, Map data) throws Exception {
            super(fileNameForType("app", componentName), data);
        }
    }

    class UIComponent extends XMLFileComponent {
        UIComponent (String componentName, Map data) throws Exception {
            super(fileNameForType("ui", componentName), data);
        }
    }

    /**
     *  A Component for an XML file which is translated into JS when stripped.
     */
    class XMLFileComponent extends FileComponent {
        XMLFileComponent (String name, Map data) throws Exception {
            super(name, data);
            // doXmlTransform is put into the caller's map, and stripJSFile checks only that the
            // key is present.
            data.put("doXmlTransform", new Boolean(true));  // inform FileAssembler it should run the XML into JS
        }
    }
    class FileComponent implements Component {
        protected String fileName;
        protected Map componentData;
        public void init (Map componentData) throws Exception {
            ;
        }

        public boolean upToDate (long mod) throws Exception {
            boolean upToDate = true;

            File f = new File(webRoot + '/' + fileName);
            // A missing component file reports 0 from File.lastModified(), so it never makes the
            // assembly stale.
            if (f.lastModified() > mod) {
                upToDate = false;
            }

            return upToDate;

        }

        public Object getOutput() throws Exception {

            Reader r = getStrippedFile(fileName, componentData, true);

            return r;
        }

        FileComponent(String fileName, Map componentData) throws Exception {
            // A leading slash is removed because paths are built as webRoot + '/' + fileName, e.g.
            // "/isomorphic/a.js" becomes "isomorphic/a.js".
            if (fileName.startsWith("/")) {
                fileName = fileName.substring(1);
            }

            this.fileName = fileName;
            this.componentData = componentData;
        }
    }

    /** Component built from a JS file that declares a module's list of files.
     *  Each listed file becomes a FileComponent, and the output is wrapped in module load code.
     */
    class JSFileListComponent implements Component {
        List files;

        DataTypeMap componentData;
        String moduleName;

        boolean reloadedList;

        void loadJSFileList() throws Exception {

            String fileName = (String) componentData.get("fileName");

            // Without a moduleName the name comes from the file name, e.g. "system/ISC_Core.js"
            // gives "ISC_Core.js", then "ISC_Core", then "Core".
            moduleName = (String) componentData.get("moduleName");
            if (moduleName == null) {
                moduleName = fileName;
                if (moduleName.indexOf("/") != -1) moduleName = moduleName.substring(moduleName.lastIndexOf("/")+1);
                if (moduleName.indexOf(".") != -1) moduleName = moduleName.substring(0, moduleName.indexOf("."));
                if (moduleName.startsWith("ISC_")) moduleName = moduleName.substring(4);
            }

            // if the list file has changed, the next upToDate() check forces a rebuild
            if (!strippedFileIsUpToDate(fileName)){
                reloadedList = true;
                log.info("Reloading list of component files for: "+fileName);
            }

            Map options = DataTools.buildMap("stripTokens", componentData.get("stripTokens"));
            options.put("type", "jsFileList");

            Map fileListData = getStrippedDataMap(fileName, options, false);

            // The "variable" setting names the entry of the parsed list file that holds the file
            // list.
            List fileList = (List) fileListData.get((String) componentData.get("variable"));

            log.debug("File "+fileName+" contained list of "+fileList.size()+" component files");

            // excludeFiles - an optional list of files to exclude from the list
            List excludeFiles = (List) componentData.get("excludeFiles");
            // Exclusions are matched against the raw list entries, before basePath and the .js
            // suffix are added. List.remove drops only the first equal entry, and Map entries
            // never match.
            if (excludeFiles != null) {
                for (Iterator iter = excludeFiles.iterator(); iter.hasNext(); ) {
                    String excludeFileName  = (String) iter.next();
                    if (!fileList.remove(excludeFileName)) {
                        log.warn("File list in "+fileName+" doesn't contain explicitly excluded file: "
                                 +excludeFileName);
                    } else {
                        log.info("File: "+excludeFileName+" explicitly excluded.");
                    }
                }
            }

            String basePath = (String) componentData.get("basePath");

            List fileComponents = new ArrayList();

            for (Iterator i = fileList.iterator(); i.hasNext();) {
                String fileEntry;
                Map componentConfig;
                Object listEntry = i.next();

                if (listEntry instanceof String) {
                    // basePath is prepended as it stands, e.g. "source/" and "Foo" give
                    // "source/Foo", and the suffix step below makes that "source/Foo.js". A dot
                    // anywhere in the path, even in a directory name, suppresses the ".js" suffix.
                    fileEntry = basePath + (String) listEntry;
                    componentConfig = DataTools.mapMerge(componentData, new HashMap());
                } else {
                    Map listEntryMap = (Map) listEntry;
                    fileEntry = basePath + (String) listEntryMap.get("path");
                    componentConfig = DataTools.mapMerge(listEntryMap, DataTools.mapMerge(componentData, new HashMap()));
                }

                // allow raw filenames to be mentioned, we assume ".js"
                if (fileEntry.indexOf(".") == -1) fileEntry += ".js";


                if (fileEntry.endsWith(".xml")) {
                    componentConfig.put("doXmlTransform", new Boolean(true));  // inform FileAssembler it should run the XML into JS
                }

                componentConfig.put("type", "file");
                fileComponents.add(new FileComponent(fileEntry, componentConfig));
            }

            this.files = fileComponents;

        }

        public void init (Map componentData) throws Exception {
            ;
        }

        public boolean upToDate (long mod) throws Exception {
            // If the fileList has been reloaded the component is definitely not up to date.
            if (reloadedList) {
                // The reload flag is reported once and then cleared, so only the first check after
                // loading forces a rebuild.
                reloadedList = false;
                return false;
            }

            for (int i = 0; i < files.size(); i++) {

                if (!((Component)files.get(i)).upToDate(mod)) return false;
            }
            return true;

        }

        public Object getOutput() throws Exception {

            long start = System.currentTimeMillis();

            List readers = new ArrayList();

            boolean isCore = "Core".equals(moduleName);
            boolean isFileLoader = "FileLoader".equals(moduleName);
            boolean isHistory = "History".equals(moduleName);

            // The eval-wrapped string form is never produced in prod mode.
            boolean generateOptString = 
                    devMode.equals("prod") ? false 
                    : DataTools.getBoolean(componentData, "outputAsString");

            String clockComponent = 
                "(isc.timestamp?isc.timestamp():new Date().getTime())";

            String startCode = 
                "isc._moduleStart=isc._"+moduleName+"_start="+clockComponent+";";

          
            // Load/parse time is the gap between the end time set by the previous module and this
            // module's start. It is only logged when isc._moduleEnd was set, and before isc.Log
            // exists the message is queued in isc._preLog.
            String loadTimeCode = 
                startCode +
                "if(isc._moduleEnd&&(!isc.Log||(isc.Log && isc.Log.logIsDebugEnabled('loadTime')))){"+
                    "isc._pTM={ message:'"+moduleName+" load/parse time: ' + "+
                    "(isc._moduleStart-isc._moduleEnd) + 'ms', category:'loadTime'};\n"+
                    "if(isc.Log && isc.Log.logDebug)isc.Log.logDebug(isc._pTM.message,'loadTime')\n"+
                    "else if(isc._preLog)isc._preLog[isc._preLog.length]=isc._pTM\n"+
                    "else isc._preLog=[isc._pTM]}";
           
            String endCode = 
                "isc._moduleEnd=isc._"+moduleName+"_end="+clockComponent+";";
           
            // Init time is this module's end time minus its start time.
            String initTimeCode =
                endCode +
                "if(isc.Log&&isc.Log.logIsInfoEnabled('loadTime'))"+
                    "isc.Log.logInfo('"+moduleName+" module init time: ' + "+
                    "(isc._moduleEnd-isc._moduleStart) + 'ms','loadTime');";
            
            if (isCore||isFileLoader||isHistory) {
                // The guard below needs window.isc, so these three modules create the isc object
                // when it is not there yet.
                readers.add("var isc = window.isc ? window.isc : {};");
            }

            // modules other than Core, FileLoader and History only load once Core has loaded;
            // a module that has already loaded is skipped with a warning
            String isCoreDupeCheckAddition = 
                    (  !isCore && !isFileLoader  && !isHistory ?  "&&window.isc.module_Core"  :   ""  );
            // This opens the guard block, which the else branch added after initTimeCode closes.
            // Everything added in between runs on the first load only. module_<name> is set at
            // once, so a second copy of the module falls into the duplicate warning.
            readers.add(
                    "if(window.isc" +
                    isCoreDupeCheckAddition+
                    "&&!window.isc.module_" +
                    moduleName+
                    "){isc.module_" +
                    moduleName+
                    "=1;");

            readers.add(loadTimeCode);

            
            if (generateOptString && !isFileLoader && !isHistory) {
                // wrap each evalBoundary segment of each file in an eval() call
                boolean seenCoreObject = false;
                for (int i = 0; i < files.size(); i++) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    Component fileComponent = (Component) files.get(i);
                    IOUtil.addOutput(b, fileComponent.getOutput());
                    IOUtil.addOutput(b, "\n");

                    // The file's output is split at each "isc.evalBoundary;" and every segment
                    // becomes its own eval call.
                    List segs = Arrays.asList(b.toString().split("isc\\.evalBoundary;"));
                    String bigSeg = null;

                    long bigSegLength = 0;
                    for (Iterator segI = segs.iterator(); segI.hasNext();) {
                        String seg = (String) segI.next();
                        if (seg.length() > bigSegLength) {
                            bigSeg = seg;
                            bigSegLength = seg.length();
                        }
                        

                        // toJS turns the segment source into a JS string literal, which the eval
                        // calls below execute.
                        String outStr = JSTranslater.instance().toJS(seg);

                        // Each run of \n escapes is rewritten as one \n escape followed by a
                        // backslash and a real line break, so the literal continues on the next
                        // source line.
                        if (config.getBoolean("devenv", false)) {
                            // try escaping newlines in strings if building a dev library.
                            outStr = outStr.replaceAll("([^\\\\])(\\\\n)+", "$1\\\\n\\\\\n");
                        }
                        
                        if (isCore&&!seenCoreObject) {
                            // Core files up to and including Object.js use plain eval(),
                            // later files go through isc.doEval()
                            readers.add("eval(");
                            readers.add(outStr);
                            readers.add(");\n");
                        } else {
                            readers.add("eval(isc.doEval(");
                            readers.add(outStr);
                            readers.add("));\n");
                        }

                    }
                    
                    if (fileComponent instanceof FileComponent) {
                        if (((FileComponent)fileComponent).fileName.endsWith("/Object.js")) {
                            seenCoreObject = true;
                        }
                    }



                }

                readers.add("isc.finalEval();");

                
            } else {
                // append each file's output directly
                for (int i = 0; i < files.size(); i++) {
                    readers.add(((Component)files.get(i)).getOutput());
                }
            }

            readers.add(initTimeCode);
            readers.add("}else{if(window.isc && isc.Log && isc.Log.logWarn)isc.Log.logWarn(\"Duplicate load of module '"+moduleName+"'.\");}");

            long duration = System.currentTimeMillis() - start;

            Logger.timing.debug("Total "+moduleName+" preparation time: "+duration);

            
            if (obfuscator != null) {
                log.debug("Short identifiers found during obfuscation: "+obfuscator.getShortIdentifiers().keySet());
            }

            return readers;
        }

        private void resetState(){
            this.reloadedList = false;
        }

        JSFileListComponent (Map componentData) throws Exception {
            resetState();
            this.componentData = new DataTypeMap(componentData);
            loadJSFileList();
        }
    }


    /**
     * Return true if the stripped version of the given file exists and is at least as new as
     * the original file.
     * <P>
     * Throws if neither the original file nor a stripped version of it exists.
     */

    boolean strippedFileIsUpToDate (String fileName) throws Exception {

        ISCFile file = new ISCFile(webRoot + '/' + fileName);
        // getStrippedFileName also creates the directories for the stripped copy.
        String strippedFileName = getStrippedFileName(fileName);
        ISCFile strippedFile = new ISCFile(strippedFileName);

        
        if (!file.exists()) {
            if (!strippedFile.exists()){
                throw new FileNotFoundException("Neither original file '"+file.getPath()
                                                +"' nor stripped version '"+strippedFile.getPath()
                                                +"' is present, can't assemble file!");
            } 
            log.debug("Producion mode: only stripped version of original file '"+file.getName()
                      +"' is present");
        }

        if (!strippedFile.exists() || (strippedFile.lastModified() < file.lastModified())) return false;

        return true;
    }

    /**
     * Return the stripped version of a given JS File as a DataStruct map.
     *
     */
    Map getStrippedDataMap (String fileName, Map componentData, boolean removeDebug) throws Exception {

        // The cache is keyed by file name only. The options passed with the first request for a
        // file therefore decide the cached map until the stripped copy goes stale.
        if (strippedStructCache.get(fileName) != null && strippedFileIsUpToDate(fileName)) {
            return (Map) strippedStructCache.get(fileName);
        }
        Reader fileData = getStrippedFile(fileName, DataTools.mapMerge(componentData, 
                                                            DataTools.buildMap("jsStripping","none")), 
                                                   removeDebug);

        Map returnVal = (Map) (JSTranslater.instance().fromJSMap(fileData));

        fileData.close();
        strippedStructCache.put(fileName, returnVal);
        return returnVal;
    }

    /**
     * Return a Reader for the stripped version of a given JS File.
     *
     * If a stripped version of the specified filename does not exist, or is older than the specified file, regenerate
     * it.
     *
     * @param fileName the name of the file to be stripped
     * @param componentData component-specific file assembly information
     * @param removeDebug if true and syntax scanning is enabled, the original file is syntax-scanned before stripping
     * @return the reader for the stripped version of the specified file.
     */

    public Reader getStrippedFile (String fileName, Map componentData , boolean removeDebug) throws Exception {

        String strippedFileName = getStrippedFileName(fileName);

        // obfuscation level 2 always re-strips the file when obfuscation is available

        String obfuscationLevel = (String) componentData.get("jsObfuscation");


        boolean upToDate  = strippedFileIsUpToDate(fileName);

        if (upToDate && !(("2".equals(obfuscationLevel))&&canObfuscate)) {
            return (new ISCFile(strippedFileName)).getReader();
        }

        if (syntaxScanComponentFiles && removeDebug) {
            String englishFileName = webRoot + '/' + fileName;

            JSSyntaxScanner syntaxScanner = new JSSyntaxScanner();

            syntaxScanner.scanJS(IOUtil.inputStreamToString((new ISCFile(englishFileName)).getInputStream()),englishFileName);
        }

        return stripJSFile(fileName, componentData);

    }

    /**
     * Strip a file according to its component settings (jsStripping, jsObfuscation, stripTokens etc.),
     * write the result to the stripped file cache unless running in container IO mode, and return a
     * Reader for the stripped content.
     *
     * @param fileName the name of the file, relative to webRoot
     * @param componentData component-specific file assembly information
     */
    public Reader stripJSFile (String fileName, Map componentData) throws Exception {
        String stripLevel = null;
        String obfuscationLevel = null;
        boolean obfuscatePrivateIdentifiers = false;

        boolean doXmlTransform = false;
        // Only the presence of doXmlTransform counts, so even a false value triggers the XML to JS
        // translation.
        if (componentData.get("doXmlTransform") != null) {
            doXmlTransform = true;
        }

        boolean stripLogging = DataTools.getBoolean(componentData, "jsLogStripping");
        boolean rewriteAddMethods = DataTools.getBoolean(componentData, "rewriteAddMethods");
        boolean combineInternalMethods = DataTools.getBoolean(componentData, "combineInternalMethods");
        String globalsReporting = null;
        boolean captureCrashFrame = false;

        if (componentData != null) {
            DataTypeMap settings = new DataTypeMap(componentData);
            stripLevel = settings.getString("jsStripping");
            String type = settings.getString("type");

            // forced obfuscation applies to .js files, but not to file list components
            boolean forceThisFile = forceObfuscation && fileName.endsWith(".js")
                    && (type == null || !type.equals("jsFileList") && !type.equals("jsModule"));

            if (forceThisFile) stripLevel = "full";

            obfuscationLevel = settings.getString("jsObfuscation");
            if (forceThisFile) obfuscationLevel = "1";

            if (obfuscationLevel != null && !canObfuscate) {
                if (forceObfuscation) {
                    throw new Exception("This package requires obfuscation.");
                }
                log.warn(fileName+" requests obfuscation level "+obfuscationLevel
                         +" - but this package is not capable of obfuscation - NOT OBFUSCATING");
                obfuscationLevel = null;
            }

            globalsReporting = settings.getString("jsGlobalsReporting");
            if (globalsReporting != null && !canObfuscate) {
                log.warn(fileName+" requests globals reporting - but this package is not capable of globals reporting - GLOBALS REPORTING OFF");
                globalsReporting = null;
            }

            // Crash frame capture is never enabled in prod mode.
            captureCrashFrame = !"prod".equals(devMode) && settings.getBoolean("captureCrashFrame", false);
            if (captureCrashFrame && !canObfuscate) {
                log.warn(fileName+" requests capture of crash frame reporting - but this package is not capable of capture crash frames - CAPTURE CRASH FRAME OFF");
                captureCrashFrame = false;
            }

            obfuscatePrivateIdentifiers = settings.getBoolean("obfuscatePrivateIdentifiers", false);
            if (forceObfuscation) obfuscatePrivateIdentifiers = true;

            if (obfuscatePrivateIdentifiers && !canObfuscate) {
                if (forceObfuscation) {
                    throw new Exception("This package requires obfuscation");
                }
                log.warn(fileName+" requests private identifier obfuscation - but this package is not capable of obfuscation - NOT OBFUSCATING");
                obfuscatePrivateIdentifiers = false;
            }

            // globals reporting and crash frame capture run through the obfuscator
            if ((globalsReporting != null || captureCrashFrame) && obfuscationLevel == null && !forceObfuscation) {
                obfuscationLevel = "0";
            }

            if (combineInternalMethods && (!rewriteAddMethods || !obfuscatePrivateIdentifiers
                                           || obfuscationLevel == null || "0".equals(obfuscationLevel))) {
                combineInternalMethods = false;
                log.warn("combineInternalMethods disabled - requires local variable obfuscation, private identifier obfuscation and rewriteAddMethods to enable");
            }

            // source mode: token stripping only
            if (sourceMode && !forceObfuscation) {
                // stripLevel becomes "none" rather than null, so the pipeline below still runs and
                // debug blocks are still removed unless debugMode is set.
                obfuscationLevel = null;
                rewriteAddMethods = false;
                combineInternalMethods = false;
                globalsReporting = null;
                stripLogging = false;
                stripLevel = "none";
                captureCrashFrame = false;
            }
        }

        List stripTokens = getStripTokens(componentData, fileName);
        ISCFile file = new ISCFile(webRoot + '/' + fileName);

        Reader reader;
        if (doXmlTransform) {
            StringWriter xmlWriter = new StringWriter();
            // Strip tokens are applied to the raw XML before translation, so token blocks in the
            // XML never reach the JS output. They are applied again to the translated JS further
            // down.
            if (stripTokens != null && stripTokens.size() > 0) {
                IOUtil.copyCharacterStreams(file.getReader(), xmlWriter);
                String tokenStripped = doStripTokens(xmlWriter.toString(), stripTokens);
                xmlWriter = new StringWriter();
                XML.toJS(tokenStripped, xmlWriter);
            } else {
                XML.toJS(file, xmlWriter);
            }
            reader = new StringReader(xmlWriter.toString());
        } else {
            reader = file.getReader();
        }

        // With no jsStripping setting nothing below runs: debug blocks and JS strip-token blocks
        // stay in place. No stripped copy is written either, so strippedFileIsUpToDate keeps
        // returning false and the file is read again every time it is needed.
        if (stripLevel == null) {
            log.debug("jsStripping is null, returning unmodified file");
            return reader;
        }

        StringWriter contentWriter = new StringWriter();
        IOUtil.copyCharacterStreams(reader, contentWriter);
        reader.close();
        String content = contentWriter.toString();

        log.debug("===== Processing "+file.getName()+" =====");

        int originalLength = content.length();
        long start = System.currentTimeMillis();

        if (stripLogging) {
            content = obfuscator.removeLogging(content);
        }

        Perl5Util regexpTool = new Perl5Util();
        if (!debugMode) {
            // Debug blocks are removed unless this instance's debugMode is set; the removeDebug
            // argument of getStrippedFile has no effect here. The pattern is non-greedy, so each
            // //>DEBUG pairs with the nearest following //<DEBUG.
            content = regexpTool.substitute("s|//>DEBUG.*?//<DEBUG||sg", content);
        }

        // Token and BackCompat blocks are delimited by line comments, so both steps must run
        // before stripWhitespace, which discards line comments.
        content = doStripTokens(content, stripTokens);

        if ("full".equals(stripLevel) && backCompatDate != null) {
            content = stripBackCompat(content, backCompatDate);
        }

        if (obfuscator != null) {
            content = obfuscator.stripJSBuffer(fileName, content, componentData, stripLevel);
        }

        if (!stripLevel.equals("none") || obfuscationLevel != null && !obfuscationLevel.equals("0")) {
            long stripStart = System.currentTimeMillis();
            content = stripWhitespace(content);
            long stripDuration = System.currentTimeMillis() - stripStart;
            Logger.timing.debug("Basic strip: "+stripDuration+"ms");
        }

        if (stripLevel.equals("full") || obfuscationLevel != null) {
            if (obfuscationLevel != null) {
                int beforeLength = content.length();
                obfuscator.setObfuscationLevel(obfuscationLevel);
                obfuscator.setCombineInternalMethods(combineInternalMethods);
                obfuscator.setRewriteAddMethods(rewriteAddMethods);
                obfuscator.setGlobalsReporting(globalsReporting);
                obfuscator.setCaptureCrashFrame(captureCrashFrame);
                content = obfuscator.obfuscate(content, file.getName());
                log.debug("Obfuscated "+file.getName()+": "+beforeLength+" -> "+content.length());
            }
            // remove obfuscator control comments
            content = regexpTool.substitute("s#//\\!((DONT(OBFUSCATE|COMBINE))|(OBFUSCATEOK)).*$##mg", content);
        }

        if (obfuscatePrivateIdentifiers) {
            int beforeLength = content.length();
            content = obfuscator.obfuscatePrivateIdentifiers(fileName, content);
            log.debug("Obfuscated private identifiers "+file.getName()+": "+beforeLength+" -> "+content.length());
        }

        if (stripLevel.equals("full")) {
            // A semicolon directly before a closing brace is dropped, e.g. "f();}" becomes "f()}".
            content = regexpTool.substitute("s|;\\s*}|}|g", content);
        }

        // replace //!>Deferred ... //!<Deferred blocks with isc.defer() calls
        if ("true".equals(componentData.get("deferredLoading"))) {
            log.warn("checking for Deferred code blocks");
            boolean foundDeferred = false;
            String deferredRegExp = "m|//\\!>Deferred[\\s\\r\\n](.*?)//\\!<Deferred|s";
            JSTranslater translater = JSTranslater.instance();
            // Each pass replaces the first remaining block and rescans from the start. The loop
            // ends because the replacement contains no //!>Deferred marker. The deferred code
            // becomes a JS literal through toJS and is passed to isc.defer(). Only the string
            // value "true" of deferredLoading enables this step.
            while (regexpTool.match(deferredRegExp, content)) {
                foundDeferred = true;
                String deferredCode = regexpTool.group(1);
                int blockStart = regexpTool.beginOffset(0);
                int blockEnd = regexpTool.endOffset(0);
                content = content.substring(0, blockStart) + "isc.defer(" + translater.toJS(deferredCode) + ");"
                          + content.substring(blockEnd);
            }
            if (foundDeferred) {
                log.warn("code after deferrals:"+content);
            }
        }

        if (stripLevel.equals("full")) {
            // Deferred markers still present, including all of them when deferredLoading is off,
            // are removed at full level only.
            content = regexpTool.substitute("s|//\\![<>]Deferred.*$||mg", content);
        }

        if (stripLevel.equals("full")) {
            // collapse line breaks where the statement obviously continues
            content = regexpTool.substitute("s/\\s*[\\n\\r]+/\n/g", content);
            // A line starting with an operator or closing bracket is joined onto the previous one,
            // e.g. "a\n.b()" becomes "a.b()".
            content = regexpTool.substitute("s/[\\n\\r]+([;:.?,|&=\\])}])/$1/g", content);
            // A line ending with an operator or opening bracket has the next line joined onto it.
            content = regexpTool.substitute("s/([;:.?,|&=[{(])[\\n\\r]+/$1/g", content);
            // A single '+' at the end of a line joins the lines. "++" is excluded because "i++"
            // followed by a newline may end a statement.
            content = regexpTool.substitute("s/([^+]\\+)[\\n\\r]+/$1/g", content);
            // Same rule for a single '+' at the start of the next line; "\n++b" keeps its break.
            content = regexpTool.substitute("s/[\\n\\r]+(\\+[^+])/$1/g", content);
        }

        // This runs after the line joining above, so each ";isc.__cr;" becomes a line break that
        // is not merged away.
        content = regexpTool.substitute("s/;isc\\.__cr;/\n/g", content);

        long duration = System.currentTimeMillis() - start;
        log.info("Stripped "+file.getName()+": "+originalLength+" -> "+content.length()
                 +" ("+(debugMode ? "keepDebug" : "stripDebug")+", "+stripLevel
                 +(stripLogging ? ", stripLog" : "")
                 +(obfuscatePrivateIdentifiers ? ", obfuscatePrivateIdents" : "")
                 +") Total time: "+duration+"ms");

        String strippedFileName = getStrippedFileName(fileName);
        // In container IO mode no stripped copy is written, so the file is stripped again each
        // time it is needed.
        if (!ISCFile.inContainerIOMode()) {
            FileWriter strippedWriter = new FileWriter(strippedFileName);
            strippedWriter.write(content);
            strippedWriter.flush();
            strippedWriter.close();
        }

        return new StringReader(content);
    }

    /**
     * Remove comments and unneeded whitespace from JS code, keeping strings and regular expression
     * literals intact.  Adjacent string literals with the same quote joined by '+' are merged.
     */
    public String stripWhitespace (String input) throws Exception {
        StringBuffer output = new StringBuffer(input.length());
        int pos = 0;

        // kinds of the last emitted token; any other value is the last punctuation char
        final int NEWLINE = -1;
        // Token kinds are negative, so they can never equal a punctuation character, which
        // lastToken holds as its own char value.
        final int STRING = -3;
        final int NUMBER = -4;
        final int IDENTIFIER = -5;
        final int REGEX = -6;

        int lastToken = NEWLINE;
        char lastQuote = '\0';
        boolean concatPending = false;

        while (pos < input.length()) {
            if (lastToken != '+') {
                // A pending merge survives only while '+' is the very last token. So 'a' + b +
                // 'c', or a line break between the parts, keeps the concatenation as written.
                concatPending = false;
            }
            char nextChar = input.charAt(pos);
            switch (nextChar) {
            case '\t':
            case ' ':
                pos++;
                break;
            case '\n':
            case '\r':
                // Runs of line breaks collapse into one, but a break is never dropped entirely,
                // because a JavaScript statement may end at a newline without a semicolon.
                if (lastToken != NEWLINE) {
                    output.append('\n');
                }
                pos++;
                lastToken = NEWLINE;
                break;
            case '"':
            case '\'': {
                int stringEnd = matchString(input, pos);
                if (concatPending && nextChar == lastQuote) {
                    // drop the closing quote and '+' of the previous string to merge both strings
                    output.setLength(output.length() - 2);
                    output.append(input.substring(pos + 1, stringEnd));
                } else {
                    output.append(input.substring(pos, stringEnd));
                }
                concatPending = false;
                pos = stringEnd;
                lastToken = STRING;
                lastQuote = nextChar;
                break;
            }
            case '+':
                if (lastToken == STRING) {
                    concatPending = true;
                }
                output.append(nextChar);
                lastToken = nextChar;
                pos++;
                break;
            case '/':
                if (input.charAt(pos + 1) == '/') {
                    int lineEnd = findEOL(input, pos + 2);
                    // keep //!>Deferred, //!<Deferred, //!DONTOBFUSCATE, //!DONTCOMBINE and //!OBFUSCATEOK markers
                    if (input.charAt(pos + 2) == '!' && lineEnd > pos + 5) {
                        String marker = input.substring(pos + 4, lineEnd);
                        if (marker.startsWith("Deferred") || marker.startsWith("ONTOBFUSCATE")
                                || marker.startsWith("ONTCOMBINE") || marker.startsWith("BFUSCATEOK")) {
                            output.append(input.substring(pos, lineEnd));
                            output.append('\n');
                            pos = lineEnd;
                            lastToken = NEWLINE;
                            break;
                        }
                    }
                    // The comment is replaced by a line break so the code on either side of it is
                    // not joined.
                    if (lastToken != NEWLINE) {
                        output.append('\n');
                    }
                    pos = lineEnd;
                    lastToken = NEWLINE;
                    break;
                }
                if (input.charAt(pos + 1) == '*') {
                    int commentEnd = input.indexOf("*/", pos + 2);
                    // An unterminated block comment swallows the rest of the input.
                    pos = commentEnd == -1 ? input.length() : commentEnd + 2;
                    break;
                }
                // a '/' that can't be a division starts a regular expression literal
                if (lastToken != IDENTIFIER && lastToken != NUMBER && lastToken != ')' && lastToken != ']') {
                    int regexEnd = matchString(input, pos);
                    output.append(input.substring(pos, regexEnd));
                    log.debug("Skipped regex: "+input.substring(pos, regexEnd));
                    pos = regexEnd;
                    lastToken = REGEX;
                    break;
                }
                output.append(nextChar);
                pos++;
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // A space is kept between an identifier and a following digit, e.g. "return 1"
                // would otherwise become the identifier "return1".
                if (lastToken == IDENTIFIER) {
                    output.append(' ');
                }
                output.append(nextChar);
                lastToken = NUMBER;
                pos++;
                break;
            default:
                if (Character.isJavaIdentifierStart(nextChar)) {
                    String identifier = grabIdentifier(input, pos);
                    // Adjacent identifiers keep one separating space, e.g. "var x" or "typeof y".
                    if (lastToken == IDENTIFIER) {
                        output.append(" ");
                    }
                    lastToken = IDENTIFIER;
                    output.append(identifier);
                    pos += identifier.length();
                    break;
                }
                output.append(nextChar);
                lastToken = nextChar;
                pos++;
            }
        }
        return output.toString();
    }

    /** Return those files from the passed list that were modified after the given timestamp.
     *  Files that don't exist are logged and ignored.
     *
     * @param lastReference timestamp to compare against
     * @return the list of files modified after lastReference
     */
    public static List filesNewerThan (long lastReference, List components) throws IOException {
        List modifiedComponents = new ArrayList();
        for (Iterator i = components.iterator(); i.hasNext();) {
            String componentName = (String) i.next();
            ISCFile componentFile = new ISCFile(componentName);
            if (!componentFile.exists()) {
                log.warning("filesNewerThan(): file "+componentName+" doesn't exist, ignoring");
            } else {
                if (componentFile.lastModified() > lastReference) modifiedComponents.add(componentName);
            }
        }
        return modifiedComponents;
    }

    /** Get the full name of a stripped file (cacheDir plus "/stripped/" plus normal file name). Creates any needed
     *  directories for the stripped file.
     *
     * @param fileName normal filename from which to derive stripped file name
     * @return the path to the stripped file
     */
    public String getStrippedFileName (String fileName) throws Exception {
        // e.g. "isomorphic/a.js" maps to "<cacheDir>/stripped/isomorphic/a.js".
        File strippedFile = new File(getCacheDir()+ "/stripped/" + fileName); 
        File strippedFileDir = new File(strippedFile.getParent());

        if (!strippedFileDir.isDirectory()) strippedFileDir.mkdirs(); // insure that directories for stripped file exist

        return strippedFile.getPath();
    }

    /**
     * The token list is built in order: configured defaults, the file's own stripTokens, then
     * devStripTokens and prodStripTokens. A file's stripTokens is either a List of names to add or
     * a Map of name to boolean. A false value removes one occurrence of a token already added, so
     * it can switch off a default but not a dev or prod token. In prod mode prodStripTokens is the
     * dev list, so those tokens appear twice; the second pass finds nothing left to strip.
     */
    private final List getStripTokens (Map fileSpecificStripConfig, String virtualPath) throws Exception {
        List stripTokens = new ArrayList();

        // As the starting point for the strip tokens, we always want to include the defaults.
        stripTokens.addAll(stripTokenDefaults);

        // add any file-specific tokens
        Object tokens = fileSpecificStripConfig.get("stripTokens");

        if (tokens!=null) {

            if (tokens instanceof List) {
                stripTokens.addAll((List)tokens);

            } else if (tokens instanceof Map) {

                DataTypeMap stripTokenSettings = new DataTypeMap((Map)tokens);
                Iterator stripTokenKeys = stripTokenSettings.keySet().iterator();

                for (; stripTokenKeys.hasNext(); ) {

                    String token = (String) stripTokenKeys.next();
                    Boolean stripSetting = stripTokenSettings.getBoolean(token);

                    if (stripSetting == null) {
                        throw new Exception(
                                    "Unrecognized value '"+stripTokenSettings.get(token).toString()+"' for stripToken '"+
                                    token+"' in stripConfig for filename: "+virtualPath
                                            );

                    } else if (stripSetting.booleanValue() == true) {
                        stripTokens.add(token);
                    } else {
                        // defaults are added first, so a false setting can switch a default token off
                        stripTokens.remove(token);

                    }

                }

            } else {

                throw new Exception(
                                    "Unsupported stripTokens type: "+tokens.getClass().getName()+" in stripConfig for filename: "+virtualPath
                                    );
            }
        }

        // add any tokens for special dev environments
        stripTokens.addAll(devStripTokens);
        stripTokens.addAll(prodStripTokens);

        return stripTokens;
    }

    /**
     * Remove "//>token ... //<token" blocks from the content for each of the given strip tokens.
     *
     * @param contentSource original contents of the input file.
     * @param stripTokens List of strings - each of which is the name of a stripToken to remove
     * @return the content string with all token blocks removed.
     */

    public static String doStripTokens (String contentSource, List stripTokens) throws Exception {

        Perl5Util regexpTool = new Perl5Util();

        if (stripTokens != null) {
            for (Iterator tokenIter = stripTokens.iterator(); tokenIter.hasNext();) {
                String token = (String) tokenIter.next();
                // Each block runs from //>token plus a whitespace character to the nearest
                // //<token and is removed together with both markers. A start marker with no end
                // marker is left in place.
                contentSource = regexpTool.substitute("s|//>"+token+"[\\s\\r\\n](.*?)//<"+token+"||sg", contentSource);
            }
        }

        return contentSource;
    }
    public static String stripBackCompat(String contentSource, Date backCompatDate) throws Exception {

        if(backCompatDate == null) {
            return contentSource;
        }

        Perl5Util regexpTool = new Perl5Util();

        Writer w = new StringWriter();

        // Each //>!BackCompat start marker is handled in turn, and the text before it is written
        // out. The block is removed through the next //<!BackCompat, end marker included, only
        // when its date is earlier than backCompatDate. Otherwise the start marker is kept and
        // scanning resumes after it.
        while(regexpTool.match("m|//>!BackCompat\\s+([\\d\\.]+)?|", contentSource)) {
            w.write(regexpTool.preMatch());
            // only blocks dated before backCompatDate are stripped
            boolean strip = true;
            if(regexpTool.group(1) == null) {
                log.warn("No date provided for BackCompat token");
                strip = false;
            } else {
                try {
                    Date d = sdf.parse(regexpTool.group(1)); 
                    // compareTo <= 0 means backCompatDate is not after the block's date, so a
                    // block dated on or after backCompatDate is kept.
                    if(backCompatDate.compareTo(d) <= 0) {
                        strip = false;
                    }
                } catch(ParseException e) {
                    log.warn("Invalid date provided for BackCompat token");
                    strip = false;
                }
            }

            String token = regexpTool.group(0);
            contentSource = regexpTool.postMatch();

            if(strip) {
                if(regexpTool.match("m|//<!BackCompat|", contentSource)) {
                    String tmpContent = regexpTool.postMatch();

                    contentSource = tmpContent;
                } else {
                    // no matching end token
                    log.warn("Closing tag not found for BackCompat token");
                    // Without an end marker, the start marker is written back and the rest of the
                    // text stays.
                    w.write(token);
                }
            } else {
                w.write(token);
            }
        }
        w.write(contentSource);
        return w.toString();
    }

    public static int matchString (String inputString, int offset) {

        // The character at offset is the quote, and the result is the index just past the closing
        // quote. A backslash skips the next character, e.g. 'a\'b'x from 0 gives 6. An
        // unterminated string gives the input length.
        char quoteChar = inputString.charAt(offset++);
        while (offset < inputString.length()) {
            char nextChar = inputString.charAt(offset);
            if (nextChar == quoteChar) return offset+1;
            if (nextChar == '\\') offset++;
            offset++;
        }

        return inputString.length();

    }

    /**
     * Return the index of the next single or double quote at or after offset, or the last index of the
     * string if there is none.
     */

    public static int findStringStart (String inputString, int offset) {
        int singleQuoteStart = Integer.MAX_VALUE;
        int doubleQuoteStart = Integer.MAX_VALUE;

        if ((singleQuoteStart = inputString.indexOf('\'', offset)) == -1) singleQuoteStart = inputString.length()-1;
        if ((doubleQuoteStart = inputString.indexOf('\"', offset)) == -1) doubleQuoteStart = inputString.length()-1;

        return Math.min(singleQuoteStart, doubleQuoteStart);

    }

    /**
     * Return the index just past the ',' or ';' ending the expression starting at offset, skipping strings,
     * comments and nested brackets.  Returns -1 if the input ends within a string or comment.
     */


    public static int matchExpression (String inputString, int offset) {

        while (offset < inputString.length()) {
            offset = skipStringsAndComments(inputString, offset);
            if (offset >= inputString.length()) return -1;
            char nextChar = inputString.charAt(offset);
            switch (nextChar) {
            case '(':
                offset = matchNested(inputString, offset, '(', ')');
                break;
            case '[':
                offset = matchNested(inputString, offset, '[', ']');
                break;
            case '{':
                offset = matchNested(inputString, offset, '{', '}');
                break;
            case ';':
            case ',':
                // Only separators outside brackets end the expression, since matchNested skips
                // nested blocks whole.
                return offset+1;
            default:
                offset++;
            }
        }
        return offset;

    }

    public static int matchNested (String inputString, int offset, char startToken, char matchToken) {

        // The first character is expected to be startToken, which raises the level to 1. The index
        // after the matching close is returned, e.g. "(a(b))c" from 0 gives 6. -1 means the input
        // ended first.
        int nestingLevel = 0;

        while (offset < inputString.length()) {
            offset = skipStringsAndComments(inputString, offset);
            if (offset >= inputString.length()) return -1;
            char nextChar = inputString.charAt(offset++);
            if (nextChar == matchToken) {
                if (--nestingLevel == 0) return offset;
            }
            if (nextChar == startToken) {
                ++nestingLevel;
            }
        }
        return -1;
    }

    /** move backwards from the index passed in, looking for any non-whitespace character.  Return
     * the index of that character.
     * @return -1 if there are only whitespace characters before the passed in index
     */
    public static int matchWhiteSpaceBefore (String input, int index) {
        for (int i = index-1; i >= 0; i--) {
            if (" \t\r\n".indexOf(input.charAt(i)) == -1) return i;
        }
        return -1;
    }

    /** move forward from the index passed in, looking for any non-whitespace character.  Return
     * the index of that character.
     * @return -1 if there are only whitespace characters from the passed in index on
     */
    public static int matchWhiteSpaceAfter (String input, int index) {
        for (int i = index; i < input.length(); i++) {
            if (" \t\r\n".indexOf(input.charAt(i)) == -1) return i;
        }
        return -1;
    }

    /** Return true if an index into a given input String is a part of "active code" on its line, rather
     *  than commented out code, also false if the index is in a string
     */
    public static boolean indexIsActiveCode (String input, int indexWithinLine) {

        int lineStart = findLastEOL(input, indexWithinLine);
        int lineEnd = findEOL(input, indexWithinLine);
        for (int pos = lineStart; pos < lineEnd; ) {

            // check for input location
            if (pos == indexWithinLine) return true;
            // skip strings and comments
            int nextPos = skipStringsAndComments(input, pos);
            if (nextPos > pos) {
                pos = nextPos;
                // we advanced past our index, so it's definitely not in an active section, it's in a string or comment
                if (pos > indexWithinLine) return false;
            } else {
                pos++;
            }
        }
        // Reached when the walk never lands on the index, e.g. when the index is the line break
        // itself.
        log.warn("error in indexIsActiveCode");
        return true;
    }

    /** Tries to do the simplest possible job of finding a javascript identifer in a string, ignoring strings
     *  and comments.  To find further occurrences, call again with an offset past the returned value, until
     *  it returns -1.
     */
    public static int findIdentifier (String identifier, String input, int startPosition) throws Exception {
        for (int pos = startPosition; pos < input.length(); ) {

            int identStart = input.indexOf(identifier, pos);

            if (identStart == -1) return -1;

            while (pos < identStart) {
                // check whether a block comment occurs between here and the matched expression

                String lookString = input.substring(pos, identStart);

                int blockCommentStart = lookString.indexOf("/*");
                if (blockCommentStart == -1) break;

                // a "/*" within a string doesn't start a comment
                if (!indexIsActiveCode(lookString, blockCommentStart)) {
                    if (log.isDebugEnabled()) {
                        log.debug("ignoring block comment start within string, line is: "+lineAroundIndex(lookString, blockCommentStart));
                    }
                    pos += blockCommentStart + 2;
                    continue;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("found block comment start, line is: "+lineAroundIndex(lookString, blockCommentStart));
                    }
                }
                // If the comment ends past the match, the match was inside the comment and the
                // search resumes after it.
                pos = skipStringsAndComments(input, (pos + blockCommentStart));
                if (pos >= input.length()) return -1;
            }

            // we're past the start of the match position now, so search again from here
            if (pos > identStart) {
                continue;
            }

            // scan the identifiers on the line of the match from its start
            pos = Math.max(findLastEOL(input, identStart), startPosition);
            int lineEnd = findEOL(input, identStart);

                while (pos < lineEnd) {
                    // find the next identifier from our current offset
                    pos = findNextIdentifierStart(input, pos);

                    if (pos == -1) return -1;


                    String foundIdentifier = grabIdentifier(input, pos);
                    if (foundIdentifier.equals(identifier)){
                        return pos;
                    }
                    pos += foundIdentifier.length();


                }
        }
        return -1;
    }

    /** Return the start of the next identifier at or after the given offset, skipping strings and
     *  comments, or -1 if there is none.
     */
    public static int findNextIdentifierStart (String input, int offset) {
        while (offset < input.length()) {
            offset = skipStringsAndComments(input, offset);
            if (offset >= input.length()) return -1;
            char nextChar = input.charAt(offset);

            if (JSTranslater.isJSIdentifierStart(nextChar)) return offset;
            offset ++;
        }
        return -1;
    }

    /** For the passed in input and offset, return the Javascript identifier starting at that offset
     */
    public static String grabIdentifier (String input, int offset) throws Exception {
        if (!JSTranslater.isJSIdentifierStart(input.charAt(offset))) {
            throw new Exception("not at the start of an identifier");
        }

        int endPos = offset;
        while (++endPos < input.length() && JSTranslater.isJSIdentifierPart(input.charAt(endPos)));
        return input.substring(offset, endPos);
    }

    static String grabIdentifierBefore (String str, int offset) throws Exception {
        if (!Character.isJavaIdentifierPart(str.charAt(offset))) {
            throw new Exception("not on a legal identifier char");
        }

        // offset is the last character of the identifier, e.g. "foo.bar" at 6 gives "bar".
        int i = offset;
        while (i-- > 0 && Character.isJavaIdentifierPart(str.charAt(i)));
        return str.substring(i+1, offset+1);
    }


    /**
     * Returns the first offset at or after the given one that is not inside a string, comment or
     * regex literal. A line comment stops at its line break.
     */
    static int skipStringsAndComments (String input, int offset) {
        while (offset < input.length()) {
            char nextChar = input.charAt(offset);

            if (nextChar == '"' || nextChar == '\'') {
                offset = matchString(input, offset);
            } else if (nextChar == '/') {

                if (input.charAt(offset+1) == '/') {
                    offset = findEOL(input, offset+2);

                    continue;
                } else if (input.charAt(offset+1) == '*') {
                    int endOfBlockCommentIndex = input.indexOf("*/", offset+2);
                    if (endOfBlockCommentIndex == -1) {
                        log.warn("unterminated block comment, starting in line: "+lineAroundIndex(input, offset));
                        return input.length();
                    }
                    offset = endOfBlockCommentIndex + 2;
                } else {
                    // a '/' not preceded by an identifier char, ')' or ']' starts a regex literal
                    int whiteSpaceIndex = matchWhiteSpaceBefore(input, offset);
                    if (whiteSpaceIndex == -1 || (!Character.isJavaIdentifierPart(input.charAt(whiteSpaceIndex)) && input.charAt(whiteSpaceIndex) != ')' && input.charAt(whiteSpaceIndex) != ']')) {
                        offset = matchString(input, offset);
                    } else {
                        break;
                    }
                }
            } else {
                break;
            }
        }
        return offset;
    }

    /** Return the index of the next '\r' or '\n' at or after offset, or the length of the input if there is none.
     */
    public static int findEOL (String input, int offset) {
        int nextPos;
        for (nextPos = offset; nextPos < input.length(); nextPos++) {
            char nextChar = input.charAt(nextPos);
            if (nextChar == '\r' || nextChar == '\n') return nextPos;
        }
        return nextPos;
    }

    /** Return the index of the last '\r' or '\n' at or before offset, or 0 if there is none.
     */
    public static int findLastEOL (String input, int offset) {
        // Returns the index of the line break itself, so lines from lineAroundIndex and
        // lineBeforeIndex start with that break, except on the first line. offset must be less
        // than the input length.
        int nextPos;
        for (nextPos = offset; nextPos >= 0; nextPos--) {
            char nextChar = input.charAt(nextPos);
            if (nextChar == '\r' || nextChar == '\n') return nextPos;
        }
        return 0;
    }

    public static String lineAroundIndex (String input, int index) {
        return input.substring(findLastEOL(input, index), findEOL(input, index));
    }

    /** return the portion of the current line preceding an index in input.  Useful for printing error messages.
    */
    public static String lineBeforeIndex (String input, int index) {
        return input.substring(findLastEOL(input, index), index);
    }

    /**
     * Search a String of JS code for a pattern outside of any string or comment and return
     * the index of the start of the match, or -1 if not found.  ^ is not supported in pattern, use offset.
     */
    static int matchInCode (String pattern, String input) throws Exception {
        return matchInCode(pattern, input, 0);
    }

    /**
     * Search a String of JS code for a pattern outside of any string or comment and return
     * the index of the start of the match, or -1 if not found.  ^ is not supported in pattern, use offset.
     */
    static int matchInCode (String pattern, String input, int offset) throws Exception{

        Perl5Util regExpTool = new Perl5Util();

        while (offset < input.length()) {
            int nextCodeChunk = input.length();
            int startString = 0;
            int startLineComment = 0;
            int startLineCommentEnd = 0;
            int startBlockComment = 0;
            String start = null;

            if (regExpTool.match(STRING_START, input.substring(offset))) {
                startString = regExpTool.beginOffset(0);
                if (offset+startString < nextCodeChunk) {
                    nextCodeChunk = offset+startString;
                    start = "STRING_START";
                }
            }
            if (regExpTool.match(LINE_COMMENT, input.substring(offset))) {
                startLineComment = regExpTool.beginOffset(0);
                startLineCommentEnd = offset + regExpTool.endOffset(0);
                if (offset+startLineComment < nextCodeChunk) {
                    nextCodeChunk = offset+startLineComment;
                    start = "LINE_COMMENT";
                }

            }
            if (regExpTool.match(BLOCK_COMMENT, input.substring(offset))) {
                startBlockComment = regExpTool.beginOffset(0);
                if (offset+startBlockComment < nextCodeChunk) {
                    nextCodeChunk = offset+startBlockComment;
                    start = "BLOCK_COMMENT";
                }
            }

            // The pattern is tested only against the code before the next string or comment, and
            // then offset moves past that string or comment. This is why ^ can't be used in the
            // pattern.
            if (regExpTool.match(pattern, input.substring(offset, nextCodeChunk))) return offset + regExpTool.beginOffset(0);
            if (nextCodeChunk == input.length()) return -1;
            if (start.equals("STRING_START")) {
                offset = matchString(input, nextCodeChunk);
            } else if (start.equals("LINE_COMMENT")) {
                offset = startLineCommentEnd;
            } else if (start.equals("BLOCK_COMMENT")) {
                int blockCommentEnd = input.indexOf("*/", nextCodeChunk + 2);
                if (blockCommentEnd == -1) return -1;
                offset = blockCommentEnd + 2;
            }
        }
        return -1;

    }

    static final PrintStream err = System.err;

    public void generateIdentifierStats () throws Exception {
        String fileName = "/isomorphic/system/Isomorphic_SmartClient.js";
        ISCSystem.execute("clearAssemblyCache").waitFor();

        Map assemblyData = getAssemblyData(fileName);
        List components = (List) assemblyData.get("components");
        // Every component of this assembly is cast to Map, so all of them must be config blocks
        // rather than plain file names.
        for (Iterator i = components.iterator(); i.hasNext();) {
            Map componentConfigBlock = (Map) i.next();
            if ("isomorphic/system/Isomorphic_SmartClient.js".equals(componentConfigBlock.get("fileName"))) {
                componentConfigBlock.put("obfuscatePrivateIdentifiers", "true");
                componentConfigBlock.put("jsObfuscation", "1");
            }
        }
        configure(fileName, assemblyData, true);
        if (obfuscator != null) obfuscator.setReportPrivateIdentifierStats(true);
        log.warn(assemble());
    }




    static final String LINE_COMMENT = "m|//[^\\r\\n]*|";
    static final String BLOCK_COMMENT = "m|/\\*|";
    static final String STRING_START = "m|['\"]|";

    {
        // Runs before every constructor body and resets the per-instance state.
        initFields();
    }
    public FileAssembler() {
        try {
            // the obfuscator is only loaded when the obfuscation module is present
            if (canObfuscate) {
                obfuscator = (IObfuscator) InterfaceProvider.load("IObfuscator");
            }
        } catch (Exception e) {
            log.fatal("Configuration error - unable to load IObfuscator interface",e);
            throw new Error(e.toString());
        }
    }

    public static void main(String[] args) throws Exception {

        CommandLineParser parser = new PosixParser();

        String cmd = "FileAssembler [options]";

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


        boolean removeDebug = config.getBoolean("debug", false);

        FileAssembler assembler = new FileAssembler();
        CommandLine line = parser.parse(options, args);

        if (line.hasOption("d") && line.hasOption("n")) {
            throw new Exception("only one of -n or -d may be specified");
        }

        if (devenv && line.hasOption("d")) {
            // removeDebug is passed on as debugMode, so -d keeps debug blocks and -n removes them.
            removeDebug = true;
        }
        if (devenv && line.hasOption("n")) {
            removeDebug = false;

        }

        if (devenv && line.hasOption("f")){
            forceObfuscation = true;
        }

        if (devenv && line.hasOption("x")){
            sourceMode = true;
        }

        if (line.hasOption("h")) {
            outputHelp(cmd, options);
            System.exit(0);
        }

        if (line.hasOption("w")) {
            webRoot = line.getOptionValue("w");

            // override webRoot in config too, so anything depending on it is updated
            config.put("webRoot", webRoot);

            // keep the obfuscator's webRoot in sync
            if (assembler.obfuscator != null) {
                assembler.obfuscator.setWebRoot(webRoot);
            }

        }

        String err = "Specified webRoot '"+webRoot+"' ";

        if (DataTools.isContainerIOPath(webRoot)) {
            throw new Exception(err+"relies on containerIO - this is not supported from the command line.");
        }

        File webRootDir = new File(webRoot);
        if (!webRootDir.exists()) {
            throw new Exception(err+"does not exist");
        } else if (!webRootDir.isDirectory()) {
            throw new Exception(err+"is not a directory");
        } else if (!webRootDir.canRead()) {
            throw new Exception(err+"is not readable");
        }
        log.info("Using webRoot: "+webRoot);


        if (line.hasOption("c")) {
            String[] configFiles = line.getOptionValues("c");
            assembler.configFiles = DataTools.arrayToList(configFiles);

            for (Iterator iter = assembler.configFiles.iterator(); iter.hasNext();) {
                String configFile = (String) iter.next();

                // checkConfigFile resolves relative names against webRoot, so -w has to be handled
                // first.
                if (checkConfigFile(configFile) == null) {
                    throw new Exception("Specified configFile: "+configFile+" does not exist");
                }
            }
        }

        // make sure we can successfully write to our cache dir:
        if (line.hasOption("o")) {
            assembler.cacheDir  = line.getOptionValue("o");

            File cacheDir = new File(assembler.cacheDir);

            String cacheErr = "Specified outputDir '"+assembler.cacheDir+"' ";

            if (cacheDir.exists()) {
                if (!cacheDir.isDirectory()) {
                    throw new Exception(cacheErr+"is not a directory");
                } else if (!cacheDir.canRead()) {
                    throw new Exception(cacheErr+"is not readable");
                } else if (!cacheDir.canWrite()) {
                    throw new Exception(cacheErr+"is not writeable");
                }
            } else {
                log.info(cacheErr+"does not exist - attempting to auto-create.");
                // getCacheDir creates the directory with mkdir, so only its last level may be
                // missing.
                assembler.getCacheDir();
            }
        }

        if (devenv && line.hasOption("s")) {
            // This replaces the defaults before any file is stripped; getStripTokens reads
            // stripTokenDefaults on every call.
            stripTokenDefaults  = DataTools.simpleSplit(line.getOptionValue("s"), ",");
        }

        Set set = assembler.getAssemblyInstructions().keySet();
        Iterator urls  = set.iterator();

        for (; urls.hasNext();) {
            String url = (String) urls.next();
            System.out.println("Assembling "+url);
            try {
                // Each url rereads the config files through getAssemblyData, and the first failure
                // stops the run.
                assembler.assembleFile(url, removeDebug);
            } catch (Exception e) {
                log.error("Top level exception assembling file '"+url, e);
                throw e;
            }
        }

    }
            
    public static void outputHelp(String usage, Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(usage, "", options, "");
    }
            
    protected static String checkConfigFile(String configFile) throws Exception {
        configFile = ISCFile.canonicalizePath(configFile);

        // Relative paths are resolved against the webRoot held in config, which main keeps in step
        // with -w.
        if (DataTools.pathIsRelative(configFile)) {
            configFile = ISCFile.canonicalizePath(config.getString("webRoot") + '/' + configFile);
        }

        File configFileF = new File(configFile);

        String err = "Specified config file '"+configFile+"' ";
        if (!configFileF.exists()) {

            // A missing file gives null so callers can try another name. A directory or an
            // unreadable file throws.
            return null;
        } else if (configFileF.isDirectory()) {
            throw new Exception(err+"exist, but is a directory");
        } else if (!configFileF.canRead()) {
            throw new Exception(err+"exists, but is not readable");
        }
        return configFile;
    }

}
