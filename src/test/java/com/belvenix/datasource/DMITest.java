/*
 * Sends several operations in one transaction through the test server and checks each response by
 * position. Data source operations reach RecordsDMI after validation, and RPC DMI calls are
 * resolved through an application definition. Records stay in RecordsDMI's static list across
 * transactions, so the checks look at the last record and not at a fixed index.
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belvenix.embedded_tomcat.TestServer.op;

import com.belvenix.embedded_tomcat.TestServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DMITest {

    private final TestServer client = new TestServer();

    // dmiRecords.ds.xml names RecordsDMI as its serverObject; its values are validated first
    @Test
    public void dataSourceOperationsCallTheServerObject() throws Exception {
        List<Map> responses = client.transaction("["
            + op("dmiRecords", "add", "values:{name:'Ann', age:'33'}") + ","
            + op("dmiRecords", "add", "values:{age:'old'}") + ","
            + op("dmiRecords", "fetch", "criteria:{}") + ","
            + op("dmiRecords", "remove", "criteria:{id:1}") + "]");
        assertEquals(0L, responses.get(0).get("status"));
        // The age sent as the string '33' comes back as the whole number 33.
        assertEquals(33L, ((Map)responses.get(0).get("data")).get("age"));

        // Status -4 marks a validation failure; errors holds one map per field, each with its
        // errorMessage.
        assertEquals(-4L, responses.get(1).get("status"));
        Map errors = (Map)((List)responses.get(1).get("errors")).get(0);
        assertEquals("Field is required", ((Map)errors.get("name")).get("errorMessage"));
        assertEquals("Must be a whole number.", ((Map)errors.get("age")).get("errorMessage"));

        List records = (List)responses.get(2).get("data");
        assertTrue(records.size() >= 1);
        // The newest record is the last one, because records from earlier transactions in the same
        // JVM stay in the list.
        assertEquals("Ann", ((Map)records.get(records.size() - 1)).get("name"));

        // no binding and no rule lets "remove" through to the server object
        assertEquals(-1L, responses.get(3).get("status"));
    }

    // testApp.app.xml binds RecordsDMI.echo and a scripted method
    @Test
    public void rpcDMIThroughTheApplication() throws Exception {
        List<Map> responses = client.transaction("["
            + "{is_ISC_RPC_DMI:true, appID:'testApp', className:'records', methodName:'echo', arguments:['ab', 3]},"
            + "{is_ISC_RPC_DMI:true, appID:'testApp', className:'scripted', methodName:'sum', arguments:[2, 3]},"
            + "{is_ISC_RPC_DMI:true, appID:'testApp', className:'records', methodName:'fetch', arguments:[]},"
            + "{is_ISC_RPC_DMI:true, appID:'noSuchApp', className:'records', methodName:'echo', arguments:[]}]");
        // echo('ab', 3) repeats the text three times; the 3 arrives as a Long.
        assertEquals("ababab", responses.get(0).get("data"));
        // The scripted sum is compared as a double, since the script may return any Number type.
        assertEquals(5.0, ((Number)responses.get(1).get("data")).doubleValue(), 0);
        assertEquals(Arrays.asList(-1L, -1L), Arrays.asList(responses.get(2).get("status"), responses.get(3).get("status")));
        // The refusal of fetch mentions visibleMethods: the application exposes only the bound
        // methods of the class.
        assertTrue(String.valueOf(responses.get(2).get("data")).contains("visibleMethods"));
    }
}
