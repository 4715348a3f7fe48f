/*
 * Runs the chatAI data source through the test server's transaction call and checks what a client
 * gets back. startService starts a local chat-completion service on port 18079 and adds two
 * sessions with matching accounts. Only user 7's account has ai-chat-access in its notes. chat
 * sends a one-operation fetch transaction carrying a session cookie, and reply reads the message
 * text out of the first completion's first choice. The tests cover a granted reply, refused
 * sessions, sessions that clients cannot add, service errors passed through, the config and
 * authorization reports, and the API-key property chosen for each engine name.
 */
package com.belvenix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belvenix.embedded_tomcat.TestServer.op;

import com.belvenix.ai.service.ChatCompletionService;
import com.belvenix.embedded_tomcat.TestServer;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// chatAI.ds.xml and openAIRestConnector.ds.xml against the stand-in chat-completion service, behind the
// account check, with the tests' own session and account records
public class AIDataSourceTest {

    /**
     * The field is static so that stopService stops the same service that startService started
     * before any test ran.
     */
    private static ChatCompletionService service;

    @BeforeClass
    public static void startService() throws Exception {
        service = new ChatCompletionService(18079);
        // Session "granted" belongs to user 7 and "plain" to user 8. Accounts are linked by
        // forumsUserID, so "granted" reaches notes containing ai-chat-access, while "plain"
        // reaches notes with only "paid".
        TestServer.addRecords("aiSessions", Map.of("sessionhash", "granted", "userid", 7L), Map.of("sessionhash", "plain", "userid", 8L));
        TestServer.addRecords("aiAccounts", Map.of("forumsUserID", 7L, "adminNotes", "paid; ai-chat-access"),
                              Map.of("forumsUserID", 8L, "adminNotes", "paid"));
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    private static Map chat(String session, String criteria) throws Exception {
        return new TestServer().transaction("[{appID:'builtinApplication', operation:'createChatCompletion', "
                                            + "operationConfig:{dataSource:'chatAI', operationType:'fetch'}, criteria:" + criteria + "}]",
                                            "Cookie", session == null ? "none=1" : "belvenix_session=" + session).get(0);
    }

    private static String reply(Map response) {
        // The path is data, then the first completion, then choices[0], then message, then
        // content. A failed response, whose data is a Map, makes this cast throw instead of
        // returning null.
        Map completion = ((List<Map>)response.get("data")).get(0);
        return (String)((Map)((Map)((List)completion.get("choices")).get(0)).get("message")).get("content");
    }

    @Test
    public void authorizedChatGetsTheServiceReply() throws Exception {
        Map response = chat("granted", "{text:'what is new', model:'gpt-4o-mini'}");
        assertEquals(0L, response.get("status"));
        // The reply echoes both the model and the text, which shows that both criteria values
        // reach the service.
        assertEquals("gpt-4o-mini read your user message: what is new", reply(response));
        // Double quotes inside the text come back unchanged in the reply.
        assertEquals("gpt-4o read your user message: and \"quoted\"?", reply(chat("granted", "{text:'and \"quoted\"?', model:'gpt-4o'}")));
        Map completion = ((List<Map>)response.get("data")).get(0);
        Map ratelimits = (Map)completion.get("ratelimit_details");
        // The limit is compared as a Number's long value, so the check holds whichever integer
        // type the JSON produced.
        assertEquals(100L, ((Number)ratelimits.get("x_ratelimit_limit_requests")).longValue());
        assertEquals("60s", ratelimits.get("x_ratelimit_reset_requests"));
    }

    @Test
    public void accountCheckRefusesOthers() throws Exception {
        // All three must fail the same way: no session cookie, a session whose account lacks the
        // access note, and a session with no record at all. Each gives status -1 and an error map
        // whose message starts with "AI authorization failed."
        for (String session : new String[] {null, "plain", "unknown"}) {
            Map response = chat(session, "{text:'hi', model:'gpt-4o-mini'}");
            assertEquals(-1L, response.get("status"));
            assertTrue(session + ": " + response, response.get("data") instanceof Map);
            Map error = (Map)((Map)response.get("data")).get("error");
            assertTrue(((String)error.get("message")).startsWith("AI authorization failed."));
        }
    }

    // no client may add a session (or an account) of its own
    @Test
    public void sessionsAreServerSideOnly() throws Exception {
        // The add is refused because aiSessions has no add operation. The later chat with "mine"
        // still fails, which shows that no session was stored.
        Map refused = new TestServer().transaction("[" + op("aiSessions", "add", "values:{sessionhash:'mine', userid:1}") + "]").get(0);
        assertEquals("attempt to call unknown operationType: add", refused.get("data"));
        assertEquals(-1L, chat("mine", "{text:'hi', model:'gpt-4o-mini'}").get("status"));
    }

    @Test
    public void serviceErrorIsAFailureWithItsJSON() throws Exception {
        // A missing model and an empty text both come back as status -1, with the service's own
        // error object placed under data.error.
        Map response = chat("granted", "{text:'no model'}");
        assertEquals(-1L, response.get("status"));
        assertEquals(Map.of("message", "'model' is required", "type", "invalid_request_error"), ((Map)response.get("data")).get("error"));
        Map empty = chat("granted", "{text:'', model:'gpt-4o-mini'}");
        assertEquals(-1L, empty.get("status"));
        assertEquals("each message needs a non-empty 'content'", ((Map)((Map)empty.get("data")).get("error")).get("message"));
    }

    @Test
    public void configAndAuthorizationReports() throws Exception {
        String custom = "{appID:'builtinApplication', operation:'%s', operationConfig:{dataSource:'chatAI', operationType:'custom'}}";
        // Responses come back in request order: index 0 is getAIConfig and index 1 is
        // authorizeChat. The second request is sent without a session cookie, so authorized is
        // false.
        List<Map> responses = new TestServer().transaction("[" + String.format(custom, "getAIConfig") + "," + String.format(custom, "authorizeChat") + "]");
        assertEquals(Map.of("disabled", false, "defaultEngineId", "gpt-4o-mini", "apiKeyConfigured", true, "apiKeyProperty", "OpenAI.api.key"),
                     responses.get(0).get("data"));
        assertEquals(Boolean.FALSE, ((Map)responses.get(1).get("data")).get("authorized"));
    }

    @Test
    public void apiKeyPropertyByEngine() {
        // A null engine gets the same property as the gpt and o-series names, and an engine name
        // with no match gets null.
        assertEquals("OpenAI.api.key", AIDataSource.getApiKeyProperty(null));
        assertEquals("OpenAI.api.key", AIDataSource.getApiKeyProperty("gpt-4o"));
        assertEquals("OpenAI.api.key", AIDataSource.getApiKeyProperty("o3-mini"));
        assertEquals("Anthropic.api.key", AIDataSource.getApiKeyProperty("claude-sonnet"));
        assertEquals("Gemini.api.key", AIDataSource.getApiKeyProperty("gemini-pro"));
        assertEquals("Bedrock.api.key", AIDataSource.getApiKeyProperty("bedrock"));
        assertNull(AIDataSource.getApiKeyProperty("llama"));
    }
}
