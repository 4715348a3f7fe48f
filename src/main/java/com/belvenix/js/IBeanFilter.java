package com.belvenix.js;

import java.util.Map;

/**
 * Chooses the properties of an object that are sent to the client.
 */
public interface IBeanFilter {
    /**
     * The returned Map is what gets written in place of o.
     */
    Map filter(Object o) throws Exception;
}
