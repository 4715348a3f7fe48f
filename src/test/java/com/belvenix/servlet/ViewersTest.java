/*
 * Exercises several servlets at their web.xml mappings through TestServer requests, checking both
 * what each returns and which paths each refuses. Each test stands alone and uses only the request
 * helper, with an optional body and one header pair. Files are read from the webRoot folder
 * relative to the working directory, and answers in JS form are parsed back with JSTranslater so
 * values, not text, are compared.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.embedded_tomcat.TestServer;
import com.belvenix.js.JSTranslater;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// SourceViewer, XMLSelectServlet, FeatureExplorerRPC, XML2JS and DatabaseExportServlet as web.xml maps them
public class ViewersTest {

    private final TestServer client = new TestServer();

    @Test
    public void sourceViewerShowsAllowedFilesOnly() throws Exception {
        String source = client.request("/isomorphic/SourceViewer?file=/js/hello.js", null).body;
        assertTrue(source.startsWith("<!-- ****"));
        assertTrue(source.contains("<!-- FILE: /js/hello.js -->"));
        // The page must end with the file's own bytes after a newline; reading them from disk
        // keeps the check valid if hello.js changes.
        assertTrue(source.endsWith("\n" + new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("webRoot/js/hello.js")), "UTF-8")));
        // A file under WEB-INF and a path climbing out of webRoot with .. are both answered with
        // 404.
        assertEquals(404, client.request("/isomorphic/SourceViewer?file=/WEB-INF/web.xml", null).status);
        assertEquals(404, client.request("/isomorphic/SourceViewer?file=/js/../../pom.xml", null).status);
        // Without the file parameter the servlet answers with this text instead of an error
        // status.
        assertEquals("I need a file name as 'file' param", client.request("/isomorphic/SourceViewer", null).body);
    }

    @Test
    public void xmlSelectionByXPath() throws Exception {
        // The request is left open so each case can append an optional outputType before closing
        // it.
        String select = "<request><fileName>shared/ds/contacts.ds.xml</fileName><selection>//field[@name='email']</selection>";
        // Default output is XML in a response element; the XPath matches the single email field.
        assertEquals("<?xml version='1.0' encoding='UTF-8'?><response><field name=\"email\" type=\"text\"/></response>",
                     client.request("/isomorphic/XMLSelect", select + "</request>", "Content-Type", "text/xml").body);
        // outputType JS gives the same element as a JS object literal with unquoted keys.
        assertEquals("{name:\"email\",type:\"text\"}",
                     client.request("/isomorphic/XMLSelect", select + "<outputType>JS</outputType></request>", "Content-Type", "text/xml").body);
        // a file outside webRoot is refused
        assertEquals(500, client.request("/isomorphic/XMLSelect", "<request><fileName>../pom.xml</fileName>"
                     + "<selection>//*[local-name()='artifactId']</selection></request>", "Content-Type", "text/xml").status);
    }

    @Test
    public void featureExplorerLoadsExamplesOfItsFolderOnly() throws Exception {
        // One example inside the examples folder and one climbing into WEB-INF; each file gets its
        // own result, so the second yields an error entry rather than failing the whole
        // transaction.
        String transaction = "{transactionNum:1, operations:[{method:'loadFiles', exampleFiles:[{url:'helloWorld.js'}, {url:'../WEB-INF/web.xml'}]}]}";
        String body = client.request("/isomorphic/FeatureExplorerRPC?isc_rpc=1&isc_xhr=1&isc_v=1.0-SNAPSHOT",
                                     "_transaction=" + URLEncoder.encode(transaction, "UTF-8")).body;
        // The JS sits between a "-->" marker and a closing "//" comment; the substring strips both
        // so fromJS sees only the list of responses.
        List<Map> responses = (List<Map>)JSTranslater.instance().fromJS(body.substring(body.indexOf("-->") + 3, body.lastIndexOf("//")));
        List<Map> files = (List<Map>)responses.get(0).get("data");
        assertTrue(((String)files.get(0).get("fileContents")).contains("isc.say(greet(\"world\"));"));
        assertTrue(((String)files.get(1).get("error")).contains("not within the examples directory"));
    }

    @Test
    public void xml2jsTurnsAFileIntoJS() throws Exception {
        Map contacts = (Map)JSTranslater.instance().fromJS(client.request("/isomorphic/XML2JS/shared/ds/contacts.ds.xml", null).body);
        assertEquals("contacts", contacts.get("ID"));
        assertEquals(4, ((List)contacts.get("fields")).size());
    }

    // each table export gives its connection back to the pool (eight of them), an unknown table's too
    @Test(timeout = 60000)
    public void databaseExportAsCSVAndJS() throws Exception {
        // Nine requests, five of a real table and four of an unknown one, one more than the pool
        // holds, so a kept connection would make a later request wait until the timeout.
        for (int i = 0; i < 9; i++) {
            client.request("/isomorphic/DatabaseExport?table=" + (i % 2 == 0 ? "supplyCategory" : "noSuchTable"), null);
        }
        String csv = client.request("/isomorphic/DatabaseExport?table=supplyCategory&columns="
                                    + URLEncoder.encode("{CATEGORYNAME:'Category'}", "UTF-8"), null).body;
        // Carriage returns are dropped so the check holds for both CRLF and LF rows.
        assertTrue(csv, csv.replace("\r", "").startsWith("Category\n\"Filing\"\n"));
        List<Map> rows = (List<Map>)JSTranslater.instance().fromJS(
            client.request("/isomorphic/DatabaseExport?datasource=supplyCategory&jsliteral=1", null).body);
        assertEquals("Filing", rows.get(0).get("categoryName"));
        // A request naming neither table nor datasource must fail with 500 and this message.
        TestServer.Response missing = client.request("/isomorphic/DatabaseExport", null);
        assertEquals(500, missing.status);
        assertTrue(missing.body.contains("Must provide a source (datasource or table name)."));
    }
}
