package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import org.apache.oro.text.perl.Perl5Util;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An import facility that reads delimited text files (tab-delimited by default) into a List
 * of Maps, one per row, converting field values according to the types of the target
 * datasource's fields.
 * <p>
 * Columns for which no field type is present on the target datasource are logged and ignored.
 */
public class TabImport extends Base {

	/**
	 * Non-final and package-visible, so the streams main writes to can be replaced.
	 */
	private static Logger log = new Logger(TabImport.class.getName());
	static PrintStream out = System.out, err = System.err;

	// set up the Perl5Util for regex support.
	static Perl5Util perl = new Perl5Util();

	// Format string passed to SimpleDateFormat() for dates.
	final static String DATE_FORMAT = "yyyy-MM-dd";

	// Format string passed to SimpleDateFormat() for datetimes
	final static String DATETIME_FORMAT = "yyyy-MM-dd kk:mm:ss";

	/**
	 * Command-line entry: args[0] is the delimited file and args[1] the DataSource name. Any
	 * exception is printed and not rethrown.
	 */
	public static void main (String [] args)
	{
		try {
            if (args.length < 2) {
                err.println("Usage: tabDataFile dataSourceName");
                System.exit(1);
            }
            
			String fileName = args[0];
			String dataSourceName = args[1];

			DataSource ds = DataSource.forName(dataSourceName);

			// create an ISCFile object for this file
			ISCFile importFile = new ISCFile (fileName);

			// get back a List of Maps, one record per map
			List rows = rowsFromFile(importFile.getReader(), ds);

			// write this list as a JavaScript array.
			PrintWriter outWriter = new PrintWriter(TabImport.out);
			// The JavaScript variable is named after the DataSource; for example, "item" gives
			// "itemTestData".
			com.belvenix.js.JSTranslater.instance().toJSVariable(
				rows, dataSourceName + "TestData", outWriter
			);
			outWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Return a List of Maps representing the rows in a tab delimited file, fit to a
     * datasource.  Date and datetime fields are converted to a standard format prefixed
     * with a date marker.
     * <p>
     * 
     * @param importFile Reader to read text from.
     * @param ds
     *
     * @return List of maps representing tab delimited rows of data.
     *
     * @throws Exception
     */
	public static List rowsFromFile(Reader importFile, DataSource ds) throws Exception {
        // Tab is the default delimiter.
        return rowsFromFile(importFile, ds, "\t");
    }

    /**
     * Similar to {@link #rowsFromFile(Reader, DataSource)}, except take an additional
     * delimiter argument to use instead of "\t".
     * 
     * @param importFile text to parse.
     * @param ds
     * @param delimiter
     * @return List of maps representing delimited rows of data.
     * @throws Exception
     */
    public static List rowsFromFile(Reader importFile, DataSource ds, String delimiter) throws Exception {
        return rowsFromFile(importFile, ds, delimiter, null);
    }

    /**
     * Similar to {@link #rowsFromFile(Reader, DataSource, String)}, except take an additional
     * columnRemap argument to use in renaming columns from the import file.
     * @param importFile text to parse.
     * @param ds
     * @param delimiter
     * @param columnRemap
     * @return List of maps representing delimited rows of data.
     * @throws Exception
     */
    public static List rowsFromFile(Reader importFile, DataSource ds, String delimiter, Map columnRemap) throws Exception {
        // Columns without a typed field are dropped by default.
        return rowsFromFile(importFile, ds, delimiter, columnRemap, true);
    }

    /**
     * Similar to {@link #rowsFromFile(Reader, DataSource, String, Map)}, except take an
     * additional trimExtraFields argument to allow extra columns to be included in the
     * output.
     * @param input
     * @param ds
     * @param delimiter
     * @param columnRemap
     * @param trimExtraFields
     * @return List of maps representing delimited rows of data.
     * @throws Exception
     */
    public static List rowsFromFile(Reader input, DataSource ds, String delimiter, Map columnRemap, boolean trimExtraFields) throws Exception {

        // Wrapped so that readLine can split the input into lines; the first line must be the
        // header.
        BufferedReader importFile = new BufferedReader (input);

        // List of all parsed rows
        List rows = new ArrayList();

        // read the very 1st line of the file
        String columnsLine = importFile.readLine();

        // break this line up out of single string form
        List columns = new ArrayList();
		// The header is split with the delimiter used as the body of a Perl5 regex ("\t" gives
		// /\t/). Data lines are split by DataTools.simpleSplit instead.
		perl.split(columns, "/" + delimiter + "/", columnsLine);

		// a header line ending with a delimiter yields a trailing blank column name which
		// can't be looked up - exclude it to avoid spurious warnings.
		String lastColumn = (String) columns.get(columns.size() - 1);
		if (lastColumn.equals("")) columns.remove(lastColumn);

        log.debug("Columns in import data", columns);
        
        // To remap these columns, substitute new column names from columnRemap; columns
        // not in the map keep their original names.
        if (columnRemap != null) {
            // The remap keeps the order and count of columns, so column i still pairs with value i
            // on each data line.
            List oldColumns = columns;
            columns = new ArrayList();
            Iterator iterator = oldColumns.iterator();
            while (iterator.hasNext()) {
                String origColumnName = (String) iterator.next();
                String columnName = (String) columnRemap.get(origColumnName);
                if (columnName == null) columnName = origColumnName;
                columns.add(columnName);
            }
        }

        // warn about columns in the input file for which there's no corresponding DataSource
        // field / field.type, and ignore them.
        if (trimExtraFields) {
            for (int i = 0; i < columns.size(); i++) {
                String columnName = (String) columns.get(i);
                if (ds.getField(columnName) == null || ds.getField(columnName).getType() == null) {
                    log.warning("Column \"" + columnName + "\" present in import data but not in " +
                                "datasource \"" + ds.getName() + "\", ignoring");
                    // Blanked rather than removed, so positions stay aligned with data values;
                    // parseFields gives blank-named columns a null value.
                    columns.set(i, "");
                }
            }
        }

        log.debug("Columns after remap", columns);
        
        // read the file line by line and parse fields
        //----------------------------------------------------------------------------------------

        int lineNo = 0;         // used to report error line number
        String line = null;
        // lineNo counts data lines after the header, so 1 means the second line of the file. Blank
        // lines are counted too.
        while ((line = importFile.readLine()) != null) {

            lineNo++;

            // skip blank lines
            if (line.trim().length() == 0) continue;

            // turn a delimited list of elements into a java List so we can iterate over them
            List rawFieldValues = DataTools.simpleSplit(line, delimiter);

            // pad rawFields if fewer fields than there are columns
            if (rawFieldValues.size() < columns.size()) {
                // Pads short rows with "" so parseFields can index every column. Values beyond the
                // column count are never read.
                for (int i = rawFieldValues.size(); i < columns.size(); i++) rawFieldValues.add("");
            }

            List fieldValues = null;
            try {
                // A row that fails to parse, such as an unparseable date, is logged and skipped,
                // and the rest of the rows are still imported.
                fieldValues = parseFields(columns, rawFieldValues, ds);
            } catch (Exception e) {
                log.warning("Exception parsing line " + lineNo + " (datasource '" + ds.getName() + "')", e);
                continue;
            }
            
            // turn fields and columns into a map
            Map row = DataTools.mapFromLists(columns, fieldValues);

            // add the map to the ArrayList of all mapped rows
            rows.add(row);
        }

        // return assembled List of rows
        return rows;
    }

    /**
     * Returns one value per column name, in the same order. Blank names give null, and the other
     * values go through parseField.
     */
    public static List parseFields(List columnNames, List fields, DataSource ds) throws Exception {
        List outputFields = new ArrayList();
        String columnName, field;
        for (int i = 0; i < columnNames.size(); i++) {
            columnName = (String)columnNames.get(i);
            if (columnName.equals("")) {
                // - ignored columns (blank names) get a null value
                // - leave a key in place for these fields so that output list is same length
                //   as input list
                outputFields.add(null);
            } else {
                field = (String)fields.get(i);
                // trim leading and trailing quotes around field
                if (field.startsWith("\"")) field = field.substring(1);
                if (field.endsWith("\"")) field = field.substring(0, field.length() - 1);
                field = parseField(field, columnName, ds);
                outputFields.add(field);
            }
        }
        return outputFields;
    }

    /**
     * A column whose field has no type is treated as "text". Only date and datetime values are
     * reformatted.
     */
    public static String parseField(String field, String columnName, DataSource ds) throws Exception {

        String columnType = ds.getField(columnName) == null ? null : ds.getField(columnName).getType();
        if (columnType == null) columnType = "text";

        if (columnType.equals("date") || columnType.equals("datetime")) {
            field = parseDate(field, columnName, columnType, ds);
        } else if (columnName.equals("notes")) {
            // Applies only to a column named exactly "notes" whose type is neither date nor
            // datetime.
            field = perl.substitute("s'Entry made by'\\r\\rEntry made by'g", field);
            field = perl.substitute("s'\\\\r\\\\rEntry made by'Entry made by'", field);
        }

        return field;
    }

    /**
     * Converts input of the form MM/dd/yyyy (plus " kk:mm" for datetime) to yyyy-MM-dd (plus "
     * kk:mm:ss"), prefixed with "$$DATE$$:". An empty value is returned unchanged, without the
     * prefix.
     */
    public static String parseDate(String field, String columnName, String columnType, DataSource ds)
                                                                                    throws Exception {
        // skip "" fields
        if (field.equals("")) return field;

        SimpleDateFormat format;

        // input format: month/day/year, with 24 hour time for datetimes
        if (columnType.equals("date")) {
            format = new SimpleDateFormat("MM/dd/yyyy");
        } else {
            format = new SimpleDateFormat("MM/dd/yyyy kk:mm");
        }
        // prevent SimpleDateFormat from being pedantic - allow out-of-range values to roll
        // over
        format.setLenient(true);
        // With lenient parsing, out-of-range parts roll over; for example, month 13 becomes
        // January of the following year. Text that still can't be parsed throws ParseException.
        Date date = format.parse(field);

        // output format: year-month-day, with time in 24 hour format
        if (columnType.equals("date")) {
            // The input carries no seconds, so datetime output always ends in ":00".
            format = new SimpleDateFormat(DATE_FORMAT);
        } else {
            format = new SimpleDateFormat(DATETIME_FORMAT);
        }
        field = format.format(date);

        // - the "kk" hour pattern creates 24:xx rather than 00:xx when the time hour
        //   is 0
        int pos24;
        // For example, an input time of 00:15 formats as "24:15:00" and is rewritten to
        // "00:15:00".
        if ((pos24 = field.indexOf(" 24:")) != -1) {
            field = field.substring(0, pos24) + " 00:" + field.substring(pos24 + 4);
        }

        // add a special marker string to all dates, so "date" type fields can be recognized
        // as dates downstream
        field = "$$DATE$$:" + field;

        return field;
    }

}
