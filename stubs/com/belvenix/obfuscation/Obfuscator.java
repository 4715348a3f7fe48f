// Stand-in for the obfuscation module (IObfuscator), whose work (a JS parser that renames and
// rewrites code) would outgrow every caller. Each member does the least FileAssembler needs on the
// content it is given: logging calls are removed, nothing is renamed or rewritten.
package com.belvenix.obfuscation;

import com.belvenix.interfaces.IObfuscator;

import java.util.HashMap;
import java.util.Map;

public class Obfuscator implements IObfuscator {

    private String webRoot;
    private String obfuscationLevel;

    // the content as it is: FileAssembler strips debug code, strip tokens and whitespace itself
    public String stripJSBuffer(String fileName, String content, Map componentData, String stripLevel) {
        return content;
    }

    // drops the lines that are only a log call (logDebug, logInfo, logWarn, ... on any object)
    public String removeLogging(String content) {
        return content.replaceAll("(?m)^[ \\t]*[\\w.]*\\blog(Debug|Info|Warn|Error|Fatal)\\(.*\\);[ \\t]*\\r?\\n", "");
    }

    public String obfuscate(String content, String fileName) {
        return content;
    }

    public String obfuscatePrivateIdentifiers(String fileName, String content) {
        return content;
    }

    // no identifier is shortened
    public Map getShortIdentifiers() {
        return new HashMap();
    }

    public void setObfuscationLevel(String level) {
        obfuscationLevel = level;
    }

    public void setCombineInternalMethods(boolean combine) {}

    public void setRewriteAddMethods(boolean rewrite) {}

    public void setGlobalsReporting(String reporting) {}

    public void setCaptureCrashFrame(boolean capture) {}

    public void setReportPrivateIdentifierStats(boolean report) {}

    public void setWebRoot(String webRoot) {
        this.webRoot = webRoot;
    }
}
