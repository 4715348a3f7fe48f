// Stand-in for the page's LiveConnect window (netscape.javascript.JSObject of a browser's Java plug-in),
// which can't be had here: getWindow hands every applet the one window of the page, and eval keeps the
// JavaScript it is handed, in order, for a run to read (evaluated()); nothing is run.
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JSObject {

    private static final JSObject window = new JSObject();

    private final List<String> evaluated = Collections.synchronizedList(new ArrayList<String>());

    public static JSObject getWindow(Applet applet) {
        return window;
    }

    public Object eval(String script) {
        evaluated.add(script);
        // Always null, unlike LiveConnect, where eval returns the script's result.
        return null;
    }

    // the JavaScript handed to eval so far
    public List<String> evaluated() {
        return new ArrayList<String>(evaluated);
    }
}
