package com.belvenix.datasource;

import com.belvenix.base.Const;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All data-centric server responses, whether fetch, add, remove, update, or a 
 * pass-through to a server method, are represented internally as DSResponse
 * objects.
 * <P>
 * @see DSRequest
 */
public class DSResponse {

    /**
     * Shared by every instance; the data setters log at info level and the record getters warn
     * through it.
     */
    private static Logger log = new Logger(DSResponse.class.getName());

    // Request status codes
    /** Success status code */
    public static final int STATUS_SUCCESS = RPCResponse.STATUS_SUCCESS;
    /** Failure status code */
    public static final int STATUS_FAILURE = RPCResponse.STATUS_FAILURE;
    /** Login incorrect status code */
    public static final int STATUS_LOGIN_INCORRECT = -5;
    /** Max login attempts exceeded status code */
    public static final int STATUS_MAX_LOGIN_ATTEMPTS_EXCEEDED = -6;
    /** Login required status code */
    public static final int STATUS_LOGIN_REQUIRED = -7;
    /** Login success status code */
    public static final int STATUS_LOGIN_SUCCESS = -8;
    /** Validation error status code */
    public static final int STATUS_VALIDATION_ERROR = Const.VALIDATION_ERROR;

    // The status code for this response
    private int status;

    // holds parameters like startRow, endRow, totalRows, errors, status, data, etc. 
    protected Map responseData;

    private DataSource dataSource;

    // it's a Boolean so 3 states are possible.
    public Boolean dropExtraFields;		

    // The number of rows affected by the request
    long affectedRows;

    /** Get the value of a property */
    public Object getParameter(Object parameter) {
        return responseData.get(parameter);
    }

    /** Set the value of a property */
    public void setParameter(Object parameter, Object value) {
        // A null key is ignored, and a null value removes the key instead of storing null, so
        // getParameter returns null both for a missing key and for a key set to null.
        if (parameter != null) {
            if (value != null) {
                responseData.put(parameter, value);
            } else {
                responseData.remove(parameter);
            }
        }
    }

    public void setProperty(String parameter, Object value) {
        setParameter(parameter, value);
    }

    /** Returns the number of affected rows */
    public long getAffectedRows() {
        return affectedRows;
    }

    /** Sets the number of affected rows */
    public void setAffectedRows(long affectedRows) {
        this.affectedRows = affectedRows;
    }

    /** Get the invalidateCache return value */
    public boolean getInvalidateCache() {
        // Relies on the constructor having stored a Boolean under "invalidateCache"; a non-Boolean
        // value put there through setParameter throws ClassCastException.
        return ((Boolean) responseData.get("invalidateCache")).booleanValue();
    }

    /** Sets to invalidate the client-side cache for this request */
    public void setInvalidateCache(boolean invalidateCache) {
        responseData.put("invalidateCache", new Boolean(invalidateCache));
    }

    //////////////////////////////////////////////////////////////////////
    // Methods for retrieving data (a List of Maps, Maps by
    // themselves, or non-hashable data/scalars
    /////////////////////////////////////////////////////////////////////

    /** "data" may be a Map, a List of Maps, or non-map data/scalar */
    public void setData(Object results) {

        // Stored before logging, so a null result removes "data" and nothing is logged.
        setParameter("data", results);

        if (results instanceof List) {
            long rowCount = ((List) results).size();
            log.info("DSResponse: List with " + rowCount + " items");
        } else if (results instanceof Map) {
            long rowCount = ((Map) results).size();
            log.info("DSResponse: Map with " + rowCount + " keys");
        }
    }

    /** Return a List for a "data" of Lists-of-Maps response. */
    public List getDataList() {
        Object theData = getData();

        if (theData instanceof List) {
            return (List) theData;
        } else {
            return null;
        }
    }

    /** Return the first Map of a "data" List, or null if "data" is not a
     non-empty List */

    public Map getDataMap() {
        // Only a List holding a Map at index 0 gives a map; a Map stored directly as "data" makes
        // this return null, and a non-Map first element throws ClassCastException.
        List theData = getDataList();
        if (theData == null || theData.isEmpty()) {
            return null;
        }

        Map dMap = (Map) theData.get(0);
        return dMap;
    }

    /** Return the "data" Object directly - this might be any scalar or pojo. */
    public Object getData() {
        return getParameter("data");
    }

    /** Supports retrieving a single field value from the DSResponse "data". */
    public Object getDataField(String fieldName) {

        Map dMap = getDataMap();
        if (dMap == null) {
            return null;
        }

        Object fieldVal = dMap.get(fieldName);
        return fieldVal;
    }



    //////////////////////////////////////////////////////////////////////
    // Methods for counting startRows, endRows, and totalRows for fetch
    /////////////////////////////////////////////////////////////////////
    /** The starting row number from the result set */
    public long getStartRow() {
        Object startRow = responseData.get("startRow");
        if (startRow == null) {
            return -1;
        }
        // Goes through toString so that a Long or a numeric String set through setParameter both
        // parse; a non-numeric value throws NumberFormatException.
        return Long.parseLong(startRow.toString());
    }

    /** Sets starting row number from the result set */
    public void setStartRow(long startRow) {
        responseData.put("startRow", new Long(startRow));
    }

    /**
     * Returns -1 when no end row has been set.
     */
    public long getEndRow() {
        Object endRow = responseData.get("endRow");
        if (endRow == null) {
            return -1;
        }
        return Long.parseLong(endRow.toString());
    }

    /** Sets ending row number */
    public void setEndRow(long endRow) {
        responseData.put("endRow", new Long(endRow));

        // when setting endRow, clamp startRow if needed.
        long startRow = getStartRow();
        if (startRow > endRow) {
            setStartRow(Math.max(0, Math.min(startRow, endRow)));
        }
    }
    /** The total number of rows found for an unbounded result set */
    public long getTotalRows() {
        Object totalRows = responseData.get("totalRows");
        if (totalRows == null) {
            return -1;		// undetermined
        }
        return Long.parseLong(totalRows.toString());
    }

    /** Sets total number of rows found by a fetch request */
    public void setTotalRows(long totalRows) {
        responseData.put("totalRows", new Long(totalRows));
    }

    /** Returns status code for this response */
    public int getStatus() {
        return status;
    }

    /** Returns true if this response is an error status code */
    public boolean statusIsError() {
        // Every negative code counts as an error, including STATUS_LOGIN_SUCCESS (-8), so this is
        // not the exact opposite of statusIsSuccess.
        if (status < 0) {
            return true;
        }
        return false;
    }

    /** Returns true if this response is a success status code */
    public boolean statusIsSuccess() {
        if (status == STATUS_SUCCESS) {
            return true;
        }
        return false;
    }

    /** Set the status code for this response */
    public void setStatus(int status) {
        this.status = status;
    }

    /** Mark this response as successful */
    public void setSuccess() {
        setStatus(STATUS_SUCCESS);
    }

    /** Mark this response as failed */
    public void setFailure() {
        setStatus(STATUS_FAILURE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods to retrieve data and metadata from the response
    ///////////////////////////////////////////////////////////////////////////

    public DataSource getDataSource() {
        return dataSource;
    }

    /** Sets datasource object for this response */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Get any errors from the response, or null if there were no errors.
     @return a List of error report objects
     */
    public List getErrors() {
        return errors;
    }

    /** Sets the list of errors and marks this response as a validation error.
     @param errors list of error objects
     */
    public void setErrors(List errors) {
        // The list is kept as given rather than copied, and replacing it also switches the status
        // to a validation error.
        this.errors = errors;
        setStatus(STATUS_VALIDATION_ERROR);
    }
    /** Get the first ErrorReport from the error list, or null if there
     were no errors 
     @return the first ErrorReport, or null
     */
    public ErrorReport getErrorReport() {
        if (errors != null && !errors.isEmpty()) {
            return (ErrorReport) errors.get(0);
        } else {
            return null;
        }
    }
    /** Add an error report to the list of error reports 
     @param errorReport ErrorReport object
     */
    public void addErrorReport(ErrorReport errorReport) {
        // With no list yet, setErrorReport creates an empty list and calls back here; by then
        // errors is non-null, so the report is added exactly once.
        if (errors == null) {
            setErrorReport(errorReport);
        } else {
            errors.add(errorReport);
        }
    }
    /** Reset any currently defined error reports with a single new errorReport 
     @param errorReport ErrorReport object
     */
    public void setErrorReport(ErrorReport errorReport) {
        // The list must be created before addErrorReport runs; otherwise addErrorReport would call
        // back into this method without end.
        errors = new ArrayList();
        addErrorReport(errorReport);
        setStatus(STATUS_VALIDATION_ERROR);
    }
    /**
     Adds a validation error to the existing set, if any. If no errors exist, will
     automatically call {@link #setErrorReport setErrorReport()}.
     @param fieldName The form field name you wish to associate the errors with
     @param errorMessage A {@link ErrorMessage} object
     */
    public void addError(String fieldName, ErrorMessage errorMessage) {
        // New messages always go into the first report, which is created only when no report
        // exists yet.
        ErrorReport errorReport = getErrorReport();
        if (errorReport == null) {
            errorReport = new ErrorReport();
            setErrorReport(errorReport);
        }
        errorReport.addError(fieldName, errorMessage);
        setStatus(STATUS_VALIDATION_ERROR);
    }
    /**
     Adds a validation error to the existing set, if any. If no errors exist, will
     automatically call {@link #setErrorReport setErrorReport()}.
     @param property form field name
     @param errorMessage text of error message
     */
    public void addError(String property, String errorMessage) {
        addError(property, new ErrorMessage(errorMessage));
    }

    public Map getJSResponse() {
        // Copied at call time, so errors added afterwards do not appear until this is called
        // again; a null list removes any earlier "errors" entry.
        setParameter("errors", errors);
        // Add the status code to the response
        setParameter("status", new Integer(getStatus()));
        return responseData;
    }

    private List errors;

    public DSResponse() {
        // init must run first because every following put writes to the map it creates.
        init();

        responseData.put("invalidateCache", new Boolean(false));
        responseData.put("isDSResponse", new Boolean(true));
        // default status when creating a new response
        setSuccess();
    }

    /**
     * Resets all instance state to defaults, including the connection-close flag declared later in
     * the class.
     */
    private final void init() {
        responseData = new HashMap();
        affectedRows = 0L;
        status = Const.UNSET;
        requestConnectionClose = false;
    }

    public DSResponse(int setStatus) {
        this();
        setStatus(setStatus);
    }

    /**
     * A null data argument leaves "data" unset, because setParameter drops null values.
     */
    public DSResponse(Object data) {
        this();
        this.setData(data);
    }

    public DSResponse(Object data, int setStatus) {
        this();
        this.setData(data);
        setStatus(setStatus);
    }

    public DSResponse(DataSource dataSource) {
        this();
        setDataSource(dataSource);
    }

    public DSResponse(DataSource dataSource, int setStatus) {
        this();
        setDataSource(dataSource);
        setStatus(setStatus);
    }

    public DSResponse(DataSource dataSource, Object data) {
        this();
        setDataSource(dataSource);
        setData(data);
    }

    public DSResponse(DataSource dataSource, Object data, int setStatus) {
        this();
        setDataSource(dataSource);
        setData(data);
        setStatus(setStatus);
    }    

    /** Get the number of rows for this DSResponse: the number of rows in the
     "data" List if "data" is a List, otherwise the affectedRows setting.
    */
    public long getRowCount() {
        // Only a List is counted; a single Map or a scalar falls back to affectedRows, which stays
        // 0 unless set.
        Object data = getData();
        if (data instanceof List) {
            return ((List) data).size();
        } else {
            return affectedRows;
        }
    }

    private boolean requestConnectionClose;

    /** Requests that the connection used for this response be closed. */
    public void requestConnectionClose() {
        this.requestConnectionClose = true;
    }   

    /** Should we force a connection close? */
    public boolean wantsConnectionClosed() {
        return this.requestConnectionClose;
    }	

    /** Return the properties of the first object of the data, as a Map */
    public Map getRecord() {
        if (getDataSource() == null) {
            log.warn("Attempted to call getRecord() on a DSResponse with null DataSource");
            return null;
        }

        Object data = getData();
        if (data instanceof List) {
            // An empty List has no first record.
            if (((List) data).isEmpty()) return null;
            data = ((List) data).get(0);
        }

        Map result = getDataSource().getProperties(data);
        return result;
    }

    /** Return a List of Maps from the Data collection */
    public List getRecords() {
        if (getDataSource() == null) {
            log.warn("Attempted to call getRecord() on a DSResponse with null DataSource");
            return null;
        }

        List result = new ArrayList();

        Object data = getData();
        List objects;
        // A non-List value, null included, is wrapped as a single row, so the result always has at
        // least one entry.
        if (!(data instanceof List)) {
            objects = new ArrayList();
            objects.add(data);
        } else {
            objects = (List) data;
        }

        Iterator i = objects.iterator();
        while (i.hasNext()) {
            Object object = i.next();
            result.add(getDataSource().getProperties(object));
        }

        return result;
    }

    /** Gets the specified field value from the first Map in the Data collection */
    public Object getFieldValue(String fieldName) {
        Map rec = getRecord();
        // Throws NullPointerException when getRecord returns null, which happens when no data
        // source is set.
        return rec.get(fieldName);
    }

    /** True if the database records selected during the fetch operation should
     be exported to the client. See also {@link com.belvenix.datasource.DSResponse#setExportResults setExportResults} */
    public boolean getExportResults() {
        // A missing value means false; a non-Boolean value throws ClassCastException.
        if (getParameter("exportResults") == null) {
            return false;
        }
        return ((Boolean) getParameter("exportResults")).booleanValue();
    }

    /** Set to <code>true</code> to export the results of a fetch operation to 
     the client. See also {@link com.belvenix.datasource.DSResponse#getExportResults getExportResults} */
    public void setExportResults(boolean exportResults) {
        setParameter("exportResults", new Boolean(exportResults));
    }    

    /** Format for export files. See also 
     {@link com.belvenix.datasource.DSResponse#setExportAs setExportAs}
    */
    public String getExportAs() {
        return (String) getParameter("exportAs");
    }

    /** Sets the export format for files exported 
     @param exportAs the format for export
     @see #getExportAs()
     
    */
    public void setExportAs(String exportAs) {
        setParameter("exportAs", exportAs);
    }    

    /** Filename (without extension) for exported files */
    public String getExportFilename() {
        return (String) getParameter("exportFilename");
    }

    /** Sets the filename of a file exported
     @param exportFilename the name of the exported file
     @see #getExportFilename()
     */
    public void setExportFilename(String exportFilename) {
        setParameter("exportFilename", exportFilename);
    }    

    /** How the exported data should be displayed. */
    public String getExportDisplay() {
        return (String) getParameter("exportDisplay");
    }

    /**  Sets the display format for files exported 
     @param exportDisplay display format for export
     @see #getExportDisplay()
     */
    public void setExportDisplay(String exportDisplay) {
        setParameter("exportDisplay", exportDisplay);
    }    

    /** Line break style for exports.
     @return the expected value for export line breaks
    */

    public String getLineBreakStyle() {
        return (String) getParameter("lineBreakStyle");
    }

    /**  Sets the line break style for files exported
     @param lineBreakStyle value for export line breaks
     @see #getLineBreakStyle()
   */
    public void setLineBreakStyle(String lineBreakStyle) {
        setParameter("lineBreakStyle", lineBreakStyle);
    }

    /** For exporting a fetch: the list of fields that 
     * should be exported for each record found by the query.
     */
    public List getExportFields() {
        return (List) getParameter("exportFields");
    }
    /**  Sets the fields that should be exported for each record found by the query.
     @param exportFields the fields that should be exported for each record
     @see #getExportFields()
    */
    public void setExportFields(List exportFields) {
        setParameter("exportFields", exportFields);
    }

}
