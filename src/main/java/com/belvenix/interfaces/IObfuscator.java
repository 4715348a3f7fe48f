/*
 * Declares the JavaScript transforms the file assembler calls, each turning source text into
 * rewritten text, with setters for the options an implementation reads and a getter for its map of
 * short identifiers.
 */
package com.belvenix.interfaces;

import java.util.Map;

/**
 * Strips and obfuscates JavaScript for the file assembler (served by an obfuscation module).
 */
public interface IObfuscator {
    String stripJSBuffer(String fileName, String content, Map componentData, String stripLevel) throws Exception;
    String removeLogging(String content) throws Exception;
    /**
     * Unlike the methods around it, takes content before fileName.
     */
    String obfuscate(String content, String fileName) throws Exception;
    String obfuscatePrivateIdentifiers(String fileName, String content) throws Exception;
    Map getShortIdentifiers();
    void setObfuscationLevel(String level);
    void setCombineInternalMethods(boolean combine);
    void setRewriteAddMethods(boolean rewrite);
    void setGlobalsReporting(String reporting);
    void setCaptureCrashFrame(boolean capture);
    void setReportPrivateIdentifierStats(boolean report);
    void setWebRoot(String webRoot);
}
