package com.belvenix.servlet;

import static org.junit.Assert.assertNotNull;

import com.belvenix.embedded_tomcat.TestServer;
import com.belvenix.store.DataStructCache;

import java.io.File;

import org.junit.Test;

// each test class runs in a JVM of its own (surefire reuseForks=false), so nothing else has loaded them
public class PreCacheTest {

    @Test
    public void loadsTheFrameworkDefinitionsAtStart() throws Exception {
        // Starting the server alone must fill the cache, since nothing requests these files.
        TestServer.start();
        for (String name : new String[] {"DataSource", "DataSourceField"}) {
            // The cache is keyed by canonical path, so any other form of the path would miss.
            String file = new File("webRoot/isomorphic/system/schema/" + name + ".ds.js").getCanonicalPath();
            assertNotNull(name, DataStructCache.cache.get(file));
        }
    }
}
