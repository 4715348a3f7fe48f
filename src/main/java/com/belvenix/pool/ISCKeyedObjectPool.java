package com.belvenix.pool;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Map;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Keyed pool configured from a map; the factory is kept so callers can reach it.
 */
public class ISCKeyedObjectPool extends GenericKeyedObjectPool{	
	private static Logger log = new Logger(ISCKeyedObjectPool.class.getName());	
	private static com.belvenix.base.Config globalConfig = com.belvenix.base.Config.getGlobal();
	private ISCKeyedPoolableObjectFactory factory;

	public ISCKeyedPoolableObjectFactory getObjectFactory(){
		return factory;
	}

	/**
	 * thisConfig is modified: whenExhaustedAction is removed and, if recognised, put back as a
	 * Byte, so the map must be mutable.
	 */
	public ISCKeyedObjectPool(ISCKeyedPoolableObjectFactory factory, Map thisConfig){
		super(factory);	
		this.factory = factory;

		// Parse out the whenExhaustedAction so it can get passed in as
		// a numeric while leaving it's long form for an operator friendly
		// name that describes what the byte value will do.		
		String whenExhaustedAction = (String) thisConfig.remove("whenExhaustedAction");
		Byte action = null;
		if(whenExhaustedAction != null){
			// Matching is case-insensitive against grow, block or fail.
			whenExhaustedAction = whenExhaustedAction.toLowerCase();
			if ("grow".equals(whenExhaustedAction)){
				action = new Byte(GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW);
			}
			if ("block".equals(whenExhaustedAction)){
				action = new Byte(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
			}
			if ("fail".equals(whenExhaustedAction)){
				action = new Byte(GenericKeyedObjectPool.WHEN_EXHAUSTED_FAIL);
			}
		}
		// An unrecognised value leaves the key removed, so the pool keeps its default action.
		if(action != null) thisConfig.put("whenExhaustedAction", action);
		else log.error("Ignoring unknown value: "+whenExhaustedAction+" for " +
				"whenExhaustedAction. Valid values are: grow, block, fail.");
		// Now set the properties of the pool, override with any items passed in the config object
		try{
			// Property failures are logged, not thrown, so construction still completes.
			DataTools.setProperties(thisConfig, this);
		}catch(Exception e){
			log.warning("Problem setting requested config parameters on pool.", e);
		}
	}
}
