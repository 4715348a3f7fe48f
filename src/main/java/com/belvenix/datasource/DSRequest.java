package com.belvenix.datasource;

import com.belvenix.application.AppBase;
import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ISCFileItem;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Server-side representation of a request for a DataSource operation.  A DSRequest holds
 * the information needed to complete the request - operation type, criteria, field values,
 * sort and paging settings, operationId and export options.
 */

public class DSRequest {
    private static com.belvenix.log.Logger log = new com.belvenix.log.Logger(DSRequest.class.getName());
    private static com.belvenix.base.Config config = com.belvenix.base.Config.getGlobal();

    /**
     * Both constants are -1, the same value initDefaults uses for an unset endRow and batchSize.
     */
    public static final long FETCH_ALL = -1;
    public static final long ENDROW_UNSET = -1;

    /**
     * Returns a raw request parameter.
     *
     * @param key parameter name
     */
    public Object getParameter(Object key) {      
        return requestData.get(key);
    }

    /**
     * Sets a raw request parameter.
     *
     * @param key parameter name
     * @param value parameter value
     */
    public void setParameter(Object key, Object value) { 
        requestData.put(key, value);
    }

    /**
     * Returns whether this request has been passed through the DMI defined for this request's
     * data source and operation.
     *
     * @return true => the request has been through DMI
     */
    public boolean getBeenThroughDMI() {
        return beenThroughDMI;
    }

    /**
     * @param newValue true if the request has been through DMI
     */
    public void setBeenThroughDMI(boolean newValue) {
        beenThroughDMI = newValue;
    }

    /**
     * Returns whether this request has been passed through validation.
     *
     * @return true => the request has been through validation
     */
    public boolean getBeenThroughValidation() {
        return beenThroughValidation;
    }

    /**
     * @param newValue true => the request has been through validation
     */
    public void setBeenThroughValidation(boolean newValue) {
        beenThroughValidation = newValue;
    }

    /**
     * RequestContext passed into this call.  May be null when the DSRequest is
     * not a client-initiated request.
     *
     * @return the current requestContext
     */
    public RequestContext getRequestContext() {
        return context;
    }

    /**
     * Parse the files that were uploaded with this request into a list of ISCFileItem and
     * add the "_filename", "_filesize" and "_date_created" values for each binary field.
     * <p>
     * If the criteria carry a download_fieldname, the download field and file names are set too.
     *
     * @throws Exception if the DataSource or the uploaded files can't be read
     */
    public void parseUploadedFiles() throws Exception {
        // context must be non-null here, so this method only works on a request built with a
        // RequestContext.
        if (context.request.isMultipart()) {
            DataSource ds = DataSourceManager.getDataSource(getDataSourceName());
            List uploadedFiles = null;
            Map addFields = new HashMap();
            Map values = getValues();
            try {
                int maxSize = config.getInt("DSRequest.maxUploadFileSize", 0);
                for (Iterator i = values.keySet().iterator(); i.hasNext(); ) {
                    String fieldName = (String)i.next();
                    DSField field = ds.getField(fieldName);

                    if (field != null && field.isBinary()) {
                        // canonicalize the filename input value, then strip the path
                        // to determine a display fileName
                        
                        String filename = (String)values.get(fieldName);
                        filename = ISCFile.canonicalizePath(filename);
                        
                        String shortFilename = filename;
                        
                        // The display name is the text after the last '/', so "docs/a.pdf" gives
                        // "a.pdf", and a name with no '/' is kept whole.
                        if (shortFilename.indexOf("/") != -1) {
                            shortFilename = shortFilename.substring(shortFilename.lastIndexOf("/") + 1);
                        }

                        ISCFileItem file = null;
                        java.util.List errors = null;
                        
                        // for a single upload ("singleUpload" set on the URL), check the request's
                        // content length against the maximum size
                        if (context.request.getQueryParameter("singleUpload") != null) {
                            long fileSize = context.request.getContentLength();
                            if (maxSize > 0 && fileSize > maxSize) {
                                errors = new ArrayList();
                                
                                ErrorReport errorReport = new ErrorReport();
                                errors.add(errorReport);
                                
                                ErrorMessage errorMessage = new ErrorMessage("Size of '" + shortFilename + "' (" +
                                                                             DataTools.formatFileSize(fileSize) + 
                                                                             ") exceeded maximum allowed file size of " + 
                                                                             DataTools.formatFileSize(maxSize));
                                errorReport.addError(fieldName, errorMessage);
                            }
                        }
                        
                        // The errors list is passed along with the file, and execute() answers
                        // with an error response when any uploaded file carries errors.
                        file = context.request.getUploadedFile(fieldName, errors);
                        
                        if (file != null) {
                            if (uploadedFiles == null) {
                                uploadedFiles = new ArrayList();
                            }
                            uploadedFiles.add(file);
    
                            file.setFileName(filename);
                                    
                            // _filename holds the file name without its path
    
                            addFields.put(fieldName + "_filename", shortFilename);
                            file.setShortFileName(shortFilename);

                            //_filesize holds the actual file size.
    
                            long fileSize = file.getSize();
    
                            addFields.put(fieldName + "_filesize", new Long(fileSize));
    
                            //_date_created holds the time the upload was processed
    
                            addFields.put(fieldName + "_date_created", new java.util.Date());
                        }
                    }
                }

                setUploadedFiles(uploadedFiles);
                // The derived _filename, _filesize and _date_created entries are merged into the
                // current values, and the result replaces them.
                setValues(DataTools.mapMerge(addFields, values));
            }
            finally {
                // The DataSource is freed even when reading a file throws.
                DataSourceManager.free(ds);
            }
        }

        // This runs for multipart and plain requests alike, and download_filename is read only
        // when download_fieldname is present.
        Map criteria = getCriteria();
        if(criteria.get("download_fieldname") != null) {
            setDownloadFieldName((String)criteria.get("download_fieldname"));
            setDownloadFileName((String)criteria.get("download_filename"));
        }
    }

    /**
     * Returns the operation type for this request.
     *
     * @return String
     *
     */
    public String getOperationType() {
        return operationType;
    }

    /**
     * @param operationType the operation type
     */
    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    /**
     * Returns the developer-supplied source for this operation - could be a filename, or whatever other
     * identifier the developer has chosen.
     *
     * @return optional string identifying the source of the operation, may be null
     *
     */
    public String getOperationSource() {
        return (String)getParameter("operationSource");
    }

    /**
     * Returns the operation for this request.
     *
     * @return String
     *
     */
    public String getOperation() {
        return (String)getParameter("operation");
    }
    
    public String getOperationId() {
        // The operation ID and the "operation" parameter are the same value.
        return getOperation();
    }

    public void setOperationId(String operation) {
        setParameter("operation", operation);
    }
    
    /**
     * Returns the ID of the component that initiated this request - may be null if no componentId was specified.
     *
     * @return an ID for the component within the page that initiated this request
     *
     */
    public String getComponentId() {
        return (String)getParameter("componentId");
    }

    /**
     * @param componentId an ID for the component within the page that initiated this request
     */
    public void setComponentId(String componentId) {
        setParameter("componentId", componentId);
    }

    /**
     * Returns the criteria for this request.
     * <p>
     * If the request is an add, the set of criteria is the new set of data to be added, so
     * getCriteria falls back to {@link #getValues} if asked for on an add.
     * <p>
     * If the raw criteria is a List, the first entry is returned.
     *
     * @return a Map of criteria, may be null
     */
    public Map getCriteria() {
        // For an add the criteria are the values, while for fetch and remove getValues() reads the
        // criteria instead.
        if (DataSource.isAdd(getOperationType())) return getValues();

        Object criteria = getRawCriteria();
        if (criteria instanceof List) {
            List l = (List)criteria;
            // An empty list gives null, and a list of several maps gives the first one with a
            // warning.
            if (l.size() == 0) return null;
            if (l.size() == 1) return (Map)l.get(0);
            log.warning("getCriteria() called on dsRequest containing multiple where clauses, returning first in list.");
            return (Map)l.get(0);
        } else {
            return (Map)criteria;
        }
    }

    /**
     * Return the set of criteria sets supplied with this request
     *
     * @return List of Map
     */
    public List getCriteriaSets() {
        return DataTools.makeListIfSingle(getRawCriteria());
    }

    /**
     * @param criteria the criteria for this request
     */
    public void setCriteria(Object criteria) {
        requestData.put("criteria", criteria);
    }

    /**
     * Returns the raw criteria passed into this DSRequest - could be a list,
     * or a Map (containing the actual criteria).
     *
     * @return literal criteria
     */
    public Object getRawCriteria() {
        return requestData.get("criteria");
    }

    /**
     * Sets the list of uploaded files associated with this request.
     *
     * @param uploadedFiles the list of uploaded files associated with this request
     */
    public void setUploadedFiles(List uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
    }

    /**
     * Returns a descriptor object for a single uploaded file, as supplied by the underlying
     * request for the passed fieldname.
     *
     * @param fieldName the field uploaded
     *
     * @return the uploaded file for the specified field
     *
     */
    public ISCFileItem getUploadedFile(String fieldName)
        throws Exception
    {
        ISCFileItem fileItem = context.request.getUploadedFile(fieldName);
        return fileItem;
    }

    /**
     * Returns the list of files uploaded along with this request.
     *
     * @return list of ISCFileItem
     *
     */
    public List getUploadedFiles() {
        return uploadedFiles;
    }

    /**
     * Returns the list of uploaded files associated with this request, expressed as a list of
     * InputStreams.
     *
     * @return list of File InputStreams
     *
     */
    public List getUploadedFileStreams() {
        getUploadedFiles();
        // Null when no files were uploaded, and otherwise one stream for each file, in upload
        // order.
        if (uploadedFiles == null) {
            return null;
        }
        
        List uploadedFileStreams = new ArrayList();
        for (Iterator i = uploadedFiles.iterator(); i.hasNext(); ) {
            ISCFileItem file = (ISCFileItem)i.next();
            uploadedFileStreams.add(file.getInputStream());
        }

        return uploadedFileStreams;
    }

    /**
     * @param downloadFieldName the downloadFieldName
     */
    public void setDownloadFieldName(String downloadFieldName) {
        this.downloadFieldName = downloadFieldName;
    }

    /**
     * @return the downloadFieldName
     */
    public String getDownloadFieldName() {
        return downloadFieldName;
    }

    /**
     * @param downloadFileName the downloadFileName
     */
    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    /**
     * @return the downloadFileName
     */
    public String getDownloadFileName() {
        return downloadFileName;
    }


    /** 
     * Returns whether the request is a binary download request.
     *
     * @return boolean
     *
     */
    public boolean isDownload() {
        if (getDownloadFieldName() != null) {
            String opType = getOperationType();
            // A download needs both a download field name and a downloadFile or viewFile operation
            // type.
            if ("downloadFile".equals(opType) || "viewFile".equals(opType)) {
                return true;
            }
        }
        return false;
    }

    /** 
     * Returns whether the request is an export request.
     *
     * @return boolean
     *
     */
    public boolean isExport() {
        return getExportResults();
    }

    /**
     * Attempts to return field values for this request.  What this means varies depending on
     * the DataSource operation type -
     *
     * <p>
     * - for "fetch" and "remove" operations, the criteria will be used
     * <p>
     * - for all other operation types, the "values" property will be used
     *
     * @return a Map object containing fields for a single row
     *
     */
    public Map getValues() {
        if (DataSource.isFetch(getOperationType())) return getCriteria();
        if (DataSource.isRemove(getOperationType())) return getCriteria();
        Object values = getRawValues();
        if (values instanceof List) {
            List l = (List)values;
            if (l.size() == 0) return null;
            if (l.size() == 1) return (Map)l.get(0);
            log.warning("getValues() called on dsRequest containing multiple sets of values, returning first in list.");
            return (Map)l.get(0);
        } else {
            return (Map)values;
        }
    }

    /**
     * Return the set of values, or the criteria sets for fetch and remove operations.
     *
     * @return List of Map
     */
    public List getValueSets() {
        if (DataSource.isFetch(getOperationType())) return getCriteriaSets();
        if (DataSource.isRemove(getOperationType())) return getCriteriaSets();
        return DataTools.makeListIfSingle(getRawValues());
    }

    /**
     * Sets the field values for this request.
     *
     * @param values the field values for this request
     * @see #getValues()
     */
    public void setValues(Object values) {
        requestData.put("values", values);
    }

    /**
     * Returns the literal set of values passed to this request - may either be a List of
     * Maps (each containing a row) or a single Map
     *
     * @return Object
     *
     */
    public Object getRawValues() {
        return requestData.get("values");
    }

    /**
     * Get the old field values associated with this DSRequest
     *
     * @return Map containing old field values
     *
     */
    public Map getOldValues() {
        Object values = getRawOldValues();
        if (values instanceof List) {
            List l = (List)values;
            if (l.size() == 0) return null;
            if (l.size() == 1) return (Map)l.get(0);
            log.warning("getOldValues() called on dsRequest containing multiple sets of values, returning first in list.");
            return (Map)l.get(0);
        } else {
            return (Map)values;
        }
    }
    /**
     * Return the set of old values supplied with this request
     *
     * @return List of Map
     */
    public List getOldValueSets() {
        return DataTools.makeListIfSingle(getRawOldValues());
    }
    /**
     * Get old field values associated with this DSRequest.
     *
     * @return literal old values, may be a List or a Map
     *
     */
    public Object getRawOldValues() {
        return requestData.get("oldValues");
    }

    /* note that sortBy can be String or List */

    /**
     * Get the sort options supplied with this DSRequest.  May be a String, a List of Strings,
     * or null
     *
     * @return literal sort instructions
     *
     */
    public Object getRawSortBy() {
        return sortBy;
    }

    /**
     * Get the first field by which this request has been sorted.  See <code>getSortByFields</code> for
     * a multi-field aware equivalent.
     *
     * @return String field id (from sortBy property) by which this request has been
     *                   asked to be sorted
     *
     */
    public String getSortBy() {
        if (sortBy instanceof List) {
            List l = (List)sortBy;
            if (l.size() == 0) return null;
            if (l.size() == 1) return (String)l.get(0);
            log.warning("getSortBy() called on dsRequest containing multiple sortBy fields, returning first in list.");
            return (String)l.get(0);
        } else {
            return (String)sortBy;
        }
    }

    /**
     * Get the set of fields by which this request is asking to be sorted.
     *
     * @return List of field IDs (from sortBy property) by which this request has been
     *                   asked to be sorted
     *
     */
    public List getSortByFields() {
        return DataTools.makeListIfSingle(sortBy);
    }

    /**
     * Set the {@link #getSortBy sortBy} for this DSRequest.
     *
     * @param sortBy String or List of Strings to sort by
     *
     */
    public void setSortBy(Object sortBy) {
        this.sortBy = sortBy;
    }

    /** Whether this request is asking to fetch one page at a time.
     */
    public boolean isPaged() {
        boolean z = false;
        // Any value other than the defaults (batchSize -1, startRow 0, endRow -1) makes the
        // request paged, so startRow 0 with endRow 75 counts as paged.
        if (batchSize != -1 || startRow != 0 || endRow != -1) z = true;
        return z;
    }
    /**
     * @return the batchSize
     */
    public long getBatchSize() {
        return batchSize;
    }


    /**
     * @param batchSize the batchSize to set
     */
    public void setBatchSize(long batchSize) {
        this.batchSize = batchSize;
    }


    /**
     * @return the startRow
     */
    public long getStartRow() {
        return startRow;
    }


    /**
     * @param startRow the startRow to set
     */
    public void setStartRow(long startRow) {
        this.startRow = startRow;
    }


    /**
     * @return the endRow
     */
    public long getEndRow() {
        return endRow;
    }


    /**
     * @param endRow the endRow to set
     */
    public void setEndRow(long endRow) {
        this.endRow = endRow;
    }


    /**
     * Return the value of a given field found in this DSRequest object, looking first in
     * <code>getValues()</code> and then in <code>getCriteria()</code>.
     *
     * @param fieldName field id to look up
     *
     * @return object
     *
     */
    public Object getFieldValue(Object fieldName) {
        Map valueSet = getValues();
        // A value that is null in the values falls through to the criteria, and for fetch and
        // remove both lookups read the criteria.
        if (valueSet != null && valueSet.get(fieldName) != null) {
            return valueSet.get(fieldName);
        } else {
            Map criteria = getCriteria();
            if (criteria != null && criteria.get(fieldName) != null) {
                return criteria.get(fieldName);
            }
        }
        return null;
    }

    /**
     * Set the value of a given field found in this DSRequest object.
     *
     * @param fieldName field id to set
     * @param value value to set to field to, can be anything
     *
     */
    public void setFieldValue(Object fieldName, Object value) {
        // The value is written into the values map, or into the criteria when there are no values,
        // and nothing is stored when both are null; with several value sets only the first is
        // changed.
        Map valueSet = getValues();
        if (valueSet != null) {
            valueSet.put(fieldName, value);
        } else {
            Map criteria = getCriteria();
            if (criteria != null) {
                criteria.put(fieldName, value);
            }
        }
    }

    /**
     * @return the dataSourceName
     *
     */
    public String getDataSourceName() {
            return dataSourceName;
    }

    /**
     * Seldom used.  Changing the dataSourceName frees the DataSource currently held by this
     * DSRequest; the next call to {@link #getDataSource} looks up the new one.
     *
     * @param dataSourceName the dataSourceName to set
     *
     */
    public void setDataSourceName(String dataSourceName) {
            this.dataSourceName = dataSourceName;
            // The DataSource held for the old name is released, and getDataSource() loads the one
            // for the new name on its next call.
            DataSourceManager.free(this.ds);
            this.ds = null;
    }

    /**
     * Get the dataSource for this operation. If it isn't set - look for it.
     *
     * @return dataSource object.
     * @throws Exception
     *
     */
    public DataSource getDataSource()
        throws Exception
    {
        // Loaded lazily and kept until freeDataSource(), setDataSource() or setDataSourceName()
        // releases it.
        if (ds == null) {
            if (getDataSourceName() != null) {
                ds = DataSourceManager.getDataSource(getDataSourceName());
            }
        }

        return ds;
    }
    
    /**
     * Set the dataSource for this operation
     *
     * @param ds the dataSource to set
     *
     */
    public void setDataSource(DataSource ds) {
        if (this.ds != null) {
            DataSourceManager.freeDataSource(this.ds);
        }
        this.ds = ds;
    }

    /**
     * Validate this operation's inbound data, by calling into DataSource.validateDSRequest().
     *
     * @return Errors found
     * @throws Exception
     *
     */
    public ErrorReport validate()
        throws Exception
    {
        List l = DataSource.validateDSRequest(getDataSource(), this);
        // Only the first report of the list is returned.
        if (l != null) return (ErrorReport)l.get(0);
        return null;
    }

    /**
     * Run this operation in order to satisfy the request contained in this DSRequest, returning
     * the response from the DataSourceDMI handlers or the application.
     *
     * @return the response of the DSRequest created
     * @throws Exception
     */
    public DSResponse execute() throws Exception {
        // return an error response up-front if any uploaded file carries errors
        if (uploadedFiles != null) {
            config.getInt("DSRequest.maxUploadFileSize", 0);

            DSResponse dsResponse = null;
            // Every file is checked, and when several carry errors the response holds those of the
            // last one.
            for (Iterator i = uploadedFiles.iterator(); i.hasNext(); ) {
                ISCFileItem file = (ISCFileItem) i.next();
    
                List errors = file.getErrors();
                if (errors != null) {
                    // generate a response with the outgoing errors
                    dsResponse = new DSResponse(getDataSource());
                    dsResponse.setErrors(errors);
                    dsResponse.requestConnectionClose();
                }
            }
            if (dsResponse != null) return dsResponse;
        }
        
        // DataSourceDMI
        DSResponse dsResponse = null;
        // DMI runs at most once per request and only when an RPCManager is present, and internal
        // requests have none.
        if (!beenThroughDMI) {
            if (rpc != null) {
                // Earlier response values are applied to this request before DMI sees it.
                rpc.applyEarlierResponseValues(this);
                dsResponse = DataSourceDMI.execute(this, rpc, context);
            }
        }

        // fall back to the application's execute
        if (dsResponse == null) {
            // When DMI produced no response, or was skipped, the application handles the request.
            dsResponse = getApp().execute(this, context);
        }

        Map operationBinding = null;
        // This reads the field directly rather than calling getDataSource(), so the operation
        // binding is looked up only if something already loaded the DataSource for this request.
        if (ds != null) {
            operationBinding = ds.getOperationBinding(getOperationType(), getOperationId());
        }

        if (operationBinding != null) {
            if (operationBinding.containsKey("exportResults")) {
                //Set the exportResults
                String s = (String)operationBinding.get("exportResults");
                // Only the exact string "true" enables export, and any other string disables it.
                boolean b = s.equals("true") ? true : false;
                dsResponse.setExportResults(b);
            }
            if (operationBinding.containsKey("exportFilename")) {
                //Set the exportFilename
                dsResponse.setExportFilename((String)operationBinding.get("exportFilename"));
            }
            if (operationBinding.containsKey("exportAs")) {
                //Set the exportAs option
                dsResponse.setExportAs((String)operationBinding.get("exportAs"));
            }

            if (operationBinding.containsKey("lineBreakStyle")) {
                dsResponse.setLineBreakStyle((String)operationBinding.get("lineBreakStyle"));
            }

            if (operationBinding.containsKey("exportFields")) {
                Map map = (Map)operationBinding.get("exportFields");
                // Only the value under the first key of exportFields is used, and it is ignored
                // unless it is a List.
                Object value = map.get(map.keySet().toArray()[0]);
                if (value instanceof List) {
                    dsResponse.setExportFields((List)value);
                }
            }
        }

        // The DataSource is released after the operation binding has been read, and a later
        // getDataSource() call will look it up again.
        freeDataSource();

        return dsResponse;
    }

    /**
     * Context that can be used to pass various data (resolved property values) to templates.
     */
    Map templateContext;

    /**
     * Add another value to this DSRequest's templateContext
     *
     * @param name identifier for the value
     * @param value new value
     *
     */
    public void addToTemplateContext(String name, Object value) {
        templateContext.put(name, value);
    }

    /**
     * Get the templateContext for this DSRequest.
     *
     * @return Map of template values, keys are template property names, values
     *                  are values for the template property
     *
     */
    public Map getTemplateContext() {
        return templateContext;
    }

    public void finalize() throws Throwable {
        // Releases the DataSource on garbage collection for requests that were never executed.
        freeDataSource();
    }
    
    /**
     * Releases the DataSource held by this request, if any.
     */
    public void freeDataSource() {
        if (ds != null) {
            DataSourceManager.free(ds);
            ds = null;
        }
    }

    public String getAppID() {
        return (String)getParameter("appID");
    }

    public void setAppID(String appID) {
        setParameter("appID", appID);
        // The cached app is cleared so that getApp() looks up the app for the new ID.
        app = null;
    }

    public AppBase getApp()
        throws Exception
    {
        if (app == null) {
            app = AppBase.findByAppID(getAppID());
        }

        return app;
    }

    /** Whether the request indicates allowMultiUpdate behavior.
     */
    private boolean _allowMultiUpdate;

    /**
     * @param newValue whether multi-record updates are allowed
     */
    public void setAllowMultiUpdate(boolean newValue) {
        _allowMultiUpdate = newValue;
    }

    /**
     * @return whether multi-record updates are allowed
     */
    public boolean getAllowMultiUpdate() {
        return _allowMultiUpdate;
    }

    private Object constraints;

    /**
     * Get the constraints for this DSRequest.  Null when no constraints apply, otherwise
     * the collected List of constraints.
     *
     * @return constraints
     *
     */
    public Object constraints() {
        return constraints;
    }

    /**
     * Add a set of user constraints to this DSRequest.  May be a single value or a List;
     * a "*" entry clears all constraints.
     *
     * @param obj constraints to add
     *
     */
    public void addConstraints(Object obj) {
        if (obj == null) return;
        // A "*" entry sets the constraints back to null, so it clears only what came before, and a
        // later call starts a fresh list.
        if (constraints == null) constraints = new ArrayList();
        List newConstraints = DataTools.makeListIfSingle(obj);
        if (newConstraints.contains("*")) {
            constraints = null;
        } else {
            DataTools.addDisjunctionToSet((List)constraints, newConstraints);
        }
    }
    
    /**
     * The output fields for this request; null when all fields are output.
     */
    private List outputs;

    /**
     * Get all outputs of this DSRequest
     *
     * @return get all outputs that have been set
     *
     */
    public List outputs() {
        return outputs;
    }

    /**
     * Set the outputs for this DSRequest, replacing any existing ones.
     *
     * @param newOutputs set outgoing fields for this request
     *
     */
    public void setOutputs(List newOutputs) {
        this.outputs = newOutputs;
    }
  
    /**
     * Add output fields to this DSRequest; a "*" entry clears the outputs.
     *
     * @param obj a single output field or a List of them
     *
     */
    public void addOutputs(Object obj) {
        if (obj == null) return;
        if (outputs == null) outputs = new ArrayList();

        // A "*" entry behaves as it does for constraints: outputs return to null, meaning all
        // fields, and later calls start a new list.
        List addedOutputs = DataTools.makeListIfSingle(obj);
        if (addedOutputs.contains("*")) {
            outputs = null;
        } else {
            DataTools.addDisjunctionToSet(outputs, addedOutputs);
        }
    }

    /*
     * Operation config for this DSRequest: the server-side operation config merged with the
     * request's own operationConfig
     */
    private Map operationConfig;

    /**
     * Get the operationConfig for this DSRequest.
     *
     * @return operation configuration options
     *
     */
    public Map operationConfig() {
        return operationConfig;
    }

    /**
     * @param operationConfig operation configuration to use for this DSRequest
     */
    public void setOperationConfig(Map operationConfig) {
        this.operationConfig = operationConfig;
    }

    /**
     * Get the operationConfig for this DSRequest.
     *
     * @return operation configuration options
     *
     */
    public Map getOperationConfig() {
        return operationConfig;
    }

    /**
     * Get the value of a single operationProperty.
     *
     * @param property name of the property
     *
     * @return Object
     *
     */
    public Object getOperationProperty(String property) {
        if (operationConfig == null || property == null) return null;
        return operationConfig.get(property);
    }

    /**
     * Get an operationConfig property, and return defaultValue if it is null.
     *
     * @param property the property to lookup
     * @param defaultValue the default value to use if the property is null
     *
     * @return the original value if not null, otherwise the provided default
     *
     */
    public Object getOperationProperty(String property, Object defaultValue) {
        Object value = getOperationProperty(property);
        if (value != null) return value;
        return defaultValue;
    }

    /** 
     * Whether the request should forcibly invalidate associated caches.
     */
    private boolean forceInvalidateCache;

    /**
     * @return boolean
     */
    public boolean forceInvalidateCache() {
        return forceInvalidateCache;
    }

    /**
     * @param value whether caches should be forcibly invalidated
     */
    public void forceInvalidateCache(boolean value) {
        this.forceInvalidateCache = value;
    }


    /** Replaces the values of this DSRequest with validated values, keeping the original
     * values available through <code>getUnvalidatedValues()</code>.  Only the first call
     * has an effect; later calls log a warning.
     *
     * @param values new values for the DSRequest.
     *
     */
    public void setValidatedValues(Object values) {
        // The first raw values are kept, so getUnvalidatedValues() always returns what came in
        // before any validation.
        if (requestData.containsKey("_unvalidatedValues")) {
            log.warn("setValidatedValues called more than once for this DSRequest object");
            return;
        }
        requestData.put("_unvalidatedValues", getRawValues());
        setValues(values);
    }

    /**
     * Retrieve the raw set of values as originally set with this DSRequest.
     *
     * @return values.  May be in any format returned by {@link #getRawValues}
     *
     */
    public Object getUnvalidatedValues() {
        if (requestData.containsKey("_unvalidatedValues")) {
            return requestData.get("_unvalidatedValues");
        }
        return getRawValues();
    }

    public boolean getExportResults() {
        if (getParameter("exportResults") == null) {
            return false;
        }
        // The parameter must hold a Boolean, and a missing one means no export.
        return ((Boolean)getParameter("exportResults")).booleanValue();
    }

    public void setExportResults(boolean exportResults) {
        setParameter("exportResults", new Boolean(exportResults));
    }

    public String getExportAs() {
        return (String)getParameter("exportAs");
    }

    public void setExportAs(String exportAs) {
        setParameter("exportAs", exportAs);
    }

    public String getExportFilename() {
        return (String)getParameter("exportFilename");
    }

    public void setExportFilename(String exportFilename) {
        setParameter("exportFilename", exportFilename);
    }

    public String getExportDisplay() {
        return (String)getParameter("exportDisplay");
    }

    public void setExportDisplay(String exportDisplay) {
        setParameter("exportDisplay", exportDisplay);
    }

    public String getLineBreakStyle() {
        return (String)getParameter("lineBreakStyle");
    }

    public void setLineBreakStyle(String lineBreakStyle) {
        setParameter("lineBreakStyle", lineBreakStyle);
    }

    public List getExportFields() {
        return (List)getParameter("exportFields");
    }

    public void setExportFields(List exportFields) {
        setParameter("exportFields", exportFields);
    }

    /** The application this request belongs to.
     */
    private AppBase app;

    
    /**
     * The parameters for this request.  Generally, it's
     * easier to use getValues(), getCriteria() or getOldValues() to retrieve field values for
     * an operation.
     */
    private Map requestData;

    /** Whether we got this DSRequest by wrapping a client request
     */
    public boolean isClientRequest;

    /** The context for this request, usually passed in as part of constructing the DSRequest
     * on a clientside call. Null on internal calls.
     */
    public RequestContext context;

    /** The RPCManager for this request, usually passed in as part of constructing the DSRequest
     * on a clientside call. Null on internal calls.
     */
    public com.belvenix.rpc.RPCManager rpc;

    /** Whether the request has been passed through the DMI yet
     */
    private boolean beenThroughDMI;

    /** Whether the request has been passed through validation yet
     */
    private boolean beenThroughValidation;

    /** The type of operation being initiated
     */
    private String operationType;

    /** The list of uploaded files (form based upload only)
     */
    List uploadedFiles;

    /** The downloadFieldName associated with this request, for download requests.
     */
    String downloadFieldName;

    /** The downloadFileName associated with this request, for download requests.
     */
    String downloadFileName;

    /** 
     * How the response to this request should be sorted
     */
    private Object sortBy;

    /**
     * What batch size should this request ask for
     */
    private long batchSize;

    /**
     * Starting row of a batch
     */
    private long startRow;

    /**
     * End row of a batch, where -1 means fetch till end
     */
    private long endRow;

    /**
     * The dataSource in which this request is asking for an operation
     */
    private String dataSourceName;

    /**
     * The DataSource instance held by this request
     */
    DataSource ds;

    private final void initDefaults() {
        isClientRequest = false;
        beenThroughDMI = false;
        beenThroughValidation = false;
        operationType = null;
        downloadFieldName = null;
        downloadFileName = null;
        sortBy = null;
        batchSize = -1;
        startRow = 0;
        endRow = -1;
        templateContext = new HashMap();
        _allowMultiUpdate = false;
        constraints = null;
        outputs = null;
        operationConfig = null;
        forceInvalidateCache = false;
    }

    /**
     * Construct a simple DSRequest specifying the name of a DataSource and what
     * operation to execute.  Other properties can be set on the DSRequest before
     * running it with {@link #execute()}.
     *
     * @param dataSourceName name of the DataSource 
     * @param operationType operation to execute
     */
    public DSRequest(String dataSourceName, String operationType) {
        this();
        this.operationType = operationType;
        this.dataSourceName = dataSourceName;
    }

    /**
     * Construct an empty DSRequest.
     */
    public DSRequest() {
        this(new HashMap());
        // The Map constructor has already set this app ID, and setting it again clears the cached
        // app so that getApp() looks it up afresh.
        setAppID(BUILTIN_APPLICATION);
    }

    /**
     * Wrap a Map of request data, resolving the operation type, dataSource, constraints,
     * outputs, operation config, sort and paging settings from it.
     *
     * @param requestData data to wrap
     *
     */
    public DSRequest(Map requestData) {
        // Defaults must be set first, because the constraint and output steps below add to these
        // fields and test them for null.
        initDefaults();

        this.requestData = requestData;

        // An empty criteria map is stored so that getCriteria on a non-add request returns a map
        // rather than null.
        if (getRawCriteria() == null) setCriteria(new HashMap());

        if (getAppID() == null) setAppID(BUILTIN_APPLICATION);

        // load the app for this app ID.
        try {
            app = getApp();
        } catch (Exception e) {
            log.error("Couldn't fetch app definition", e);
        }

        String operation = getOperation();
        Map reqOpConfig = (Map)getParameter("operationConfig");

        // grab the operationType, and optionally the dataSource, from the operation definition on the
        // server
        operationType = operation;
        Map operations = app.getOperationsMap();
        if (operations == null) {
            log.error("No operations defined in app '" + getAppID() + "' - creating empty config");
            operations = new HashMap();
        }
        Map serverOpConfig = (Map)operations.get(operation);
        Object dataSource = null;
        if (serverOpConfig != null) {
            dataSource = serverOpConfig.get("dataSource");
            if (serverOpConfig.get("type") != null) {
                operationType = (String)serverOpConfig.get("type");
            }
            if (dataSource != null) {
                if (dataSource instanceof String) {
                    dataSourceName = (String)dataSource;
                } else {
                    // When the server config lists several data sources, only the first one is
                    // used.
                    List dataSources = (List)dataSource;
                    dataSourceName = (String)dataSources.get(0);
                }
            }
        } else if (reqOpConfig != null && reqOpConfig.get("dataSource") != null) {
            // In this branch the operation type comes only from operationConfig, so it is null
            // when operationConfig has no operationType.
            operationType = (String)reqOpConfig.get("operationType");
            dataSourceName = (String)reqOpConfig.get("dataSource");
        } else if (operation != null && operation.indexOf('_') != -1) {
            // operation named "<dataSource>_<operationType>"
            operationType = operation.substring(operation.lastIndexOf('_') + 1);
            dataSourceName = operation.substring(0, operation.lastIndexOf('_'));
        }

        if (!getAppID().equals(BUILTIN_APPLICATION)) {
            // resolve & set constraints and outputs for the user types this user belongs to
            List qualifiedUserTypes = DataTools.makeList("*");
            try {
                DataTools.addAll(qualifiedUserTypes, app.userIsOfTypes());
            } catch (Exception e) {
                log.error("Can't look up app users", e);
            }
            for (Iterator i = qualifiedUserTypes.iterator(); i.hasNext(); ) {
                String userType = (String)i.next();
                addConstraints(app.getConstraintsForUserType(userType, operation));
                addOutputs(app.getOutputsForUserType(userType, operation));
            }
        }

        // The request's own outputs are used only when no user-type outputs were set, or when a
        // "*" output cleared them.
        if (outputs() == null) {
            List outputs = getOutputs();
            if (outputs != null) {
                setOutputs(outputs);
            }
        }

        /*
         * Merge the server-side and request-specific operation config into one map
         */
        Map opConfig = new HashMap();
        // The server config is merged first and the request's operationConfig after it.
        DataTools.mapMerge(serverOpConfig, opConfig);
        DataTools.mapMerge(reqOpConfig, opConfig);
        setOperationConfig(opConfig);

        // apply the default sort order, if not specified on incoming request
        Object sortOrder = getParameter("sortBy");
        // A sortBy sent with the request takes precedence over the configured one.
        if (sortOrder == null) sortOrder = opConfig.get("sortBy");
        setSortBy(sortOrder);

        // apply the configured batchSize
        Object resultSize = opConfig.get("batchSize");

        // Accept "resultSize" as well;  can't guarantee type.
        if (resultSize == null) resultSize = opConfig.get("resultSize");        
        if (resultSize != null) {
            // the configured size may be a Long or a String
            if (resultSize instanceof Long) {
                Long longCfgResultSize = (Long)resultSize;
                setBatchSize(longCfgResultSize.intValue());
            }
            if (resultSize instanceof String) {
                String stringCfgResultSize = (String)resultSize;
                setBatchSize(Long.parseLong(stringCfgResultSize));
            }
        }

        // an incoming resultSize overrides the configured batch size
        String paramResultSize = (String)getParameter("resultSize");
        // A resultSize sent with the request overrides the configured size, and it must be a
        // String holding an int.
        if(paramResultSize != null) {
            setBatchSize(Integer.parseInt(paramResultSize));
        }

        Object startRow = getParameter("startRow");
        if (startRow != null) {
            // Any value type is accepted because it is read through toString(), so an Integer 50
            // and the String "50" both give 50.
            setStartRow(Long.parseLong(startRow.toString()));
        }

        Object endRow = getParameter("endRow");
        if (endRow != null) {
            setEndRow(Long.parseLong(endRow.toString()));
        }
    }

    /**
     * Construct a new DSRequest for a client request, wrapping a Map.
     * 
     * @param requestData the details of the request
     * @param context the request context
     * @throws Exception if no operation is specified, or uploaded files can't be parsed
     */
    public DSRequest(Map requestData, RequestContext context)
        throws Exception
    {
            this(requestData);

            if (getOperation() == null) throw new Exception("operation not specified");

            // The context has to be set before parseUploadedFiles(), which reads context.request.
            this.context = context;
            isClientRequest = true;

            // if the request was posted with a binary attachment, catch it now
            parseUploadedFiles();
    }

    public static final String BUILTIN_APPLICATION = "builtinApplication";

    //-- the request's fetch options, as the client sends them ------------------------------

    public boolean hasParameter(String name) {
        return requestData.containsKey(name);
    }

    public boolean isClientRequest() {
        return isClientRequest;
    }

    public void setClientRequest(boolean clientRequest) {
        isClientRequest = clientRequest;
    }

    public javax.servlet.http.HttpServletRequest getHttpServletRequest() {
        return context == null ? null : context.request;
    }

    // "exact", "exactCase", "substring" or "startsWith"; null when the request names none
    public String getTextMatchStyle() {
        return (String)getParameter("textMatchStyle");
    }

    // the fields the client asked for; null for all of them
    public List getOutputs() {
        Object outputs = getParameter("outputs");
        return outputs instanceof String ? DataTools.commaSeparatedStringToList((String)outputs) : (List)outputs;
    }

    // the outputs that both the request and the user's operation allow; null for all fields
    public List getConsolidatedOutputs() {
        List requested = getOutputs();
        List allowed = outputs();
        if (requested == null) return allowed;
        if (allowed == null) return requested;
        // Null on either side means no limit, so the other side is returned; when both are set,
        // requested [a,b] and allowed [b,c] give [b]. The allowed list is copied into a new
        // ArrayList first.
        return DataTools.setIntersection(requested, new ArrayList(allowed));
    }

    // fields left out of this response although the data source declares them
    public List getDroppedFields() {
        return (List)getParameter("droppedFields");
    }

    // a field the data source declares ignore="true" is not selected
    public boolean skipField(String fieldName) {
        // When the DataSource can't be loaded, no field is skipped.
        DataSource ds = getDataSource0();
        DSField field = ds == null ? null : ds.getField(fieldName);
        return field != null && field.getBoolean("ignore");
    }

    private DataSource getDataSource0() {
        try {
            return getDataSource();
        } catch (Exception e) {
            // A failed lookup is swallowed and returns null, so callers treat it as having no
            // DataSource.
            return null;
        }
    }

    // binary fields are fetched only when the request asks for them
    public boolean getIncludeBinaryFields() {
        return DataTools.getBoolean(requestData, "includeBinaryFields", false);
    }

    public List<String> getGroupBy() {
        return DataTools.makeListIfSingle(getParameter("groupBy"));
    }

    // field name -> summary function, from the request's summaryFunctions (such as {amount:"sum"})
    public Map<String, SummaryFunctionType> getSummaryFunctions() {
        Map named = (Map)getParameter("summaryFunctions");
        if (named == null) return null;
        Map<String, SummaryFunctionType> functions = new HashMap<String, SummaryFunctionType>();
        for (Iterator i = named.keySet().iterator(); i.hasNext(); ) {
            String fieldName = (String)i.next();
            // Values are turned into Strings with String.valueOf, and any entry for which forName
            // returns null is left out of the map.
            SummaryFunctionType type = SummaryFunctionType.forName(String.valueOf(named.get(fieldName)));
            if (type != null) functions.put(fieldName, type);
        }
        return functions;
    }

    // a summary groups records (groupBy) or applies summary functions to them
    public boolean isSummary() {
        List groupBy = getGroupBy();
        // This reads the raw summaryFunctions map, so entries that getSummaryFunctions drops still
        // make the request a summary.
        Map functions = (Map)getParameter("summaryFunctions");
        return (groupBy != null && !groupBy.isEmpty()) || (functions != null && !functions.isEmpty());
    }

    // the fields of a summary's result: the groupBy fields and the summarized ones
    public List getSummaryFields() {
        if (!isSummary()) return null;
        List fields = new ArrayList();
        DataTools.addDisjunctionToSet(fields, getGroupBy());
        Map functions = (Map)getParameter("summaryFunctions");
        if (functions != null) DataTools.addDisjunctionToSet(fields, new ArrayList(functions.keySet()));
        return fields;
    }

    private List<String> summaryFunctionFields;

    public void setSummaryFunctionFields(List<String> fields) {
        summaryFunctionFields = fields;
    }

    public boolean isConcatFetchRequest() {
        return DataTools.getBoolean(requestData, "isConcatFetch", false);
    }

    public boolean shouldStreamResults() {
        return DataTools.getBoolean(requestData, "streamResults", false);
    }

    // fields included from other data sources are selected when they are criteria or sort fields too
    public boolean selectCriteriaFields() {
        return DataTools.getBoolean(requestData, "selectCriteriaFields", true);
    }

    public boolean selectSortByFields() {
        return DataTools.getBoolean(requestData, "selectSortByFields", true);
    }

    // all criteria of a SQL data source's request are SQL criteria
    public boolean hasNonSqlCriteria() {
        return false;
    }

    public boolean criteriaIsDivisible() {
        return true;
    }

    private Map attributes = new HashMap();

    // a value that server code attached to this request
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    //-- related records ---------------------------------------------------------------------

    private List includeFrom;

    // the IncludeFromDefinitions of the data source's includeFrom fields
    public List getIncludeFrom() {
        // The list is built once and cached, even when it stays empty because the DataSource could
        // not be loaded.
        if (includeFrom == null) {
            includeFrom = new ArrayList();
            DataSource ds = getDataSource0();
            if (ds != null) {
                for (Iterator i = ds.getFieldNames().iterator(); i.hasNext(); ) {
                    String fieldName = (String)i.next();
                    DSField field = ds.getField(fieldName);
                    if (field != null && field.getIncludeFrom() != null) {
                        IncludeFromDefinition.forField(includeFrom, fieldName, ds, false, false, false);
                    }
                }
            }
        }
        return includeFrom;
    }

    // the record of dataSourceName that record refers to through its foreign key
    public Map getRelatedRecord(String dataSourceName, Map record) throws Exception {
        DataSource ds = getDataSource();
        for (Iterator i = ds.getFieldNames().iterator(); i.hasNext(); ) {
            DSField field = ds.getField((String)i.next());
            String foreignKey = field == null ? null : field.getForeignKey();
            // The "customer." prefix matches foreign keys like "customer.id" but not
            // "customerType.id", and only the first matching field is used.
            if (foreignKey == null || !foreignKey.startsWith(dataSourceName + ".")) continue;
            Object key = record.get(field.getName());
            // A null key returns null without looking at any further fields.
            if (key == null) return null;
            DataSource related = DataSourceManager.getDataSource(dataSourceName);
            try {
                // For foreign key "customer.id" the related record is selected on "id", using this
                // record's value of the foreign-key field.
                return related.selectSingle(foreignKey.substring(dataSourceName.length() + 1), key);
            } finally {
                // The related DataSource is freed even when the select throws.
                DataSourceManager.freeDataSource(related);
            }
        }
        return null;
    }

    // "dataSource.field": the value of field in the record that record refers to
    public Object getRelatedFieldValue(String reference, Map record) throws Exception {
        int dot = reference.lastIndexOf('.');
        // The last '.' splits the reference, so "customer.name" reads "name" from the related
        // customer record, and a reference with no '.' reads the record's own value.
        if (dot == -1) return record.get(reference);
        Map related = getRelatedRecord(reference.substring(0, dot), record);
        return related == null ? null : related.get(reference.substring(dot + 1));
    }
}
