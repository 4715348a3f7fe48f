/*
 * Runs a JavaScript file from the command line with Rhino. main enters a Context, creates one
 * ImporterTopLevel scope, evaluates the script named by the js.configFile setting in it, then
 * evaluates the file given as the first argument in the same scope, so that file sees what the
 * config script defined. execFile relies on a Context already entered on the current thread.
 */
package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.Reader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;

/**
 * Command-line utility that runs a JavaScript file after executing the configured js config file.
 */
public class JSExec extends Base {
    public static Logger log = new Logger(JSExec.class.getName());


    public static void main(String[] args) {
        try {
            String filename          = args[0];
            String configFile        = config.getPath("js.configFile");
            Context cx = Context.enter();
            


            Scriptable scope = cx.initStandardObjects(new ImporterTopLevel(cx));

            // A failing config script is only logged as a warning; the user's file still runs.
            try {
                execFile(configFile, scope);
            } catch (Exception jse) {
                log.warning("Problem executing jsConfig: "+configFile, jse);
            }
            execFile(filename, scope);

            // System.exit(0) is reached only on success; on an exception the stack trace is
            // printed and main returns.
            Context.exit();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    public static Object execFile(String filename)
    throws Exception {
        return execFile(filename, null);
    }

    public static Object execFile(String filename, Scriptable scope)
    throws Exception {
        Context cx = Context.getCurrentContext();
        Reader reader = new ISCFile(filename).getReader();
        // The returned value is whatever the script's last statement evaluates to.
        Object result = Context.getUndefinedValue();
        // With no scope a fresh top level is built, so nothing defined by earlier runs is visible.
        if (scope == null) scope = cx.initStandardObjects(new ImporterTopLevel(cx));

        result = cx.evaluateReader(scope, reader, filename, 1, null);
        return result;
    }
}
