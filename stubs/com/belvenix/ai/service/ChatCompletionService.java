// Stand-in for the AI provider's chat-completion service, which can't be had here: a small HTTP
// service on this machine that answers POST /v1/chat/completions (JSON: model, messages) with a
// reply made from what it was sent, in JSON; an error status and a JSON error body for a request that
// isn't strict JSON or lacks the model, the messages or a message's content; x-ratelimit-* headers. Start: java ... com.belvenix.ai.service.ChatCompletionService [port]
package com.belvenix.ai.service;

import com.belvenix.util.DataTools;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatCompletionService {

    private static final int REQUESTS_PER_MINUTE = 100;
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public ChatCompletionService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/chat/completions", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int count = requests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-ratelimit-limit-requests", String.valueOf(REQUESTS_PER_MINUTE));
        // Remaining requests drop by one for each request the server has ever taken and never come
        // back, despite the 60s reset, unlike a real service; from request 100 on it reads 0.
        exchange.getResponseHeaders().set("x-ratelimit-remaining-requests", String.valueOf(Math.max(0, REQUESTS_PER_MINUTE - count)));
        exchange.getResponseHeaders().set("x-ratelimit-reset-requests", "60s");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object reply;
        int status = 200;
        try {
            reply = completion(body, count);
        } catch (Exception e) {
            status = 400;
            reply = DataTools.buildMap("error", DataTools.buildMap("message", e.getMessage(), "type", "invalid_request_error"));
        }
        byte[] answer;
        try {
            answer = new ObjectMapper().writeValueAsBytes(reply);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    // a completion that repeats, for the model, the last message it was sent
    private static Map completion(String body, int count) throws Exception {
        Object request;
        try {
            request = new ObjectMapper().readValue(body, Object.class);
        } catch (Exception e) {
            throw new Exception("The request body is not JSON: " + e.getMessage());
        }
        if (!(request instanceof Map) || ((Map)request).get("model") == null) throw new Exception("'model' is required");
        Object messages = ((Map)request).get("messages");
        if (!(messages instanceof List) || ((List)messages).isEmpty()) throw new Exception("'messages' must be a non-empty list");
        for (Object each : (List)messages) {
            Object messageContent = each instanceof Map ? ((Map)each).get("content") : null;
            if (messageContent == null || "".equals(messageContent)) throw new Exception("each message needs a non-empty 'content'");
        }
        String model = String.valueOf(((Map)request).get("model"));
        Map last = (Map)((List)messages).get(((List)messages).size() - 1);
        String content = model + " read your " + last.get("role") + " message: " + last.get("content");
        // Unlike a real model's reply, this one only echoes its input, and tokens are counted by
        // splitting on whitespace: model m, role user, content "hi there" give "m read your user
        // message: hi there", counted as 2 prompt and 7 completion tokens.
        int promptTokens = String.valueOf(last.get("content")).split("\\s+").length;
        return DataTools.buildMap("id", "chatcmpl-" + count, "object", "chat.completion", "model", model,
            "choices", Arrays.asList(DataTools.buildMap("index", 0L, "finish_reason", "stop",
                                                        "message", DataTools.buildMap("role", "assistant", "content", content))),
            "usage", DataTools.buildMap("prompt_tokens", (long)promptTokens, "completion_tokens", (long)content.split("\\s+").length));
    }

    public static void main(String[] args) throws IOException {
        ChatCompletionService service = new ChatCompletionService(args.length > 0 ? Integer.parseInt(args[0]) : 8079);
        System.out.println("Chat completion stand-in at http://localhost:" + service.getPort() + "/v1/chat/completions");
    }
}
