/*
 * Drives the webFiles data source through transactions on a TestServer: a scratch folder is made
 * under webRoot/examples, then files in it are added, renamed, removed and fetched with filters
 * and subtree listing, and finally folders are listed by absolute path with webrootOnly false.
 * Setup starts the server and turns on FilesystemDataSource.enabled in the global Config before
 * any request. The finally block deletes the scratch folder so a failed assertion leaves no files
 * for the next run.
 */
package com.belvenix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.belvenix.embedded_tomcat.TestServer.op;
import static com.belvenix.tools.AdminToolsTest.values;

import com.belvenix.base.Config;
import com.belvenix.embedded_tomcat.TestServer;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

// webFiles.ds.xml (FilesystemDataSource) through IDACall, with its setting on
public class FilesystemDataSourceTest {

    @BeforeClass
    public static void turnOn() throws Exception {
        TestServer.start();
        Config.getGlobal().put("FilesystemDataSource.enabled", "true");
    }

    @Test
    public void listsAddsRenamesAndRemoves() throws Exception {
        TestServer client = new TestServer();
        try {
            // The folder is added first in the array because the two files are added inside it
            // within the same transaction.
            List<Map> responses = client.transaction("["
                + op("webFiles", "add", "values:{path:'/examples', name:'scratch', isFolder:true}") + ","
                + op("webFiles", "add", "values:{path:'/examples/scratch', name:'a.txt'}") + ","
                + op("webFiles", "add", "values:{path:'/examples/scratch', name:'c.txt'}") + "]");
            // an add answers with the record that a fetch gives, its id the path within webRoot
            assertEquals(List.of("/examples/scratch/a.txt"), values(responses.get(1).get("data"), "path"));
            // The returned paths are quoted as JS strings so they can serve as criteria below.
            String a = "'" + values(responses.get(1).get("data"), "path").get(0) + "'";
            String c = "'" + values(responses.get(2).get("data"), "path").get(0) + "'";
            // Renames a.txt to b.txt, removes c.txt, then fetches; the later fetches depend on the
            // first two having run.
            responses = client.transaction("["
                + op("webFiles", "update", "criteria:{path:" + a + "}, values:{path:" + a + ", name:'b.txt'}") + ","
                + op("webFiles", "remove", "criteria:{path:" + c + "}") + ","
                + op("webFiles", "fetch", "criteria:{parentID:'/examples/scratch'}") + ","
                + op("webFiles", "fetch", "criteria:{parentID:'/examples', fileFilter:'.*\\\\.html'}") + ","
                + op("webFiles", "fetch", "criteria:{parentID:'/examples', listSubTree:true, fileFilter:'.*\\\\.txt'}") + ","
                + op("webFiles", "remove", "criteria:{path:'/examples/scratch'}") + "]");
            // Every operation, including the final remove of the non-empty folder, must report
            // status 0.
            for (Map response : responses) assertEquals(0L, response.get("status"));
            assertEquals(List.of("b.txt"), values(responses.get(2).get("data"), "name"));
            // ngPage.html is the only .html file directly in examples.
            assertEquals(List.of("ngPage.html"), values(responses.get(3).get("data"), "name"));
            assertEquals(List.of("/examples/scratch/b.txt"), values(responses.get(4).get("data"), "path"));
            assertFalse(new File("webRoot/examples/scratch").exists());

            // with webrootOnly false a folder is named by its absolute path, one within webRoot only
            String examples = new File("webRoot/examples").getAbsolutePath();
            // A fresh temporary directory, outside webRoot, for the refused case.
            String outside = java.nio.file.Files.createTempDirectory("outside").toString();
            responses = client.transaction("["
                + op("webFiles", "fetch", "criteria:{absolutePath:'" + examples + "', webrootOnly:false, fileFilter:'.*\\\\.html'}") + ","
                + op("webFiles", "fetch", "criteria:{absolutePath:'" + outside + "', webrootOnly:false}") + "]");
            // With webrootOnly false, paths come back absolute, e.g. the examples folder's
            // absolute path plus "/ngPage.html".
            assertEquals(List.of(examples + "/ngPage.html"), values(responses.get(0).get("data"), "path"));
            // A folder outside webRoot fails with status -1 even with webrootOnly false.
            assertEquals(-1L, responses.get(1).get("status"));
        } finally {
            com.belvenix.util.DataTools.recursiveFileDelete(new File("webRoot/examples/scratch"));
        }
    }
}
