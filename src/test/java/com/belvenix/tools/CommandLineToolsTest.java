/*
 * Runs each command-line tool from its main in a separate java process and checks the combined
 * output and error text a user would see. A properties file written once before the class points
 * webRoot at the project folder and is passed to every child through a system property. Input
 * files go into a temporary folder that JUnit creates afresh for each test. A few checks also call
 * tool classes directly in this JVM.
 */
package com.belvenix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.datasource.TabImport;
import com.belvenix.embedded_tomcat.TestServer;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// each tool from its main, in a JVM of its own, as the README runs it
public class CommandLineToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static File settings;

    @BeforeClass
    public static void toolSettings() throws Exception {
        // deleteOnExit removes the file when this test JVM ends, after all child processes have
        // used it.
        settings = File.createTempFile("tools", ".properties");
        settings.deleteOnExit();
        // The path is absolute so a child started in another working directory, as in the office
        // supply test, still finds webRoot.
        Files.write(settings.toPath(), ("webRoot: " + new File("webRoot").getAbsolutePath() + "\n").getBytes());
    }

    // the tool's output and its errors, other log lines left out
    private String run(File directory, String... mainAndArgs) throws Exception {
        // Four fixed slots (java, -cp, the classpath, the config override) precede the main class
        // and its arguments.
        String[] command = new String[4 + mainAndArgs.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        // Compiled classes come first, then this JVM's own classpath, so the child sees the same
        // dependencies and test resources.
        command[2] = new File("target/classes").getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path");
        command[3] = "-Disc_config.override=" + settings.getAbsolutePath();
        System.arraycopy(mainAndArgs, 0, command, 4, mainAndArgs.length);
        // Merging the error stream into the output lets one read drain both, so the child cannot
        // stall on a full error pipe; a null directory keeps this process's working directory.
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        // Reading to the end returns once the child closes its output; the exit code from waitFor
        // is not checked.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        process.waitFor();
        // (?m) makes ^ match at each line start, so whole lines beginning "ISC: " or a "=== ...] "
        // prefix with DEBUG, INFO or WARN are removed with their newline, e.g. "=== a] INFO
        // up\nok\n" leaves "ok\n"; other lines stay.
        return output.replaceAll("(?m)^(ISC: |=== .*\\] (DEBUG|INFO|WARN) ).*\\n", "");
    }

    private Path file(String name, String content) throws Exception {
        return Files.write(folder.getRoot().toPath().resolve(name), content.getBytes("UTF-8"));
    }

    @Test
    public void sqlExecRunsAFileOfCommands() throws Exception {
        // one command a line; empty lines are skipped
        String sql = file("q.sql", "\nSELECT categoryName FROM supplyCategory ORDER BY categoryName;\n\n").toString();
        // Output is stripped of carriage returns and trimmed, then given one final newline to
        // compare; the header is the upper-case column name.
        assertEquals("CATEGORYNAME\n\"Filing\"\n\"Office Paper Products\"\n\"Pens\"\n", run(null, "com.belvenix.tools.SQLExec", "-f", sql).replace("\r", "").trim() + "\n");
        // -j switches the same query to JS records.
        assertEquals("[{CATEGORYNAME:\"Filing\"},{CATEGORYNAME:\"Office Paper Products\"},{CATEGORYNAME:\"Pens\"}]",
                     run(null, "com.belvenix.tools.SQLExec", "-j", "-f", sql).trim());
    }

    @Test
    public void dataExportOfATableAndADataSource() throws Exception {
        // -t exports a table under its column names as CSV; -d exports a data source under its
        // field names, here with -j as JS.
        assertTrue(run(null, "com.belvenix.tools.DataExport", "-t", "supplyCategory").replace("\r", "").startsWith("PARENTID,CATEGORYNAME\n\"root\",\"Filing\"\n"));
        assertTrue(run(null, "com.belvenix.tools.DataExport", "-j", "-d", "supplyCategory").startsWith("[{categoryName:\"Filing\",parentID:\"root\"},"));
        // an instance keeps its database when another one is given a different database
        TestServer.start();
        DataExport shipped = new DataExport();
        // This instance is made only for its side effect of naming the database "broken"; the
        // export below must still go to the first instance's database.
        new DataExport(DataExport.CSV, "broken");
        StringWriter out = new StringWriter();
        shipped.exportTable("supplyCategory", out);
        assertTrue(out.toString().replace("\r", "").startsWith("PARENTID,CATEGORYNAME\n\"root\",\"Filing\"\n"));
    }

    @Test
    public void dataImportIntoADataSourceReportsBadRows() throws Exception {
        String csv = file("categories.csv", "categoryName,parentID\nDesks,root\n\"Chairs, soft\",root\n").toString();
        // The quoted "Chairs, soft" keeps its comma, so both data lines are rows of two values.
        assertEquals("2 row(s) inserted", run(null, "com.belvenix.tools.DataImport", "-d", "supplyCategory", csv).trim());
        String bad = file("bad.csv", "categoryName,parentID\n\"unterminated,root\nLamps,root\n").toString();
        // -J prints the parsed rows as JS; the second line has an unterminated quote and is
        // reported, while the valid Lamps row is still printed.
        String rows = run(null, "com.belvenix.tools.DataImport", "-J", bad);
        assertTrue(rows, rows.contains("Malformed line 2: java.text.ParseException: Unterminated quote string"));
        assertTrue(rows.endsWith("[{categoryName:\"Lamps\",parentID:\"root\"}]\n"));
        // Importing into a table with -t is refused with this message.
        assertEquals("The import to table option is not supported yet.", run(null, "com.belvenix.tools.DataImport", "-t", "supplyCategory", csv).trim());
    }

    @Test
    public void tabImportAndJSExecTakeTheFilesTheyAreGiven() throws Exception {
        // a column that the data source doesn't have is ignored
        String tabs = file("categories.txt", "categoryName\tcolour\tparentID\nDesks\tred\troot\n").toString();
        // Arguments are the tab file and the data source ID; the output is a JS variable named
        // after the data source with TestData appended.
        String imported = run(null, "com.belvenix.datasource.TabImport", tabs, "supplyCategory").trim();
        assertTrue(imported, imported.startsWith("var supplyCategoryTestData = [{") && imported.contains("categoryName:\"Desks\"")
                             && imported.contains("parentID:\"root\"") && !imported.contains("red"));
        // Dates are read month first, so "01/02/2024" gives 2024-01-02, and hours run 00 to 23, so
        // 00:15 stays 00:15 rather than becoming 12:15.
        assertEquals("$$DATE$$:2024-01-02 10:24:00", TabImport.parseDate("01/02/2024 10:24", "shipped", "datetime", null));
        assertEquals("$$DATE$$:2024-01-02 00:15:00", TabImport.parseDate("01/02/2024 00:15", "shipped", "datetime", null));
        String script = file("answer.js", "var x = 6 * 7; java.lang.System.out.println('answer ' + x);").toString();
        // Only the end of the output is checked, since the script's println comes last.
        assertTrue(run(null, "com.belvenix.tools.JSExec", script).endsWith("answer 42\n"));
    }

    @Test
    public void officeSupplyImportWritesTheCategoryTree() throws Exception {
        // LEV-A and LEV-B are the category levels: Office at the top, Desk Tools under it, and the
        // item Stapler under Desk Tools.
        file("officeSupplyData.txt", "itemName\tLEV-A\tLEV-B\tunitCost\nStapler\tOffice\tDesk Tools\t4.5\n");
        // Run in the temporary folder with no arguments, so the tool reads officeSupplyData.txt
        // and writes supplyItemTree.data.xml there.
        run(folder.getRoot(), "com.belvenix.tools.OfficeSupplyImport");
        String tree = new String(Files.readAllBytes(folder.getRoot().toPath().resolve("supplyItemTree.data.xml")), "UTF-8");
        // Desk Tools must appear as a category record whose parent is the top level Office.
        assertTrue(tree, tree.contains("<itemName>Desk Tools</itemName>\n    <isCategory>true</isCategory>\n    <parentID>Office</parentID>"));
        assertTrue(tree.contains("<itemName>Stapler</itemName>"));
        // The item record names Desk Tools both as its category and as its parent in the tree.
        assertTrue(tree.contains("<category>Desk Tools</category>\n    <parentID>Desk Tools</parentID>"));
    }
}
