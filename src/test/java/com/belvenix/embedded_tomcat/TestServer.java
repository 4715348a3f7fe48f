package com.belvenix.embedded_tomcat;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program as EmbeddedTomcat's main starts it (the shipped catalinaHome and webRoot), once for
 * all tests, on a free port; and a client of it that keeps its session cookie.
 */
public class TestServer {

    /**
     * A value of 0 means not started. The field is static so that every TestServer instance and
     * every test share one server.
     */
    private static int port;
    /**
     * One cookie per instance, so each TestServer acts as its own client session.
     */
    private String cookie;

    /**
     * Synchronized so that concurrent first calls start only one server.
     */
    public static synchronized void start() throws Exception {
        if (port != 0) return;
        // Port 0 lets the OS pick a free port. The socket is closed so Tomcat can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        EmbeddedTomcat tomcat = new EmbeddedTomcat(new File("catalinaHome").getAbsolutePath(), "localhost");
        tomcat.addHttpListener(port, 2 * 1024 * 1024, 20, false, null);
        tomcat.registerContext(new EmbeddedTomcat.ContextConfig("root", new File("webRoot").getAbsolutePath()));
        tomcat.container.start();
    }

    // the address of a path of the running program
    public static String url(String path) throws Exception {
        start();
        return "http://localhost:" + port + path;
    }

    public static class Response {
        public int status;
        public String body;
        public byte[] bytes;
        public HttpURLConnection connection;

        public String header(String name) {
            return connection.getHeaderField(name);
        }
    }

    // GET, or POST when body is given (form-encoded unless a Content-Type header is given);
    // headers are name, value pairs
    public Response request(String path, String body, String... headers) throws Exception {
        start();
        HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + port + path).openConnection();
        // Redirects are not followed, so tests see the 3xx status and its headers.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        // The form type is set before the caller's headers, so a Content-Type given in headers
        // replaces it.
        if (body != null) connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        for (int i = 0; i < headers.length; i += 2) connection.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.connection = connection;
        response.status = connection.getResponseCode();
        String setCookie = connection.getHeaderField("Set-Cookie");
        // Only name=value is kept and the attributes are dropped. A response without Set-Cookie
        // leaves the old cookie in place.
        if (setCookie != null) cookie = setCookie.split(";")[0];
        // At status 400 or above, getInputStream throws, so the error stream is read instead. It
        // may be null, which gives an empty body.
        try (InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            response.bytes = in == null ? new byte[0] : in.readAllBytes();
            response.body = new String(response.bytes, StandardCharsets.UTF_8);
        }
        return response;
    }

    // rows the tests add through the server's own requests (server-side data sources refuse clients)
    public static void addRecords(String dataSource, Map... records) throws Exception {
        start();
        DataSource ds = DataSourceManager.getDataSource(dataSource);
        try {
            // Each record is passed as a new HashMap, so add gets a mutable map even when the
            // caller passes Map.of.
            for (Map record : records) ds.add(new HashMap(record));
        } finally {
            // Freed in finally, even when an add throws.
            DataSourceManager.freeDataSource(ds);
        }
    }

    // one DSRequest of a transaction, for the builtin application
    public static String op(String dataSource, String type, String payload) {
        // Example: op("dmiRecords", "fetch", "criteria:{}") gives {appID:'builtinApplication',
        // operation:'dmiRecords_fetch', operationType:'fetch', dataSource:'dmiRecords',
        // criteria:{}}. The payload is inserted as is and must be valid object members.
        return "{appID:'builtinApplication', operation:'" + dataSource + "_" + type + "', operationType:'" + type
               + "', dataSource:'" + dataSource + "', " + payload + "}";
    }

    // posts one operation to IDACall as a form with an uploaded file (field "file"); the answer's text
    public String upload(String operation, String fileName, String content) throws Exception {
        return upload(operation, fileName, content, "");
    }

    // the same, with more parameters on the URL (such as "&singleUpload=true")
    public String upload(String operation, String fileName, String content, String query) throws Exception {
        // The boundary must not appear in content, or the form is split in the wrong place.
        String boundary = "----belvenix";
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"_transaction\"\r\n\r\n"
                      + "{transactionNum:1, operations:[" + operation + "]}\r\n--" + boundary
                      + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                      + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        // The multipart Content-Type replaces the form-encoded default that request() sets.
        return request("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1&isc_v=1.0-SNAPSHOT" + query, form,
                       "Content-Type", "multipart/form-data; boundary=" + boundary).body;
    }

    // posts a transaction of operations (a JS array literal) to IDACall; the responses, in order
    // (headers as request() takes them)
    public List<Map> transaction(String operations, String... headers) throws Exception {
        // operations is inserted as is and must be a JS array literal.
        String transaction = "{transactionNum:1, operations:" + operations + "}";
        Response response = request("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1&isc_v=1.0-SNAPSHOT",
                                    "_transaction=" + URLEncoder.encode(transaction, "UTF-8"), headers);
        String body = response.body;
        String start = "//isc_RPCResponseStart-->", end = "//isc_RPCResponseEnd";
        // A non-200 status or a missing marker, such as an error page, fails the test and shows
        // the body.
        if (response.status != 200 || !body.startsWith(start) || !body.endsWith(end)) {
            throw new AssertionError("Unexpected IDACall response " + response.status + ": " + body);
        }
        // Only the text between the two markers is parsed.
        return (List<Map>)JSTranslater.instance().fromJS(body.substring(start.length(), body.length() - end.length()));
    }
}
