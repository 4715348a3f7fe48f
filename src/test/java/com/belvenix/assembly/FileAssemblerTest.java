/*
 * Runs FileAssembler through its command-line main, with webRoot as input and a temporary folder
 * as output, then compares the written file with its parts read directly. Other tests call
 * doStripTokens, configure, makeComponentObjects and componentsUpToDate on their own to check
 * stripping and freshness.
 */
package com.belvenix.assembly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// FileAssembler from its main, as a user runs it
public class FileAssemblerTest {

    @Rule
    public TemporaryFolder output = new TemporaryFolder();

    private static final String CONFIG = new File("src/test/resources/assembly/fileAssembly.js").getAbsolutePath();

    private void assemble(String... configs) throws Exception {
        // --config is the last fixed argument, so every path given to assemble follows it as a
        // config file, in the given order.
        String[] args = {"--webRoot", new File("webRoot").getAbsolutePath(), "--outputDir", output.getRoot().getPath(), "--config"};
        // copyOf pads the array with nulls, and arraycopy then fills those slots with the config
        // paths.
        String[] all = Arrays.copyOf(args, args.length + configs.length);
        System.arraycopy(configs, 0, all, args.length, configs.length);
        FileAssembler.main(all);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void assemblesThePartsWithoutDebugCode() throws Exception {
        assemble(CONFIG);
        String assembled = read(new File(output.getRoot(), "test/greeting.js"));
        String hello = read(new File("webRoot/js/hello.js"));
        assertTrue(hello.contains("//>DEBUG"));
        // The expected text is hello.js with each //>DEBUG…//<DEBUG block removed (shortest match,
        // across lines), then a newline, then world.js and another newline.
        assertEquals(hello.replaceAll("(?s)//>DEBUG.*?//<DEBUG", "") + "\n" + read(new File("webRoot/js/world.js")) + "\n", assembled);
    }

    // the later config wins for the same URL, and a part it names that isn't there is reported
    @Test
    public void laterConfigWinsAndAMissingPartIsReported() throws Exception {
        try {
            assemble(CONFIG, new File("src/test/resources/assembly/missingPart.js").getAbsolutePath());
            // This is reached only if main returns without throwing for the part that is not
            // there.
            fail("js/nothing.js is not there");
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nothing.js"));
        }
    }

    @Test
    public void stripTokensRemoveTheirBlocksOnly() throws Exception {
        String source = "a();\n//>Greeting\nb();\n//<Greeting\nc();\n//>Other\nd();\n//<Other\n";
        // Only the Greeting markers and what lies between them are removed, so the newlines on
        // either side remain: "a();\n" plus "\nc();" gives the empty line.
        assertEquals("a();\n\nc();\n//>Other\nd();\n//<Other\n", FileAssembler.doStripTokens(source, Arrays.asList("Greeting")));
        // A null token list returns the source unchanged.
        assertEquals(source, FileAssembler.doStripTokens(source, null));
    }

    @Test
    public void upToDateWhenNoPartIsNewer() throws Exception {
        FileAssembler assembler = new FileAssembler();
        // The static webRoot is set directly because main, which normally sets it, is not called
        // here; it stays set for the rest of the JVM.
        FileAssembler.webRoot = new File("webRoot").getAbsolutePath();
        assembler.configure("/test/greeting.js", new java.util.HashMap(), false);
        long partTime = Math.max(new File("webRoot/js/hello.js").lastModified(), new File("webRoot/js/world.js").lastModified());
        java.util.List parts = assembler.makeComponentObjects(Arrays.asList("js/hello.js", "js/world.js"));
        // The assembly counts as up to date only when its time is later than the newest part, so
        // partTime + 1000 passes and partTime - 1000 fails.
        assertTrue(assembler.componentsUpToDate(partTime + 1000, parts));
        assertFalse(assembler.componentsUpToDate(partTime - 1000, parts));
    }
}
