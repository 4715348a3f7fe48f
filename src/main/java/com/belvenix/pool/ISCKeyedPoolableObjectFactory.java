package com.belvenix.pool;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * The factory of the objects an ISCKeyedObjectPool holds, counting the pool's calls on it.
 */
public abstract class ISCKeyedPoolableObjectFactory implements KeyedPoolableObjectFactory, IPoolableObjectFactory {

    /**
     * These counters are not updated in this class; an implementation increments them in its own
     * callback methods.
     */
    protected long numActivateObjectCalls;
    protected long numDestroyObjectCalls;
    protected long numMakeObjectCalls;
    protected long numPassivateObjectCalls;
    protected long numValidateObjectCalls;

    /** an object for key that the pool does not hold */
    public abstract Object makeUnpooledObject(Object key) throws Exception;
}
