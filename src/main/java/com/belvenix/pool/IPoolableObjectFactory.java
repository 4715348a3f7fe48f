package com.belvenix.pool;

/**
 * A pool's object factory that can make a fresh factory of its own kind.
 */
public interface IPoolableObjectFactory {
    /**
     * Returns a new factory of this kind for key. What the key means is left to the implementer.
     */
    IPoolableObjectFactory newInstance(Object key) throws Exception;
}
