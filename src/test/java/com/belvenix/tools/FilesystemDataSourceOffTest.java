package com.belvenix.tools;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.base.Init;

import org.junit.Test;

// with its setting off, as the shipped settings have it, FilesystemDataSource refuses to start
public class FilesystemDataSourceOffTest {

    @Test
    public void refusesToStart() throws Exception {
        // Settings are loaded before the class is touched.
        Init.go();
        try {
            // Class.forName initializes the class, so the refusal comes from static
            // initialization, which runs once per JVM.
            Class.forName("com.belvenix.datasource.FilesystemDataSource");
            fail("FilesystemDataSource started with its setting off");
        } catch (Error e) {
            assertTrue(e.getMessage().startsWith("Attempt to instantiate FilesystemDataSource denied."));
        }
    }
}
