/*
 * Runs the admin tools' operations through IDACall as a logged-in administrator. The checks cover
 * listing and testing databases, importing data sources, saving database settings, the identifier
 * include file and a batch upload's row errors. logIn runs once before all tests: it adds a root
 * administrator to users and logs in with a shared client, whose session the later transactions
 * reuse. Tests that write files restore or delete them in finally blocks, so later runs see the
 * shipped files.
 */
package com.belvenix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belvenix.embedded_tomcat.TestServer.op;

import com.belvenix.embedded_tomcat.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

// AdminConsole, IdentifierManager and BatchUpload through IDACall, with the shipped settings
public class AdminToolsTest {

    /**
     * Shared by every test, and its session carries the login made in logIn.
     */
    private static TestServer administrator;

    @BeforeClass
    public static void logIn() throws Exception {
        // The user record is added before the login post that names it.
        TestServer.addRecords("users", Map.of("username", "root", "password", "pw", "userType", "administrator"));
        administrator = new TestServer();
        administrator.request("/isomorphic/login/login.html", "username=root&password=pw");
    }

    /**
     * Takes rows as Object because response data is untyped, and a row lacking the key gives null.
     */
    static List values(Object rows, String key) {
        return ((List<Map>)rows).stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    @Test
    public void adminConsoleListsTestsAndImports() throws Exception {
        List<Map> responses = administrator.transaction("[{appID:'adminConsole', operation:'getDefinedDatabases'},"
            + "{appID:'adminConsole', operation:'testDB', dbName:'broken'},"
            + "{appID:'adminConsole', operation:'getDefinedDataSources'},"
            + "{appID:'adminConsole', operation:'importDataSources', importTestData:true, replaceTables:true, dsList:['importedItem']},"
            + op("importedItem", "fetch", "criteria:{}") + ","
            + "{appID:'adminConsole', operation:'importDataSources', importTestData:false, replaceTables:true, dsList:['supplyItemHB']},"
            + op("supplyItemHB", "fetch", "criteria:{}") + "]");
        List<Map> databases = (List<Map>)responses.get(0).get("data");
        // Optional.get throws if the list has no entry with that name, which fails the test.
        assertEquals("OK", databases.stream().filter(db -> "belvenix".equals(db.get("dbName"))).findFirst().get().get("dbStatus"));
        // testDB reports a failed connection as text in data rather than as a failing status.
        assertTrue(((String)responses.get(1).get("data")).startsWith("Failure: Unable to connect. Error from Driver: "));
        // with the shipped settings (FilesystemDataSource off), webFiles is left out
        List names = values(responses.get(2).get("data"), "dsName");
        assertTrue(names.containsAll(List.of("supplyItem", "importedItem")) && !names.contains("webFiles"));
        // With importTestData on, the table is filled with the data source's test data, the two
        // items fetched next.
        assertEquals("DataSources imported: [importedItem]", responses.get(3).get("data"));
        assertEquals(List.of("Stapler", "Paper, A4"), values(responses.get(4).get("data"), "itemName"));
        // the Hibernate mappings' tables, made anew: empty
        assertTrue(((String)responses.get(5).get("data")).startsWith("DataSources imported: [supplyItemHB, supplyCategoryHB"));
        assertEquals(List.of(), responses.get(6).get("data"));

        // A fresh client has no login, so the same operation comes back with status -1.
        Map refused = new TestServer().transaction("[{appID:'adminConsole', operation:'getDefinedDatabases'}]").get(0);
        assertEquals(-1L, refused.get("status"));
    }

    // saved into webRoot/WEB-INF/classes/server.properties, the settings file of the next start
    @Test
    public void adminConsoleSavesDatabaseSettings() throws Exception {
        // The path is relative to the working directory, and the shipped bytes are read first so
        // that finally can write them back.
        Path settings = Path.of("webRoot/WEB-INF/classes/server.properties");
        byte[] shipped = Files.readAllBytes(settings);
        try {
            // Saves an in-memory scratch database and makes it the default, then lists the
            // databases and switches the default back. Each of these must succeed.
            List<Map> responses = administrator.transaction("[{appID:'adminConsole', operation:'saveDBConfig', values:{dbName:'scratch', "
                + "'database.type':'hsqldb', driver:'org.hsqldb.jdbc.JDBCDriver', 'driver.url':'jdbc:hsqldb:mem:scratch', 'driver.user':'SA'}},"
                + "{appID:'adminConsole', operation:'setDefaultDB', dbName:'scratch'},"
                + "{appID:'adminConsole', operation:'getDefinedDatabases'},"
                + "{appID:'adminConsole', operation:'setDefaultDB', dbName:'belvenix'}]");
            for (Map response : responses) assertEquals(0L, response.get("status"));
            Map scratch = ((List<Map>)responses.get(2).get("data")).stream().filter(db -> "scratch".equals(db.get("dbName"))).findFirst().get();
            // The listing is taken while scratch is still the default, before the last operation
            // switches back.
            assertEquals(List.of(true, "OK"), List.of(scratch.get("isDefault"), scratch.get("dbStatus")));
            String saved = Files.readString(settings);
            // Settings are written as key: value lines prefixed with sql. and the database name,
            // and the default recorded is the last one set.
            assertTrue(saved, saved.contains("sql.scratch.driver.url: jdbc:hsqldb:mem:scratch\n") && saved.contains("sql.defaultDatabase: belvenix\n"));
        } finally {
            Files.write(settings, shipped);
            // Any .configBackup file left beside the settings is removed too.
            Files.deleteIfExists(Path.of(settings + ".configBackup"));
        }
    }

    @Test
    public void identifierManagerSavesAndLoadsItsIncludes() throws Exception {
        File includes = new File("webRoot/isomorphicConfig/privateIdentifierIncludes.js");
        try {
            // saveIncludes writes the names that loadIncludes then reads back in the same
            // transaction.
            List<Map> responses = administrator.transaction("[{appID:'identifierManager', operation:'saveIncludes', values:[{name:'_secret'}]},"
                                                            + "{appID:'identifierManager', operation:'loadIncludes'}]");
            assertEquals(0L, responses.get(0).get("status"));
            assertEquals(List.of(Map.of("name", "_secret")), ((Map)responses.get(1).get("data")).get("includes"));
        } finally {
            // Deleted even when an assertion fails.
            includes.delete();
        }
    }

    @Test
    public void batchUploadReportsTheBadRows() throws Exception {
        // Sent from a fresh client that is not logged in. The second CSV row has an empty itemName
        // and a non-numeric unitCost.
        String answer = new TestServer().upload(op("batchUpload", "add", "values:{dsName:'supplyItem', file:'items.csv'}"),
                                                "items.csv", "itemName,unitCost\nPen,1.5\n,abc");
        // The empty itemName is left out of its grid row.
        assertTrue(answer, answer.contains("gridRows:[{itemName:\"Pen\",unitCost:\"1.5\"},{unitCost:\"abc\"}]"));
        // rowNum counts data rows from zero, so the bad second row is 1.
        assertTrue(answer, answer.contains("errors:[{rowNum:1,errors:{itemName:[\"Field is required\"],unitCost:[\"Must be a valid decimal.\"]}}]"));
    }
}
