package com.belvenix.interfaces;

import java.util.List;

/**
 * Assembles files and virtual components (served by the assembly module).
 */
public interface IAssembly {
    void addConfigFile(String configFile);
    /**
     * Throws Exception for any failure, so callers must handle every kind of error.
     */
    String assembleFile(String url) throws Exception;
    String assembleVirtualComponent(String type, String name) throws Exception;
    /**
     * A raw List; this interface does not fix the element type.
     */
    List getRegisteredURLs() throws Exception;
}
