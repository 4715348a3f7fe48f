/*
 * Resolves an interface name to an implementing object using the global config subtree
 * "interfaces.<name>". configForInterface reads that subtree and caches it. load instantiates the
 * class named by the subtree's "implementer" key, while exists only checks that the class can be
 * found. Implementers that are IInstanceSingleton are cached by interface name, and later loads
 * return their staticInstance() instead of creating a new object.
 */
package com.belvenix.interfaces;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InterfaceProvider {

	private static Config config = Config.getGlobal();
	private static Logger log = new Logger(InterfaceProvider.class.getName());
	
	/**
	 * Read once when the class loads; when true, exists turns a config lookup failure into an
	 * Error instead of returning false.
	 */
	private static boolean failOnMissingInterface = config.getBoolean("InterfaceProvider.failOnMissingInterface", false);
    
	private static Map configCache = new DataTypeMap();
	/**
	 * Holds only IInstanceSingleton implementers, keyed by interface name.
	 */
	private static Map instanceCache = new DataTypeMap();
	
	// given the name of an interface (eg, "ILoginImplementer") return an instance
	// of the configured provider of that interface (singleton providers are cached for reuse).
	// The lookup is done at interfaces.<interfaceName> in the global config, and the class
	// specified by the "implementer" key found there is loaded.
	public static Object load(String interfaceName) throws Exception {
		Object instance = instanceCache.get(interfaceName);
		// A cache hit skips the config entirely, and each call asks the cached object for its
		// staticInstance rather than returning the object itself.
		if (instance != null) return ((IInstanceSingleton)instance).staticInstance();

		DataTypeMap interfaceConfig = configForInterface(interfaceName);
		// An empty subtree counts as missing, so a name with no entries fails here rather than at
		// instantiation.
		if (interfaceConfig == null || interfaceConfig.size() == 0) {
			throw new Exception("Unable to look up interface configuration for interface '"+
									interfaceName+'\'');
		}
		String implementer = interfaceConfig.getString("implementer");
		String module = interfaceConfig.getString("module");
		try {

			log.debug("Instantiating "+implementer+" to satisfy request for an "+interfaceName);
			instance = Reflection.instantiateClass(implementer);
			if (instance instanceof IInstanceSingleton) {
				instanceCache.put(interfaceName, instance);
				instance = ((IInstanceSingleton)instance).staticInstance();
			}
					
			return instance;

		} catch (Exception e) {
			// The dependency lists only shape the log message: for example, module "core" with
			// requiresLibs ["x"] gives "...check to make sure you have core.jar (and its
			// dependencies: x.jar) in your CLASSPATH". The original exception is then rethrown.
			List requiredModules = interfaceConfig.getList("requiresModules", new ArrayList());
			List requiredLibs = interfaceConfig.getList("requiresLibs", new ArrayList());
			List dependencyList = new ArrayList();
			dependencyList.addAll(requiredModules);
			dependencyList.addAll(requiredLibs);
			String dependencies = "";
			for (Iterator dependencyIterator = dependencyList.iterator(); dependencyIterator.hasNext(); ) {
				dependencies += dependencyIterator.next().toString()+".jar";
				if (dependencyIterator.hasNext()) dependencies += ", ";
			}
			String errorMessage = "Unable to instantiate class '" + 
			implementer + 
			"' - check to make sure you have " +
			module+".jar" +
			(dependencies.equals("") ? "" : " (and its dependencies: "+dependencies+')') +
			" in your CLASSPATH";
			log.error(errorMessage);
			throw e;
		}
	}

	public static boolean exists(String interfaceName) {
		if (instanceCache.get(interfaceName) != null) return true;

		try {				
			DataTypeMap interfaceConfig = configForInterface(interfaceName);
			// Unlike load, only a null subtree is treated as an error here; an empty one falls
			// through to the class lookup.
			if (interfaceConfig == null) {
				throw new Exception("Unable to look up interface configuration for interface '"+
										interfaceName+'\'');
			}
			String implementer = interfaceConfig.getString("implementer");
			Class implementerClass = null;
			try {
				// A class lookup failure yields false without logging; only config failures reach
				// the outer catch.
				implementerClass = Reflection.classForName(implementer);
			} catch (Exception error ) {
			}
			
			return implementerClass != null;
		} catch (Exception e) {
			String errorMessage = "Configuration error - cannot find provider for interface: "+interfaceName;
			log.error(errorMessage, e);
			if (failOnMissingInterface) {
				throw new Error(errorMessage+" - "+e.toString());
			} else {
				return false;
			}
		}
	}


	private static final DataTypeMap configForInterface(String interfaceName) throws Exception {
		DataTypeMap interfaceConfig = (DataTypeMap) configCache.get(interfaceName);
		if (interfaceConfig == null) {
			interfaceConfig = config.getSubtree("interfaces."+interfaceName);
			configCache.put(interfaceName, interfaceConfig);
		}
		return interfaceConfig;
	}    
    
}
