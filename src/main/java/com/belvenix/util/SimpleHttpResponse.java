/*
 * Holds the status code, header list and body text that ISCHttpClient.send reads from a response;
 * each is set once in the constructor, and getAllHeaders returns that same list.
 */
package com.belvenix.util;

import java.util.List;

import org.apache.http.Header;

/**
 * An HTTP response a connector has received: its status, headers and body.
 */
public class SimpleHttpResponse {

    private final int status;
    private final List<Header> headers;
    private final String body;

    public SimpleHttpResponse(int status, List<Header> headers, String body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return status;
    }

    public Iterable<Header> getAllHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
