/*
 * Records where the scanner found a trailing comma: the file name, the character offset and the
 * bracket that followed it. The text and number of the line holding the comma are derived from the
 * scanned buffer at that offset. toString builds the logged report message, and the filter
 * searches the source for commaLine.
 */
package com.belvenix.js;

import com.belvenix.util.DataTools;

public class TrailingCommaException extends Exception {
    public int commaCharPos;
    public int commaLineNum;
    public String commaLine;
    public String fileName;
    public char terminator;

    public String toString() {
        String closureType = (terminator == '}') ? "object literal" : "array literal";
        return this.fileName + " - trailing comma in " + closureType + ", " +
            "line " + this.commaLineNum + " :\n" + commaLine;
    }
    public TrailingCommaException() {}
    public TrailingCommaException(String buffer, String fileName, 
                                  char terminator, int commaCharPos) 
    {
        this.commaCharPos = commaCharPos;
        this.fileName = fileName;
        this.terminator = terminator;
        this.commaLine = DataTools.getLineContainingCharPosition(buffer, commaCharPos);
        this.commaLineNum = DataTools.countLines(buffer, commaCharPos);
    }
}
