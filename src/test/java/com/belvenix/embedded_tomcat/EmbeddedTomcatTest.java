package com.belvenix.embedded_tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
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

    // Init (load-on-startup) has read framework.properties and server.properties
    @Test
    public void initLoadsConfigurationAndLogsThroughLog4j() throws Exception {
        Config config = Config.getGlobal();
        String webRoot = new File("webRoot").getCanonicalPath();
        assertEquals(webRoot, config.getString("webRoot"));
        assertEquals("isomorphic", config.getString("isomorphicPathRootRelative"));
        assertEquals("/isomorphic/", config.getString("isomorphicURI"));
        assertEquals(webRoot + "/shared/ds", config.getString("project.datasources"));

        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            new Logger("com.belvenix.test.Probe").info("probe message");
            new Logger("com.belvenix.test.Probe").debug("below the configured level");
        } finally {
            System.setOut(stdout);
        }
        assertTrue(captured.toString().contains("INFO  Probe - probe message"));
        assertTrue(!captured.toString().contains("below the configured level"));
    }
}
