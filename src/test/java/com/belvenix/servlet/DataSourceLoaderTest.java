/*
 * Fetches the contacts definition from the DataSourceLoader servlet and reads it back with fromJS.
 * It then requests a list whose first name is unknown, with standard output captured, and checks
 * both the empty body and the logged error.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.embedded_tomcat.TestServer;
import com.belvenix.js.JSTranslater;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DataSourceLoaderTest {

    private final TestServer client = new TestServer();

    @Test
    public void sendsDefinitionsAsJS() throws Exception {
        TestServer.Response response = client.request("/isomorphic/DataSourceLoader?dataSource=contacts", null);
        assertEquals(200, response.status);
        // The body is a JS object literal, so fromJS yields a Map of the definition.
        Map contacts = (Map)JSTranslater.instance().fromJS(response.body);
        assertEquals("contacts", contacts.get("ID"));
        List<Map> fields = (List<Map>)contacts.get("fields");
        assertEquals("id", fields.get(0).get("name"));
        assertEquals(Boolean.TRUE, fields.get(0).get("primaryKey"));
        assertEquals(4, fields.size());

        // an unknown name ends the response, and is reported in the log
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflushing capture; finally restores System.out even if the request throws.
        System.setOut(new PrintStream(log, true));
        TestServer.Response unknown;
        try {
            unknown = client.request("/isomorphic/DataSourceLoader?dataSource=nowhere,contacts", null);
        } finally {
            System.setOut(stdout);
        }
        // nowhere comes first in the list and the body is empty, so contacts after it is not sent
        // either.
        assertEquals("", unknown.body);
        assertTrue(log.toString().contains("Unable to load DataSource for ID: nowhere"));
    }
}
