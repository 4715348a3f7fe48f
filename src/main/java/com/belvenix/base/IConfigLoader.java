/*
 * Loads a configuration as a Map, given a ConfigParser.
 */
package com.belvenix.base;

import java.util.Map;

public interface IConfigLoader {
    Map loadConfig(ConfigParser parser) throws Exception;
}
