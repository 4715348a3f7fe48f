package com.belvenix.datasource;

import com.belvenix.ai.RESTRequestElements;
import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.ISCHttpClient;
import com.belvenix.util.SimpleHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A data source that carries each DSRequest to a REST service over HTTP: its criteria (a fetch)
 * or values, as JSON, to the definition's dataURL with its httpMethod (POST) and headers; the
 * answer, read as its dataFormat (json), is the DSResponse's data (a JSON object its one record). In dataURL and the header
 * values, $config[name] stands for the setting of that name. An answer with an error status is
 * thrown as an IOException whose message ends with "Response body: " and the body.
 */
public class RestConnector extends BasicDataSource {

    private static Logger log = new Logger(RestConnector.class.getName());
    /**
     * Captures the name between "$config[" and the first "]"; for example, "$config[apiKey]" gives
     * "apiKey".
     */
    private static final Pattern SETTING = Pattern.compile("\\$config\\[([^\\]]+)\\]");

    public void init(Map theConfig) throws Exception {
        init(theConfig, null);
    }

    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig);
    }

    public DSResponse execute(DSRequest req) throws Exception {
        return processRequest(req, false, null);
    }

    // sends the request (elements, or those the definition and the DSRequest make) and reads the
    // answer; with skipExecution, only the elements are made and nothing is sent
    protected DSResponse processRequest(DSRequest req, boolean skipExecution, RESTRequestElements elements) throws Exception {
        // Elements passed in are used as given, and the DSRequest then supplies at most the
        // operation type.
        if (elements == null) elements = requestElements(req);
        DSResponse response = new DSResponse(this);
        if (skipExecution) {
            response.setData(elements);
            response.setSuccess();
            return response;
        }
        String opType = req.getOperationType();
        log.debug(elements.httpMethod + " " + elements.url);
        SimpleHttpResponse httpResponse = new ISCHttpClient().send(elements.httpMethod, elements.url, elements.headers, elements.body);
        // Any status of 400 or more, client or server error, is thrown; every lower status is read
        // as an answer.
        if (httpResponse.getStatusCode() >= 400) {
            throw new IOException(elements.httpMethod + " " + elements.url + " answered HTTP " + httpResponse.getStatusCode()
                                  + ". Response body: " + httpResponse.getBody());
        }
        // Any dataFormat other than "json" leaves the body as a String.
        Object data = "json".equals(getResponseFormat(getConfig(), opType))
                      ? JSTranslater.instance().fromJS(httpResponse.getBody()) : httpResponse.getBody();
        onHttpResponseParsed(opType, getConfig(), httpResponse, data);
        // a JSON object is the one record of the answer
        response.setData(data instanceof Map ? new ArrayList(Collections.singletonList(data)) : data);
        response.setSuccess();
        return response;
    }

    // the HTTP request of a DSRequest, as the definition says
    protected RESTRequestElements requestElements(DSRequest req) throws Exception {
        DataTypeMap serverConfig = getConfig();
        Map<String, String> headers = new LinkedHashMap<>();
        // Put first, so a configured "Content-Type" header replaces this value and keeps its place
        // in the order.
        headers.put("Content-Type", "application/json");
        Map configured = (Map)serverConfig.get("headers");
        if (configured != null) {
            for (Iterator i = configured.keySet().iterator(); i.hasNext(); ) {
                String name = (String)i.next();
                headers.put(name, resolveSettings(String.valueOf(configured.get(name))));
            }
        }
        // A fetch sends its criteria and every other operation its values, each written as JSON by
        // Jackson.
        Object payload = isFetch(req.getOperationType()) ? req.getCriteria() : req.getValues();
        // The HTTP method falls back to POST; dataURL has no default.
        return new RESTRequestElements(serverConfig.getString("httpMethod", "POST"), resolveSettings(serverConfig.getString("dataURL")),
                                       headers, new ObjectMapper().writeValueAsString(payload));
    }

    // the format of the answers to an operation: the definition's dataFormat, json by default
    protected String getResponseFormat(DataTypeMap serverConfig, String opType) {
        // opType is passed so a subclass can pick a format per operation; here every operation
        // gets the same format.
        return serverConfig.getString("dataFormat", "json");
    }

    // called with each answer once it is read; the data may still be changed here
    protected void onHttpResponseParsed(String opType, DataTypeMap serverConfig, SimpleHttpResponse httpResponse, Object responseData) {
    }

    private static String resolveSettings(String value) {
        if (value == null) return null;
        Matcher setting = SETTING.matcher(value);
        StringBuffer resolved = new StringBuffer();
        while (setting.find()) {
            // A setting with no value becomes "", and quoteReplacement keeps any "$" or "\" in its
            // value literal.
            setting.appendReplacement(resolved, Matcher.quoteReplacement(Config.getGlobal().getString(setting.group(1), "")));
        }
        return setting.appendTail(resolved).toString();
    }
}
