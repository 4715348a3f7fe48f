/*
 * Tests the HTTP proxy servlet against a JDK HttpServer in this JVM, which answers each request
 * with its method, URI and body as plain text, so every assertion reads back exactly what the
 * servlet forwarded. The target is started once for the class on a free port and stopped after all
 * tests. proxy() wraps a fragment in a data element and posts it as a form field to the servlet's
 * mapping through TestServer, and url() points a url element at the target's port. One test builds
 * the servlet by hand and drives it with reflection-made fakes instead of a request through the
 * container.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;

import com.belvenix.embedded_tomcat.TestServer;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// HttpProxyServlet relaying to a small HTTP server on this machine that echoes what it gets
public class HttpProxyServletTest {

    private static HttpServer target;
    private final TestServer client = new TestServer();

    @BeforeClass
    public static void startTarget() throws Exception {
        // Port 0 lets the system choose a free port; url() reads the chosen one back through
        // getAddress(), so it is only valid once the server exists.
        target = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        target.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply is "METHOD URI BODY" joined by single spaces, so a GET with no body ends
            // in a space, as in "GET /items?id=1 ".
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // The length sent here is fixed in advance from the encoded bytes, so the body written
            // next must be exactly that long.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        target.start();
    }

    @AfterClass
    public static void stopTarget() {
        target.stop(0);
    }

    private TestServer.Response proxy(String data) throws Exception {
        // The fragment is wrapped in a data element and URL-encoded as one field named data, so
        // its angle brackets and entities reach the servlet intact.
        return client.request("/isomorphic/HttpProxy", "data=" + URLEncoder.encode("<data>" + data + "</data>", "UTF-8"));
    }

    private static String url(String path) {
        return "<url>http://localhost:" + target.getAddress().getPort() + path + "</url>";
    }

    @Test
    public void relaysGetAndPost() throws Exception {
        TestServer.Response get = proxy(url("/items?id=1"));
        assertEquals(200, get.status);
        // With no httpMethod element the target sees a GET, and the trailing space is the empty
        // body.
        assertEquals("GET /items?id=1 ", get.body);
        assertEquals("text/plain", get.header("Content-Type"));
        // The requestBody content is entity-escaped inside the XML, so the target receives the
        // literal "<item>pen</item>".
        assertEquals("POST /items <item>pen</item>",
                     proxy(url("/items") + "<httpMethod>POST</httpMethod><requestBody>&lt;item&gt;pen&lt;/item&gt;</requestBody>").body);
        // with a body, the params go into the query string
        assertEquals("POST /items?color=blue <item>pen</item>", proxy(url("/items") + "<httpMethod>POST</httpMethod>"
                     + "<params><color>blue</color></params><requestBody>&lt;item&gt;pen&lt;/item&gt;</requestBody>").body);
    }

    // a rulesFile that can't be read leaves no URL allowed
    @Test
    public void unreadableRulesFileDeniesEveryURL() throws Exception {
        TestServer.start();
        Map<String, String> params = Map.of("rulesFile", "/WEB-INF/noSuchRules.js");
        HttpProxyServlet servlet = new HttpProxyServlet();
        // The fake config answers just three methods (the name, the parameter names, and values
        // looked up in the map); every other call returns null.
        servlet.init(fake(ServletConfig.class, (method, args) -> method.equals("getServletName") ? "HttpProxy"
            : method.equals("getInitParameterNames") ? Collections.enumeration(params.keySet())
            : method.equals("getInitParameter") ? params.get(args[0]) : null));
        int[] status = new int[1];
        // The fake request answers every method with the same data string, whatever is asked; the
        // fake response stores the code passed to sendError in a one-element array, since a lambda
        // cannot assign a local variable.
        servlet.doPost(fake(HttpServletRequest.class, (method, args) -> "<data>" + url("/items") + "</data>"),
                       fake(HttpServletResponse.class, (method, args) -> method.equals("sendError") ? status[0] = (Integer)args[0] : null));
        assertEquals(403, status[0]);
    }

    // an object of the interface whose methods answer as answer says
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // Each call on the interface reaches the handler, which passes only the method name and
        // arguments to answer; an answer of null for a method with a primitive return type makes
        // the proxy throw NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type},
                                                (proxy, method, args) -> answer.apply(method.getName(), args)));
    }

    @Test
    public void unreachableTargetIsReportedAsAStatus() throws Exception {
        // Port 1 on localhost is expected to refuse the connection, and the servlet must answer
        // with status 592 rather than fail.
        assertEquals(592, proxy("<url>http://localhost:1/items</url>").status);
    }

    // an attachment stored in sessionFiles replaces the xop:Include that names it
    @Test
    public void soapAttachmentIsTakenFromItsDataSource() throws Exception {
        // Stores "attached text" as part.txt through an add on sessionFiles; the answer's text
        // carries the new record's primaryKey.
        String answer = client.upload(TestServer.op("sessionFiles", "add", "values:{file:'part.txt'}"), "part.txt", "attached text");
        // (?s) lets . cross line breaks, so the whole answer reduces to the quoted key, e.g. 'x
        // primaryKey:"k1" y' gives k1; with no primaryKey the answer is left unchanged.
        String key = answer.replaceAll("(?s).*primaryKey:\"([^\"]+)\".*", "$1");

        // The envelope is entity-escaped because it sits inside requestBody; the Include's href
        // names the stored record by that key.
        String envelope = "&lt;env xmlns:xop=\"http://www.w3.org/2004/08/xop/include\"&gt;&lt;doc&gt;&lt;xop:Include href=\"" + key
                          + "\"/&gt;&lt;/doc&gt;&lt;/env&gt;";
        String relayed = proxy(url("/soap") + "<httpMethod>POST</httpMethod><requestBody>" + envelope + "</requestBody>").body;
        // The expected body has the Include element replaced by the attachment's bytes in Base64.
        String encoded = Base64.getEncoder().encodeToString("attached text".getBytes(StandardCharsets.UTF_8));
        assertEquals("POST /soap <env xmlns:xop=\"http://www.w3.org/2004/08/xop/include\"><doc>" + encoded + "</doc></env>", relayed);
    }
}
