/*
 * Checks that an add through sandboxedCategory goes into a sandbox. Within one transaction, the
 * sandboxed fetch then sees four categories, while supplyCategory still returns its three.
 */
package com.belvenix.sql;

import static org.junit.Assert.assertEquals;
import static com.belvenix.embedded_tomcat.TestServer.op;

import com.belvenix.embedded_tomcat.TestServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;

// sandboxedCategory.ds.xml: the shipped database under the name "sandboxed", whose sandboxes are on
public class DBSandboxTest {

    private final TestServer client = new TestServer();


    @Test
    public void changesGoIntoTheSandbox() throws Exception {
        List<Map> responses = client.transaction("["
            + op("sandboxedCategory", "add", "values:{categoryName:'Desk', parentID:'root'}") + ","
            + op("sandboxedCategory", "fetch", "criteria:{}") + ","
            + op("supplyCategory", "fetch", "criteria:{}") + "]");
        assertEquals(0L, responses.get(0).get("status"));
        assertEquals("Desk", ((Map)responses.get(0).get("data")).get("categoryName"));
        // The three shipped categories plus the added Desk give four.
        assertEquals(4, ((List)responses.get(1).get("data")).size());
        assertEquals(3, ((List)responses.get(2).get("data")).size());
    }
}
