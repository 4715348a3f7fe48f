package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.Perl5Compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
Local-store for configuration data for the framework.  

@serial
*/

public class Config extends DataTypeMap 
{
    // Logger for this class
    private static Logger log = new Logger(Config.class.getName());

    public static List loadedConfigFiles = new ArrayList();

	protected static Config globalConfig = null;

    public static Config getGlobal() {
        return globalConfig;
    }

    public static Object getProperty(String propertyName) {
        // Throws NullPointerException if called before initGlobalConfig has installed a global
        // instance.
        return getGlobal().get(propertyName);
    }

    //>	@method	Config.initGlobalConfig() (4))
    //
    // This is the main configuration initialization method.  It loads and parses the
    // configuration and installs the result as the instance returned by Config.getGlobal().
	static public synchronized Config initGlobalConfig() throws Exception {
		return initGlobalConfig(new ConfigLoader(), new ConfigParser());
    }

    static public synchronized Config initGlobalConfig(ConfigLoader loader, ConfigParser parser) throws Exception {
        // The loader receives the parser so it can read values such as webRoot while files are
        // still being merged; the final merged map is then handed back to the parser.
        parser.setConfigData(loader.loadConfig(parser));
        globalConfig = new Config(parser);

        return globalConfig;
    }
	
	
	//--------------------------------------------------------------------------------------------
	
	/*
	* Convenience method
	* @param map a Map of key-value pairs that this will build the Properties object off of
	* @return a properties object consisting of all the data found in <code>map</code>
	*/
	public static Properties buildProperties(Map map) {
		return (Properties)DataTools.mapMerge(map, new Properties());
	}
	
	//--------------------------------------------------------------------------------------------
	private final void initFields() {
        
        cachingEnabled = false;
        cache = Collections.synchronizedMap(new HashMap());
    }

    //------------------------------------------------------------------------
    
    public Config(Map configData) {

    	super(configData);
        initFields();
        // Caching is on unless config.enableCaching is explicitly false.
        if (this.getBoolean("config.enableCaching", true)) {
            this.cachingEnabled = true;
        }
    }

    public Config() {
        this(Collections.synchronizedMap(new HashMap()));
    }


    //
    //  caching properties
    //
    protected boolean cachingEnabled;
    protected Map cache;


    //
    //  methods 
    //

    public Config getConfigBlock(String key) {
        return new Config(DataTools.getPrefixed(key, this));
    }
    
    public Config getSubtree(String key) {
        return new Config(DataTools.getSubtreePrefixed(key, this));
    }
    
    public Properties asProperties() {
    	return buildProperties(this);
    }
    
    public void setIfNull(Object key, Object value) {
        if (!containsKey(key)) {
            put(key, value);
        }
    }

    // this method is really a prelude to a case statement - will use config key as parameter and return
    // a class instance if the configuration is NOT a classname....used for scalar values

    public Object getClassInstance(String key) 
        throws Exception 
    {
        // A missing key returns null rather than trying to resolve a class.
        if (get(key) == null) return null;

        Class theClass=null;
        String value = get(key).toString();

        try {
        // The value is first tried as a class name; only if that fails is it read as a scalar.
        theClass = Reflection.classForName(value);

        }
        catch (Exception ce) {
            // not a class - let's just return a reasonable instance

            if (value.equals("true") || value.equals("yes")) {
                // Only the exact lowercase spellings "true" and "yes" give Boolean true; "True"
                // falls through and is returned as a string.
                return new Boolean(true);
            } else if (value.equals("false") || value.equals("no")) {
                return new Boolean(false);
            }
            try {
                // For example "42" becomes Integer 42, while "4.2" or a number outside int range
                // stays a String.
                return Integer.valueOf(value);
            }
            catch (NumberFormatException nfe) {
                // return the string itself
                return value;
            }
        }

        // now we have a class - instantiation and configuration
        // if the instance is IAutoConfigurable, we iterate through the public fields of the
        // class and set each one that has a matching "key.fieldName" config value.

        Object classInstance = Reflection.instantiateClass(value);


        // will check for IAutoConfigurable
        if (classInstance instanceof IAutoConfigurable) {

            String configRoot = null;
            configRoot = key;

            Field[] fields = theClass.getFields();
            for (int ii=0; ii<fields.length; ii++) {
                Field field = fields[ii];
                // is there value in the config for this fqfield?
                String configPath = configRoot + '.' + field.getName();
                if (get(configPath) != null) {
                    field.set(classInstance, getClassInstance(configPath));
                }
            }
        
            return classInstance;
        } else {
            return classInstance;
        }
    }

    //------------------------------------------------------------------------------------------------
    public Object get(Object key) {

        Object value = null;

        // no caching - pass through to DataTypeMap
        if (!this.cachingEnabled) {

            value = super.get(key);
            if (value == null) {
                return null;
            }
            return value;
        }

        // caching - first check cache
        value = this.cache.get(key);

        // Only non-null values are cached, so a key that is absent is looked up in the wrapped map
        // on every call.
        if (value != null) {
            return value;
        }
            
        // not in cache - get from attributes and place in cache
        value = super.get(key);
        
        if (value != null) {
            this.cache.put(key, value);
        } else {
            return null;
        }

        return value;
    }

    //------------------------------------------------------------------------
	
    /**
    *
    * clears the "cache object" (that is - the map that Config
    * uses internally to cache values that have been read out of its
    * wrapped Map).
    * 
    * This is useful if the wrapped Map has been modified by reference
    * after having its values populated by calling putAll.
    *
    */

    public void clearCache() {
        if (this.cachingEnabled) this.cache.clear();
    }
	
	public void clear() {
		super.clear();
		if (this.cachingEnabled) this.cache.clear();
	}
	
	public Object put(Object key, Object value) {
		// The previous value is read through get(), so it may come from the cache. The whole cache
		// is then dropped, because derived entries such as canonical paths may be stale.
		Object oldValue = get(key);
		
		super.put(key, value);
		clearCache();
		
		return oldValue;
	}	
	
	public void putAll(Map t) { 
		// A null map is ignored instead of being passed to the superclass.
		if (t == null) return;
		
		super.putAll(t);
		clearCache();
	}
	
	public Object remove(Object key) {
		// Reads the value before removal so it can be returned; the cache is cleared afterwards so
		// the removed key is not served from it.
		Object value = get(key);

		super.remove(key);
		clearCache();
		
		return value; 
	}

	//>@method	Config.getString (4))
	// Get the string value of a configuration block
	// @param	key				(String)	
	// @param	defaultValue	(String)	return this if the key doesn't exist, or is blank
	// @return	(String)		the value of this setting.
	//<
	public String getString(String key, String defaultValue) {
		// Surrounding whitespace is stripped, so a value written as "a: foo  " reads back as
		// "foo".
		String s = super.getString(key, defaultValue);
		if (s != null) s = s.trim();
		return s;
	}

	//>@method	Config.getPath (4))
	// Get the value of a configuration block as a canonicalized path
	// @param	key				(String)	
	// @param	defaultValue	(String)	return this if the key doesn't exist, or is blank
	// @return	(String)		the value of this setting.
	//<
	public String getPath(String key) {
		return getPath(key, null);
	}

	public String getPath(String key, String defaultValue) {
		String value = getString(key, defaultValue);
		if (value == null) {
		    return(value);
		} else {
    	    value = ISCFile.canonicalizePath(value);
    	    
    	    // Stores the canonical form in the cache, so later get() calls on this key return the
    	    // canonicalized path rather than the raw string until the cache is cleared.
    	    if (this.cachingEnabled) this.cache.put(key, value);
    	    
    	    return value;
	    }
	}

    //------------------------------------------------------------------------------------------------
	
	public static void deleteProperties(List properties) throws Exception {
		if (properties == null) return;
		Iterator i = properties.iterator();
		while (i.hasNext()) {
			deleteProperty((String)i.next());
		}
	}
	
	public static void deleteProperty(String key) throws Exception {
		// A null value means the key's lines are dropped from each file, not written as an empty
		// value.
		persistProperty(key, null);
	}

	public static void deleteProperties(List properties, String propertyFile) throws Exception {
		if (properties == null) return;
		Iterator i = properties.iterator();
		while (i.hasNext()) {
			deleteProperty((String)i.next(), propertyFile);
		}
	}
	
	public static void deleteProperty(String key, String propertyFile) throws Exception {
		persistProperty(key, null, propertyFile);
	}

	/**
	 * Method to persist the <code>properties</code> to the <code>propertyFile</code>.  If 
	 * the file and/or properties specified do not exist, they will be created.
	 * 
	 * @param propertyFile (String) the name of the file to which we will persist the property.  If this is a relative
	 * path, it will be assumed to be relative to config:webRoot.WEB-INF/classes() (or
	 * config:webRoot.isomorphicConfig() when devenv is set)
	 */
	
	public static void persistProperties(Map properties, String propertyFile) 
		throws Exception 
	{
		if (properties == null) return;
		Iterator i = properties.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next().toString();
			Object value = properties.get(key);
			if (value == null) {
				persistProperty(key, null, propertyFile);
			} else {
				persistProperty(key, value.toString(), propertyFile);
			}
		}
	}
	
	public static void persistProperties(Map properties) 
		throws Exception 
	{
		if (properties == null) return;
		Iterator i = properties.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next().toString();
			Object value = properties.get(key);
			if (value == null) {
				persistProperty(key, null);
			} else {
				persistProperty(key, value.toString());
			}
		}
	}
	
	
	/**
	 * Method to persist the <code>property</code> to every loaded config file.  If 
	 * the property specified does not exist in a file, it will be added.
	 * 
	 * @param key (String) the name of the property to persist, only key in the property file
	 * @param value (String) the value to persist, only value in the property file
	 */
	public static void persistProperty(String key, String value) 
	    throws Exception 
	{ 
        // We intentionally don't try to pick the exact originating file; the property is written
        // to every file in loadedConfigFiles, including framework.properties.
        Iterator i = loadedConfigFiles.iterator();
        while (i.hasNext()) {
            Map configData = (Map)i.next();
            String filename = (String)configData.get("filename");
            persistProperty(key, value, filename);
        }
    }
    
    /**
    *
    * Method to persist the <code>property</code> to the <code>propertyFile</code>.  If 
    * the file and/or property specified do not exist, they will be created.
    * 
    * Note on implementation : See ConfigLoader class for 
	* detail on our config model.  Since this
    * method makes changes to a particular file, it may not reflect
    * changes to the "active" property set.
    *
    * @param key (String) the name of the property to persist, only key in the property file
    * @param value (String) the value to persist, only value in the property file
    * @param propertyFile (String) the name of the file to which we will persist the property.  If this is a relative
	* path, it will be assumed to be relative to config:webRoot.WEB-INF/classes() (or
	* config:webRoot.isomorphicConfig() when devenv is set)
    */
    
    public static void persistProperty(String key, String value, String propertyFile) 
        throws Exception 
    {
        // The global config must already be initialized; it is dereferenced when a relative path
        // needs resolving against webRoot.
        Config config = Config.getGlobal();

        if (key == null) return;
        if (propertyFile == null) return;

        String logContext = "property '" + key + "' with value: " + value 
                            + " to file: " + propertyFile;

        log.debug("Going to write " + logContext);

        // resolve if relative URI
		if (DataTools.pathIsRelative(propertyFile)) {
			if (config.getBoolean("devenv", false)) {
				// Under devenv, relative files resolve to webRoot/isomorphicConfig; otherwise they
				// resolve to webRoot/WEB-INF/classes.
				propertyFile = config.getPath("webRoot") + "/isomorphicConfig/"+propertyFile;
			} else {
				propertyFile = config.getPath("webRoot") + "/WEB-INF/classes/"+propertyFile;
			}
		}
		
		//>	if we're running in ContainerIO mode, explain what this is about.  Usually, the
		//		reason is that the "webRoot" config property was not supplied in server.properties
		if (DataTools.isContainerIOPath(propertyFile)) {
			throw new Exception("Unable to persist " + logContext + " because SmartClient is " + 
								"running in containerIO mode (WAR deployment, no direct filesystem " +
								"access).  To fix this, set the webRoot variable in your " +
								"server.properties if possible.");
        }
		//<
        
		
        File theFile = new File(propertyFile);
		if (!theFile.exists()) {
			boolean created = theFile.createNewFile();
			if (!created) throw new Exception("Unable to persist " + logContext + " because " + 
												propertyFile + " does not exist and creating new " +
												"file at that location failed.");
		} 
		
		// we're going to process the file into a tempfile
		String tmpFileName = propertyFile+".configPersist";
		File tmpFile = new File(tmpFileName);
		if (tmpFile.exists()) {
			boolean deleted = tmpFile.delete();
			if (!deleted) {
				throw new Exception("Unable to persist " + logContext + ".  Unable to delete " + 
									"temporary file: " + tmpFileName);
			}
		}
		
		boolean created = tmpFile.createNewFile();
		if (!created) {
			throw new Exception("Unable to persist " + logContext + ".  Unable to create " + 
								"temporary file: " + tmpFileName);
		}
		
		InputStream is = null;
		FileOutputStream os = null;
		PrintStream ps = null;
        try {
			is = new FileInputStream(theFile);
			os = new FileOutputStream(tmpFile);
			ps = new PrintStream(os); // this form of output allows for println() method
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));
			String line = null;
			Perl5Util regex = new Perl5Util();
			boolean replacedInline = false;
			while ((line = reader.readLine()) != null) {
				// this is either a property (which we will examine), or it is not (which we pass
				// through to the output)
				if (regex.match("m/^"+Perl5Compiler.quotemeta(key)+"(\\s*):/", line)) {
					// we matched this property, indicate we did so
					replacedInline = true;
					if (value != null) { // not null ==> add property...
						ps.println(key+": "+value);
					} else {
						// value -null ==> do nothing
					}
				} else {
					// not a property or not the property we are looking for.  Preserve it!
					ps.println(line);
				}
			}
			// end of reading the file to tempfile... 
			
			if (!replacedInline) {
				// we never found the inline property reference or value specified
				if (value == null) {
					// value is null means we wanted to remove this propValue from the file.  We
					// are all set.
				} else {
					// value was non-null means we wanted to modify the existing property with a new
					// value.  We could not.  Add the property/value combo to the end of the file
					ps.println(key+": "+value);
				}
			}
        } catch (Exception e) {
            log.warn("Unable to persist property '"+key+"' with value: "+value+" to propertyFile: "+propertyFile, e);
            throw(e);
        } finally {
			// close up shop
			if (is != null) { try { is.close(); } catch (Exception eClose) { } }
			if (ps != null) { try { ps.close(); } catch (Exception eClose) { } }
			// The output is synced to disk before the renames, so the file swapped in has its
			// contents flushed.
			try { os.getFD().sync(); os.close(); } catch (Exception eClose) { }
		}
		
		// move the original file to a backup, then put the temp file in its place
		String renameFileName = propertyFile+".configBackup";
		File renameFile = new File(renameFileName);
		if (renameFile.exists()) renameFile.delete();
		// The original is moved to .configBackup before the temp file takes its name. If the
		// second rename fails, the data survives only under the backup name.
		boolean success = theFile.renameTo(renameFile);
		if (!success) {
			throw new Exception(
		                "Property persist failed because "+ theFile.getAbsolutePath()
		                +" could not be renamed to " + renameFile.getAbsolutePath());
		}
		success=tmpFile.renameTo(theFile);
		if (!success) {
			throw new Exception(
		                "Property persist failed because "+ tmpFile.getAbsolutePath()
		                +" could not be renamed to " + theFile.getAbsolutePath());
		}		
    }
}
