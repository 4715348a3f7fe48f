/*
 * Exercises the IDACall endpoint through TestServer. TestServer posts a transaction of operations
 * built with op and gets back one response map per operation, in request order. Within one client,
 * records added by an earlier transaction are visible to later ones, while a fresh TestServer
 * starts without them. Status 0 marks success and -1 failure, and data holds a record, a list of
 * records or an error text. Besides transactions, the tests send raw form posts and a multipart
 * upload to check the export bytes, single uploads and a request that is not an RPC.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belvenix.embedded_tomcat.TestServer.op;

import com.belvenix.embedded_tomcat.TestServer;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IDACallTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a client of its own.
     */
    private final TestServer client = new TestServer();


    // contacts.ds.xml: a session data source, served through IDACall
    @Test
    public void transactionRunsEachRequestInOrder() throws Exception {
        // The single quote inside the double-quoted name checks that quoting survives the round
        // trip, and age is sent as the string '33'.
        List<Map> added = client.transaction("[" + op("contacts", "add", "values:{name:\"Ann O'Hara\", age:'33'}") + ","
                                             + op("contacts", "add", "values:{name:'Bob'}") + "]");
        assertEquals(2, added.size());
        Map ann = (Map)added.get(0).get("data");
        Map bob = (Map)added.get(1).get("data");
        // Status comes back as a Long, so the expected value must be 0L, because a plain 0 would
        // box to Integer and fail assertEquals.
        assertEquals(0L, added.get(0).get("status"));
        assertEquals("Ann O'Hara", ann.get("name"));
        // The generated id is spliced into the next transaction's criteria as literal text.
        Object annId = ann.get("id");

        // The four operations run in listed order within one transaction. The fetch at index 2
        // sees the update, and after the remove only Ann is left, so the unfiltered fetch returns
        // one record.
        List<Map> responses = client.transaction("["
            + op("contacts", "update", "criteria:{id:" + annId + "}, values:{id:" + annId + ", email:'ann@example.com'}") + ","
            + op("contacts", "remove", "criteria:{id:" + bob.get("id") + "}") + ","
            + op("contacts", "fetch", "criteria:{}") + ","
            + op("contacts", "fetch", "criteria:{id:" + annId + "}") + "]");
        assertEquals(4, responses.size());
        for (Map response : responses) assertEquals(0L, response.get("status"));
        List<Map> all = (List<Map>)responses.get(2).get("data");
        assertEquals(1, all.size());
        assertEquals("ann@example.com", all.get(0).get("email"));
        // A fetch by primary key returns its data as a single map rather than a list, hence the
        // different cast from index 2.
        assertEquals("Ann O'Hara", ((Map)responses.get(3).get("data")).get("name"));

        // another session sees none of these records
        assertTrue(((List)new TestServer().transaction("[" + op("contacts", "fetch", "criteria:{}") + "]")
                    .get(0).get("data")).isEmpty());
    }

    // an export is sent as the bytes of its charset, a name outside Latin-1 included
    @Test
    public void exportSendsTheRecordsAsCSV() throws Exception {
        client.transaction("[" + op("contacts", "add", "values:{name:'Zo\\u00eb \\u011e'}") + "]");
        String fetch = op("contacts", "fetch", "criteria:{}, exportResults:true, exportAs:'csv', lineBreakStyle:'unix', exportDisplay:'download', exportFilename:'contacts.csv'");
        // A raw form post is used so that the CSV body, its bytes and its headers can be read
        // directly. The transaction text is URL-encoded as UTF-8 into the _transaction field.
        TestServer.Response export = client.request("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1&isc_v=1.0-SNAPSHOT",
                                                    "_transaction=" + URLEncoder.encode("{transactionNum:1, operations:[" + fetch + "]}", "UTF-8"));
        // The header row is name,id,email,age, unix line breaks give a bare newline, and the
        // non-Latin-1 name must come back as quoted text.
        assertTrue(export.body, export.body.startsWith("name,id,email,age\n\"Zo\u00eb \u011e\","));
        // Content-Length must equal the byte count, not the character count, and the two differ
        // for multi-byte characters like those in the name.
        assertEquals(String.valueOf(export.bytes.length), export.header("Content-Length"));
    }

    // a single upload is stored when no maximum size is set
    @Test
    public void singleUploadIsStored() throws Exception {
        // The arguments are the operation, file name, file content and extra query text. The
        // six-character content gives file_filesize 6.
        String answer = client.upload(op("sessionFiles", "add", "values:{file:'note.txt'}"), "note.txt", "a note", "&singleUpload=true");
        assertTrue(answer, answer.contains("file_filesize:6,") && answer.contains("status:0"));
    }

    @Test
    public void unknownDataSourceOrOperationFails() throws Exception {
        // A failing operation does not stop the rest: the third operation still succeeds after the
        // first two fail.
        List<Map> responses = client.transaction("[" + op("nowhere", "fetch", "criteria:{}") + ","
                                                 + op("contacts", "frobnicate", "criteria:{}") + ","
                                                 + op("contacts", "fetch", "criteria:{}") + "]");
        assertEquals(-1L, responses.get(0).get("status"));
        assertEquals(-1L, responses.get(1).get("status"));
        // The error text names the unknown operation type.
        assertTrue(String.valueOf(responses.get(1).get("data")).contains("frobnicate"));
        assertEquals(0L, responses.get(2).get("status"));
    }

    @Test
    public void requestWithoutTransactionIsNotAnRPC() throws Exception {
        // A post without _transaction is answered with HTTP 500.
        assertEquals(500, client.request("/isomorphic/IDACall", "x=1").status);
    }
}
