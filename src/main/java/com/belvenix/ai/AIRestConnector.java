/*
 * Runs AI REST calls through the base connector, with three additions. Each request first repeats
 * the AI account check and is refused before any HTTP call if it fails. An IOException from the
 * base request becomes a failure response carrying the provider's error body, parsed into a map
 * when it is valid JSON. When debugRatelimit is on, x-ratelimit response headers are copied into
 * parsed JSON fetch results; init sets that flag, so it must run before responses are handled.
 */
package com.belvenix.ai;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.RestConnector;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.SimpleHttpResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;

public class AIRestConnector extends RestConnector {
    private static Logger log = new Logger(AIRestConnector.class.getName());

    /**
     * False until init reads the connector or global setting.
     */
    private boolean debugRatelimit;

    @Override
    protected DSResponse processRequest(DSRequest req, boolean skipExecution, RESTRequestElements elements)
            throws Exception {
        if (!AIDataSource.isAIAuthorized(log, req)) {
            return AIDataSource.createAINotAuthorizedResponse(req);
        }

        try {
            return super.processRequest(req, skipExecution, elements);
        } catch (IOException e) {
            // return the provider's error details to the client as a failure response
            log.warn("AI provider returned an error HTTP response: " + e.getMessage());
            return buildProviderErrorResponse(req, e.getMessage());
        }
    }

    /**
     * Constructs a failure DSResponse carrying the AI provider's own error payload,
     * taken from the "Response body: " part of the exception message.
     */
    private DSResponse buildProviderErrorResponse(DSRequest req, String exceptionMessage) throws Exception {
        String responseBody = null;
        if (exceptionMessage != null) {
            // For a message ending in Response body: {"error":{}} this keeps {"error":{}}; without
            // the marker the failure carries null data.
            int idx = exceptionMessage.indexOf("Response body: ");
            if (idx >= 0) {
                responseBody = exceptionMessage.substring(idx + "Response body: ".length());
            }
        }

        // A body that parses to something other than a map, such as a JSON array or plain text, is
        // kept as the raw string.
        Object errorData = responseBody;
        if (responseBody != null) {
            try {
                Object parsed = JSTranslater.instance().fromJS(responseBody);
                if (parsed instanceof Map) {
                    errorData = parsed;
                }
            } catch (Exception ignore) {
                // keep raw body if it isn't valid JSON
            }
        }

        DSResponse response = new DSResponse(req.getDataSource());
        response.setFailure();
        response.setData(errorData);
        return response;
    }

    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);

        boolean defaultDebug = Config.getGlobal().getBoolean("airestconnector.default.debugRatelimit", false);
        // The per-connector setting overrides the global default, which itself defaults to false.
        debugRatelimit = getConfig().getBoolean("debugRatelimit", defaultDebug);
    }

    protected void onHttpResponseParsed(String opType, DataTypeMap serverConfig, SimpleHttpResponse httpResponse, Object responseData) {
        if (!debugRatelimit) {
            return;
        }

        if (!(responseData instanceof Map)) {
            return;
        }
        String responseFormat = getResponseFormat(serverConfig, opType);
        // Only JSON fetch results that parsed to a map are annotated.
        if (!isFetch(opType) || !"json".equals(responseFormat)) {
            return;
        }

        Map ratelimitDetails = new DataTypeMap();
        for (Header header : httpResponse.getAllHeaders()) {
            // Names are lowercased and dashes become underscores, so
            // X-RateLimit-Remaining-Requests: 42 becomes x_ratelimit_remaining_requests with
            // Integer 42; a non-numeric value stays a string.
            String propertyName = header.getName().toLowerCase();
            if (propertyName.startsWith("x-ratelimit")) {
                Object value = header.getValue();
                try {
                    value = Integer.parseInt((String) value);
                } catch (NumberFormatException e) {
                }

                ratelimitDetails.put(propertyName.replaceAll("-", "_"), value);
            }
        }

        // The key is added only when at least one header matched.
        if (ratelimitDetails.size() > 0) {
            ((Map) responseData).put("ratelimit_details", ratelimitDetails);
        }
    }
}
