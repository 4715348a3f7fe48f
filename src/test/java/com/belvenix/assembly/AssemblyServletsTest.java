/*
 * Sends requests to the test server to check the servlet that assembles files, the VirtualXML
 * endpoint, and pages that use the tag library. Several tests write temporary files under webRoot
 * and then delete them, or restore their contents, in finally blocks. One test also switches a
 * global config flag on and sets it back. This lets the tests run in any order against the same
 * web root and settings.
 */
package com.belvenix.assembly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.embedded_tomcat.TestServer;
import com.belvenix.js.JSTranslater;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

// FileAssembly, VirtualXML and the tag library's page (tags.jsp) in the running program
public class AssemblyServletsTest {

    private final TestServer client = new TestServer();

    @Test
    public void assembledFileIsServedAndRebuiltWhenAPartChanges() throws Exception {
        String assembled = client.request("/assembled/greeting.js", null).body;
        assertTrue(assembled.contains("function greet(name)"));
        // Each part is followed by a newline, so the assembly ends with world.js's own line and
        // then an empty line.
        assertTrue(assembled.endsWith("var world = greet(\"world\");\n\n"));
        // Debug blocks in the parts are stripped when the file is assembled.
        assertTrue(!assembled.contains("//>DEBUG"));

        File part = new File("webRoot/js/world.js");
        byte[] original = Files.readAllBytes(part.toPath());
        try {
            Files.write(part.toPath(), "var world = greet(\"planet\");\n".getBytes());
            // Moving the modification time ahead of now makes the part newer than the cached
            // assembly, even where the file system keeps coarse times, so the next request
            // rebuilds it.
            part.setLastModified(System.currentTimeMillis() + 2000);
            assertTrue(client.request("/assembled/greeting.js", null).body.endsWith("var world = greet(\"planet\");\n\n"));
        } finally {
            // newer than the assembly built from the change, on a file system that keeps coarse times
            Files.write(part.toPath(), original);
            part.setLastModified(System.currentTimeMillis() + 4000);
        }
        // A path with no assembly configured answers 500 and not 404.
        assertEquals(500, client.request("/assembled/unknown.js", null).status);
    }

    // an XML file of the web application only with caching.taglib.virtualizeXML.allowFileAccess on
    @Test
    public void virtualXMLServesDefinitionsAndFilesWhenAllowed() throws Exception {
        // The body is script text, so it is read back into a Map through JSTranslater before its
        // ID is checked.
        Map contacts = (Map)JSTranslater.instance().fromJS(client.request("/isomorphic/virtualXML/ds/contacts.js", null).body);
        assertEquals("contacts", contacts.get("ID"));
        File note = new File("webRoot/virtualNote.xml");
        Files.write(note.toPath(), "<Note ID=\"n1\"><title>Hello</title></Note>".getBytes());
        try {
            // While file access is off, a request for a plain XML file of the web application
            // fails with 500.
            assertEquals(500, client.request("/isomorphic/virtualXML/xmlFile/virtualNote.xml.js", null).status);
            // The global Config is changed in place, and the finally block sets the flag back to
            // "false" for the tests that follow.
            Config.getGlobal().put("caching.taglib.virtualizeXML.allowFileAccess", "true");
            // The root element's attribute and its child element both become properties of a
            // single JavaScript object.
            assertEquals("{ID:\"n1\",title:\"Hello\"}", client.request("/isomorphic/virtualXML/xmlFile/virtualNote.xml.js", null).body.trim());
        } finally {
            Config.getGlobal().put("caching.taglib.virtualizeXML.allowFileAccess", "false");
            note.delete();
        }
    }

    // the XML tag's body, loadWSDL of the program's own WSDL, loadUI (and VirtualXML) of the UI folder's definition
    @Test
    public void xmlBodyWSDLAndUIDefinitions() throws Exception {
        File page = new File("webRoot/moreTags.jsp");
        File ui = new File("webRoot/shared/ui/testPanel.ui.xml");
        Files.write(ui.toPath(), "<Canvas ID=\"testPanel\" width=\"300\"/>".getBytes());
        Files.write(page.toPath(), ("<%@ taglib uri=\"/WEB-INF/belvenix.tld\" prefix=\"isomorphic\" %>"
            + "<isomorphic:XML><Canvas ID=\"box\" width=\"200\"/></isomorphic:XML>\n"
            + "<isomorphic:loadWSDL url=\"" + TestServer.url("/isomorphic/services/1.0/SmartClientOperations?wsdl") + "\"/>\n"
            + "<isomorphic:loadUI ID=\"testPanel\"/>").getBytes());
        try {
            // Each tag writes one line: the XML body first, then the types of the loaded WSDL,
            // then the UI definition.
            String[] lines = client.request("/moreTags.jsp", null).body.split("\n");
            assertEquals("{ID:\"box\",width:\"200\"}", lines[0]);
            // The whole line is passed as the message, so a failure shows what the WSDL produced.
            assertTrue(lines[1], lines[1].startsWith("[{ID:\"DSRequest\",fields:[{name:\"dataSource\",type:\"text\"},")
                       && lines[1].contains("{ID:\"TransactionRequest\",fields:[{name:\"transactionNum\",type:\"integer\"},"
                                            + "{name:\"operations\",type:\"DSRequest\",multiple:true}]}"));
            assertEquals("{ID:\"testPanel\",width:\"300\"}", lines[2]);
            // The ui path of VirtualXML serves the same definition that loadUI wrote into the
            // page.
            assertEquals(lines[2], client.request("/isomorphic/virtualXML/ui/testPanel.js", null).body.trim());
        } finally {
            page.delete();
            ui.delete();
        }
    }

    @Test
    public void tagsWriteTheirScript() throws Exception {
        String page = client.request("/tags.jsp", null).body;
        assertTrue(page.contains("<SCRIPT SRC=/isomorphic/skins/Enterprise/load_skin.js></SCRIPT>"));
        assertTrue(page.contains("<SCRIPT src='/assembled/greeting.js'></SCRIPT>"));
        assertTrue(page.contains("{ID:\"contacts\",fields:[{name:\"id\""));
        assertTrue(page.contains("{ID:\"supplies\",operations:[{ID:\"listCategories\""));
        assertTrue(page.contains("isc.DMI.bind('isc_builtin','builtin',[\"getTables\""));
        // The motto's inner quotes come out escaped, so the string stays valid JavaScript.
        assertTrue(page.contains("var motto = \"Don't \\\"panic\\\"\";"));

        File bad = new File("webRoot/unknownDataSource.jsp");
        // A page that asks for a data source nobody defined fails the whole request with 500, and
        // the message names the ID.
        Files.write(bad.toPath(), "<%@ taglib uri=\"/WEB-INF/belvenix.tld\" prefix=\"isomorphic\" %><isomorphic:loadDS ID=\"nowhere\"/>".getBytes());
        try {
            TestServer.Response error = client.request("/unknownDataSource.jsp", null);
            assertEquals(500, error.status);
            assertTrue(error.body.contains("Unable to load DataSource for ID: nowhere"));
        } finally {
            bad.delete();
        }
    }
}
