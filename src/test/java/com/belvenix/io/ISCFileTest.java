/*
 * Checks how ISCFile.canonicalizePath resolves dot segments, backslashes and repeated separators,
 * that it leaves a URL as it is, and how an ISCFile splits into name and parent.
 */
package com.belvenix.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ISCFileTest {

    @Test
    public void canonicalPaths() throws Exception {
        assertEquals("/a/c", ISCFile.canonicalizePath("/a/./b/../c/"));
        assertEquals("/a/b", ISCFile.canonicalizePath("\\a\\\\b"));
        // A ".." above the root is dropped, while one above a relative start is kept.
        assertEquals("/x", ISCFile.canonicalizePath("/../x"));
        assertEquals("../x", ISCFile.canonicalizePath("a/../../x"));
        assertEquals("http://host/a/../b", ISCFile.canonicalizePath("http://host/a/../b"));
        ISCFile file = new ISCFile("/srv/web/index.html");
        assertEquals("index.html", file.getName());
        assertEquals("/srv/web", file.getParent());
    }
}
