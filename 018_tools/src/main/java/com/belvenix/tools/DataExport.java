package com.belvenix.tools;

import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.sql.SQLTransform;
import com.belvenix.util.DataTools;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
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
 * The DataExport tool provides a way to get the data from a database table or
 * a datasource in csv/flat file or JS literal format.
 * <p>
 * DataExport also has a commandLine interface for dumping database tables.
 * This interface uses apache-commons-cli for argument parsing.
 */
public class DataExport extends com.belvenix.rpc.DataExport {
    
    /**
     * These streams are captured when the class loads, so a later System.setOut does not redirect
     * them.
     */
    private static PrintStream sysout = System.out;
    private static PrintStream syserr = System.err;

    protected static JSTranslater jsTrans;
    /**
     * Request types and output formats share the values 1 and 2. A mix-up between them compiles
     * and runs silently.
     */
    public static final int      DATASOURCE = 1;
    public static final int      TABLE = 2;

    
    public static final int      CSV             = 1;  
    public static final int      JS_LITERAL      = 2;
    public static final int      XML             = 3;

    public static final int      DEFAULT_OUTPUT  = CSV;
    
    /**
     * The database of this instance: the default one unless setDatabase or the two-argument
     * constructor names another.
     */
    private static String defaultDatabase;
    private String db = defaultDatabase;
    
    private static Logger log = new Logger(DataExport.class.getName());
    
    /**
     * Output format for exported data.
     */
    protected int outputType;
    
    /**
     * List used to indicate the column output order.
     */
    protected List order;
    
    
    static {

        // One translator is shared by every request made through this class.
        jsTrans = new JSTranslater();        
        
        // This is read once, when the class loads; each new instance starts with it.
        defaultDatabase = config.getString("sql.defaultDatabase");
        if (defaultDatabase == null)
            log.error("sql.defaultDatabase not defined in config file!");
    }
    
    
    public DataExport() {
        this.outputType = DEFAULT_OUTPUT;
    }

    /**
     * Constructs a new DataExport tool to export data to the specified
     * output type. 
     * @param format output type for data, csv or jsLiteral.
     */
    public DataExport(int format) {
        
        this.outputType = format;
    }
    
    
    /**
     * Constructs a new DataExport tool to export data from the specified
     * database to the specified output type.
     * 
     * @param format output type for data, csv or jsLiteral.
     * @param database name of database from which data will be exported.
     */
    public DataExport(int format, String database) {

        outputType = format;
        db = database;
    }
    
    /**
     * Sets the format of the output for data export.  Defaults to CSV.
     */
    public void setOutputType(int typeInt) {
        
        this.outputType = typeInt;
    }
    
    /**
     * Sets the database to look for tables specified in subsequent calls.
     * 
     * @param database Logical name of database from which to export data
     */
    public void setDatabase(String database) {

        db = database;
        
    }
    
    /**
     * Sets the data order for the data or data source level order to the
     * provided List.
     * 
     * @param order a list of the column names to order the columns in the output.
     *              For data sources, these names are the names of the datasource
     *              fields.  For tables, names of table fields.
     */
    public void setOrder(List order) {
        
        this.order = order;

    }
    
    
    /**
     * Sets the data order for the data or data source level order to the
     * provided array, which will be converted to a List.
     * 
     * @param order a list of the column names to order the columns in the output.
     *              For data sources, these names are the names of the datasource
     *              fields.  For database tables, names of table fields.
     */    
    public void setOrder(String[] order) {
            
            // The array is converted to a List once here and stored in place of any earlier order.
            this.order = DataTools.arrayToList(order);
        
    }


    /**
     * Calls {@link #exportDataSourceData(String, Map)} with the given datasource
     * name and a null map of columns, returning the output as a String.
     * 
     * @param dataSourceName Name of the dataSource from which to export data
     */
    public String exportDataSourceData(String dataSourceName) throws Exception {
        
        return exportDataSourceData(dataSourceName, (Map)null);
    }
    
    
    /**
     * Calls {@link #exportDataSourceData(String, Map, Writer)} with the given datasource
     * name and list of columns, creating a new StringWriter to write the output to.
     * 
     * @param dataSourceName Name of the DataSource from which to export data.
     * @param columns List of the field names (not the column names, if different)
     * to include as columns in the report output.
     */
    public String exportDataSourceData(String dataSourceName, List columns) throws Exception {
        
        StringWriter writer = new StringWriter();
        // A List of names becomes a map of each name to itself, so field names double as headings.
        exportDataSourceData(dataSourceName, DataTools.identityMap(columns), writer);
        
        return writer.toString();
        
    }
    
    
    /**
     * Calls {@link #exportDataSourceData(String, Map, Writer)} with the given datasource
     * name and map of columns, creating a new StringWriter to write the output to.
     * Uses the passed Map to determine the column headings for the appropriate fields.
     * 
     * @param dataSourceName Name of the datasource from which to export data
     * @param columns map of field names to column headings for export. All columns
     * to be include are keys for the map.  If the map is null, all fields will 
     * be included. 
     */
    public String exportDataSourceData(String dataSourceName, Map columns) throws Exception {
                
        StringWriter writer = new StringWriter();
        exportDataSourceData(dataSourceName, columns, writer);
        
        return writer.toString();
        
    }
    
    
    /**
     * Calls {@link #exportDataSourceData(String, Map, Writer)} with the given datasource
     * name, null map of columns and the passed Writer for output.
     * 
     * @param dataSourceName Name of the datasource from which to export data.
     * @param out Place to write the exported data.
     */
    public void exportDataSourceData(String dataSourceName, Writer out) throws Exception {
        
        exportDataSourceData(dataSourceName, (Map)null, out);

    }

    
    /**
     * Calls {@link #exportDataSourceData(String, Map, Writer)} with the given datasource
     * name, list of columns and the passed Writer for output.
     * If a data source with the specified name can be found, the data will 
     * be written to the passed Writer.
     * 
     * @param dataSourceName Name of the datasource from which to export data.
     * @param columns List of names of datasource fields to export.
     * @param out Place to write the exported data.
     */
    public void exportDataSourceData(String dataSourceName, List columns, Writer out) throws Exception {
        
        exportDataSourceData(dataSourceName, DataTools.identityMap(columns), out);

    }
    
    
    /**
     * Exports data from the datasource named to the passed Writer.
     * Uses the passed Map to determine the column headings for the appropriate fields.
     * 
     * @param dataSourceName the name of the datasource to export
     * @param columns map of field names to column headings for export. All columns
     * to be include are keys for the map.  If the map is null, all fields will 
     * be included. 
     * @param out Place for exported data.
     */
    public void exportDataSourceData(String     dataSourceName, 
                                     Map         columns, 
                                     Writer     out) throws Exception {

        SQLDataSource ds = null;
        
        // Any lookup failure is rethrown with the datasource name. Only the cause's toString is
        // kept, not its stack trace.
        try {
            ds = (SQLDataSource) DataSourceManager.getDataSource(dataSourceName);
        } catch (Exception e) {
            
            throw new Exception("Problem instantiating datasource: " + dataSourceName + "\n" + e.toString());
        }
        
        // A null from the lookup is reported separately from a thrown failure.
        if (ds == null)
            throw new Exception("Failed to create datasource for: " + dataSourceName);
        
        try {

            // Selecting with null criteria returns every record of the datasource.
            List dsRes = ds.select(null);            
            // A null map exports every field, and the datasource's field names are used as the
            // headings.
            if (columns == null)
                exportResultSet(dsRes, ds.getFieldNames(), out);
            else 
                exportResultSet(dsRes, columns, out);
            
        } finally {

            // The datasource is freed even when the select or the export throws. A failed lookup
            // never reaches this try, so nothing is freed then.
            DataSourceManager.freeDataSource(ds);
        }
    }
    
    
    /**
     * Calls {@link #exportTable(String, Map, Writer)} with the given table
     * name, a null map of fields, and a Writer for output.
     * 
     * @param table Name of database table from which to export data.
     * @param dataOut Place to write the exported data.
     */
    public void exportTable(String table, Writer dataOut) throws Exception {
        
        exportTable(table, (Map)null, dataOut);

    }

    
    /**
     * Calls {@link #exportTable(String, Map, Writer)} with the given table
     * name, a list of fields, and a Writer for output.
     * 
     * @param table Name of database table from which to export data.
     * @param fields List of column names from the specified table to export
     * as fields in the report output.
     * @param dataOut Place to write the exported data.
     */
    public void exportTable(String table, List fields, Writer dataOut) throws Exception {
        
        // A List of columns becomes a map of each name to itself, so column names double as
        // headings.
        exportTable(table, DataTools.identityMap(fields), dataOut);
    }
    
    
    /**
     * Exports the contents of a database table to the given writer.  Uses the 
     * passed Map to determine the column headings for the appropriate fields.
     * 
     * @param table the name of the table to export.
     * @param fields map of field names to column headings for export. All columns
     * to be include are keys for the map.  If the map is null, all columns will 
     * be included. 
     * @param dataOut Place to write the exported data.
     */
    public void exportTable(String table, Map fields, Writer dataOut) throws Exception {

        Connection conn = null;
        Statement stmt = null;

        // The connection is taken before the try, so a failure here leaves nothing to close. After
        // this point the connection is always closed, even when createStatement or the query
        // throws.
        conn = SQLConnectionManager.getConnection(db);
        
        try {
            
            stmt = conn.createStatement();
            exportResultSet(stmt.executeQuery("SELECT * FROM " + quoteTableName(conn, table)), fields, dataOut);
        } finally {
            
            // The statement is closed before its connection. It is null only when createStatement
            // itself failed.
            if (stmt != null)
                stmt.close();
            
            conn.close();
        }
    }
    
    
    /**
     * Quotes each dot-separated part of a table name as an identifier, using
     * the database's own quote string and identifier case.
     */
    private static String quoteTableName(Connection conn, String table) throws SQLException {
        
        DatabaseMetaData meta = conn.getMetaData();
        String quote = meta.getIdentifierQuoteString();
        // When the driver reports no usable quote string, the name is returned as given, without
        // trimming or case folding.
        if (quote == null || quote.trim().length() == 0)
            return table;
        table = table.trim();
        // The name is folded to the case the database stores unquoted identifiers in. This is
        // needed because quoting makes the name case-sensitive. For example, orders on a database
        // storing upper case becomes "ORDERS".
        if (meta.storesUpperCaseIdentifiers())
            table = table.toUpperCase();
        else if (meta.storesLowerCaseIdentifiers())
            table = table.toLowerCase();
        // The -1 limit keeps empty parts, so "a." gives two parts and becomes "a"."" rather than a
        // bare "a". A dot inside a part is always treated as a separator.
        String[] parts = table.split("\\.", -1);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append('.');
            // Quote characters inside a part are doubled before wrapping. With quote " the name
            // my"tab becomes "my""tab".
            sb.append(quote).append(parts[i].replace(quote, quote + quote)).append(quote);
        }
        return sb.toString();
    }
    
    
    /**
     * Sends the data in the passed ResultSet to the passed writer, with no columns
     * specified, so all columns of the ResultSet are exported.
     * 
     * @param dataSet ResultSet object to export to output.
     * @param out Place to write exported data.
     */
    public void exportResultSet(ResultSet dataSet, Writer out) throws Exception {
        
        exportResultSet(dataSet, (Map)null, out);

    }


    /**
     * Sends the data in the passed ResultSet to the passed writer, with the columns
     * specified.  The List of columns should contain column headings as Strings.
     * 
     * @param dataSet ResultSet object to export to output.
     * @param fields List of column names from the result set to export.
     * @param out Place to write exported data.
     */
    public void exportResultSet(ResultSet dataSet, List fields,  Writer out) throws Exception {
        
        exportResultSet(dataSet, DataTools.identityMap(fields), out);

    }


    /**
     * Generates a List of Maps from the data in the passed ResultSet, using
     * the passed Map of columns.  Calls 
     * {@link #exportResultSet(List, Map, Writer)}, passing the List of
     * Maps, the Map of columns and the passed Writer.
     * Throws an Exception if the Resultset is null.
     * 
     * @param resultSet ResultSet object from which data will be selected.
     * @param fields Map of field names from the {@link ResultSet} to export.  If
     * null, all columns from the table will be used as fields.
     * @param out Place to write exported data.
     */
    public void exportResultSet(ResultSet resultSet, Map fields, Writer out) throws Exception {
        
        List rows = new ArrayList();
        List writeFields = new ArrayList();
        
        // A null result set is rejected before any metadata is read.
        if (resultSet == null) 
            throw new Exception("Null result set");
        else {
            
            //Load up the fields Map if none was passed.
            if (fields == null) {
                
                // The field map is built from the result set's metadata with each column name as
                // its own heading. HashMap iteration order is unspecified, so column order comes
                // from setOrder or from the List-based export, not from the table.
                fields = new HashMap();
                ResultSetMetaData rsmd = resultSet.getMetaData();
                int columnCount= rsmd.getColumnCount();
                for (int i=1; i<=columnCount; i++) {
                    //use the column name as both field name and heading
                    String name = rsmd.getColumnName(i);
                    fields.put(name, name);
                }
            }
            
            //Build a List of Maps from the resultSet Object passed so that the
            //List-based export method can be called.
            List rset = SQLTransform.toListOfMaps(resultSet);

            exportResultSet(rset, fields, out);
        }
    }


    /**
     * Parses the arguments from the command line, checks that exactly one
     * source was given and then calls processDataExportRequest, which can
     * be invoked directly from other code by passing in the options. 
     * 
     * @param args commandLine arguments for data output
     */
    public static void main(String[] args) {

        CommandLineParser parser = new PosixParser();
        String usage = "dataExport [options] [output file]";

        Options options = new Options();

        // create the options
        options.addOption("h", "help", false, "Display this help message");
        options.addOption( "j", "jsInput", false, "Specifies that the output format is a Javascript literal.  (Default format is comma-separated values).");
        options.addOption( "o", "order", true, "Specify the column output order as a Javascript literal (Array).");

        OptionBuilder.withLongOpt( "datasource" );
        OptionBuilder.withDescription( "Export data from the table associated with this datasource" );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("datasourceName");
        // A space separator lets the option value come as the next argument.
        OptionBuilder.withValueSeparator( ' ' );
        options.addOption(OptionBuilder.create( 'd' ));
        
        OptionBuilder.withLongOpt( "table" );
        OptionBuilder.withDescription( "Export data from this table" );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("tableName");
        OptionBuilder.withValueSeparator( ' ' );
        options.addOption(OptionBuilder.create( 't' ));

        OptionBuilder.withLongOpt( "columns" );
        OptionBuilder.withDescription( "Specify the fields to be included in the output as a JS literal.  Provide either a " +
                "list of the field names or a map of the field names to the column headers that will appear in the output" );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("columns");
        OptionBuilder.withValueSeparator( ' ' );
        options.addOption(OptionBuilder.create( 'c' ));

        
        // If no args, display help, then exit.
        if (args.length == 0) { 
            outputHelp(usage, options);
            // Exit status 0 marks a plain help request as a success.
            System.exit(0);
        }
        
        String columns = null, order = null;
        boolean js = false;
        boolean table = false;
        boolean ds = false;
        String datasource = null;
        String table_name = null;
        
        
        CommandLine line = null;

        
        try {
            
            line = parser.parse(options, args);
            
            if (line.hasOption("c")) {
                columns = line.getOptionValue("c");
            }
            if (line.hasOption("o")) {
                order = line.getOptionValue("o");
            }
            if (line.hasOption("d")) {
                ds = true;
                datasource = line.getOptionValue("d");
            }
            if (line.hasOption("h")) {
                outputHelp(usage, options);
                System.exit(0);
            }
            if (line.hasOption("j")) {
                js = true;
            }
            if (line.hasOption("t")) {
                table = true;
                table_name = line.getOptionValue("t");
            }
            
            
        } catch (Exception ex) {
            // A parse failure exits with status 1, so the null line is never read below.
            ex.printStackTrace();
            System.exit(1);           
        }

      
        String fname = null, postfix;
        if (js)
            postfix = ".js";
        else //default
            postfix = ".csv";
            
        //Search through the remaining arguments to find the output file, 
        //if there is one.
        for (Iterator i = line.getArgList().iterator(); i.hasNext();) {
            
            fname = (String)i.next();

            //Append the filename extension if the name passed doesn't
            //already contain it.
            if (fname.indexOf(postfix) == -1)
                fname = fname + postfix;
            
        }

        
        //Make sure we have exactly one of the datasource and table name.
        if (ds && table) {
            sysout.println("Please provide only one source (datasource or table name).");
            System.exit(1);
        } else if (!ds && !table) {
            sysout.println("Please provide a source (datasource or table name).");
            System.exit(1);
        }
                

        try {
            
            //Create a PrintWriter based on the specified file, if there is one.
            PrintWriter out;
            if (fname != null)
                out = new PrintWriter(new FileOutputStream(fname));
            else 
                out = new PrintWriter(System.out);
            
            // The TABLE and DATASOURCE request types both read from the one source name chosen
            // here.
            processDataExportRequest(ds ? DATASOURCE : TABLE, 
                                js ? JS_LITERAL : CSV, 
                                (ds ? datasource : table_name),
                                columns,
                                order,
                                out);
            
            // The writer is flushed but not closed.
            out.flush();

        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Prints the command-line usage and notes.
     * 
     * @param usage
     * @param options
     */
    public static void outputHelp(String usage, Options options) {

        HelpFormatter h = new HelpFormatter();
        
        h.printHelp(usage, "", options,
                "\nNotes:\n"+
                "If an output-file is not specified, output goes to stdout. "+ 
                "If the output file does not end with .csv (or .js, for JS literal format " +
                "output), the appropriate extension will be appended to the file name. " +
                "If no columns are specified, all columns will be output."); 
    }


    
    /**
     * Processes a request for data output based on the parameters 
     * passed by the caller.  The parameters may be constructed by the
     * calling code or the command-line interface.
     * 
     * @param requestType one of DataExport.DATASOURCE or DataExport.TABLE.
     * @param outputType the format in which the data should be written out,
     *                   either DataExport.CSV or DataExport.JS_LITERAL.
     * @param dataSource the name of a datasource or table from which data
     *                   will be read.  For requestType TABLE, this is the
     *                   name of a table. For DATASOURCE, this is the name of
     *                   the datasource.
     * @param fieldItems a list of the fields, in Javascript, either as
     *                   a List or a Map of names and headings. For Lists,
     *                   the headings and field names are the same, as the field
     *                   names provide the important reference. For Maps,
     *                   the keys are the field names and the values are the
     *                   headings to be printed.
     * @param orderItems a list of fields to order
     * @param out the Writer to which output will be written.
     */
    public static void processDataExportRequest(int requestType, 
            int outputType, 
            String dataSource, 
            String fieldItems,
            String orderItems,
            Writer out) throws Exception {

        // Only the format is set here, so the default database is used.
        DataExport dataExport = new DataExport(outputType);
        Object fields = null;

        // The columns text is a JS literal. An array is read as a List and an object as a Map.
        if (fieldItems != null) {
            fields = jsTrans.fromJS(fieldItems);                   
        }

        if (orderItems != null) {
            // The order text must evaluate to a JS array, or this cast throws.
            List order = (List)jsTrans.fromJS(orderItems);
            dataExport.setOrder(order);
        }

        // If fields is neither null, a List nor a Map, no branch matches and nothing is written.
        if (requestType == DATASOURCE) {
         
            if (fields == null) 
                dataExport.exportDataSourceData(dataSource, out);
            else if (fields instanceof List) 
                dataExport.exportDataSourceData(dataSource, (List)fields, out);
            else if (fields instanceof Map)
                dataExport.exportDataSourceData(dataSource, (Map)fields, out);
            
        } else if (requestType == TABLE) {

            if (fields == null) 
                dataExport.exportTable(dataSource, out);
            else if (fields instanceof List) 
                dataExport.exportTable(dataSource, (List)fields, out);
            else if (fields instanceof Map)
                dataExport.exportTable(dataSource, (Map)fields, out);
            
        } else {
            
            throw new Exception("Invalid input type: " + String.valueOf(requestType));

        }
    }   
}
