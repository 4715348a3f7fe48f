package com.belvenix.store;

import com.belvenix.base.Base;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataStructCache extends Base 
{
    private static Logger log = new Logger(DataStructCache.class.getName());
	private static JSTranslater jsTrans = JSTranslater.instance();

    /**
     * Cache of parsed JS files.
     */
	public static class StructCache extends ProcessedFileCache {
		/**
		 * Parses the whole file as a JS map of variable name to value; the stream is closed even
		 * when parsing throws.
		 */
		public Object loadObjectFromFile(ISCFile file) throws Exception {
			long start = System.currentTimeMillis();
			InputStream inStream = null;
			Map result = null;
			try {
				inStream = file.getInputStream();
				result = (Map)jsTrans.fromJSMap(inStream);
			} finally {
				// When getInputStream throws, inStream is null and the close is skipped through
				// the swallowed exception.
				try { inStream.close(); } catch (Exception ignored) { }
			}
			long end = System.currentTimeMillis();
			Logger.timing.debug("Parsed JS file '" + file.getCanonicalPath() + "': " + (end - start) + "ms");
			return result;
		}

        public Map getDataMap(String filename) throws Exception {
            // Relative names are made absolute first so one file maps to one cache key.
            return (Map) getObjectFromFile(DataTools.makePathAbsolute(filename));
        }

        public Object getDataMapForTypeName (String typeName) {
            // Unsynchronized read, unlike the put and remove below.
            return cache.get(typeName);
        }

        public synchronized void setDataMapForTypeName (String typeName, Object dataMap) {
               cache.put(typeName, dataMap);
        }
        public synchronized void removeDataMapForTypeName (String typeName) {
            cache.remove(typeName);
        }
	}

    public static Map getDataMap(String filename) throws Exception {
        return cache.getDataMap(filename);
    }

    public static List getSingleList(String filename) throws Exception {
        Map myMap = getDataMap(filename);
        return singleList(myMap, filename);
    }

    public static List singleList(Map myMap, String name) throws Exception {
        // Several variables only warn; the "first" one follows the map's iteration order.
        if (myMap.size() > 1) { 
            log.warn("getSingleList: Found multiple js variables in file "+name+", returning the first one");
        } else if (myMap.size() == 0) {
            throw new IOException("No js variable definitions found in file "+name);

        }
        // Throws ClassCastException when the first variable is not a list.
        return (List)myMap.get(myMap.keySet().iterator().next());
    }

	public static Object getJSVariableFromFile(String filename, String variableName) throws Exception {
		return getDataMap(filename).get(variableName);
	}

	public static Map getSingleDataMap(String filename) throws Exception {
		Map myMap = getDataMap(filename);
		if (myMap.size() > 1) { 
			log.warn("getSingleDataMap: Found multiple js variables in file "+filename+", returning the first one");
		} else if (myMap.size() == 0) {
			throw new IOException("No js variable definitions found in file " + filename );
		}
		return (Map)myMap.get(myMap.keySet().iterator().next());
	}

    public static void addCachedObjectWithNoConfigFile(String typeName, Object config) {
        cache.setDataMapForTypeName(typeName, config);
    }

    /**
     * Remove the specified object from the cache.
     * @param typeName key to identify the cache row (same key passed to [add|get]CachedObjectWithNoConfigFile)
     */
    public static void removeCachedObjectWithNoConfigFile(String typeName) {
        cache.removeDataMapForTypeName(typeName);
    }

    public static Object getCachedObjectWithNoConfigFile(String typeName) {
        return cache.getDataMapForTypeName(typeName);
    }

    /**
     * Get an instance of a config object.  The instance file is located first and then
     * loaded via loadInstance.
     *
     * @param ID object id of config object to retrieve
     * @param objectType object type
     * @param fileSuffix file suffix
     * @return the instance data, or null if no instance file was found
     */
    public static Object getInstance(String ID, String objectType, String fileSuffix) throws Exception {
        String filename = getInstanceFile(ID, objectType, fileSuffix);
        if (filename == null) { return null; }
        return loadInstance(filename, ID, fileSuffix);
    }

    /**
     * Load config or data object.  For a .js file, the variable named ID+fileSuffix is returned;
     * otherwise the file is loaded as XML.
     * @param filename canonical config filename
     * @param ID object id of config object to retrieve
     * @param fileSuffix file suffix
     */
    public static Object loadInstance(String filename, String ID, String fileSuffix) throws Exception {
        if (filename.endsWith(".js")) { 
            // For a .js file the variable is named ID plus suffix, e.g. ID "foo" and suffix "DS"
            // read "fooDS".
            return getJSVariableFromFile(filename, ID+fileSuffix); 
        } else {
            return XML.loadCacheableDSRecords(new ISCFile(filename));
		}
	}

    /**
     * Static counters updated without synchronization, so concurrent calls may lose increments.
     */
    public static int getInstanceFileCalls = 0;
    /**
     * Accumulates milliseconds into an int.
     */
    public static int getInstanceFileTime = 0;

    /**
     * Returns a canonical name for this instance file based on an input ID and type.  
     * 
     * @param ID of the instance
     * @param objectType object type
     * @return filename of the instance file
     */
    public static String getInstanceFile(String ID, String objectType, String suffix) throws Exception {
        long start = System.currentTimeMillis();
        String result = _getInstanceFile(ID, objectType, suffix);
        long end = System.currentTimeMillis();
        if (log.isDebugEnabled()) { log.debug("getInstanceFile (" + (result!=null ? "success" : "failure") + "): '" + ID + "' instance of " + objectType + ": " + (end-start) + "ms"); }
        getInstanceFileCalls += 1;
        getInstanceFileTime += (end-start);
        return result;
    }


    /**
     * Search order: the instance-specific location, then each project path, then each framework
     * path; the first hit wins.
     */
    public static String _getInstanceFile(String ID, String objectType, String suffix) throws Exception {

        // Fails with NullPointerException on a null suffix; e.g. "DS" with ID "foo" gives base
        // name "foo.ds".
        suffix = suffix.toLowerCase();
        String filename = ID + '.' + suffix;
        String instanceDir = 
            // get directory from instance specific configuration
        config.getPath(objectType + '.' + ID + ".location");
        String filePath;

		// If we have a specified location for the instance, check there first
		if (instanceDir != null) {
            // filename already has a suffix, so the probed names are e.g. "foo.ds.xml" and
            // "foo.ds.js".
            filePath = XMLOrJSFile(instanceDir + '/' + filename);

			if (filePath != null) { return filePath; }
            if (instanceDir != null) {
                log.warning("File " + filename + " not found at explicitly specified location " + instanceDir + ", " +
                            "checking project-wide area");
            }
		}

        // If we still haven't found an appropriate file, get all the places that objectType could be living
        // and iterate over all of them, checking the project-wide areas first, then our Framework-specific
        // area in the case of inheritance.
		List paths = config.getCommaSeparatedList("project." + objectType);
		Iterator i = paths.iterator();

        while (i.hasNext()) {
            instanceDir = ISCFile.canonicalizePath((String) i.next());
            filePath = XMLOrJSFile(instanceDir + '/' + filename);
            if (filePath != null) return filePath;
        }

        // Then check the framework-level locations for objectType
		paths = config.getCommaSeparatedList("framework." + objectType);

		for (Iterator i1 = paths.iterator();i1.hasNext();) {
            instanceDir = ISCFile.canonicalizePath((String) i1.next());
            filePath = XMLOrJSFile(instanceDir + '/' + filename);
            if (filePath != null) return filePath;
		}

		return null;
	}

    /**
     * Return the directory containing the specified instanceFile.  Basically combines getInstanceFile with getParent.
     * @param ID of the instance
     * @param objectType object type
     * @param fileSuffix file suffix
     * @return the found instance directory (or null);
     */
    public static String getInstanceDir(String ID, String objectType, String fileSuffix) throws Exception {
        String instanceFilename = getInstanceFile(ID, objectType, fileSuffix);
        if (instanceFilename==null) return null;
        return new File(instanceFilename).getParent();
    }
	
    /**
     * The .xml file wins over .js when both exist; .js is tried only when allowJSDataSource is
     * true.
     */
    public static String XMLOrJSFile(String baseName) throws IOException {
        boolean allowJS = config.getBoolean("allowJSDataSource", false);

        // The config is read before the null check, so a null baseName still costs a lookup.
        if (baseName == null) return null;

        String xmlName = baseName + ".xml";
        String jsName = baseName + ".js";

        ISCFile iscFile = new ISCFile(xmlName);
		if (iscFile.exists()) return iscFile.getCanonicalPath();

        if (allowJS) {
            iscFile = new ISCFile(jsName);
            if (iscFile.exists()) return iscFile.getCanonicalPath();
        }

		return null;
	}

    public static StructCache cache;

	static {
        // Created once per class load; every static accessor shares this single cache.
        cache = new StructCache();
	}
}
