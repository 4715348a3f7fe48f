package com.belvenix.util;

import com.belvenix.log.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP client for fetching documents such as WSDL files.
 */
public class ISCHttpClient {

    private static Logger log = new Logger(ISCHttpClient.class.getName());

    private boolean warnOnStatusNotOk = false;

    public ISCHttpClient warnOnStatusNotOk(boolean warn) {
        this.warnOnStatusNotOk = warn;
        return this;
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
        return connection.getInputStream();
    }
}
