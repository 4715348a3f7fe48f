package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;
import com.belvenix.xml.XML;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Internal class used in the data-based validation system, tracking the current path,
 * collected errors and looked-up types.
 */
public class ValidationContext extends HashMap {

    /** Logging facility. */
    static Logger log = new Logger(ValidationContext.class.getName());

    /**
     * Static, so it accumulates milliseconds over every context and is never reset here.
     */
    public static int typeLookupTime = 0;

	boolean propertiesOnly;

	boolean useSchema;

	// Path on which to look for values.  Used by descendants to pinpoint particular bits
	// of data in the tree.
	String path;
    String fieldName; // Last pathSegment added with addPath

    // current XML element being processed, if the current path corresponds directly to XML.
	Element currentElement;
	
	// Map of record path -> ErrorReport
	Map errors;
	
	Map typeCache;
	
	Object MARKER;

    public boolean isPropertiesOnly () {
        return propertiesOnly;
    }

    public void setPropertiesOnly () {
        setPropertiesOnly(true);
    }

    public void setPropertiesOnly (boolean value) {
        propertiesOnly = value;
    }

    public void setUseSchema () {
        setUseSchema(true);
    }

    public void setUseSchema(boolean value) {
        useSchema = value;
    }

    public String getPath() {
        return path;
    }

    public void addPath(String segment) {
        // path starts as "", so addPath("a") then addPath("b") gives "/a/b", with fieldName "b".
        path = path + '/' + segment;
        fieldName = segment;
    }

    public void removePathSegment(){
        // Must follow a matching addPath, because a path with no "/" makes substring throw. For
        // example, "/a/b" becomes "/a" with fieldName "a", and "/a" becomes "" with fieldName "".
        path = path.substring(0, path.lastIndexOf("/"));
        fieldName = path.substring(path.lastIndexOf("/") + 1, path.length());
    }
    
    public void setCurrentElement(Element element){
        this.currentElement = element;
    }
    

    public Map getErrors() {
        return errors;
    }

    /**
     * Uses the fieldName set by the last addPath or removePathSegment.
     */
    public void addError(Object newErrors) {
        // map fieldname -> errors to an entry in our errors map
        addError(fieldName, newErrors);
    }

    public void addError(String fieldName, Object newErrors) {

		// nothing to add
        if (newErrors == null) return;

        if (errors == null) errors = new HashMap();
        
        log.debug("Adding validation errors at path '" + path + "': " + newErrors);
        
        // Errors are grouped per record: with path "/a/b" and fieldName "b", the report key is
        // "/a".
        String recordPath = getCurrentRecordPath(fieldName);

        ErrorReport report = (ErrorReport)errors.get(recordPath);
        if (report == null){
            report = new ErrorReport();
            // annotate this errorreport with the fully qualified recordpath we're validating
            report.put("recordPath", recordPath);
            // The xpath is captured only when the record's report is first created.
            if(currentElement != null)
                report.put("xpath", XML.getXPath(currentElement));
            errors.put(recordPath, report);
        }
        // Add a list to the errors object for this element.
        DataTools.putCombinedList(report, fieldName, newErrors);
    }

    /**
     * The errors map is created only by a non-null addError and dropped by clearErrors, so this is
     * true exactly when errors were added since the last clear.
     */
    public boolean hasErrors() {
        boolean z = false;
        if (errors != null) {
            z = true;
        }
        return z;
    }

    public void clearErrors() {
        errors = null;
    }

    public String getCurrentRecordPath(String fieldName){
        String recordPath = path;
        // The last segment is removed only when it equals fieldName. A null fieldName keys on the
        // full path.
        if(fieldName != null && recordPath.endsWith("/" + fieldName)){
            recordPath = recordPath.substring(0, recordPath.lastIndexOf("/"));
        }
        return recordPath;
    }
    
    public ErrorReport getCurrentErrorReport(){
        if (errors == null)
            return null;

        return (ErrorReport)errors.get(getCurrentRecordPath(null));
    }

	public BasicDataSource getType(String typeName) throws Exception {

		if (typeName == null || "".equals(typeName)) {
			return null;
		}
		
		// Without a schema, "Object" is the only type that is looked up.
		if (useSchema == false) {
			if (!"Object".equals(typeName)) {
				return null;
			}
		}
		
		// Types already found to be missing are cached with a marker.
		if (typeCache.get(typeName) != null) {
			return null;
		}

		// Get the type DataSource.
		long start = System.currentTimeMillis();
		BasicDataSource ds = (BasicDataSource) DataSourceManager.getDataSource(typeName);

		long end = System.currentTimeMillis();
		typeLookupTime += (end - start);

		if (ds == null) {
			typeCache.put(typeName, MARKER);
		}
		return ds;
	}

    
	private final void init() {
		propertiesOnly = false;
		useSchema = true;
		path = "";
		fieldName = "";
		currentElement = null;
		errors = null;
		typeCache = new HashMap();
		// A fresh object per context; only the fact that it is non-null matters to the cache
		// check.
		MARKER = new Object();
	}

    public ValidationContext() {
        init();
    }



}
