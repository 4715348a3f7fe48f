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

public class DataExport extends com.belvenix.rpc.DataExport {

    private static PrintStream sysout = System.out , syserr = System.err;
    private static String defaultDatabase;
    private String db = defaultDatabase;
    private static Logger log;
    protected static JSTranslater jsTrans;

    public final static int DATASOURCE = 1;
    public final static int TABLE = 2;

    public final static int CSV = 1;
    public final static int JS_LITERAL = 2;
    public final static int XML = 3;

    // Default output
    public final static int DEFAULT_OUTPUT = CSV;

    static Class dataExportClass;

    static {
        Class c = dataExportClass;
        if (c == null) {
            c = classForName("[Lcom.belvenix.tools.DataExport;", false);
            dataExportClass = c;
        }
        log = new Logger(c.getName());
        jsTrans = new JSTranslater();
        defaultDatabase = config.getString("sql.defaultDatabase");
        if (defaultDatabase == null) {
            log.error("sql.defaultDatabase not defined in config file!");
        }
    }

    public void setDatabase(String database) {
        db = database;
    }

    public void setOutputType(int output) {
        outputType = output;
    }

    public void setOrder(List order) {
        this.order = order;
    }

    public void setOrder(String [] order) {
        this.order = DataTools.arrayToList(order);
    }

    public String exportDataSourceData(String sourceName)
        throws Exception
    {
        return exportDataSourceData(sourceName, (Map)null);
    }

    public String exportDataSourceData(String sourceName, List columns)
        throws Exception
    {
        return exportDataSourceData(sourceName, DataTools.identityMap(columns));
    }

    public String exportDataSourceData(String sourceName, Map columnRemap)
        throws Exception
    {
        StringWriter out = new StringWriter();
        exportDataSourceData(sourceName, columnRemap, out);
        return out.toString();
    }
        
    public void exportDataSourceData(String sourceName, Writer out)
        throws Exception
    {
        exportDataSourceData(sourceName, (Map)null, out);
    }

    public void exportDataSourceData(String sourceName, List columns, Writer out)
        throws Exception
    {
        exportDataSourceData(sourceName, DataTools.identityMap(columns), out);
    }

    public void exportDataSourceData(String dsName, Map columnRemap, Writer out)
        throws Exception
    {
        SQLDataSource ds = null;
        try {
            ds = (SQLDataSource)DataSourceManager.getDataSource(dsName);
        }
        catch (Exception e) {
            throw new Exception("Problem instantiating datasource: " + dsName +
                                '\n' + e.toString());
        }

        if (ds == null) {
            throw new Exception("Failed to create datasource for: "+dsName);
        }
        
        try {            
            List rows = ds.select(null);
            if (columnRemap == null) {
                exportResultSet(rows, ds.getFieldNames(), out);
            } else {
                exportResultSet(rows, columnRemap, out);
            }
        } finally {
            DataSourceManager.freeDataSource(ds);
        }                
    }

    public void exportTable(String tableName, Writer out)
        throws Exception
    {
        exportTable(tableName, (Map)null, out);
    }

    public void exportTable(String tableName, List columns, Writer out)
        throws Exception
    {
        exportTable(tableName, DataTools.identityMap(columns), out);
    }

    public void exportTable(String tableName, Map columnRemap, Writer out)
        throws Exception
    {
        Connection conn = SQLConnectionManager.getConnection(db);
        Statement statement = null;

        try {
            if (!isKnownTable(conn, tableName)) {
                throw new Exception("Unknown table: " + tableName);
            }
            statement = conn.createStatement();
            ResultSet rs = statement.executeQuery("SELECT * FROM " + tableName);

            exportResultSet(rs, columnRemap, out);
        } finally {
            if (statement != null) statement.close();
            SQLConnectionManager.free(conn);
        }
    }
                                
    private static boolean isKnownTable(Connection conn, String tableName)
        throws SQLException
    {
        if (tableName == null) return false;
        ResultSet tables = conn.getMetaData().getTables(null, null, "%", null);
        try {
            while (tables.next()) {
                String name = tables.getString("TABLE_NAME");
                if (name == null) continue;
                String schema = tables.getString("TABLE_SCHEM");
                String catalog = tables.getString("TABLE_CAT");
                if (tableName.equalsIgnoreCase(name)
                    || (schema != null && tableName.equalsIgnoreCase(schema + "." + name))
                    || (catalog != null && tableName.equalsIgnoreCase(catalog + "." + name))
                    || (catalog != null && schema != null
                        && tableName.equalsIgnoreCase(catalog + "." + schema + "." + name))) {
                    return true;
                }
            }
        } finally {
            tables.close();
        }
        return false;
    }

    public void exportResultSet(ResultSet rs, Writer out)
        throws Exception
    {
        exportResultSet(rs, (Map)null, out);
    }

    public void exportResultSet(ResultSet rs, List columns, Writer out)
        throws Exception
    {
        exportResultSet(rs, DataTools.identityMap(columns), out);
    }

    public void exportResultSet(ResultSet rs, Map columnRemap, Writer out)
        throws Exception
    {
        List rsList = new ArrayList();
        List columnNames = new ArrayList();

        if (rs == null) throw new Exception("Null result set");

        if (columnRemap == null) {
            columnRemap = new HashMap();
            ResultSetMetaData header = rs.getMetaData();
            int columns = header.getColumnCount();
            for (int i=1; i <= columns; i++) {
                String column = header.getColumnName(i);
                columnRemap.put(column, column);
            }
        }

        rsList = SQLTransform.toListOfMaps(rs);
        exportResultSet(rsList, columnRemap, out);
    }
    
    public static void processDataExportRequest(int inputType, int outputType,
                                                String source, String columns,
                                                String columnOrder, Writer out)
        throws Exception
    {
        DataExport de = new DataExport(outputType);

        Object fields = null;
        if (columns != null) {
            fields = jsTrans.fromJS(columns);
        }

        if (columnOrder != null) {
            de.setOrder((List)jsTrans.fromJS(columnOrder));
        }
        
        if (inputType == DATASOURCE) {
            if (fields == null) {
                de.exportDataSourceData(source, out);
            } else if (fields instanceof List) {
                de.exportDataSourceData(source, (List)fields, out);
            } else if (fields instanceof Map) {
                de.exportDataSourceData(source, (Map)fields, out);
            }
        } else if (inputType == TABLE) {
            if (fields == null) {
                de.exportTable(source, out);
            } else if (fields instanceof List) {
                de.exportTable(source, (List)fields, out);
            } else if (fields instanceof Map) {
                de.exportTable(source, (Map)fields, out);
            }
        } else {
            throw new Exception("Invalid input type: " + String.valueOf(inputType));
        }                                    
    }
    
    public static void main(String [] args) {

        CommandLineParser parser = new PosixParser();
        String cmdLineSyntax = "dataExport [options] [output file]";
        Options options = new Options();
        options.addOption("h", "help", false, "Display this help message");
        options.addOption("j", "jsInput", false,
                          "Specifies that the output format is a Javascript literal.  (Default format is comma-separated values).");
        options.addOption("o", "order", true,
                          "Specify the column output order as a Javascript literal (Array).");

        OptionBuilder.withLongOpt("datasource");
        OptionBuilder.withDescription("Export data from the table associated with this datasource");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("datasourceName");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('d'));

        OptionBuilder.withLongOpt("table");
        OptionBuilder.withDescription("Export data from this table");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("tableName");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('t'));
        
        OptionBuilder.withLongOpt("columns");
        OptionBuilder.withDescription("Specify the fields to be included in the output as a JS literal.  Provide either a list of the field names or a map of the field names to the column headers that will appear in the output");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("columns");
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('c'));
        
        if (args.length == 0) {

            outputHelp(cmdLineSyntax, options);
            System.exit(0);
        }

        String userColumns = null;
        String columnOrder = null;
        boolean datasource = false;
        boolean table = false;
        boolean JSLiteral = false;
        String source = null;
        CommandLine line = null;

        try {

            line = parser.parse(options, args);

            if (line.hasOption("c")) {
                userColumns = line.getOptionValue("c");            
            }

            if (line.hasOption("o")) {
                columnOrder = line.getOptionValue("o");
            }

            if (line.hasOption("d")) {
                datasource = true;
                source = line.getOptionValue("d");
            }

            if (line.hasOption("h")) {
                outputHelp(cmdLineSyntax, options);
                System.exit(0);
            }

            if (line.hasOption("j")) {
                JSLiteral = true;
            }

            if (line.hasOption("t")) {
                table = true;
                source = line.getOptionValue("t");
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        String outFile = null;
        String extension = JSLiteral ? ".js" : ".csv";
        List fileList = line.getArgList();
        Iterator i = fileList.iterator();

        while (i.hasNext()) {

            int index;

            outFile = (String)i.next();
            index = outFile.indexOf(extension);
            
            if (index == -1) {
                outFile = outFile + extension;
            }            
        }

        if (datasource == true && table == true) {
            sysout.println("Please provide only one source (datasource or table name).");
            System.exit(1);
        } else if (datasource == false && table == false) {
            sysout.println("Please provide a source (datasource or table name).");
            System.exit(1);
        }

        try {
            PrintWriter out;

            if (outFile != null) {
            
                out = new PrintWriter(new FileOutputStream(outFile));
            } else {
                out = new PrintWriter(System.out);
            }

            processDataExportRequest(table == true ? TABLE : DATASOURCE, 
                                     JSLiteral == true ? JS_LITERAL : CSV,
                                     source, userColumns, columnOrder, out);
            
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        return;
    }

    public static void outputHelp(String cmdLineSyntax, Options options) {

        HelpFormatter formatter = new HelpFormatter();
        
        formatter.printHelp(cmdLineSyntax, "", options, 
                            "\nNotes:\nIf an output-file is not specified, output " +
                            "goes to stdout. If the output file does not end with " + 
                            ".csv (or .js, for JS literal format output), the " + 
                            "appropriate extension will be appended to the file " + 
                            "name. If no columns are specified, all columns will be " + 
                            "output.");       
    }

    static Class classForName(String s, boolean flag) {
        try {
            Class c = Class.forName(s);
            if (!flag) c = c.getComponentType();
            return c;
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }

    public DataExport() {
        outputType = DEFAULT_OUTPUT;
    }

    public DataExport(int output) {
        outputType = output;
    }

    public DataExport(int output, String database) {
        outputType = output;
        db = database;
    }
}
