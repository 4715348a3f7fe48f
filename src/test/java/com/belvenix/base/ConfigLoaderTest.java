/*
 * Checks that ConfigLoader merges properties files into one map, with later files overriding keys
 * set by earlier ones. It also checks that a Config built through ConfigParser expands $name
 * references using the merged values and drops .NET-only blocks, and that Config's getters
 * convert, trim and split values.
 */
package com.belvenix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        // Returns the folder rather than the file, because loadAndMerge takes the file name and
        // the directory separately.
        return folder.getRoot().getPath();
    }

    @Test
    public void laterFilesWinAndReferencesExpand() throws Exception {
        // Both "key: value" and "key = value" are accepted; # lines are comments, and lines
        // between the .NET-only markers are dropped.
        String dir = write("framework.properties",
            "# a comment\nroot: /base\ndir: $root/files\nname = framework\n#START_DOTNET_ONLY\nskipped: yes\n#END_DOTNET_ONLY\n");
        write("server.properties", "root: /srv\nurl: http://host:80/a\n");
        Map accumulator = new HashMap();
        ConfigLoader loader = new ConfigLoader();
        loader.loadAndMerge("framework.properties", dir, accumulator);
        loader.loadAndMerge("server.properties", dir, accumulator);

        Config config = new Config(new ConfigParser(accumulator));
        assertEquals("/srv", config.getString("root"));
        // dir refers to $root, which is /base in the first file and /srv in the second; it expands
        // to /srv/files, so references are resolved after all files are merged.
        assertEquals("/srv/files", config.getString("dir"));
        assertEquals("framework", config.getString("name"));
        // Only the first separator splits a line, so a value that contains colons is kept whole.
        assertEquals("http://host:80/a", config.getString("url"));
        assertFalse(config.containsKey("skipped"));
    }

    @Test
    public void missingFileThrows() throws Exception {
        try {
            new ConfigLoader().loadAndMerge("absent.properties", folder.getRoot().getPath(), new HashMap());
            fail();
        } catch (Exception expected) {
            assertEquals("File not found: absent.properties", expected.getMessage());
        }
    }

    @Test
    public void typedGetters() {
        Map data = new HashMap();
        data.put("blank", "");
        data.put("padded", "  value  ");
        data.put("flag", "yes");
        data.put("count", "42");
        data.put("list", "a, b,,c");
        data.put("pool.maxActive", "5");
        data.put("poolx", "no");
        Config config = new Config(data);
        // An empty value counts as missing, so the default is returned.
        assertEquals("fallback", config.getString("blank", "fallback"));
        assertEquals("value", config.getString("padded"));
        // "yes" reads as true.
        assertEquals(true, config.getBoolean("flag", false));
        assertEquals(true, config.getBoolean("absent", true));
        assertEquals(42, config.getInt("count", 0));
        assertEquals(7, config.getInt("absent", 7));
        // The list is split on commas, each item is trimmed, and empty items are dropped: "a,
        // b,,c" gives three items.
        assertEquals(Arrays.asList("a", "b", "c"), config.getList("list"));
        // getSubtree("pool") keeps keys that start with "pool." and removes that prefix; "poolx"
        // is left out, so the size is 1.
        assertEquals("5", config.getSubtree("pool").getString("maxActive"));
        assertEquals(1, config.getSubtree("pool").size());
        assertNull(config.getString("absent"));
    }
}
