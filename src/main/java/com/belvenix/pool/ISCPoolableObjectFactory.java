package com.belvenix.pool;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * The factory of the objects an ISCObjectPool holds.
 */
public interface ISCPoolableObjectFactory extends PoolableObjectFactory {
}
