/*
 * Integration tests that send HTTP requests through TestServer and compare the responses with
 * files under webRoot, read relative to the working directory. They cover FileDownload headers and
 * 404s, the isc_delay cap, cache headers, gzip negotiation, header and footer wrapping, the
 * JavaScript syntax scanner's report, sc-ng page rewriting and ScNgModuleMap resolution. Tests
 * that need extra pages write them into webRoot/examples and delete them in finally, so later runs
 * start clean.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvenix.embedded_tomcat.TestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

// the filters and FileDownload as web.xml maps them
public class FiltersTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own client.
     */
    private final TestServer client = new TestServer();

    /**
     * Expected bodies are read as UTF-8 from webRoot, so assertions compare against exactly what
     * should be served.
     */
    private static String file(String path) throws Exception {
        return new String(Files.readAllBytes(new File("webRoot" + path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileDownloadSendsTheFileWithItsHeaders() throws Exception {
        // isc_delay=10 is under the cap, so the request still completes normally, and the body
        // must equal the file's text exactly.
        TestServer.Response response = client.request("/download/index.html?isc_delay=10", null);
        assertEquals(200, response.status);
        assertEquals(file("/index.html"), response.body);
        assertEquals("max-age=600", response.header("Cache-Control"));
        assertEquals("text/html;charset=UTF-8", response.header("Content-Type"));
        // A missing file under /download must give 404.
        assertEquals(404, client.request("/download/nothing.html", null).status);
    }

    // isc_delay holds the request's thread for ten seconds at most, in FileDownload and in CacheFilter
    @Test(timeout = 30000)
    public void delayIsTenSecondsAtMost() throws Exception {
        // The download runs on its own thread with its own TestServer, so the two delayed requests
        // overlap. 60000 is far above the cap, so without the cap either request would outlast the
        // 30 second timeout.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<TestServer.Response> download = pool.submit(() -> new TestServer().request("/download/index.html?isc_delay=60000", null));
        // shutdown lets the single worker finish the submitted task and then end.
        pool.shutdown();
        assertEquals(200, client.request("/js/hello.js?isc_delay=60000", null).status);
        // get blocks until the background download finishes, and only then is its status checked.
        assertEquals(200, download.get().status);
    }

    @Test
    public void cacheAndNoCacheHeaders() throws Exception {
        assertEquals("max-age=3600", client.request("/js/hello.js", null).header("Cache-Control"));
        TestServer.Response page = client.request("/status.jsp", null);
        assertEquals("no-cache", page.header("Cache-Control"));
        assertEquals("no-cache", page.header("Pragma"));
    }

    @Test
    public void gzipOnlyForClientsThatTakeIt() throws Exception {
        // With gzip accepted, the body must decompress to the original file. Without it, no
        // Content-Encoding header is sent and the body is the plain file.
        TestServer.Response zipped = client.request("/js/hello.js", null, "Accept-Encoding", "gzip");
        assertEquals("gzip", zipped.header("Content-Encoding"));
        byte[] unzipped = new GZIPInputStream(new ByteArrayInputStream(zipped.bytes)).readAllBytes();
        assertEquals(file("/js/hello.js"), new String(unzipped, StandardCharsets.UTF_8));

        TestServer.Response plain = client.request("/js/hello.js", null);
        assertNull(plain.header("Content-Encoding"));
        assertEquals(file("/js/hello.js"), plain.body);
    }

    @Test
    public void headerAndFooterAroundThePage() throws Exception {
        String body = client.request("/index.html", null).body;
        // The body must be exactly the header, then the page, then the footer, with nothing in
        // between.
        assertEquals(file("/WEB-INF/layout/header.html") + file("/index.html") + file("/WEB-INF/layout/footer.html"), body);
    }

    @Test
    public void jsSyntaxErrorInAPageIsReported() throws Exception {
        File page = new File("webRoot/examples/trailingComma.html");
        File divided = new File("webRoot/examples/divided.html");
        Files.write(page.toPath(), "<html><body><script>\nvar a = {x: 1,\n};\n</script></body></html>".getBytes());
        try {
            // the filter scans only what could be compressed
            String report = client.request("/examples/trailingComma.html", null, "Accept-Encoding", "gzip").body;
            assertTrue(report, report.startsWith("<HTML><BODY><B><U>JSSyntaxScannerFilter Error Report:"));
            assertTrue(report, report.contains("possible source of last error: /examples/trailingComma.html, line: 2"));
            // The same page requested without gzip is served unchanged, because that response is
            // not scanned.
            assertTrue(client.request("/examples/trailingComma.html", null).body.startsWith("<html><body><script>"));
            // a division after an index is no regular expression
            Files.write(divided.toPath(), "<html><body><script>\nvar half = [4][0] / 2;\nvar a = {x: 1,\n};\n</script></body></html>".getBytes());
            report = client.request("/examples/divided.html", null, "Accept-Encoding", "gzip").body;
            assertTrue(report, report.contains("possible source of last error: /examples/divided.html, line: 3"));
        } finally {
            page.delete();
            divided.delete();
        }
    }

    // a block comment left open ends the scan instead of starting it again
    @Test(timeout = 30000)
    public void openBlockCommentEndsTheScan() throws Exception {
        File page = new File("webRoot/examples/openComment.html");
        Files.write(page.toPath(), "<html><body><script>\nvar a = 1; /* left open\n</script></body></html>".getBytes());
        try {
            assertEquals(200, client.request("/examples/openComment.html", null, "Accept-Encoding", "gzip").status);
        } finally {
            page.delete();
        }
    }

    @Test
    public void scNgBootFilterRewritesAnOptedInPage() throws Exception {
        // Without sc-ng, the page is served exactly as stored.
        String classic = client.request("/examples/ngPage.html", null).body;
        assertEquals(file("/examples/ngPage.html"), classic);

        TestServer.Response ng = client.request("/examples/ngPage.html?sc-ng", null);
        assertEquals("no-store", ng.header("Cache-Control"));
        // With sc-ng the response must not be stored, the ISC_Core.js reference must be gone and
        // the vui-core module import must be present.
        assertFalse(ng.body.contains("ISC_Core.js"));
        assertTrue(ng.body.contains("import \"/isomorphic/ng/es/vui-core.js\";"));
        // the page's inline script is moved to a deferred file that the filter serves
        int start = ng.body.indexOf("<script defer src=\"./") + "<script defer src=\"./".length();
        String script = ng.body.substring(start, ng.body.indexOf('"', start));
        assertEquals("var started = true;", client.request("/examples/" + script, null).body.trim());
    }

    // a page's modules resolve to their bundles with their dependencies, in the map's order
    @Test
    public void moduleMapResolvesBundles() throws Exception {
        // ISC_Grids maps to vui-grid, which depends on vui-data. The expected bundles come out in
        // the sequence given by the order property.
        Properties map = new Properties();
        map.setProperty("order", "vui-core, vui-data, vui-grid");
        map.setProperty("module.ISC_Grids", "vui-grid");
        map.setProperty("deps.vui-grid", "vui-data");
        map.setProperty("blocking.ISC_Drawing", "");
        map.setProperty("module.ISC_Empty", "");
        // A module entry with an empty value still counts as known.
        assertTrue(new ScNgModuleMap(map).isKnown("ISC_Empty"));
        ScNgModuleMap.Resolution resolution = new ScNgModuleMap(map).resolve(Arrays.asList("ISC_Grids", "ISC_Other"), false);
        assertEquals(Arrays.asList("vui-core", "vui-data", "vui-grid"), resolution.bundles);
        // ISC_Other has no module entry, so it is listed as unavailable and the rest still
        // resolves.
        assertEquals(Arrays.asList("ISC_Other"), resolution.unavailable);
        // ISC_Drawing appears only under a blocking key with an empty value, and is expected in
        // uncovered.
        assertEquals(Arrays.asList("ISC_Drawing"), new ScNgModuleMap(map).resolve(Arrays.asList("ISC_Drawing"), false).uncovered);
    }
}
