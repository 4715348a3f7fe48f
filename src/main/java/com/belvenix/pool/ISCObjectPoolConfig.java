package com.belvenix.pool;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Pool config whose fields start from "pooling.default" and can be overridden per pool.
 */
public class ISCObjectPoolConfig extends GenericObjectPool.Config{	
	
  private static Logger log = new Logger(ISCObjectPoolConfig.class.getName());
	private static Config config = Config.getGlobal();
	
	/**
	 * Create ObjectPoolConfig instance based on a specific directory whose settings define Config prarameters for the 
	 * ObjectPoolConfig.
	 * @param configRoot
	 * @return ObjectPoolConfig instance
	 * @throws Exception
	 */
	public static ISCObjectPoolConfig forConfigRoot(String configRoot) throws Exception{
		return forConfigMap(config.getSubtree(configRoot));
	}
	
	/**
	 * Create ObjectPoolConfig instance based on a specific Map definition
	 * @param configForPool
	 * @return ObjectPoolConfig instance
	 * @throws Exception
	 */
	public static ISCObjectPoolConfig forConfigMap(Map configForPool) throws Exception{
		ISCObjectPoolConfig poolConfig = new ISCObjectPoolConfig();
		
		// Unlike the pool classes, this expects the exact constant names, case-sensitive:
		// WHEN_EXHAUSTED_GROW, WHEN_EXHAUSTED_BLOCK or WHEN_EXHAUSTED_FAIL.
		String whenExhaustedAction = MapUtils.getString(configForPool,"whenExhaustedAction");
		// Removed from the caller's map before setProperties, so the string isn't applied to the
		// byte field.
		configForPool.remove("whenExhaustedAction");
		
		// Runs after the constructor has applied pooling.default, so per-pool values take
		// precedence.
		DataTools.setProperties(configForPool, poolConfig);
		
		// Any other value leaves the action taken from the defaults.
		if(whenExhaustedAction != null){
			if(whenExhaustedAction.equals("WHEN_EXHAUSTED_GROW")) poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_GROW;
			if(whenExhaustedAction.equals("WHEN_EXHAUSTED_BLOCK")) poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
			if(whenExhaustedAction.equals("WHEN_EXHAUSTED_FAIL")) poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
		}
		
		return poolConfig;
	}
	
	/*
	 * Applies the default pool parameters configured under "pooling.default".
	 */
	public ISCObjectPoolConfig() {
		try{
			// Failures are logged and leave the superclass defaults in place.
			DataTools.setProperties(config.getSubtree("pooling.default"), this);
		}catch(Exception e){
			log.error("Problem initializing default pool parameters.");
		}
	}
}
