package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import org.apache.oro.text.perl.Perl5Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class to export ResultSets or other records as either:<br>
 * <ul><li>A CSV record where the first line is made up of column names and 
 * subsequent lines are data.
 * <li>A JavaScript literal (list of records)
 * <li>An XML list of records
 * </ul>
 *
 * <P>To use this class:<br>
 * <code> 
 * <ul><li>Result set export: 
 *   new DataExport(resultOutputType).exportResultSet(listOfMaps, writer);
 * </ul>
 * resultOutputType = Int describing output format: 1 = CSV, 2 = JS, 3 = XML (optional).<br>
 * Default is DEFAULT_OUTPUT. </code>
 *
 */
 public class DataExport extends Base {
    static {
        log = new Logger(DataExport.class.getName());
        jsTrans = new JSTranslater();
    }

    /**
     * Declared without initializers, so the static block above is their only assignment; an
     * initializer here would run after that block and replace its value.
     */
    private static Logger log;
    protected static JSTranslater jsTrans;

    /** Comma Separated Values */
    public static final int CSV = 1;
    /** JavaScript literal */
    public static final int JS_LITERAL = 2;
    /**
     * XML list of records, one Object element per row.
     */
    public static final int XML_2 = 3;

    /** Default output */
    public static final int DEFAULT_OUTPUT = 1;

    public static final int MAC_LINEBREAK = 1;
    public static final int UNIX_LINEBREAK = 2;
    public static final int DOS_LINEBREAK = 3;
    /**
     * Any style other than 1 to 3 falls through to the platform line break in printLine.
     */
    public static final int DEFAULT_LINEBREAK = 4;

    /** List of Java Identifiers determining which data fields to export and in
    * what order. If null, all will be exported. */
    protected List order;

    /**
     * An unknown value makes exportResultSet throw, but only when there are rows to export.
     */
    protected int outputType;
    protected int lineBreakStyle;

    public void setOutputType(int output) {
        outputType = output;
    }

    public void setOrder(List order) {
        this.order = order;
    }
    public void setOrder(String[] order) {
        this.order = DataTools.arrayToList(order);
    }

    public void exportResultSet(List rows, Writer out) throws Exception {
        exportResultSet(rows, (Map)null, out);
    }

    public void exportResultSet(List rows, List columns, Writer out) throws Exception {
        exportResultSet(rows, DataTools.identityMap(columns), out);
    }

    /**
     * <P>Exports a list of Maps, one Map per row, as CSV, JS or XML.
     * @param rows List of Java Maps representing rows of data
     * @param out Writer to write data to, autoflush recommended.
     */
    public void exportResultSet(List rows, Map columnRemap, Writer out) throws Exception {
        // Nothing at all is written for an empty or null list: no header line, no List element, no
        // JS literal.
        if (rows == null || rows.size() <= 0) {
            log.debug("Empty or null result set");
            return;
        }

        PrintWriter pw = null;
        if (out instanceof PrintWriter) {
            pw = (PrintWriter)out;
        } else {
            pw = new PrintWriter(out);
        }
        if (outputType == JS_LITERAL) {
            // Only the JS path applies columnRemap to the rows; the XML path ignores both
            // columnRemap and order.
            rows = DataTools.remapRows(rows, columnRemap, false);
            if (rows.size() <= 0) {
                log.debug("Empty result set after column remap");
                return;
            }

            /**
             * write dates in prefixed form so that they
             * can be read back as dates.
             */
            jsTrans.writePrefixedDate = true;
            // Writes to out directly; pw is only used by the CSV path.
            jsTrans.toJS(rows, out);
            // The translater is static and shared by every instance, so the flag is cleared for
            // later callers.
            jsTrans.writePrefixedDate = false;
        } else if (outputType == XML_2) {
            out.write("<List>\n");
            // write rows, tagging each <Object>.
            // consider prefixxing dates, if we need them
            Iterator rowIter = rows.iterator();
            while (rowIter.hasNext()) {
                Map row = (Map)rowIter.next();
                XML.recordToXML("Object", row, out, false);
            }
            out.write("</List>");

        } else if (outputType == CSV) {
            // If order not provided, make up a set based on columnRemap
            Collection columns, headers;
            // order selects and sorts the columns; columnRemap only renames headers, and unmapped
            // names keep their own. E.g. order [a,b] with remap {a:"Alpha"} gives the header line
            // Alpha,b.
            if (order != null) {
                columns = order;
                if (columnRemap != null) {
                    headers = new ArrayList();
                    Iterator enum2 = order.iterator();
                    while (enum2.hasNext()) {
                        Object on = enum2.next();
                        Object newName = columnRemap.get(on);
                        if (newName != null) {
                            headers.add(newName);
                        } else {
                            headers.add(on);
                        }
                    }
                } else {
                    headers = columns;
                }
            } else {
                // With no order, every key seen in any row becomes a column, in HashMap order.
                if (columnRemap == null) {
                    columnRemap = getColumnNames(rows);
                }
                // keySet and values of the same unmodified map iterate in matching order, so
                // header i lines up with column i.
                columns = columnRemap.keySet();
                headers = columnRemap.values();
            }
            printLine(pw, getDelimitedHeaders(headers, ",", "\""));
            // Each data row already ends in a line break, so the output ends with one more break
            // after the last row.
            printLine(pw, getDelimitedValues(rows, columns, ",", "\""));
        } else {
            throw new Exception("Invalid output type: " + outputType);
        }
    }
    protected String getDelimitedHeaders(String[] headers, String delimiter, String quoteChar) {
        return getDelimitedHeaders(Arrays.asList(headers), delimiter, quoteChar);
    }
    protected String getDelimitedHeaders(Collection headers, String delimiter, String quoteChar) {
        StringBuffer out = new StringBuffer();
        for (Iterator i = headers.iterator(); i.hasNext(); ) {
            // Headers must be Strings; a null header prints as an empty field.
            String header = (String)i.next();
            if (header == null) header = "";
            // Unlike values, a header is quoted only when it contains the delimiter, and quote
            // characters inside it are kept as they are. E.g. a,b becomes "a,b".
            if (quoteChar != null && header.indexOf(delimiter)!=-1) {
                // do delimiter escaping here, when appropriate
                header = quoteChar + header + quoteChar;
            }
            out.append(header);

            if (i.hasNext()) {
                out.append(delimiter);
            } else {
                break;
            }
        }
        return out.toString();
    }
    /**
     * Union of the keys of all rows, each mapped to itself; a row lacking a key gets an empty cell
     * for it.
     */
    protected Map getColumnNames(List rows) {
        // Maps of the column names to themselves
        Map columns = new HashMap();
        // Examine each row for column names
        for (Iterator listEnum = rows.iterator(); listEnum.hasNext(); ) {
            Map row = (Map)listEnum.next();

            for (Iterator rowEnum = row.keySet().iterator(); rowEnum.hasNext(); ) {
                Object column = rowEnum.next();
                columns.put(column, column);
            }
        }
        return columns;
    }

    /**
     * Returns the values of the given columns for each row, one line per row,
     * delimited by delimiter
     */
    public String getDelimitedValues(Collection rows, Collection columns, String delimiter, String quoteChar) {
        return getDelimitedValues(rows, DataTools.listToStringArray(columns), delimiter, quoteChar);
    }
    /**
     * columns must hold at least one name, because the first cell is read before the length check.
     */
    public String getDelimitedValues(Collection rows, String[] columns, String delimiter, String quoteChar) {
        StringWriter output = new StringWriter();
        PrintWriter out = new PrintWriter(output);

        for (Iterator listEnum = rows.iterator(); listEnum.hasNext(); ) {
            Map row = (Map)listEnum.next();
            int i = 0;
            for (; ; ) {
                // show dates in a consistent string format
                Object value = row.get(columns[i]);
                String stringValue;
                // A null value still produces a cell, printed as "" when a quote char is given.
                if (value == null) stringValue = "";
                else if (value instanceof Date) stringValue = DataTools.fastDateFormat((Date)value);
                else stringValue = value.toString();

                // When a quote char is given, every cell is quoted and inner quote chars are
                // doubled. E.g. ab"c becomes "ab""c".
                if (quoteChar != null) {
                    Perl5Util perl = new Perl5Util();
                    // a slash quote char can't be used inside a s/// expression, so '#' is used
                    // as the expression delimiter instead; the quote char is escaped by doubling
                    // (of course this could be a problem if it was already doubled, but not much we can do)
                    String pattern = quoteChar.equals("/") ? "s#" + quoteChar + "#" + quoteChar + quoteChar + "#g" :
                                                             "s/" + quoteChar + "/" + quoteChar + quoteChar + "/g";
                    stringValue = perl.substitute(pattern, stringValue);
                    stringValue = quoteChar + stringValue + quoteChar;
                }
                out.print(stringValue);
                // The delimiter goes only between cells, never after the last one.
                if (++i >= columns.length) break;
                out.print(delimiter);
            }

            printLine(out, "");
        }
        out.flush();
        return output.toString();
    }

    public void printLine(PrintWriter out, String printText) {
        // Empty text yields just a line break.
        if (!printText.equals("")) {
            out.print(printText);
        }

        if (lineBreakStyle == MAC_LINEBREAK) {
            // Mac
            out.print("\r");
        } else if (lineBreakStyle == UNIX_LINEBREAK) {
            // Unix
            out.print("\n");
        } else if (lineBreakStyle == DOS_LINEBREAK) {
            // DOS
            out.print("\r\n");
        } else {
            // Use platform-specific break
            out.println();
        }
     }

    public DataExport() {
       super();
       // CSV output with the platform line break.
       outputType = DEFAULT_OUTPUT;
       lineBreakStyle = DEFAULT_LINEBREAK;
    }

    public DataExport(int output) {
       super();
       outputType = output;
       lineBreakStyle = DEFAULT_LINEBREAK;
    }

    public DataExport(int output, int lineBreak) {
        super();
        outputType = output;
        lineBreakStyle = lineBreak;
    }

    public DataExport(int output, int lineBreak, List columnOrder) {
        super();
        outputType = output;
        lineBreakStyle = lineBreak;
        // The list is stored as given, so later changes to it change the exported columns.
        order = columnOrder;
    }

}
