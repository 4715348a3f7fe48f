package com.belvenix.embedded_tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EmbeddedTomcatTest {

    static EmbeddedTomcat tomcat;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tomcat = new EmbeddedTomcat(new File("catalinaHome").getAbsolutePath(), "localhost");
        tomcat.addHttpListener(port, 2 * 1024 * 1024, 20, false, null);
        tomcat.registerContext(new EmbeddedTomcat.ContextConfig("root", new File("webRoot").getAbsolutePath()));
        tomcat.container.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.container.stop();
    }

    static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesStaticAndJspPages() throws Exception {
        assertTrue(get("/").contains("The server is running."));
        assertTrue(get("/status.jsp").contains("Apache Tomcat/6"));
    }
}
