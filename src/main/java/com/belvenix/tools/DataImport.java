package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import org.apache.oro.text.perl.Perl5Util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
* The DataImport class is used to import text data into a datasource, 
* or to return it as a List of Maps.
* <p>A typical usage example: 
* <blockquote>
* <pre>
* DataImport dataImport = new DataImport ();
* java.io.FileReader inputReader = new java.io.FileReader (args[0]);
* long numImported = dataImport.importToDataSource (inputReader, "myDataSource");
* </pre>
* </blockquote>
*
* This lets you import straight into a datasource as specified in the datasource
* definition.  You can also call dataImport.importToRows ().  This does not actually
* do any database calls.  Instead it returns a raw List of Maps.
* dataImport.importToTable () is not implemented yet.</p>
*
* <p>By default, the DataImport class assumes the data uses comma-delimited text
* format.  setInputType lets you specify a different delimiter (eg, "\t" for
* tab-delimited input).  The input can also be specified to be of form
* JS_LITERAL.</p>
*
* <p>In order to accommodate potential mangling of input data, there are also error
* reporting facilities.  After an import call, you can call getErrors () to get
* a Map of all line-specific errors that occurred, mapping each line number to
* its error messages.</p>
*
* <p>Error handling: a line containing invalid data is logged, recorded in the
* errors Map and skipped; the import continues with the next line.</p>
*/
    
public class DataImport extends Base {
    private static PrintStream sysout = System.out;
    private static PrintStream syserr = System.err;
    private static String db;

    private static Logger log = new Logger (DataImport.class.getName ());
    
    // print stream to use for output
    private static PrintStream out = System.out;

    /**
     * dsTypes and dsTranslaters are parallel lists; each type maps to the translater at the same
     * index, so both "number" and "sequence" use parseNumber.
     */
    private static final List dsTypes = DataTools.arrayToList
        (new String[] {"text", "number", "sequence", "float", "datetime", "date"});
    private static final List dsTranslaters = DataTools.arrayToList
        (new String[] {"com.belvenix.tools.DataImport.parseText", 
                       "com.belvenix.tools.DataImport.parseNumber",
                       "com.belvenix.tools.DataImport.parseNumber",
                       "com.belvenix.tools.DataImport.parseFloat",
                       "com.belvenix.tools.DataImport.parseDateTime",
                       "com.belvenix.tools.DataImport.parseDate"});
    private static final Map defaultTranslaters = DataTools.mapFromLists 
        (dsTypes, dsTranslaters);

    protected static JSTranslater jsTrans = new JSTranslater ();
    protected static Perl5Util perl = new Perl5Util ();

    public static final int DELIMITED = 1,
                            JS_LITERAL = 2;

    public static final int DEFAULT_INPUT = DELIMITED;

    /**
    * Default delimiter
    */
    public static final String DEFAULT_DELIMITER = ",";

    /**
    * Default quote string -- set to null or empty for no quoting.  Quoting
    * is only used when the input is set to delimited values.
    */
    public static final String DEFAULT_QUOTE_STRING = "\"";

    /**
    * Default translater.
    */
    public static final String DEFAULT_TRANSLATER = 
        "com.belvenix.tools.DataImport.parseText";

    private static HashSet dataSources = new HashSet ();
    private static String targetDir = "";
    
    // header column names from the most recent delimited import
    private static List lastColumns;

    protected int inputType;
    protected String delimiter;
    protected String quoteString;
    protected Map errors;
    boolean keepNonRemappedColumns;
        
    public void setInputType (int theInputType, String theDelimiter) {
        inputType = theInputType;
        delimiter = theDelimiter;
    }

    public void setQuoteString (String qs) {
        quoteString = qs;
    }

    // if set, columns that are not remapped are preserved with their
    // original name when a remap is applied; otherwise (the default)
    // they are dropped
    public void setKeepNonRemappedColumns (boolean keep) {
        keepNonRemappedColumns = keep;
    }
    
    /**
    * Get a Map with keys of line numbers, and values representing the
    * errors that occurred at that line.  Note that the line numbers here
    * refer to lines in the input text, that is, the first line is the one
    * returned by the first call to readLine ().
    *
    * <p>A line with an error is not imported.</p>
    */
    public Map getErrors () {
        return errors;
    }

    private final void addError (int line, String message) {
       DataTools.putMultiple (errors, new Integer (line), message); 
    }

    /** 
    * Not implemented yet; logs an error and returns 0.
    */
    public long importToTable (Reader in, String tableName) throws Exception {
        return importToTable (in, (Map) null, (Map) null, tableName);
    }

    /** 
    * Not implemented yet; logs an error and returns 0.
    */
    public long importToTable (Reader in, List columns, String tableName)
        throws Exception
    {
        return importToTable (in, DataTools.identityMap (columns), null, tableName);
    }

    /** 
    * Not implemented yet; logs an error and returns 0.
    */
    public long importToTable (Reader in, Map columnRemap, String tableName)
        throws Exception
    {
        return importToTable (in, columnRemap, null, tableName);
    }

    /** 
    * Not implemented yet; logs an error and returns 0.
    */
    public long importToTable (Reader in, List columns, 
                               Map translaters, String tableName)
        throws Exception
    {
        return importToTable (in, DataTools.identityMap (columns), 
                              translaters, tableName);
    }

    /** 
    * Not implemented yet; logs an error and returns 0.
    */
    public long importToTable (Reader in, Map columnRemap, Map translaters,
                               String tableName)
        throws Exception
    {
        // Not implemented yet...
        log.error ("importToTable has not been implemented");
        return 0;
    }

    /** 
    * Imports comma-delimited data and maps to the specified column names for
    * this datasource.<br>
    * Do a select once you've called this method if you need to verify/check
    * what got imported (for example if there aren't enough elements, or
    * to verify formatting and parsing is correct, etc).
    */

    public long importToDataSource (Reader in, String dataSourceName) 
        throws Exception 
    {
        return importToDataSource (in, (Map) null, (Map) null, dataSourceName);
    }

    /** 
    * Imports comma-delimited data and maps to the specified column names for
    * this datasource.<br>
    * Do a select once you've called this method if you need to verify/check
    * what got imported (for example if there aren't enough elements, or
    * to verify formatting and parsing is correct, etc).
    */

    public long importToDataSource (Reader in, List columns, String tableName)
        throws Exception 
    {
        return importToDataSource 
            (in, DataTools.identityMap (columns), null, tableName);
    }

    /** 
    * Imports comma-delimited data and maps to the specified column names for 
    * this datasource.
    *
    * <p>Do a select once you've called this method if you need to verify/check
    * what got imported (for example if there aren't enough elements, or
    * to verify formatting and parsing is correct, etc).</p>
    *
    * @return the result of the datasource insert, or 0 if nothing was imported.
    */
    public long importToDataSource (Reader in, Map columnRemap, String tableName)
        throws Exception 
    {
        return importToDataSource 
            (in, columnRemap, null, tableName);
    }

    /** 
    * Imports comma-delimited data and maps to the specified column names for
    * this datasource.<br>
    * Do a select once you've called this method if you need to verify/check
    * what got imported (for example if there aren't enough elements, or
    * to verify formatting and parsing is correct, etc).
    */
    public long importToDataSource (Reader in, List columns, 
                                    Map translaters, String tableName)
        throws Exception 
    {
        return importToDataSource (in, DataTools.identityMap (columns), 
                                   translaters, tableName);
    }

    /** 
    * Imports comma-delimited data and maps to the specified column names for 
    * this datasource.
    *
    * <p>Do a select once you've called this method if you need to verify/check
    * what got imported (for example if there aren't enough elements, or
    * to verify formatting and parsing is correct, etc).</p>
    *
    * @param in Reader providing the text of the delimited list.
    *
    * @param columnRemap If null, then columns are named by the columns returned by the 
    *           call to getFieldNames ().  If not null, this is a Map from the column
    *           names in the input rows to the datasource field names to map each
    *           column to.  Entries whose target is not a field of the datasource
    *           are dropped.
    *
    * @return the result of the datasource insert, or 0 if nothing was imported.
    */
    public long importToDataSource (Reader in, Map columnRemap, 
                                    Map translaters, String dataSourceName)
        throws Exception {
        DataSource ds;
        try {
            ds = DataSourceManager.getDataSource (dataSourceName);
        } catch (Exception e) {
            throw new Exception ("Problem instantiating datasource: " + dataSourceName + '\n' +
                               e.toString ());
        }
            
        List dsColumns = ds.getFieldNames ();
        // Remap entries that point at names which are not fields of the datasource are dropped
        // here, so such columns are never inserted.
        if (columnRemap != null) {
            Map strippedRemap = new HashMap ();
            for (Iterator e = columnRemap.keySet ().iterator (); e.hasNext ();) {
                Object key = e.next (), value = columnRemap.get (key);
                if (dsColumns.contains (value))
                    strippedRemap.put (key, value);
            }
            columnRemap = strippedRemap;
        } else {
            // With no remap, every datasource field name is used as both input column and field
            // name.
            columnRemap = DataTools.identityMap (dsColumns);
        }

        // add column types
        if (translaters == null)
            translaters = new HashMap ();
        for (Iterator e = columnRemap.keySet ().iterator (); e.hasNext (); ) {
            Object column = e.next (), remap = columnRemap.get (column);
            // A translater supplied by the caller takes precedence; the field type only picks a
            // default when none was given for that column.
            if (translaters.get (column) == null) {
                // getField is called with the remapped field name, which exists because the remap
                // was filtered to datasource fields above.
                String fieldType = ds.getField ((String) remap).getType ();
                Object trans = defaultTranslaters.get (fieldType); 
                if (trans == null) {
                    log.error ("Column " + remap + " had unknown column type " + fieldType);
                    // An unknown field type falls back to keeping the raw text.
                    trans = DEFAULT_TRANSLATER;
                }
                translaters.put (column, trans);
            }
        }

        List rows = importToRows (in, columnRemap, translaters);
        // The datasource is freed only after a successful insert; on empty input or an insert
        // failure it is not freed here.
        if (rows != null && rows.size () > 0) {
            long result = ds.insert (rows);
            DataSourceManager.freeDataSource (ds);
            return result;
        } else {
            log.debug ("Null or empty input results");
            return 0;
        }
    }

    /** 
    * Imports comma-delimited data and returns a List of Maps, each of which 
    * represents a row from the imported data set.
    */
    public List importToRows (Reader in) throws Exception {
        return importToRows (in, (Map) null, (Map) null);
    }

    /** 
    * Pass in a list of columns to control which imported values are kept.
    */
    public List importToRows (Reader in, List columns) throws Exception {
        return importToRows (in, DataTools.identityMap (columns), null);
    }
    
    /** 
    * Imports comma-delimited data and returns a List of Maps, which each
    * represents a row from the imported data set.
    *
    * @param columnRemap Map from input column names to the names to use in
    *          the returned rows.  Columns not in this map are only kept if
    *          setKeepNonRemappedColumns (true) was called.
    */
    public List importToRows (Reader in, Map columnRemap) throws Exception {
        return importToRows (in, columnRemap, null);
    }

    /** 
    * Imports comma-delimited data and returns a List of Maps, each of which 
    * represents a row from the imported data set.
    *
    * @param columns List of the column names to keep in the returned rows.
    */
    public List importToRows (Reader in, List columns, Map translaters)
        throws Exception
    {
        return importToRows (in, DataTools.identityMap (columns), translaters);
    }

    /** 
    * Imports comma-delimited data and returns a List of Maps, which each
    * represents a row from the imported data set.
    *
    * @param columnRemap Map from input column names to the names to use in
    *          the returned rows.  Columns not in this map are only kept if
    *          setKeepNonRemappedColumns (true) was called.
    */
    public List importToRows (Reader in, Map columnRemap, Map translaters)
        throws Exception
    {
        LineNumberReader input = new LineNumberReader (in);
        List rows = null;

        if (translaters == null)
            translaters = new HashMap ();

        switch (inputType) {
            case DELIMITED:
                rows = new ArrayList ();
                List columns = null;
                String line;

                // the first non-empty line holds the column names
                do {
                    line = input.readLine ();
                    columns = splitRow (line);
                    if (columns == null) {
                        log.debug ("Input data was empty");
                        return rows;
                    }
                    columns = trimTrailingEmptyColumns (columns);
                } while (columns.size () == 0);
                
                // Kept in a static so processDataImportRequest can build a generated datasource
                // from the header; a later delimited import on any instance overwrites it.
                lastColumns = columns;
                
                while ((line = input.readLine ()) != null) {
                    try {
                        List data = splitRow (line);
                        data = trimTrailingEmptyColumns (data);
                        // Extra values are dropped and the row is still kept; rows with fewer
                        // values than the header simply lack the missing columns.
                        if (data.size () > columns.size ()) {
                            int lineNum = input.getLineNumber ();
                            log.warn ("Extra columns at line " + lineNum + " " + 
                                      "(expected " + columns.size () + ", " +
                                      "got " + data.size () + "), " + 
                                      "ignoring extra column values");
                            // subList returns a view of data, which is fine because data is only
                            // read after this point.
                            data = data.subList (0, columns.size ());
                        }
                        Map row = new HashMap ();
                        for (int i = 0; i < data.size (); i++) {
                            String column = (String) columns.get (i), 
                                   rawValue = (String) data.get (i);
                            // empty values are left out of the row
                            if (!rawValue.equals ("")) {
                                // Translaters are looked up by the input column name, before any
                                // remap is applied.
                                Object field = translate ((String) translaters.get (column), rawValue);
                                row.put (column, field);
                            }
                        }
                        // A row is added only when every value translated, so one bad value drops
                        // the whole line and records it in errors.
                        rows.add (row);
                    }
                    catch (ParseException e) {
                        // getLineNumber counts lines read so far, so this is the number of the
                        // failing line, header and skipped blank lines included.
                        int lineNum = input.getLineNumber ();
                        log.error ("Malformed line " + lineNum + ": " + 
                                   e.toString ());
                        addError (lineNum, e.toString ());
                    }
                    catch (TranslaterException e) {
                        int lineNum = input.getLineNumber ();
                        log.error ("Parse error at line " + 
                                   input.getLineNumber () + ": " +
                                   e.toString ());
                        addError (lineNum, e.toString ());
                    }
                }
                break;
            case JS_LITERAL:
                // read all chars, then eval them
                StringWriter sw = new StringWriter ();
                PrintWriter pw = new PrintWriter (sw);
                line = null;
                while ((line = input.readLine ()) != null) 
                    pw.println (line);
                // The whole input is evaluated as one JavaScript literal and must produce a list
                // of row maps, or the cast fails.
                rows = (List) jsTrans.fromJS (sw.toString ());
                break;
            default:
                throw new Exception ("Invalid inputType value was set!");
        }

        // Remapping happens after translation, so the row keys change only at this final step.
        if (rows != null && columnRemap != null) {
            rows = DataTools.remapRows (rows, columnRemap, keepNonRemappedColumns);
        }
        
        return rows;
    }

    // a translater is "package.Class.method", or just a method name of this class
    private final Object translate (String translater, String field)
        throws Exception
    {
        // A null translater keeps the value as the original string.
        if (translater == null)
            translater = DEFAULT_TRANSLATER;
        // The split is at the last dot, so "com.x.Util.parse" calls static method parse on class
        // com.x.Util, and a bare "parseDate" calls DataImport.parseDate.
        int index = translater.lastIndexOf ('.');
        String className, methodName;
        if (index == -1) {
            className = DataImport.class.getName ();
            methodName = translater;
        } else {
            className = translater.substring (0, index);
            methodName = translater.substring (index + 1);
        }
        return Reflection.invokeStaticMethod (className, methodName, field);
    }


    private final List splitRow (String line) throws ParseException {
        if (line == null)
            return null;
        // With no quote string every delimiter splits the line, even inside what looks like a
        // quoted value.
        if ((quoteString == null) || quoteString.equals (""))
            // simple case -- no quotes
        {
            List results = new ArrayList ();
            // The delimiter is placed inside a Perl5 regular expression unescaped, so delimiters
            // holding regex characters are read as patterns, not as literal text.
            perl.split (results, '/' + delimiter + '/', line);
            return results;
        }

        String element = null;
        List results = new ArrayList ();
        int offset = 0, next, lineLength = line.length (), 
            delimiterLength = delimiter.length (),
            qsLength = quoteString.length ();


        // Runs while offset equals the line length, so a line ending in a delimiter yields a final
        // empty element; for "a,b," with delimiter "," the result is ["a", "b", ""]. Callers trim
        // trailing empties afterwards.
        while (offset <= lineLength) {
            // if beginning of string starts with quote
            if (line.startsWith (quoteString, offset)) {
                element = ""; 
                offset += qsLength;
                for (;;) {
                    // Search for next quote (any quote, even ones
                    // within a quoted value)
                    next = line.indexOf (quoteString, offset);
                    // Only a quote that is never closed on this same line is an error; a quoted
                    // value cannot span lines because input is read one line at a time.
                    if (next == -1) // unclosed quote
                        throw new ParseException ("Unterminated quote string", offset);
                    // append whatever preceded the quote to value
                    element += line.substring (offset, next);
                    offset = next + qsLength; // bypass the quote
                    // A quote followed directly by another quote is an escaped quote; for "\"say
                    // \"\"hi\"\"\"" the value becomes: say "hi".
                    if (!line.startsWith (quoteString, offset)) {
                        // bail if end of quoted element
                        if (offset != lineLength && 
                            !line.startsWith (delimiter, offset))
                            throw new ParseException ("Delimiter or end of line expected after quoted value", offset);
                        // At end of line this pushes offset past the length, which ends the outer
                        // loop without adding another element.
                        offset += delimiterLength; // bypass the delimiter
                        break;
                    } else { 
                        // a doubled quote: add the quote to the value and
                        // continue processing the quoted element
                        element += quoteString;
                        offset += qsLength; // bypass the quote
                    }
                }
            } else {
                // non-quoted element -- runs up to the next delimiter
                // or the end of the line
                next = line.indexOf (delimiter, offset);
                if (next == -1) {
                    next = lineLength;
                }
                element = line.substring (offset, next);
                // next could be end of string here...
                offset = next + delimiterLength; // bypass the delimiter
            }
            results.add (element);
        }
        return results;
    }

    private final List trimTrailingEmptyColumns (List values) {
        // Removes empty values from the end only; empty values in the middle keep their position
        // so later columns stay aligned.
        while (values.size () > 0 && "".equals (values.get (values.size () - 1)))
            values.remove (values.size () - 1);
        return values;
    }

    ////// Default translaters follow //////

    /**
    * Default text translater.  This does nothing - returns the String as is.
    */
    public static Object parseText (String field) throws TranslaterException {
        return field;
    }

    /**
    * Number translater -- converts to a BigInteger object.
    */
    public static Object parseNumber (String field)
        throws TranslaterException
    {
        try {
            return new BigInteger (field);
        } catch (NumberFormatException e) {
            throw new TranslaterException (e.toString ());
        }
    }

    /**
    * Floating point translater -- converts to a BigDecimal object.
    */
    public static Object parseFloat (String field) 
        throws TranslaterException
    {
        try {
            return new BigDecimal (field);
        } catch (NumberFormatException e) {
            throw new TranslaterException (e.toString ());
        }
    }

    /**
    * Date translater -- parses leniently with the default locale's date format.
    * @exception TranslaterException If field is not parseable
    * @return java.util.Date object
    */
    public static Object parseDate (String field)
        throws TranslaterException
    {
        // Uses the default locale's format, so the same input can parse differently, or fail, on
        // machines with other locale settings.
        DateFormat df = DateFormat.getDateInstance ();
        // Lenient parsing accepts out-of-range parts and rolls them over, so a day of 32 becomes a
        // day in the next month instead of an error.
        df.setLenient (true);
        try {
            return df.parse (field);
        } catch (ParseException e) {
            throw new TranslaterException (e.toString ());
        }
    }

    /**
    * DateTime translater.  Parses leniently with the default locale's
    * date-time format.
    *
    * @param field String representation of value to translate to java.util.Date
    * object.
    *
    * @return the parsed java.util.Date
    *
    * @exception TranslaterException if the passed in string does not parse
    * to a valid date or time.
    */
    public static Object parseDateTime (String field) 
        throws TranslaterException
    {
        // Expects both a date and a time part in the default locale's format; a date alone fails
        // to parse.
        DateFormat df = DateFormat.getDateTimeInstance ();
        df.setLenient (true);
        try {
            return df.parse (field);
        } catch (ParseException e) {
            throw new TranslaterException (e.toString ());
        }
    }


  /**
   * Imports data into a datasource, or converts it to rows written to out.
   *
   * <p>If a datasource is given, the input is broken into rows which are
   * inserted with a call to dataSource.insert ().  Otherwise the rows are
   * written to out (or, for XML output, to a .data.xml file).</p>
   *
   * @param fileName Name of the input file; the input file suffix is chopped and is
   * the default name used for the generated datasource if the datasource is to be 
   * automatically generated.
   * @param in Reader providing the actual data to import from, in delimited
   * or JS literal format.
   * @param out Writer to print output to. Currently, used as a status message 
   * sink. 
   * @param columns If null, then columns are named by the 
   * columns returned by the call to getFieldNames ().  If not null, this is a List 
   * of column names or a Map from the column names in the input rows to the
   * field names to map each column to.
   */
    public static void processDataImportRequest 
        (             String fileName,
         final        Reader in, 
                      Writer out, 
                      boolean genDS, 
                      boolean jsInput, 
                      boolean jsOutput,
                      boolean xmlOutput,
                      String theDelimiter,
                      String  datasource, 
                      final Object   columns,
                      final Object translaters
        ) 
        throws Exception 
    {
        // "default" marks standard input; otherwise directories and everything from the first dot
        // on are dropped, so "/tmp/a.b.csv" becomes "a".
        if (!fileName.equals ("default")) {
            File file = new File (fileName);
            fileName  = file.getName ();
            int dotIndex = fileName.indexOf (".");
            if (dotIndex != -1) { // get rid of suffix
                fileName  = fileName.substring (0, dotIndex);
            }
        }

        DataImport di;
        if (jsInput)
            di = new DataImport (JS_LITERAL, null);
        else if (theDelimiter != null)
            di = new DataImport (DELIMITED, theDelimiter);
        else
            di = new DataImport ();

        if (datasource != null) {
            long results;
            // A null columns value goes to the Map overload, where null means all datasource
            // fields.
            if (columns == null || columns instanceof Map)
                results = di.importToDataSource 
                    (in, (Map) columns, (Map) translaters, datasource);
            else if (columns instanceof List) {
                results = di.importToDataSource 
                    (in, (List) columns, (Map) translaters, datasource);
            } else {
                throw new Exception ("columns must be a List or a Map");
            }
            out.write (String.valueOf (results) + " row(s) inserted\n");
            out.flush ();
        } else {
            List results;
            lastColumns = null;
            if (columns == null || columns instanceof Map)
                results = di.importToRows (in, (Map) columns, (Map) translaters);
            else if (columns instanceof List)
                results = di.importToRows (in, (List) columns, (Map) translaters);
            else
                throw new Exception ("columns must be a List or a Map");

            String output = "";
            if (jsOutput) {
                output = jsTrans.toJS (results);
            } else if (xmlOutput) {
                // write the rows to <fileName>.data.xml, one <record> per row

                File dataFile = new File (fileName + ".data.xml");
                // Any existing .data.xml file is replaced; it is written to the current directory,
                // and the writer is flushed but not closed.
                if (dataFile.exists ()) dataFile.delete ();
                FileWriter data = new FileWriter (dataFile);
                data.write ("<records>\n");
                for (Iterator i = results.iterator (); i.hasNext ();) {
                    Map record = (Map) i.next ();
                    XML.recordToXML ("record", record, data, false);
                }
                data.write ("</records>\n");
                data.flush ();

            } else  {
                // In XML mode output stays empty, so only a blank line goes to out.
                output = results.toString ();
            }
            out.write (output + '\n');
            out.flush ();

            // Datasource generation uses the header of the last delimited import, so it relies on
            // delimited input having been read; every column becomes a text field.
            if (genDS && lastColumns == null) {
                log.error ("No delimited header was read; datasource not generated");
            } else if (genDS) {
                Map c = new HashMap ();
                for (Iterator i = lastColumns.iterator (); i.hasNext ();) {
                    String name = (String) i.next ();
                    Map map = new HashMap ();
                    c.put (name, map);
                }
                createDataSource (fileName, c, null);
            }
        }
    }

    /**
    * Writes a datasource definition to &lt;dsName&gt;.ds.xml, replacing any
    * existing file of that name.
    *
    *         <p>columns: {<br>
    *            &nbsp;&nbsp;[field name] : {w: [length<sup>1</sup>],<br>
    *              &nbsp;&nbsp;&nbsp;&nbsp;label: [title<sup>2</sup>],<br>
    *              &nbsp;&nbsp;&nbsp;&nbsp;type: [data type<sup>3</sup>] },<br>
    *            &nbsp;&nbsp;[...]<br>
    *            }<br>
    *            1. optional, only written for text fields<br>
    *            2. optional, defaults to the field name<br>
    *            3. optional, default is text -- can accept any of the following values: {d (a date field)|ro (read only text)|num|curr (currency field)}; anything else is text<br>
    *            </p>
    *<br></br>
    * @param dsName Name of new datasource -- use camel casing for new datasources
    * @param columns Map of column maps -- see above for the structure required
    * @param relation If not null, the ID of a parent datasource referenced by a
    * hidden parentId field
    */
    public static void 
        createDataSource 
            (String dsName, Map columns, String relation) throws Exception 
    {
        log.info ("Creating datasource: " + dsName);
        // targetDir is prefixed directly, so a non-empty value must end with a path separator.
        File dsFile= new File (targetDir + dsName + ".ds.xml");
        if (dsFile.exists ()) 
        {
            dsFile.delete ();
        }

        Writer dsWriter = new FileWriter (dsFile);

        // Names and titles are written into attributes without escaping, so they must not contain
        // quotes, angle brackets or ampersands.
        dsWriter.write ("<DataSource ID=\"" + dsName + "\" tableName=\"" + dsName + "\">\n");
        dsWriter.write ("\t<fields>\n");
        if (relation != null) { // we have a parent
            dsWriter.write ("\t\t<field name=\"parentId\" type=\"integer\" foreignKey=\"" + relation + ".id\" hidden=\"true\"/>\n");
        }
        for (Iterator i = columns.keySet ().iterator (); i.hasNext ();) {
            String name = (String) i.next ();
            Map field = (Map) columns.get (name);
            String title = (String) field.get ("label");
            if (title == null) title = name;
            boolean canEdit = true;
            String type = (String) field.get ("type");
            if (type == null) type = "text";
            // "ro" marks the field read-only and is written as type text, since it matches none of
            // the branches below.
            if (type.equals ("ro")) canEdit = false;
            if (type.equals ("d")) {
                type = "date";
            } else if (type.equals ("num")) {
                type = "integer";
            } else if (type.equals ("curr")) {
                type = "float";
            } else {
                type = "text";
            }
            String length = (String) field.get ("w");
            dsWriter.write ("\t\t<field");
            dsWriter.write (" name=\"" + name + '\"');
            dsWriter.write (" title=\"" + title + '\"');
            dsWriter.write (" type=\"" + type + '\"');
            // Length is only written for text fields; a "w" entry on other types is ignored.
            if (type.equals ("text") && length != null) {
                dsWriter.write (" length=\"" + length + '\"');
            }
            if (!canEdit) {
                dsWriter.write (" canEdit=\"false\"");
            }
            dsWriter.write ("/>\n");
        }
        dsWriter.write ("\t</fields>\n");
        dsWriter.write ("</DataSource>\n");
        // The writer is flushed but not closed.
        dsWriter.flush ();
        
        dataSources.add (dsName);
    }
    
    public static void
        main (String [] args)
    {
        CommandLineParser parser = new PosixParser ();
        String cmdLineSyntax = "dataImport [options] [input files]";
        Options options = new Options ();
    
        // standard options
        options.addOption ("h", "help", false, "Display this help message");
        options.addOption ("j", "jsInput", false, 
            "Specifies that the input format is a Javascript literal.  (Default format is comma-separated values).  Ignored for imports to datasource or table.");
        options.addOption ("J", "jsOutput", false, 
            "Set the output format to Javascript literal.  (Default format is comma-separated values).  Ignored for imports to datasource or table.");
        options.addOption ("X", "xmlOutput", false,
            "Set the output format to XML.  (Default format is comma-separated values).  Ignored for imports to datasource or table.");
        options.addOption ("g", "generateDataSource", false, 
            "Generate a datasource (in xml format).");
        OptionBuilder.withLongOpt ("datasource");
        OptionBuilder.withDescription ("Input data into the table associated with this datasource.");
        OptionBuilder.hasArg ();
        OptionBuilder.withArgName ("datasourceName");
        OptionBuilder.withValueSeparator (' ');
        options.addOption (OptionBuilder.create ('d'));        

        OptionBuilder.withLongOpt ("table");
        OptionBuilder.withDescription ("Input data into this table. NOT IMPLEMENTED YET!");
        OptionBuilder.hasArg ();
        OptionBuilder.withArgName ("tableName");
        OptionBuilder.withValueSeparator (' ');
        options.addOption (OptionBuilder.create ('t'));

        OptionBuilder.withLongOpt ("columns");
        OptionBuilder.withDescription 
            ("Specify the fields to be imported, as a Javascript literal.  Provide " +
             "either a list of the field names or a map of the input field " +
             "names to the database field names");
        OptionBuilder.hasArg ();
        OptionBuilder.withArgName ("columns");
        OptionBuilder.withValueSeparator (' ');
        options.addOption (OptionBuilder.create ('c'));

        OptionBuilder.withLongOpt ("delimiter");
        OptionBuilder.withDescription ("Set the delimiter. (Default delimiter is a comma - the ',' character)");
        OptionBuilder.hasArg ();
        OptionBuilder.withArgName ("delimiter");
        OptionBuilder.withValueSeparator (' ');
        options.addOption (OptionBuilder.create ('l'));

        OptionBuilder.withLongOpt ("translaters");
        OptionBuilder.withDescription 
            ("Specify the translaters as a Javascript literal map. " + 
             "Set the property name to the data type (as specified in the datasource) " +
             "and the value to the fully-qualified Java method to be used as the translater. " +
             "If only the method name is specified, then it's assumed it's a method of the " +
             "com.belvenix.tools.DataImport class");
        OptionBuilder.hasArg ();
        OptionBuilder.withArgName ("translaters");
        OptionBuilder.withValueSeparator (' ');
        options.addOption (OptionBuilder.create ('r'));


        // Without arguments, help is printed and the program exits instead of waiting on standard
        // input.
        if (args.length == 0) {
            outputHelp (cmdLineSyntax, options);
            System.exit (0);
        }

        String theDelimiter = null, source = null;

        Object columns = null, translaters = null;

        boolean jsInput = false, jsOutput = false, xmlOutput = false,
                genDS = false;

        CommandLine line = null;
        try {
            line = parser.parse (options, args);
            if (line.hasOption ("c")) columns = jsTrans.fromJS (line.getOptionValue ("c"));
            if (line.hasOption ("d")) source = line.getOptionValue ("d");
            if (line.hasOption ("j")) jsInput = true;
            if (line.hasOption ("J")) jsOutput = true;
            if (line.hasOption ("X")) xmlOutput = true;
            if (line.hasOption ("g")) genDS = true;
            if (line.hasOption ("l")) theDelimiter = line.getOptionValue ("l");
            if (line.hasOption ("r")) translaters = jsTrans.fromJS (line.getOptionValue ("r"));
            // The table option exits right away, before any input is read.
            if (line.hasOption ("t")) {
                syserr.println ("The import to table option is not supported yet.");
                System.exit (1);
            }
            if (line.hasOption ("h")) {
                outputHelp (cmdLineSyntax, options);
                System.exit (0);
            }
        } catch (Exception e) {
            e.printStackTrace ();
            System.exit (1);
        }

        // initialize writer for output
        OutputStreamWriter out = new OutputStreamWriter (sysout);

        // if no input file info is supplied, read from std-in
        boolean inputFromFile = false;
        // line is non-null here because a parse failure above has already exited.
        List fileList = line.getArgList ();
        for (Iterator i = fileList.iterator (); i.hasNext ();) {
            inputFromFile = true;
            String fileName = (String) i.next ();
            // A failing file is reported and the next file is still processed; the reader is not
            // closed when an exception is thrown.
            try {
                FileReader in = new FileReader (fileName);
                processDataImportRequest 
                    (fileName, in, out, genDS, jsInput, jsOutput, xmlOutput, theDelimiter, source, columns, translaters);
                in.close ();
            } catch (Exception e) {
                e.printStackTrace ();
            }
        }
        // Standard input is used only when no file names were given.
        if (!inputFromFile) {
            InputStreamReader in  = null;

            try {
                in = new InputStreamReader (System.in);
                processDataImportRequest 
                    ("default", in, out, genDS, jsInput, jsOutput, xmlOutput, theDelimiter, source, columns, translaters);
            } catch (Exception e) {
                e.printStackTrace ();
            } finally {
                if (in != null)
                    try { in.close (); } catch (Exception e) {}
            }
        }
        System.exit (0);
    }

    /**
     * Writes out help on command line options.
     *
     * @param cmdLineSyntax contains syntax of command line
     * @param options defined Options object
     */
    public static void
        outputHelp (String cmdLineSyntax, Options options)
    {
        HelpFormatter formatter = new HelpFormatter ();
        formatter.printHelp 
            (cmdLineSyntax, "", options, 
             "\nNotes:\n" +
             "If an input file name is not specified, input comes from stdin. " +
             "Output goes to stdout if neither a datasource nor a table are specified. " +
             "If no columns are specified, all columns will be imported.");
    }
    
    /**
     * Overwritten right away by the three-argument constructor, which every constructor reaches.
     */
    private final void initDefaults () {
        // null values are defaults for some of these...
        delimiter = null;
        keepNonRemappedColumns = false;
    }

    public DataImport () {
        this (DEFAULT_INPUT, DEFAULT_DELIMITER, DEFAULT_QUOTE_STRING);
    }

    public DataImport (int theInputType, String theDelimiter) {
        this (theInputType, theDelimiter, DEFAULT_QUOTE_STRING);
    }

    /**
     * A null or empty quote string turns off quote handling in splitRow.
     */
    public DataImport (int theInputType, String theDelimiter, String qs) {
        initDefaults ();
        inputType = theInputType;
        delimiter = theDelimiter;
        quoteString = qs;
        // Errors collect for the whole life of the instance; they are not cleared between import
        // calls.
        errors = new HashMap ();
    }

    static {
        // Runs once when the class loads; a missing setting is logged but does not stop loading.
        db = config.getString ("sql.defaultDatabase");
        if (db == null)
            log.error ("sql.defaultDatabase not defined in config file!");
    }
}
