/*
 * Checks that the server TestServer starts serves both a static page and a JSP, and that the
 * startup servlet read the configuration into the global Config and set up logging. The logging
 * check captures standard output while two messages are logged, so it depends on the log output
 * going to System.out. The original stream is put back in finally, so a failed log call still
 * leaves later tests printing normally.
 */
package com.belvenix.embedded_tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class EmbeddedTomcatTest {

    private final TestServer client = new TestServer();

    @Test
    public void servesStaticAndJspPages() throws Exception {
        // request() starts the server on first use, so this test needs no explicit
        // TestServer.start().
        assertTrue(client.request("/", null).body.contains("The server is running."));
        assertTrue(client.request("/status.jsp", null).body.contains("Apache Tomcat/6"));
    }

    // Init (load-on-startup) has read framework.properties and server.properties
    @Test
    public void initLoadsConfigurationAndLogsThroughLog4j() throws Exception {
        TestServer.start();
        Config config = Config.getGlobal();
        String webRoot = new File("webRoot").getCanonicalPath();
        assertEquals(webRoot, config.getString("webRoot"));
        assertEquals("isomorphic", config.getString("isomorphicPathRootRelative"));
        assertEquals("/isomorphic/", config.getString("isomorphicURI"));
        // The data source directory is resolved under the canonical webRoot, so only the prefix is
        // compared.
        assertTrue(config.getString("project.datasources").startsWith(webRoot + "/shared/ds"));

        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The stream autoflushes, so each logged line is already in captured when the asserts read
        // it.
        System.setOut(new PrintStream(captured, true));
        try {
            new Logger("com.belvenix.test.Probe").info("probe message");
            new Logger("com.belvenix.test.Probe").debug("below the configured level");
        } finally {
            System.setOut(stdout);
        }
        assertTrue(captured.toString().contains("INFO  Probe - probe message"));
        // The debug call is below the configured level, so its text must be absent from the
        // captured output.
        assertFalse(captured.toString().contains("below the configured level"));
    }
}
