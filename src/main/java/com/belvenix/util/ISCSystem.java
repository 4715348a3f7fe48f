package com.belvenix.util;

import com.belvenix.base.Config;

import java.io.File;

/**
 * Runs system commands: the web application's own (WEB-INF/bin, for example clearAssemblyCache)
 * in webRoot, others as the system finds them.
 */
public class ISCSystem {

    /**
     * A file with this name in WEB-INF/bin runs under sh, with webRoot as its working directory
     * and the server's stdio. Any other command runs as given. The caller decides whether to wait
     * for the returned Process.
     */
    public static Process execute(String command) throws java.io.IOException {
        String webRoot = Config.getGlobal().getPath("webRoot");
        File script = new File(webRoot, "WEB-INF/bin/" + command);
        if (!script.isFile()) return Runtime.getRuntime().exec(command);
        return new ProcessBuilder("sh", script.getPath()).directory(new File(webRoot)).inheritIO().start();
    }
}
