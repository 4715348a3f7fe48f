package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.servlet.ISCFileItem;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BatchUpload extends Base {

private static Logger log = new Logger(BatchUpload.class.getName());

public BatchUpload() {
}

public DSResponse batchUpload(DSRequest dsRequest) throws Exception {
    // Get the data source name from the request.  
    String dsName = (String)dsRequest.getValues().get("dsName");
    DataSource ds = DataSource.forName(dsName);

    Map columnMap = null;
    
    // if any fields have uploadFieldName specified, 
    // build columnMap
    boolean buildMap = false;
    for (Iterator it = ds.getFieldNames().iterator(); it.hasNext();) {
        String fieldName = (String)it.next();
        DSField field = ds.getField(fieldName);
        if (field.get("uploadFieldName") != null) {
            buildMap = true;
            break;
        }
    }
    // When no field declares uploadFieldName, columnMap stays null and DataImport gets no column
    // mapping.
    if (buildMap) {
        columnMap = new HashMap();
        for (Iterator it = ds.getFieldNames().iterator(); it.hasNext();) {
            String fieldName = (String)it.next();
            DSField field = ds.getField(fieldName);
            if (field.get("uploadFieldName") != null) {
                // Keys are uploaded column headers and values are field names. A field without
                // uploadFieldName is matched by its own name.
                columnMap.put(field.get("uploadFieldName"), fieldName);
            } else {
                columnMap.put(fieldName,fieldName);
            }

            // also put in the title, if one is defined, as a valid
            // alias
            String title = (String)field.get("title");
            // A title is skipped when it already equals a field name that some key maps to;
            // otherwise it may replace an earlier key with the same text.
            if (title != null && !columnMap.containsValue(title)) {
                columnMap.put(title,fieldName);
            }

        }
    }

    // Map object to hold the output data from this function
    Map data = new HashMap();

    // Extract the uploaded file from the DSRequest.
    
    ISCFileItem file = dsRequest.getUploadedFile("file");
    InputStream is = file.getInputStream();
    
    // import from whatever it is to rows, using the field names as
    // column names
    DataImport di = new DataImport();
    List rows = di.importToRows(new InputStreamReader(is),columnMap);
    log.debug("Rows: " + DataTools.prettyPrint(rows));
    // validate each record - build a list of any validation errors
    List errors = validateRows(rows,ds);

    // This constructs the return value by filling in the gridRows variable, used for filling
    // the client's data grid and the errors field, used for describing any errors that occurred
    // during validation    
    data.put("gridRows", rows);
    // The errors key is absent when every row validated.
    if (errors.size() != 0) {
        data.put("errors", errors);
    }
    
    // Send back the data object we have constructed.
    
    DSResponse dsResponse = new DSResponse(ds);
    dsResponse.setData(data);
    return dsResponse;
}

/**
 * Returns one entry per failing row, shaped as {rowNum, errors: {fieldName: [messages]}}; an empty
 * list means every row passed.
 */
private final List validateRows (List rows, DataSource ds) throws Exception {
    List fieldNames = ds.getFieldNames();
    List errors = new ArrayList();
    int rowNum = 0;
    for (Iterator rowIt = rows.iterator(); rowIt.hasNext();) {
        Map row = (Map)rowIt.next();
        ErrorReport er = ds.validate(row,true);
        // A null report means the row passed and adds no entry.
        if (er != null) {
            Map rowError = new HashMap();
            errors.add(rowError);
            Map errorObj = new HashMap();
            rowError.put("errors", errorObj);
            rowError.put("rowNum", new Integer(rowNum));
            for (Iterator fieldIt = fieldNames.iterator(); fieldIt.hasNext();) {
                String fieldName = (String)fieldIt.next();                
                List error = er.getErrors(fieldName);
                // Fields with no errors are left out of errorObj.
                if (error != null && error.size() > 0) {
                    List errorStrings = new ArrayList();
                    for (Iterator errorIt = error.iterator(); errorIt.hasNext();) {
                        Map m = (Map)errorIt.next();
                        errorStrings.add(m.get("errorMessage"));
                    }
                    errorObj.put( fieldName, errorStrings);
                }
            }
        }
        // Counted for every row, valid or not, so rowNum is the zero-based position of the same
        // row in gridRows.
        rowNum++;
    }
    return errors;
}

}
