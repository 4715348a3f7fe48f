package com.belvenix.pool;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Map;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Non-keyed counterpart of ISCKeyedObjectPool with the same config handling.
 */
public class ISCObjectPool extends GenericObjectPool{	
	private static Logger log = new Logger(ISCObjectPool.class.getName());	
	private static com.belvenix.base.Config globalConfig = com.belvenix.base.Config.getGlobal();
	private ISCPoolableObjectFactory factory;

	public ISCPoolableObjectFactory getObjectFactory(){
		return factory;
	}
	
	/**
	 * @param thisConfig a config sub-tree that will be used to apply configuration params
	 *        to the pool created by this constructor.
	 */
	public ISCObjectPool(ISCPoolableObjectFactory factory, Map thisConfig){
		// The config entries are applied as bean properties only after the superclass has been
		// built with the factory.
		super(factory);	
		this.factory = factory;

		// Parse out the whenExhaustedAction so it can get passed in as
		// a numeric while leaving it's long form for an operator friendly
		// name that describes what the byte value will do.		
		String whenExhaustedAction = (String) thisConfig.remove("whenExhaustedAction");
		// thisConfig loses its whenExhaustedAction entry, and a recognised name is put back as a
		// Byte, so the map must be mutable.
		Byte action = null;
		if(whenExhaustedAction != null){
			// Lowercased first, so GROW, Grow and grow all match.
			whenExhaustedAction = whenExhaustedAction.toLowerCase();
			if ("grow".equals(whenExhaustedAction)){
				action = new Byte(GenericObjectPool.WHEN_EXHAUSTED_GROW);
			}
			if ("block".equals(whenExhaustedAction)){
				action = new Byte(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
			}
			if ("fail".equals(whenExhaustedAction)){
				action = new Byte(GenericObjectPool.WHEN_EXHAUSTED_FAIL);
			}
		}
		// Unknown values are dropped rather than passed on, leaving the pool's default action in
		// place.
		if(action != null) thisConfig.put("whenExhaustedAction", action);
		else log.error("Ignoring unknown value: "+whenExhaustedAction+" for " +
				"whenExhaustedAction. Valid values are: grow, block, fail.");
		// Now set the properties of the pool, override with any items passed in the config object
		try{
			// Errors are logged and swallowed, so the constructor never fails at this step.
			DataTools.setProperties(thisConfig, this);
		}catch(Exception e){
			log.warning("Problem setting requested config parameters on pool.", e);
		}
	}
}
