package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import isc.org.apache.oro.text.perl.Perl5Util;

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
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * The DataImport class provides mechanisms for importing delimited or Javascript literal data
 * into a datasource or into generic rows (a List of Maps).
 * <p>
 * As a stand alone tool from the system prompt, an example call might look like:
 *
 * <pre>   java com.belvenix.tools.DataImport myfile -d myDataSource</pre>
 *
 * This call imports myfile into the table associated with the datasource <tt>myDataSource</tt>.
 * The first non-empty line of delimited input holds the column names.
 * <p>
 * Alternatively, when importing data into rows (written to stdout), the call looks like:
 *
 * <pre>   java com.belvenix.tools.DataImport myfile</pre>
 *
 * <h2>Specifying Importer Columns</h2>
 *
 * There are two ways columns can be specified:  As a Javascript list of column names or as a Javascript
 * map where the keys are the names of the input columns and the values represent the names of the
 * destination fields. (<b>Note</b>:  When entering something like column names on the command line,
 * remember that your shell may choke on the guts of (and maybe even spaces between) single or
 * double quotes.  On UNIX boxes you can sometimes protect the columns list from the shell by
 * simply using escaped double quotes:
 *
 * <pre>   java com.belvenix.tools.DataImport myfile -c "{column1:\"myfield1\", column2:\"myfield2\", column3:\"myfield3\"}"</pre>
 *
 * or just
 *
 * <pre>   java com.belvenix.tools.DataImport myfile -c "[\"myfield1\",\"myfield2\",\"myfield3\"]"</pre>
 *
 * <h2>Date Translation</h2>
 *
 * <b>Note</b>: Dates are expected to be in the locale's defined format for dates (see the Java
 * documentation for <code>DateFormat.getDateInstance()</code> for details).
 * For US locales, this means that dates are in the form mm/dd/yyyy.
 * One workaround to this is to provide a "translater" that expects the user's date format and then returns
 * a date object.
 *
 * <h2>Float data types</h2>
 *
 * Fields declared as "float" in the datasource are translated with {@link #parseFloat} by default.
 * A translater can also be given explicitly per column from the command line:
 *
 * <pre>java com.belvenix.tools.DataImport myfile -d myDataSource -r "{price:\"com.belvenix.tools.DataImport.parseFloat\"}"</pre>
 *
 */
public class DataImport extends Base {
  private static PrintStream sysout = System.out;
  private static PrintStream syserr = System.err;

  private static String db;

  private static Logger log = new Logger(DataImport.class.getName());

  private static PrintStream out = System.out;

  /**
   * dsTypes and dsTranslaters are parallel lists, paired by position, so "number" and "sequence"
   * both map to parseNumber. When adding a type, keep both lists the same length and order.
   */
  private static final List dsTypes = DataTools.arrayToList(new String[]{"text", "number", "sequence", "float", "datetime", "date"});
  private static final List dsTranslaters = DataTools.arrayToList(new String[]{"com.belvenix.tools.DataImport.parseText", "com.belvenix.tools.DataImport.parseNumber", "com.belvenix.tools.DataImport.parseNumber", "com.belvenix.tools.DataImport.parseFloat", "com.belvenix.tools.DataImport.parseDateTime", "com.belvenix.tools.DataImport.parseDate"});
  private static final Map defaultTranslaters = DataTools.mapFromLists(dsTypes, dsTranslaters);

  protected static JSTranslater jsTrans = new JSTranslater();
  protected static Perl5Util perl = new Perl5Util();

  public final static int DELIMITED = 1;
  public final static int JS_LITERAL = 2;

  private static HashSet dataSources = new HashSet();
  /**
   * Prefixed verbatim to generated datasource file names. Empty means the current directory; a
   * non-empty value needs its own trailing separator.
   */
  private static String targetDir = "";

  static {
    db = config.getString("sql.defaultDatabase");
    if (db == null) {
      log.error("sql.defaultDatabase not defined in config file!");
    }
  }

  /**
   * Default type of input.
   */
  public final static int DEFAULT_INPUT = DELIMITED;
  /**
   * Default delimiter.
   */
  public final static String DEFAULT_DELIMITER = ",";
  /**
   * Default quote string.
   */
  public final static String DEFAULT_QUOTE_STRING = "\"";

  /**
   * Constant defining a default translater (in this case, the default is the {@link #parseText} method).
   */
  public final static String DEFAULT_TRANSLATER = "com.belvenix.tools.DataImport.parseText";

  /**
   * The delimiter to be used when reading a row.
   */
  protected String delimiter;

  /**
   * The quote string to be used when reading a row. Notably, this affects the translation of delimited data, so <tt>myCol1, myCol2</tt> will be read by default as two columns but <tt>"myCol1, myCol2"</tt> will be read as one column (<b>unless</b> you explicitly call <code>setQuoteString ( "" )</code> in which case quote constructs will be ignored).  
   */
  protected String quoteString;

  /**
   * The input type.
   */
  protected int inputType;

  /**
   * Stores a set of key- value pairs where the key is a line number in the imported data and the value is an error that occured on that line.
   */
  protected Map errors;

  /**
   * Defaults to <code>false</code>, this property controls whether data fields are included after a remap of the rows. For example, if a DataImport is remapping columns names <tt>col1</tt> to <tt>col2</tt> and imported rows have the following data fields: <tt>col1</tt>, <tt>col2</tt>, <tt>col3</tt>, only <tt>col1</tt> and <tt>col2</tt> will be imported by default. Calling <code>setKeepNonRemappedColumns(true)</code> will include <tt>col3</tt> as well, but will not rename it.
   */
  boolean keepNonRemappedColumns;

  private final void init() {
    delimiter = null;
    keepNonRemappedColumns = false;
  }

  /**
   * Constructor.
   */
  public DataImport() {
    this(DEFAULT_INPUT, DEFAULT_DELIMITER, DEFAULT_QUOTE_STRING);
  }

  public DataImport(int inputType, String delimiter) {
    this(inputType, delimiter, DEFAULT_QUOTE_STRING);
  }

  public DataImport(int inputType, String delimiter, String quoteString) {
    init();
    this.inputType = inputType;
    this.delimiter = delimiter;
    this.quoteString = quoteString;
    // errors is created only here and never cleared, so it accumulates line errors across every
    // import run on this instance.
    errors = new HashMap();
  }

  public void setInputType(int inputType, String delimiter) {
    this.inputType = inputType;
    this.delimiter = delimiter;
  }

  public void setQuoteString(String quoteString) {
    this.quoteString = quoteString;
  }

  public void setKeepNonRemappedColumns(boolean b) {
    keepNonRemappedColumns = b;
  }

  public Map getErrors() {
    return errors;
  }

  /**
   * Errors are keyed by Integer line number.
   */
  private final void addError(int lineNumber, String msg) {
    DataTools.putMultiple(errors, new Integer(lineNumber), msg);
  }

  /**
   * Import data from a reader to the specified table. Not implemented yet: logs an error and returns 0.
   * @param reader java.io.Reader the data source
   * @param tableName String name from component schema
   * @return always 0
   * @throws Exception error
   * @unfinished
   */
  public long importToTable(Reader reader, String tableName) throws Exception {
    return importToTable(reader, (Map)null, (Map)null, tableName);
  }

  /**
   * Import data from a reader to the specified table. Not implemented yet: logs an error and returns 0.
   * @param reader java.io.Reader data source
   * @param tableName String name of table in component schema
   * @param columns array of String names matching table in component schema
   * @return always 0
   * @throws Exception error
   * @unfinished
   */
  public long importToTable(Reader reader, List columns, String tableName) throws Exception {
    return importToTable(reader, DataTools.identityMap(columns), null, tableName);
  }

  /**
   * Import data from a reader to the specified table. Not implemented yet: logs an error and returns 0.
   * @param reader java.io.Reader the data
   * @param tableName String name of destination table from component schema
   * @param columns Map where each value is the name of a destination field from component schema
   * @return always 0
   * @throws Exception
   * @unfinished
   */
  public long importToTable(Reader reader, Map columns, String tableName) throws Exception {
    return importToTable(reader, columns, null, tableName);
  }

  /**
   * Import data from a reader to the specified table. Not implemented yet: logs an error and returns 0.
   * @param reader java.io.Reader the data source
   * @param tableName String destination table name from component schema
   * @param columns List of input columns matching fields
   * @param translaters Map custom translation functions
   * @return always 0
   * @throws Exception
   * @unfinished
   */
  public long importToTable(Reader reader, List columns, Map translaters, String tableName) throws Exception {
    return importToTable(reader, DataTools.identityMap(columns), translaters, tableName);
  }

  /**
   * Import data from a reader to the specified table. Not implemented yet: logs an error and returns 0.
   * @param reader java.io.Reader the data source
   * @param tableName String destination table name from component schema
   * @param columns Map where each value is the name of a destination field from component schema
   * @param translaters Map custom translation functions
   * @return always 0
   * @throws Exception
   * @unfinished
   */
  public long importToTable(Reader reader, Map columns, Map translaters, String tableName) throws Exception {
    log.error("importToTable has not been implemented");
    return 0;
  }

  /**
   * Import data from a reader to the specified component datasource.
   * @param reader Reader to data, in CSV format
   * @param dataSourceName name of datasource to import to.
   * @return Number of rows successfully imported
   * @throws Exception
   */
  public long importToDataSource(Reader reader, String dataSourceName)
      throws Exception {
    return importToDataSource(reader, (Map)null, (Map)null, dataSourceName);
  }

  /**
   * Import data from a reader to the specified component datasource.
   * @param reader Reader to data, in CSV format
   * @param dataSourceName name of datasource to import to.
   * @param columns the columns to import, a List of the corresponding datasource column names
   * @return Number of rows successfully imported
   * @throws Exception
   */
  public long importToDataSource(Reader reader, List columns, String dataSourceName)
      throws Exception {
    return importToDataSource(reader, DataTools.identityMap(columns), null, dataSourceName);
  }

  /**
   * Import data from a reader to the specified component datasource.
   * @param reader Reader to data, in CSV format
   * @param dataSourceName name of datasource to import to.
   * @param columns Map of input column names to datasource column names (Strings)
   * @return Number of rows successfully imported
   * @throws Exception
   */
  public long importToDataSource(Reader reader, Map columns, String dataSourceName)
      throws Exception {
    return importToDataSource(reader, columns, null, dataSourceName);
  }

  /**
   * Import data from a reader to the specified component datasource.
   * @param reader Reader to data, in CSV format
   * @param dataSourceName name of datasource to import to.
   * @param columns array of datasource column names representing the columns to import
   * @param translaters a Map of input column -> translation Method
   * @return Number of rows successfully imported
   * @throws Exception
   */
  public long importToDataSource(Reader reader, List columns, Map translaters, String dataSourceName)
      throws Exception {
    return importToDataSource(reader, DataTools.identityMap(columns), translaters, dataSourceName);
  }

  /**
   * Import data from a reader to the specified component datasource.
   * @param reader Reader to data, in CSV format
   * @param dataSourceName name of datasource to import to.
   * @param columns Map of input column names to datasource column names (Strings). Note: only data from columns in this map will be imported to the datasource.
   * @param translaters a Map of input column -> translation Method
   * @return Number of rows successfully imported
   * @throws Exception
   */
  public long importToDataSource(Reader reader, Map columns, Map translaters, String dataSourceName)
      throws Exception {
    DataSource ds;
    try {
      ds = DataSourceManager.getDataSource(dataSourceName);
    } catch (Exception e) {
      // The cause survives only as text in the message.
      throw new Exception("Problem instantiating datasource: " + dataSourceName + '\n' + e.toString());
    }

    // now figure out the column mappings...
    Map remap;
    List dsColumns = ds.getFieldNames();

    if (columns != null) {
      remap = new HashMap();
      // filter out input columns that are not in the datasource
      for (Object o : columns.keySet()) {
        Object inputColumn = o;
        Object dsColumn = columns.get(inputColumn);
        // An input column whose destination is not a datasource field is dropped without notice,
        // and its values never reach the insert.
        if (dsColumns.contains(dsColumn)) {
          remap.put(inputColumn, dsColumn);
        }
      }
    } else {
      // just remap everything
      remap = DataTools.identityMap(dsColumns);
    }

    // if we have no special translaters, create a map
    if (translaters == null) {
      translaters = new HashMap();
    }

    // now go through the remapped columns and pick defaults translaters for
    // types if no handler has been specified for that column.
    for (Object o : remap.keySet()) {
      Object inputColumn = o;
      String dsColumn = (String)remap.get(inputColumn);
      // A translater given for a column wins over the type default. When the caller passed a map,
      // the defaults are written into that same map, so it comes back filled in.
      if (translaters.get(inputColumn) == null) {
        // no handler specified for input column. So look up the ds column
        // in the datasource to get the type. Then grab the appropriate
        // default translater.
        String fieldType = ds.getField(dsColumn).getType();
        Object dfltTrans = defaultTranslaters.get(fieldType);
        if (dfltTrans == null) {
          // unknown field type. Take some action, just don't choke here.
          log.error("Column " + dsColumn + " had unknown column type " + fieldType);
          dfltTrans = "com.belvenix.tools.DataImport.parseText";
        }
        translaters.put(inputColumn, dfltTrans);
      }
    }

    // use import to rows to get a List of the data, then data source it
    List data = importToRows(reader, remap, translaters);
    long inserted = 0;
    // Nothing is inserted for an empty result, and the returned count stays 0.
    if (data != null && data.size() > 0) {
      inserted = ds.insert(data);
      DataSourceManager.freeDataSource(ds);
    } else {
      // no data found, what to do?
      log.debug("Null or empty input results");
    }
    return inserted;
  }

  /**
   * Imports input data as rows and returns the List of Maps representing the data.
   *
   * Just like {@link #importToRows(java.io.Reader, java.util.Map)},
   * except that there are no column remappings for this signature.
   *
   * @param reader java.io.Reader to read input data from
   * @throws Exception
   * @return the imported rows
   */
  public List importToRows(Reader reader)
      throws Exception {
    return importToRows(reader, (Map)null, (Map)null);
  }

  /**
   * Imports input data as rows and returns the List of Maps representing the data.
   * <p>
   * Just like {@link #importToRows(java.io.Reader, java.util.Map)},
   * except that the remapping is built from the given List of column names,
   * each mapped to itself.
   *
   * @param reader to read input data from
   * @param remap column names to import
   * @return imported data
   * @throws Exception if the input could not be read or parsed
   */
  public List importToRows(Reader reader, List remap)
      throws Exception {
    return importToRows(reader, DataTools.identityMap(remap), null);
  }

  /**
   * Imports input data as a List of Maps, renaming columns as given by <code>remap</code>.
   *
   * @param reader to read input data from
   * @param remap mapping of input column names to new names
   * @return imported data
   * @throws Exception if the input could not be read or parsed
   * @see #importToRows(java.io.Reader, java.util.List)
   */
  public List importToRows(Reader reader, Map remap) throws Exception {
    return importToRows(reader, remap, null);
  }

  /**
   * Imports input data as rows and returns the List of Maps representing the data.
   * <p>
   * Just like {@link #importToRows(java.io.Reader, java.util.List)}, except:
   * <p>
   * This method provides a translater parameter, which allows the user to specify a special handler for each column.
   * The default handler is {@link #parseText}, which just returns the plain text.
   * <p>
   * The translaters Map maps input column names (as found in the header of the delimited input) to translaters.
   * These translaters are any static method (in absolute qualified name form) that takes a String (the input for that column, minus the surrounding quotes if provided) and returns an Object
   * translated from that String appropriately (in terms of Java types). If the name has no '.', the method
   * is looked up in this class.
   * <p>
   * The following translaters are currently available:
   * {@link #parseNumber}, {@link #parseDateTime}, {@link #parseDate}, {@link #parseFloat}, {@link #parseText}
   *
   * <p>
   * <h2>Delimited Input</h2>
   *
   * In the case of <b>Delimited</b> input, individual tokens surrounded by quote strings
   * will have the quotes stripped off.  In order to have quotes appear literally, they must be
   * escaped by doubling them.
   *
   * <p>
   * <h2>Sample Translaters</h2>
   *
   * <pre>  translaters = {first_number: "com.belvenix.tools.DataImport.parseNumber",
   *                 second_number: "parseNumber"}</pre>
   *
   * Both columns use the same method: <code>first_number</code> names it fully-qualified, while
   * <code>second_number</code> gives just the method name, which is looked up in the
   * <code>com.belvenix.tools.DataImport</code> class.
   *
   * @param reader java.io.Reader to read input data from
   * @param remap column names to import
   * @param translaters column to translater function name mapping
   * @return imported data
   * @throws Exception if the input could not be read or parsed
   *
   */
  public List importToRows(Reader reader, List remap, Map translaters) throws Exception {
    return importToRows(reader, DataTools.identityMap(remap), translaters);
  }

  /**
   * Imports input data as rows and returns the List of Maps representing the data.
   * <p> Just
   * like {@link #importToRows(java.io.Reader, java.util.Map)},
   * with column translaters.  See
   * {@link #importToRows(java.io.Reader, java.util.List, java.util.Map)}
   * for details.
   * <p>
   * Lines that fail to parse or translate are skipped and recorded in {@link #getErrors}.
   *
   * @param reader java.io.Reader to read input data from
   * @param remap mapping of input column names to new names
   * @param translaters column to translater function name mapping
   * @return imported data
   * @throws Exception if the input could not be read, or the header line could not be parsed
   * @see #importToRows(java.io.Reader, java.util.List, java.util.Map)
   *
   */
  public List importToRows(Reader reader, Map remap, Map translaters) throws Exception {
    Object trans;
    // wrap the Reader in a line number reader
    LineNumberReader lineReader = new LineNumberReader(reader);
    List dataOut = null;
    int lineNumber;
    String nextLine;

    // if we have no special translaters, create a map
    if (translaters == null) {
      translaters = new HashMap();
    }

    if (inputType == DELIMITED) {
      List srcCols;
      dataOut = new ArrayList();
      int i;
      // the first non-empty line holds the column names
      do {
        // Lines whose values are all empty, such as a blank line or ",,,", trim to no columns and
        // are skipped. If input ends before any header, the empty list is returned and lastColumns
        // is left untouched.
        List headerRow = splitRow(lineReader.readLine());
        if (headerRow == null) {
          log.debug("Input data was empty");
          return dataOut;
        }
        srcCols = trimTrailingEmptyColumns(headerRow);
      } while (srcCols.size() == 0);
      // lastColumns is static and is assigned only here. It holds the header of the most recent
      // delimited import by any instance, and processDataImportRequest reads it to generate a
      // datasource.
      lastColumns = srcCols;
      // parse the body of the data; a bad line is recorded and skipped
      while ((nextLine = lineReader.readLine()) != null) {
        try {
          Map dataIn;
          // Header names and values are used exactly as split, with no trimming of spaces, so a
          // header "a, b" names its second column " b". Trailing empty values are dropped before
          // the count check, so "1,2,," counts as two values.
          List mRow = trimTrailingEmptyColumns(splitRow(nextLine));
          String col;

          // check for extra columns
          if (mRow.size() > srcCols.size()) {
            // this row has too many columns. Warn the user then
            // trim the row back to only have the columns it should.
            lineNumber = lineReader.getLineNumber();
            log.warn("Extra columns at line " + lineNumber + " (expected " + srcCols.size() + ", got " + mRow.size() + "), ignoring extra column values");
            mRow = mRow.subList(0, srcCols.size());
          }
          dataIn = new HashMap();

          // Values pair with header names by position. A row shorter than the header leaves the
          // remaining columns out. A blank body line yields an empty row map; it is not skipped.
          for (i = 0; i < mRow.size(); i++) {
            col = (String)srcCols.get(i);
            nextLine = (String) mRow.get(i);
            // Empty values are left out of the row instead of being translated, so numeric and
            // date translaters never see "".
            if (!nextLine.equals("")) {
              trans = translaters.get(col);
              // Translaters are looked up by raw header name, before any remapping. A missing
              // entry falls back to parseText in translate. Values in the translaters map must be
              // Strings.
              dataIn.put(col, translate((String) trans, nextLine));
            }
          }
          dataOut.add(dataIn);
        } catch (ParseException e) {
          lineNumber = lineReader.getLineNumber();
          log.error("Malformed line " + lineNumber + ": " + e.toString());
          addError(lineNumber, e.toString());
        } catch (TranslaterException e) {
          lineNumber = lineReader.getLineNumber();
          log.error("Parse error at line " + lineReader.getLineNumber() + ": " + e.toString());
          addError(lineNumber, e.toString());
        }
      }
    } else if (inputType == JS_LITERAL) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      // read JS into a string
      while ((nextLine = lineReader.readLine()) != null) {
        pw.println(nextLine);
      }
      // The whole input is read as one JS literal and must evaluate to a List. Translaters are not
      // applied to it; only the remap below is.
      dataOut = (List)jsTrans.fromJS(sw.toString());
    } else {
      throw new Exception("Invalid inputType value was set!");
    }
    // remap columns, if we are instructed to do so
    if (dataOut != null && remap != null) {
      // Remapping runs after translation. That is why translater keys are input column names
      // rather than destination names.
      dataOut = DataTools.remapRows(dataOut, remap, keepNonRemappedColumns);
    }
    return dataOut;
  }

  /**
   * Runs the named translater on the input.  If the passed-in String handler has no '.', then we assume it is referring to a method in this class.  Otherwise, the String before the last '.' is used as the absolute class name and the rest as the static method name.
   * @param handlerName The method to invoke as the translater, or <code>null</code> for {@link #DEFAULT_TRANSLATER}
   * @param input the raw column value
   * @return the translated value
   * @throws Exception if the method being sought was not found, if the class could not be loaded, or a number of reflection-related problems.
   *
   */
  private final Object translate(String handlerName, String input) throws Exception {
    String className;
    String methodName;
    int whereDot;
    Object ret;

    if (handlerName == null) {
      handlerName = DEFAULT_TRANSLATER;
    }

    // The last dot splits the class from the method. "com.belvenix.tools.DataImport.parseFloat"
    // gives class com.belvenix.tools.DataImport and method parseFloat. A name with no dot names
    // a static method of this class, and a null name means parseText.
    whereDot = handlerName.lastIndexOf('.');
    if (whereDot == -1) {
      className = DataImport.class.getName();
      methodName = handlerName;
    } else {
      className = handlerName.substring(0, whereDot);
      methodName = handlerName.substring(whereDot + 1);
    }
    ret = Reflection.invokeStaticMethod(className, methodName, input);
    return ret;
  }

  /**
   * Splits a row into columns. Uses the current delimiter. The columns are returned as a List of String objects.
   *
   * @param line raw data line
   * @return line split into column objects, or <code>null</code> for a <code>null</code> line
   * @throws ParseException if the line isn't formatted properly
   * @see #setInputType
   */
  private final List splitRow(String line) throws ParseException {
    int yankStart;
    int yankEnd;

    // may need to keep an idea of nulls, so return 'null'
    // vs. an empty List
    if (line == null) {
      return null;
    }
    // A null or empty quote string selects the plain split below. The quote-aware path calls
    // delimiter.length(), so it needs a non-null delimiter.
    if (quoteString != null && !quoteString.equals("")) {
      List l = new ArrayList();
      int prevToken=0, currToken=0;
      int length=line.length();
      int delimLen=delimiter.length();
      int quoteLen=quoteString.length();
      String token;

      // Reads one value per pass, starting at prevToken. The loop runs while prevToken is at most
      // the line length. A line ending in a delimiter therefore yields one more, empty value, and
      // an empty line yields a single empty value. Example with delimiter "," and quote '"': a,"b
      // ""x""", splits into a, then b "x", then an empty last value.
      while (prevToken <= length) {
          if (line.startsWith(quoteString, prevToken)) {
              token = "";
              yankStart=prevToken+quoteLen;
              while (true) {
                  currToken = line.indexOf(quoteString, yankStart);
                  if (currToken == -1) {
                      // This is a ParseException, so on a body line importToRows records the line
                      // in errors and goes on. On the header line the same exception escapes
                      // importToRows.
                      throw new ParseException("Unterminated quote string", yankStart);
                  }

                  token=token+line.substring(yankStart, currToken);
                  yankEnd = currToken+quoteLen;
                  if (!line.startsWith(quoteString, yankEnd)) {
                      // Only the delimiter or the end of the line may follow a closing quote.
                      // a,"b"c,d fails here, at the offset of c.
                      if (yankEnd != length && !line.startsWith(delimiter, yankEnd)) {
                          throw new ParseException("Delimiter or end of line expected after quoted value", yankEnd);
                      }
                      // this assignment is harmless if we're at the end of the string
                      prevToken=yankEnd+delimLen;
                      break;
                  }
                  // a doubled quote string stands for a literal quote
                  token=token+quoteString;
                  yankStart=yankEnd+quoteLen;
              }
          } else {
              // this is an unquoted value
              currToken = line.indexOf(delimiter, prevToken);
              if (currToken == -1) {
                  // last value on the line
                  currToken = length;
              }
              token=line.substring(prevToken, currToken);
              prevToken=currToken+delimLen;
          }
          l.add(token);
      }
      return l;
    } else {
      // using delimited, but we are ignoring quotes
      ArrayList l = new ArrayList();
      // Without a quote string, the delimiter is placed straight into a Perl5 pattern. Regex
      // metacharacters in it, such as | or ., keep their regex meaning, and quote characters stay
      // part of the values.
      perl.split(l, "/" + delimiter + "/", line);
      return l;
    }
  }

  /**
   * Receives a list of columns in the order read from the CSV input
   * (a List [Strings]), trims off empty columns from the end
   *
   * @param columns including any rightmost empty columns
   * @return List the List minus any trailing empty columns
   */
  private final List trimTrailingEmptyColumns(List columns) {
    // Trims in place, so the list passed in must be modifiable. Both branches of splitRow return
    // ArrayLists.
    while (!columns.isEmpty() && "".equals(columns.get(columns.size() - 1)))
      columns.remove(columns.size() - 1);
    return columns;
  }

  /**
   * Does no translation. Simply returns the String value that was passed in for the processing of this column.
   * @param value java.lang.String String value that was passed in
   * @return Object (String) the same String that was passed in
   * @throws TranslaterException never thrown by this translater
   */
  public static Object parseText(String value) throws TranslaterException {
    return value;
  }

  /**
   * Translates number strings to BigInteger objects.
   * @param value java.lang.String number to translate
   * @return Object (BigInteger)
   * @throws TranslaterException if there were any parse errors
   */
  public static Object parseNumber(String value) throws TranslaterException {
    try {
      // BigInteger accepts only an optional sign and digits. "1.5", "1,000" and values with
      // surrounding spaces fail and become a TranslaterException.
      return new BigInteger(value);
    } catch (NumberFormatException e) {
      throw new TranslaterException(e.toString());
    }
  }

  /**
   * Translates a float string to a BigDecimal object.
   * @param value java.lang.String float to translate
   * @return Object (BigDecimal)
   * @throws TranslaterException
   */
  public static Object parseFloat(String value) throws TranslaterException {
    try {
      // BigDecimal also accepts exponents, so "1e3" becomes 1E+3. Surrounding spaces or grouping
      // commas fail.
      return new BigDecimal(value);
    } catch (NumberFormatException e) {
      throw new TranslaterException(e.toString());
    }
  }

  /**
   *  Translates date strings to date objects.
   * <p><b>Note:</b> The date is parsed leniently using the default locale's date format
   * (for US locales, <code>mm/dd/yyyy</code>).
   * @param value java.lang.String date to translate
   * @return Object (Date object)
   * @throws TranslaterException
   */
  public static Object parseDate(String value) throws TranslaterException {
    DateFormat df = DateFormat.getDateInstance();
    // Lenient parsing lets out-of-range fields roll over instead of failing; a day of 32 moves
    // into the next month. parse reads from the start of the text and may stop before its end, so
    // trailing text can be ignored.
    df.setLenient(true);

    try {
      return df.parse(value);
    } catch (ParseException e) {
      throw new TranslaterException(e.toString());
    }
  }

  /**
   * Translates DateTime strings to date objects. <p><b>Note:</b> The value is parsed leniently using the default locale's date/time format.
   * @param value java.lang.String date to translate
   * @return Object (Date)
   * @throws TranslaterException
   */
  public static Object parseDateTime(String value) throws TranslaterException {
    DateFormat df = DateFormat.getDateTimeInstance();
    df.setLenient(true);
    try {
      return df.parse(value);
    } catch (ParseException e) {
      throw new TranslaterException(e.toString());
    }
  }

  public static void processDataImportRequest(String inputFileName,
                                              Reader inputReader,
                                              Writer outputWriter,
                                              boolean generateDataSource,
                                              boolean jsInput,
                                              boolean jsOutput,
                                              boolean xmlOutput,
                                              String delimiter,
                                              String dataSource,
                                              Object remap,
                                              Object translaterMap
      ) throws Exception {

    DataImport dataImport = null;
    FileWriter fileWriter = null;
    List rows;
    StringBuffer fileName;

    // derive the base name for generated files from the input file name
    if (!inputFileName.equals("default")) {
      // strip the path
      File file = new File(inputFileName);
      fileName = new StringBuffer(file.getName());

      // remove the extension
      int x = fileName.indexOf(".");
      if (x != -1) {
        // remove it
        fileName = new StringBuffer(fileName.substring(0, x));
      }
    } else {
      fileName = new StringBuffer(inputFileName);
    }

    // JS input takes precedence over a delimiter. With neither, the constructor defaults of a
    // comma and a double quote apply.
    if (jsInput) {
      // use JS as input
      dataImport = new DataImport(DataImport.JS_LITERAL, null);
    } else if (delimiter != null) {
      // create a different instance for delimiter-based data
      dataImport = new DataImport(DataImport.DELIMITED, delimiter);
    } else {
      dataImport = new DataImport();
    }

    if (dataSource != null) {
      long numRows = 0;
      // we are importing into a data source
      if (remap instanceof Map || remap == null) {
        numRows = dataImport.importToDataSource(inputReader, (Map)remap, (Map)translaterMap, dataSource);
      } else if (remap instanceof List) {
        numRows = dataImport.importToDataSource(inputReader, (List)remap, (Map)translaterMap, dataSource);
      } else {
        throw new Exception("columns must be a List or a Map");
      }
      // write some simple feedback to the user
      outputWriter.write(numRows + " row(s) inserted\n");
      outputWriter.flush();
    } else {
      // we are importing into rows
      if (remap instanceof Map || remap == null) {
        rows = dataImport.importToRows(inputReader, (Map)remap, (Map)translaterMap);
      } else if (remap instanceof List) {
        rows = dataImport.importToRows(inputReader, (List)remap, (Map)translaterMap);
      } else {
        throw new Exception("columns must be a List or a Map");
      }

      String rowsOut = "";
      if (jsOutput) {
        rowsOut = jsTrans.toJS(rows);
      } else if (xmlOutput) {
        // write records to a file
        File file = new File(fileName + ".data.xml");
        if (file.exists()) {
          file.delete();
        }
        fileWriter = new FileWriter(file);
        fileWriter.write("<records>\n");

        for (Object row : rows) {
          XML.recordToXML("record", (Map)row, fileWriter, false);
        }
        fileWriter.write("</records>\n");
        fileWriter.flush();
      } else {
        rowsOut = rows.toString();
      }

      outputWriter.write(rowsOut + '\n');

      outputWriter.flush();

      if (generateDataSource) {
        Map fields = new HashMap();
        // Uses the header of the last delimited import, or the keys of the imported rows when no
        // header has been read. Generated fields carry no properties, so each becomes an editable
        // text field titled with its name.
        if (lastColumns != null) {
          for (String o : (List<String>)lastColumns) {
            fields.put(o, new HashMap());
          }
        } else if (rows != null) {
          for (Object row : rows) {
            for (Object key : ((Map)row).keySet()) {
              fields.put(key, new HashMap());
            }
          }
        }
        createDataSource(fileName.toString(), fields, null);
      }
    }
  }

  /**
   * Turns a structured list of fields into a DataSource XML file
   * (<code>dataSourceName.ds.xml</code>).
   */
  public static void createDataSource(String dataSourceName, Map fields, String sourceTable) throws Exception {
    String header = "<DataSource ID=\"" + dataSourceName + "\" tableName=\"" + dataSourceName + "\">\n";
    Writer out;
    String name;
    String title;
    String type;
    String dsType = null;
    boolean canEdit;
    String length;

    log.info("Creating datasource: " + dataSourceName);

    // create the DS out here...
    File file = new File(targetDir + dataSourceName + ".ds.xml");

    // An existing definition of the same name is replaced, not merged.
    if (file.exists()) {
      file.delete();
    }

    // start the writer
    out = new FileWriter(file);
    out.write(header);
    // declare fields

    out.write("\t<fields>\n");

    // write foreign key link
    if (sourceTable != null) {
      // With a source table, a hidden parentId field comes first and refers to the id field of
      // that table.
      out.write("\t\t<field name=\"parentId\" type=\"integer\" foreignKey=\"" + sourceTable + ".id\" hidden=\"true\"/>\n");
    }

    for (Object o : fields.keySet()) {
      name = (String)o;
      Map props = (Map)fields.get(name);      // field properties
      title = (String)props.get("label");
      if (title == null) {
        title = name;
      }
      canEdit = true;
      // Type codes: "d" gives date, "num" integer and "curr" float. Any other code, "ro" included,
      // gives text, and "ro" also makes the field read-only.
      type = (String)props.get("type");
      if (type == null) {
        type = "text";
      }
      //------ handle the characters -------
      if (type.equals("ro")) {
        canEdit = false;
      }
      if (type.equals("d")) {
        dsType = "date";
      } else if (type.equals("num")) {
        dsType = "integer";
      } else if (type.equals("curr")) {
        dsType = "float";
      } else {
        dsType = "text";
      }
      length = (String)props.get("w");
      //------ write it! ---------
      // start field decl.
      out.write("\t\t<field");
      out.write(" name=\"" + name + '"');
      out.write(" title=\"" + title + '"');
      out.write(" type=\"" + dsType + '"');
      // The "w" length is written only for text fields.
      if (dsType.equals("text") && length != null) {
        out.write(" length=\"" + length + '"');
      }
      if (!canEdit) {
        out.write(" canEdit=\"false\"");
      }
      out.write("/>\n");
    }

    out.write("\t</fields>\n");
    out.write("</DataSource>\n");
    out.flush();
    dataSources.add(dataSourceName);
  }

  public static void main(String args[]) {
    CommandLineParser parser = new PosixParser();
    String usage = "dataImport [options] [input files]";
    Options options = new Options();

    options.addOption("h", "help", false, "Display this help message");
    options.addOption("j", "jsInput", false, "Specifies that the input format is a Javascript literal.  (Default format is comma-separated values).  Ignored for imports to datasource or table.");
    options.addOption("J", "jsOutput", false, "Set the output format to Javascript literal.  (Default format is comma-separated values).  Ignored for imports to datasource or table.");
    options.addOption("X", "xmlOutput", false, "Set the output format to XML.  (Default format is comma-separated values).  Ignored for imports to datasource or table.");
    options.addOption("g", "generateDataSource", false, "Generate a datasource (in xml format).");

    // OptionBuilder holds its settings in static state until create is called. Each option's calls
    // must stay together and end in create, with no other option built in between.
    OptionBuilder.withLongOpt("datasource");
    OptionBuilder.withDescription("Input data into the table associated with this datasource.");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("datasourceName");
    OptionBuilder.withValueSeparator(' ');
    final Option dataSourceOption = OptionBuilder.create('d');
    options.addOption(dataSourceOption);

    OptionBuilder.withLongOpt("table");
    OptionBuilder.withDescription("Input data into this table. NOT IMPLEMENTED YET!");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("tableName");
    OptionBuilder.withValueSeparator(' ');
    final Option tableOption = OptionBuilder.create('t');
    options.addOption(tableOption);

    OptionBuilder.withLongOpt("columns");
    OptionBuilder.withDescription("Specify the fields to be imported, as a Javascript literal.  Provide either a list of the field names or a map of the input field names to the database field names");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("columns");
    OptionBuilder.withValueSeparator(' ');
    final Option columnsOption = OptionBuilder.create('c');
    options.addOption(columnsOption);

    OptionBuilder.withLongOpt("delimiter");
    OptionBuilder.withDescription("Set the delimiter. (Default delimiter is a comma - the ',' character)");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("delimiter");
    OptionBuilder.withValueSeparator(' ');
    final Option delimiterOption = OptionBuilder.create('l');
    options.addOption(delimiterOption);

    OptionBuilder.withLongOpt("translaters");
    OptionBuilder.withDescription("Specify the translaters as a Javascript literal map. Set the property name to the data type (as specified in the datasource) and the value to the fully-qualified Java method to be used as the translater. If only the method name is specified, then it's assumed it's a method of the com.belvenix.tools.DataImport class");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("translaters");
    OptionBuilder.withValueSeparator(' ');
    final Option translaterFileOption = OptionBuilder.create('r');
    options.addOption(translaterFileOption);

    // show help if no arguments are given
    if (args.length == 0) {
      outputHelp(usage, options);
      System.exit(0);
    }

    // init some variables for command line parsing
    String delimiter = null;
    boolean jsInput = false;
    boolean jsOutput = false;
    boolean xmlOutput = false;
    boolean generateDataSource = false;
    String dataSource = null;
    Object remap = null;
    Object translaterMap = null;

    // parse the command line
    CommandLine cl = null;
    try {
      cl = parser.parse(options, args);

      // The -c value may evaluate to a List or a Map; processDataImportRequest rejects any other
      // type.
      if (cl.hasOption('c')) {
        // get the remap
        remap = jsTrans.fromJS(cl.getOptionValue('c'));
      }

      if (cl.hasOption('d')) {
        dataSource = cl.getOptionValue('d');
      }

      if (cl.hasOption('j')) {
        // set JS as the input type
        jsInput = true;
      }

      if (cl.hasOption('J')) {
        // set JS as the output type
        jsOutput = true;
      }

      if (cl.hasOption('X')) {
        // set XML as the output type
        xmlOutput = true;
      }

      if (cl.hasOption('g')) {
        // generate a datasource definition
        generateDataSource = true;
      }

      if (cl.hasOption('l')) {
        delimiter = cl.getOptionValue('l');

      }

      if (cl.hasOption('r')) {
        translaterMap = jsTrans.fromJS(cl.getOptionValue('r'));
      }

      // -t exits with status 1 before any input is read. -h is checked last, after all the other
      // option values have been parsed.
      if (cl.hasOption('t')) {
        syserr.println("The import to table option is not supported yet.");
        System.exit(1);
      }

      if (cl.hasOption('h')) {
        outputHelp(usage, options);
        System.exit(0);
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }

    Reader inputReader;
    // writer to stdout
    Writer outputWriter = new OutputStreamWriter(sysout);
    String inputFileName;
    boolean realFile = false;

    // loop over each input file
    for (Iterator i = cl.getArgList().iterator(); i.hasNext();) {
      // realFile is set before the file is opened, so a file argument that fails to open still
      // stops stdin from being read.
      realFile = true;
      // build a reader for it
      inputFileName = (String)i.next();

      try {
        inputReader = new FileReader(inputFileName);

        // A failure on one file is printed, and the remaining files are still processed. All files
        // share the same options and the same output writer.
        processDataImportRequest(inputFileName, inputReader, outputWriter, generateDataSource, jsInput, jsOutput, xmlOutput, delimiter, dataSource, remap, translaterMap);
        // close the input file
        inputReader.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    // did we already process an input file?
    if (!realFile) {
      // no, so get input from stdin by default
      inputFileName = "default";
      inputReader = null;
      try {
        inputReader = new InputStreamReader(System.in);
        processDataImportRequest(inputFileName, inputReader, outputWriter, generateDataSource, jsInput, jsOutput, xmlOutput, delimiter, dataSource, remap, translaterMap);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (inputReader != null) {
          try {
            inputReader.close();
          } catch (Exception e2) {
          }
        }
      }
    }
    // The exit status is 0 even when a file failed.
    System.exit(0);
  }

  public static void outputHelp(String usage, Options options) {
    HelpFormatter formatter = new HelpFormatter();

    formatter.printHelp(usage, "", options, "\nNotes:\nIf an input file name is not specified, input comes from stdin. Output goes to stdout if neither a datasource nor a table are specified. If no columns are specified, all columns will be imported.");
  }

  /**
   * Shared by all instances; null until a delimited import has read a header.
   */
  private static List lastColumns;

}
