package com.belvenix.velocity;

import java.util.Map;

/**
 * Gives a Velocity template access to request or session attributes: $requestAttributes.name.
 */
public class HttpAttributeHandler {

    private Map attributes;

    public HttpAttributeHandler(Map attributes) {
        this.attributes = attributes;
    }

    public Object get(String name) {
        // With no map, every name resolves to null instead of failing the template.
        return attributes == null ? null : attributes.get(name);
    }
}
