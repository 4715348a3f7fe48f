package com.belvenix.util;

import java.util.List;

import org.apache.http.Header;

/**
 * The headers of an HTTP response a connector has received.
 */
public class SimpleHttpResponse {

    private final List<Header> headers;

    public SimpleHttpResponse(List<Header> headers) {
        this.headers = headers;
    }

    public Iterable<Header> getAllHeaders() {
        return headers;
    }
}
