/*
 * Sends HTTP requests through HttpURLConnection. send returns the status, headers and body of any
 * response as a SimpleHttpResponse, while GET hands back the open body stream only on status 200.
 * The warnOnStatusNotOk flag is false by default and set through a chainable setter; it decides
 * whether a status other than 200 is logged as a warning.
 */
package com.belvenix.util;

import com.belvenix.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * A plain HTTP client for fetching documents such as WSDL files, and for the requests of REST
 * connectors.
 */
public class ISCHttpClient {

    private static Logger log = new Logger(ISCHttpClient.class.getName());

    private boolean warnOnStatusNotOk = false;

    /**
     * Returns this, so the call can be chained after the constructor.
     */
    public ISCHttpClient warnOnStatusNotOk(boolean warn) {
        this.warnOnStatusNotOk = warn;
        return this;
    }

    // sends a request (a body, when given, with its headers) and takes the whole answer, whatever
    // its status
    public SimpleHttpResponse send(String method, String url, Map<String, String> headers, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setRequestMethod(method);
        // headers must not be null; each entry replaces any value already set for that name.
        for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && warnOnStatusNotOk) log.warn(method + " " + url + " returned HTTP status " + status);
        List<Header> responseHeaders = new ArrayList<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, which is skipped so that
            // only named headers are kept.
            if (header.getKey() == null) continue;
            for (String value : header.getValue()) responseHeaders.add(new BasicHeader(header.getKey(), value));
        }
        // Responses with status 400 or above carry their body on the error stream. That stream may
        // be null, which gives an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new SimpleHttpResponse(status, responseHeaders, in == null ? "" : IOUtil.inputStreamToString(in));
    }

    // the response body, or null when the server answers with another status than 200
    public InputStream GET(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            if (warnOnStatusNotOk) log.warn("GET " + url + " returned HTTP status " + status);
            connection.disconnect();
            return null;
        }
        // The caller must close this stream.
        return connection.getInputStream();
    }
}
