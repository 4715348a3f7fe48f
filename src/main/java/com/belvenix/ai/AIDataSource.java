/*
 * Gates AI chat requests behind an account check and forwards the prompts to a REST connector data
 * source. isAIAuthorized finds the session named by a cookie, then the matching account, and
 * stores _aiUserId and _aiSignedIn as request parameters. createAINotAuthorizedResponse and
 * authorizeChat read those parameters back, so they depend on isAIAuthorized having run first on
 * the same request. executeFetch sends the createChatCompletion operation to a method that checks
 * authorization, builds model, messages and temperature criteria, and fetches from the
 * openAIRestConnector data source. getAIConfig tells the browser the default engine, the disabled
 * flag and whether a usable API key is set.
 */
package com.belvenix.ai;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AIDataSource extends BasicDataSource {

    private static Logger log = new Logger(AIDataSource.class.getName());

    /**
     * Checks whether the signed-in account may use AI, based on the session cookie
     * and the account's admin notes. Records the user id and signed-in state as
     * request parameters.
     * @param log server log to report status
     * @param req DS request with servlet request
     * @return true if no authorization key is configured or the account is authorized
     * @throws Exception
     */
    static boolean isAIAuthorized(Logger log, DSRequest req) throws Exception {
        HttpServletRequest servletRequest = req.getHttpServletRequest();

        String sessionDSID = config.getString("secureSDK.sessionDataSourceID");
        String accountDSID = config.getString("secureSDK.accountDataSourceID");
        String sessionIdCookieName = config.getString("secureSDK.sessionIdCookieName");
        String adminNotesAIAuthKey = config.getString("secureSDK.adminNotesAIAuthKey");

        // An unset key passes the check before any cookie is read, so _aiUserId and _aiSignedIn
        // stay unset and later reads of them give whatever getParameter returns for a missing
        // name.
        if (adminNotesAIAuthKey == null) {
            log.debug("No authorization required for access to AI");
            return true;
        }

        // Stays false when no cookie has the session name, when no session matches its hash, or
        // when the account lookup finds nothing.
        Boolean authorized = false;
        if (servletRequest != null && sessionIdCookieName != null && servletRequest.getCookies() != null) {
            for (Cookie cookie : servletRequest.getCookies()) {
                if (sessionIdCookieName.equals(cookie.getName())) {
                    DSRequest sessionRequest = new DSRequest(sessionDSID, "fetch");
                    sessionRequest.setCriteria(DataTools.buildMap("sessionhash", cookie.getValue()));
                    Map session = sessionRequest.execute().getRecord();
                    // A matching session marks the request signed in whether or not the account
                    // later passes.
                    if (session != null) {
                        int userid = DataTools.getInt((Number) session.get("userid"));
                        req.setParameter("_aiUserId", userid);
                        req.setParameter("_aiSignedIn", true);
                        // User id 1 is authorized without an account lookup.
                        if (userid == 1) {
                            authorized = true;
                            break;
                        }

                        DSRequest accountRequest = new DSRequest(accountDSID, "fetch");
                        accountRequest.setCriteria(DataTools.buildMap("forumsUserID", userid));
                        Map account = accountRequest.execute().getRecord();
                        // A missing account record does not stop the loop, so a later cookie with
                        // the same name is still tried; a found account decides the result by
                        // whether its notes contain the key as a substring.
                        if (account != null) {
                            String notes = (String) account.getOrDefault("adminNotes", "");
                            authorized = notes.contains(adminNotesAIAuthKey);
                            break;
                        }
                    }
                }
            }
        }

        // Reached only when no session matched: the request is marked signed out and the id comes
        // from the remember-me cookie, or is null without one.
        if (!req.hasParameter("_aiUserId")) {
            req.setParameter("_aiSignedIn", false);
            req.setParameter("_aiUserId", getUserIdFromRememberMe(servletRequest));
        }
        return authorized;
    }

    /**
     * Returns the first cookie with the configured name, parsed as an integer; a non-numeric value
     * makes Integer.parseInt throw NumberFormatException.
     */
    private static Integer getUserIdFromRememberMe(HttpServletRequest servletRequest) {
        String rememberMeCookieName = config.getString("secureSDK.rememberMeCookieName");
        if (servletRequest != null && rememberMeCookieName != null && servletRequest.getCookies() != null) {
            for (Cookie cookie : servletRequest.getCookies()) {
                if (rememberMeCookieName.equals(cookie.getName())) {
                    return Integer.parseInt(cookie.getValue());
                }
            }
        }
        return null;
    }

    /**
     * Status -1 marks the response failed; the error map echoes the id and signed-in flag that
     * isAIAuthorized stored.
     */
    static DSResponse createAINotAuthorizedResponse(DSRequest req) throws Exception {
        String message = "AI authorization failed.  Please log into a SmartClient.com account that has access to AI samples.";
        Map errorData = DataTools.buildMap("message", message,
                "userid", req.getParameter("_aiUserId"),
                "signedIn", req.getParameter("_aiSignedIn"));
        return new DSResponse(req.getDataSource(), DataTools.buildMap("error", errorData), -1);
    }

    /**
     * Java evaluates the arguments left to right, so isAIAuthorized sets the parameters before
     * they are read for the userid and signedIn entries.
     */
    public Object authorizeChat(DSRequest req) throws Exception {
        return DataTools.buildMap("authorized", isAIAuthorized(log, req),
                "userid", req.getParameter("_aiUserId"),
                "signedIn", req.getParameter("_aiSignedIn"));
    }

    /**
     * Read non-secret AI configuration for the browser
     */
    public Object getAIConfig(DSRequest req) throws Exception {
        String defaultEngineId = config.getString("ai.defaultEngineId", "gpt-5.6-luna");
        // With no setting, AI is reported as disabled.
        boolean disabled = config.getBoolean("ai.disabled", true);

        String apiKeyProp = getApiKeyProperty(defaultEngineId);
        boolean apiKeyConfigured = false;
        if (apiKeyProp != null) {
            String apiKey = config.getString(apiKeyProp, "");
            // A key counts as configured only if it is not blank and matches none of the
            // placeholder patterns; for example "your-key-here" gives false.
            apiKeyConfigured = apiKey != null && !apiKey.trim().isEmpty()
                    && !apiKey.startsWith("$config[")
                    && !apiKey.toLowerCase().contains("your-")
                    && !apiKey.toLowerCase().contains("not-configured");
        }

        // Only the property name is returned, never the key value.
        return DataTools.buildMap(
                "disabled", disabled,
                "defaultEngineId", defaultEngineId,
                "apiKeyConfigured", apiKeyConfigured,
                "apiKeyProperty", apiKeyProp);
    }

    /**
     * Which config property holds the API key for the given engine, or null if unknown.
     */
    static String getApiKeyProperty(String engineId) {
        if (engineId == null) {
            return "OpenAI.api.key";
        }
        // Any id starting with "o" maps here, so "o1" gives the same property as "gpt-4"; an
        // unmatched id such as "mistral" returns null and getAIConfig then reports no key.
        if (engineId.startsWith("gpt-") || engineId.startsWith("o")) {
            return "OpenAI.api.key";
        }
        if (engineId.startsWith("claude-")) {
            return "Anthropic.api.key";
        }
        if (engineId.startsWith("gemini-")) {
            return "Gemini.api.key";
        }
        if ("bedrock".equals(engineId)) {
            return "Bedrock.api.key";
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private DSResponse createChatCompletion(DSRequest req) throws Exception {

        // Authorization is checked before the request values are read, so a refused request never
        // reaches the connector.
        if (!isAIAuthorized(log, req)) {
            log.warn("SmartClient account authorization for serverAIDataSource failed");
            return createAINotAuthorizedResponse(req);
        } else {
            log.info("SmartClient account authorization for serverAIDataSource succeeded");
        }

        DataTypeMap record = new DataTypeMap(req.getValues());

        String aiPrompt = record.getString("text");

        // craft an API call here
        Map message = DataTools.buildMap("role", "user", "content", aiPrompt);

        log.info("Raw prompt sent to AI: " + aiPrompt, "AI");

        // The model is passed through unchecked and may be null.
        Map serverInputs = DataTools.buildMap("model", record.get("model"));
        serverInputs.put("messages", Arrays.asList(message));
        Float temperature = record.getFloat("temperature");
        // Without a temperature the criteria carry no temperature key at all.
        if (temperature != null) {
            serverInputs.put("temperature", temperature);
        }

        DSRequest restRequest = new DSRequest("openAIRestConnector", "fetch");
        restRequest.setCriteria(serverInputs);
        // the client's request goes along, for the connector's own account check
        restRequest.context = req.context;
        DSResponse providerResponse = restRequest.execute();
        // a provider failure, as AIRestConnector made it, goes back as it is
        if (providerResponse.getStatus() < 0) return providerResponse;
        List restData = providerResponse.getDataList();

        // The connector's data is rewrapped in a response owned by this data source.
        DSResponse restResponse = new DSResponse(this);
        restResponse.setData(restData);
        // Success is set directly; provider failures, which AIRestConnector turns into failure
        // responses, have gone back above.
        restResponse.setStatus(0);
        return restResponse;
    }

    @SuppressWarnings("unused")
    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        // Every other fetch operation is handled by the base class.
        if ("createChatCompletion".equals(req.getOperationId())) {
            return createChatCompletion(req);
        }
        return super.executeFetch(req);
    }
}
