/*
 * Writes XML to a file, reads it into data source records and compares them with the JS output of
 * the same XML read back by JSTranslater. TestServer.start runs first, before the records are
 * typed.
 */
package com.belvenix.xml;

import static org.junit.Assert.assertEquals;

import com.belvenix.embedded_tomcat.TestServer;
import com.belvenix.js.JSTranslater;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLTest {

    /**
     * Gives each test a new folder and removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Ann's fields are attributes and Bob's are child elements, and &amp; decodes to &.
     */
    private static final String RECORDS =
        "<records>\n"
        + "  <contacts name=\"Ann\" age=\"33\"/>\n"
        + "  <contacts><name>Bob &amp; Co</name><age>41</age></contacts>\n"
        + "  <note>plain <b>text</b></note>\n"
        + "</records>";

    // records typed by contacts.ds.xml: age is an integer there
    @Test
    public void readsRecordsFromAFileAndWritesThemAsJS() throws Exception {
        TestServer.start();
        File file = folder.newFile("records.xml");
        Files.write(file.toPath(), RECORDS.getBytes("UTF-8"));

        // Records come back grouped in lists under their element name.
        Map records = (Map)XML.toDSRecords(file.getPath());
        List<Map> contacts = (List<Map>)records.get("contacts");
        assertEquals(Arrays.asList("Ann", "Bob & Co"), Arrays.asList(contacts.get(0).get("name"), contacts.get(1).get("name")));
        assertEquals(Arrays.asList(33L, 41L), Arrays.asList(contacts.get(0).get("age"), contacts.get(1).get("age")));

        StringWriter js = new StringWriter();
        XML.toJS(RECORDS, js);
        // toJS reads the XML text rather than the file, and its contacts must equal those read
        // from the file.
        assertEquals(records.get("contacts"), ((Map)JSTranslater.instance().fromJS(js.toString())).get("contacts"));
    }
}
