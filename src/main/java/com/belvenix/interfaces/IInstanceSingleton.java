package com.belvenix.interfaces;

/**
 * An implementer that InterfaceProvider keeps once and asks for its shared instance.
 */
public interface IInstanceSingleton {
    /**
     * Declared as Object, so callers must cast the shared instance to the type they need.
     */
    Object staticInstance() throws Exception;
}
