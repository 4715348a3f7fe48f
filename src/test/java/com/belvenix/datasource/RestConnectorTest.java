/*
 * Builds a RestConnector from a definition map that points at a local chat-completion service on
 * port 18079. It first checks the HTTP request that the connector would make, then executes it to
 * get a record, and then sends criteria the service rejects to check the error. Init.go runs first
 * so the $config[...] placeholders in the URL and the header resolve to the test settings. The
 * service is stopped in finally.
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belvenix.ai.RESTRequestElements;
import com.belvenix.ai.service.ChatCompletionService;
import com.belvenix.base.Init;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

// RestConnector: the request its definition makes, the answer as records, an error answer as an IOException
public class RestConnectorTest {

    @Test
    public void requestAndAnswers() throws Exception {
        Init.go();
        ChatCompletionService service = new ChatCompletionService(18079);
        try {
            RestConnector connector = (RestConnector)DataSource.fromConfig(DataTools.buildMap(
                "ID", "testConnector", "serverConstructor", RestConnector.class.getName(), "dataURL", "$config[OpenAI.api.url]",
                "headers", DataTools.buildMap("Authorization", "Bearer $config[OpenAI.api.key]")));
            DSRequest request = new DSRequest("testConnector", "fetch");
            request.setCriteria(DataTools.buildMap("model", "m", "messages", List.of(DataTools.buildMap("role", "user", "content", "hi"))));
            // Called with true, processRequest gives back the request's elements as its data, so
            // the method, URL, headers and body can be checked without reading an answer.
            RESTRequestElements elements = (RESTRequestElements)connector.processRequest(request, true, null).getData();
            assertEquals("POST http://localhost:18079/v1/chat/completions", elements.httpMethod + " " + elements.url);
            assertEquals("Bearer test-key", elements.headers.get("Authorization"));
            // JSON, as a strict parser reads it
            assertEquals(Map.of("model", "m", "messages", List.of(Map.of("role", "user", "content", "hi"))),
                         new ObjectMapper().readValue(elements.body, Map.class));

            // The service's answer object becomes a single record.
            List<Map> records = connector.execute(request).getDataList();
            assertEquals(1, records.size());
            assertEquals("chat.completion", records.get(0).get("object"));

            request.setCriteria(DataTools.buildMap("model", "m"));
            try {
                connector.execute(request);
                fail("the service refuses a request without messages");
            } catch (IOException e) {
                // The message has a fixed prefix and then the response body, so the part after the
                // marker is parsed; the full message is the assertion's text if they differ.
                String[] answer = e.getMessage().split("answered HTTP 400. Response body: ");
                assertEquals(e.getMessage(), Map.of("error", Map.of("message", "'messages' must be a non-empty list", "type", "invalid_request_error")),
                             new ObjectMapper().readValue(answer[1], Map.class));
            }
        } finally {
            service.stop();
        }
    }
}
