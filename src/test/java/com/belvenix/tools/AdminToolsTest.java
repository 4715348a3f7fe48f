package com.belvenix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belvenix.embedded_tomcat.TestServer.op;

import com.belvenix.embedded_tomcat.TestServer;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

// AdminConsole, IdentifierManager, BatchUpload and FilesystemDataSource through IDACall
public class AdminToolsTest {

    private static TestServer administrator;

    @BeforeClass
    public static void logIn() throws Exception {
        TestServer.addRecords("users", Map.of("username", "root", "password", "pw", "userType", "administrator"));
        administrator = new TestServer();
        administrator.request("/isomorphic/login/login.html", "username=root&password=pw");
    }

    private static List values(Object rows, String key) {
        return ((List<Map>)rows).stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    @Test
    public void adminConsoleListsTestsAndImports() throws Exception {
        List<Map> responses = administrator.transaction("[{appID:'adminConsole', operation:'getDefinedDatabases'},"
            + "{appID:'adminConsole', operation:'testDB', dbName:'broken'},"
            + "{appID:'adminConsole', operation:'getDefinedDataSources'},"
            + "{appID:'adminConsole', operation:'importDataSources', importTestData:true, replaceTables:true, dsList:['importedItem']},"
            + op("importedItem", "fetch", "criteria:{}") + "]");
        List<Map> databases = (List<Map>)responses.get(0).get("data");
        assertEquals("OK", databases.stream().filter(db -> "belvenix".equals(db.get("dbName"))).findFirst().get().get("dbStatus"));
        assertTrue(((String)responses.get(1).get("data")).startsWith("Failure: Unable to connect. Error from Driver: "));
        assertTrue(values(responses.get(2).get("data"), "dsName").containsAll(List.of("supplyItem", "importedItem")));
        assertEquals("DataSources imported: [importedItem]", responses.get(3).get("data"));
        assertEquals(List.of("Stapler", "Paper, A4"), values(responses.get(4).get("data"), "itemName"));

        Map refused = new TestServer().transaction("[{appID:'adminConsole', operation:'getDefinedDatabases'}]").get(0);
        assertEquals(-1L, refused.get("status"));
    }

    @Test
    public void identifierManagerSavesAndLoadsItsIncludes() throws Exception {
        File includes = new File("webRoot/isomorphicConfig/privateIdentifierIncludes.js");
        try {
            List<Map> responses = administrator.transaction("[{appID:'identifierManager', operation:'saveIncludes', values:[{name:'_secret'}]},"
                                                            + "{appID:'identifierManager', operation:'loadIncludes'}]");
            assertEquals(0L, responses.get(0).get("status"));
            assertEquals(List.of(Map.of("name", "_secret")), ((Map)responses.get(1).get("data")).get("includes"));
        } finally {
            includes.delete();
        }
    }

    @Test
    public void batchUploadReportsTheBadRows() throws Exception {
        String answer = new TestServer().upload(op("batchUpload", "add", "values:{dsName:'supplyItem', file:'items.csv'}"),
                                                "items.csv", "itemName,unitCost\nPen,1.5\n,abc");
        assertTrue(answer, answer.contains("gridRows:[{itemName:\"Pen\",unitCost:\"1.5\"},{unitCost:\"abc\"}]"));
        assertTrue(answer, answer.contains("errors:[{rowNum:1,errors:{itemName:[\"Field is required\"],unitCost:[\"Must be a valid decimal.\"]}}]"));
    }

    @Test
    public void filesystemDataSourceListsAddsRenamesAndRemoves() throws Exception {
        TestServer client = new TestServer();
        try {
            List<Map> responses = client.transaction("["
                + op("webFiles", "add", "values:{path:'/examples', name:'scratch', isFolder:true}") + ","
                + op("webFiles", "add", "values:{path:'/examples/scratch', name:'a.txt'}") + ","
                + op("webFiles", "update", "criteria:{path:'/examples/scratch/a.txt'}, values:{path:'/examples/scratch/a.txt', name:'b.txt'}") + ","
                + op("webFiles", "fetch", "criteria:{parentID:'/examples/scratch'}") + ","
                + op("webFiles", "fetch", "criteria:{parentID:'/examples', fileFilter:'.*\\\\.html'}") + ","
                + op("webFiles", "fetch", "criteria:{parentID:'/examples', listSubTree:true, fileFilter:'.*\\\\.txt'}") + ","
                + op("webFiles", "remove", "criteria:{path:'/examples/scratch'}") + "]");
            for (Map response : responses) assertEquals(0L, response.get("status"));
            assertEquals(List.of("b.txt"), values(responses.get(3).get("data"), "name"));
            assertEquals(List.of("ngPage.html"), values(responses.get(4).get("data"), "name"));
            assertEquals(List.of("/examples/scratch/b.txt"), values(responses.get(5).get("data"), "path"));
            assertFalse(new File("webRoot/examples/scratch").exists());
        } finally {
            com.belvenix.util.DataTools.recursiveFileDelete(new File("webRoot/examples/scratch"));
        }
    }
}
