package com.belvenix.ai;

import java.util.Map;

/**
 * The parts of the HTTP request a RestConnector sends for a DSRequest: its method, URL, headers
 * and body.
 */
public class RESTRequestElements {

    public String httpMethod;
    public String url;
    public Map<String, String> headers;
    public String body;

    /**
     * Each argument is stored as given; headers is the caller's map, so later changes to that map
     * show here.
     */
    public RESTRequestElements(String httpMethod, String url, Map<String, String> headers, String body) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }
}
