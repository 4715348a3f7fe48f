package com.belvenix.pool;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

/**
 * A keyed pool of objects, set up from the pooling.NAME settings.
 */
public class PoolManager {

    private static Logger log = new Logger(PoolManager.class.getName());

    private final ISCKeyedPoolableObjectFactory factory;
    private final ISCKeyedObjectPool pool;

    public PoolManager(String name, ISCKeyedPoolableObjectFactory factory) {
        this.factory = factory;
        // The pooling.NAME subtree is passed straight to the pool constructor, which rewrites its
        // whenExhaustedAction entry in place.
        this.pool = new ISCKeyedObjectPool(factory, Config.getGlobal().getSubtree("pooling." + name));
    }

    public Object borrowObject(String key) throws Exception {
        // key is a String here, although the underlying pool accepts any Object.
        return pool.borrowObject(key);
    }

    // an object made for this caller alone, which never goes back to the pool
    public Object borrowUnpooledObject(String key) throws Exception {
        // Goes straight to the factory, so the pool's limits and callbacks do not apply to this
        // object.
        return factory.makeUnpooledObject(key);
    }

    // an object the pool refuses back (it failed passivation) is dropped
    public void returnObject(String key, Object object) {
        try {
            pool.returnObject(key, object);
        } catch (Exception e) {
            // The exception is logged only; the caller is not told the object was dropped.
            log.warn("Dropped pooled object '" + key + "': " + e);
        }
    }
}
