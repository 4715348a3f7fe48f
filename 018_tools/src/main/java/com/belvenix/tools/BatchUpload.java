package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles a batch file upload, including validating each record and reporting results
 */
public class BatchUpload extends Base {
    private static Logger log = new Logger(BatchUpload.class.getName());

public DSResponse batchUpload (DSRequest req) throws Exception {
    // get the DataSource specified on the request
    DataSource ds = DataSource.forName((String)req.getValues().get("dsName"));

    // detect if any fields have "uploadFieldName"
    boolean useUploadFieldNames = false;
    List fields = ds.getFieldNames();
    for (int i = 0; i < fields.size(); i ++) {
        DSField field = ds.getField((String)fields.get(i));
        if (field.get("uploadFieldName") != null) {
            useUploadFieldNames = true;
            break;
        }
    }

    Map uploadFieldMap = null;
    // The map is built only when at least one field has an uploadFieldName. Otherwise the importer
    // receives null.
    if (useUploadFieldNames) {
        // build a fieldMap that maps from uploadFieldNames and titles to fieldNames
        uploadFieldMap = new HashMap();
        for (int i = 0; i < fields.size(); i++) {
            DSField field = ds.getField((String)fields.get(i));
            if (field.get("uploadFieldName") != null) {
                // A field's uploadFieldName takes the place of its own name as a column header.
                uploadFieldMap.put(field.get("uploadFieldName"), fields.get(i));
            } else {
                uploadFieldMap.put(fields.get(i), fields.get(i));
            }
            String titleSelector = (String)field.get("title");
            // A title is mapped only if no field name already mapped equals that title. For
            // example, field custId with title "Customer" and uploadFieldName "CUST_NO" gives
            // CUST_NO→custId and Customer→custId.
            if (titleSelector != null && !uploadFieldMap.containsValue(titleSelector)) {
                uploadFieldMap.put(titleSelector, fields.get(i));
            }
        }
    }

    // dereference the uploaded file, and import it to a list of maps
    Map result = new HashMap();
    InputStream file = req.getUploadedFile("file").getInputStream();
    DataImport importer = new DataImport();
    List rows = importer.importToRows(new InputStreamReader(file),uploadFieldMap);
    log.debug("Rows: " + DataTools.prettyPrint(rows));

    // for each row, validate and build an error report if necessary
    List errors = validateRows(rows,ds);

    
    // send the rows back to the browser so it can populate the screen
    result.put("gridRows", rows);
    // The errors key is present only when at least one row failed validation.
    if (errors.size() != 0) result.put("errors", errors);

    // return the rows and errors in the response
    DSResponse response = new DSResponse(ds);
    response.setData(result);
    return response;
}

private final List validateRows (List rows, DataSource ds) throws Exception {
    List fieldNames = ds.getFieldNames();
    List allErrors = new ArrayList();

    for (int i = 0; i < rows.size(); i += 1) {
        Map row = (Map)rows.get(i);

        // Only rows that return an ErrorReport get an entry, so the result may be shorter than the
        // row list.
        ErrorReport errors = ds.validate(row,true);
        // Just scoop field messages into maps.  The client will extract them
        // based on field name.
        if (errors != null) {
            Map errorMap = new HashMap();
            allErrors.add(errorMap);

            Map errorMessages = new HashMap();
            errorMap.put("errors", errorMessages);
            // rowNum is the zero-based index of the row in the imported rows list.
            errorMap.put("rowNum", new Integer(i));

            for (int j=0; j < fieldNames.size(); j++) {
                String fieldName = (String)fieldNames.get(j);
                List fieldErrors = errors.getErrors(fieldName);
                // Fields with no errors are left out of errorMessages.
                if (fieldErrors != null && fieldErrors.size() > 0) {
                    // collect all error messages for this field
                    List fieldMessages = new ArrayList();
                    for (int k=0; k < fieldErrors.size(); k++) {
                        Map fieldError = (Map)fieldErrors.get(k);
                        fieldMessages.add(fieldError.get("errorMessage"));
                    }
                    errorMessages.put(fieldName, fieldMessages);
                }
            }
        }
    }
    return allErrors;
}
}
