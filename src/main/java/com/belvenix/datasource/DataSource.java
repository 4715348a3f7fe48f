package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.base.VersionSafeChecker;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;
import com.belvenix.util.ISCDate;
import com.belvenix.xml.XML;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.model.beans.BeanPropertyPointer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base datasource implementation.
 * Concrete classes are responsible for validating incoming data and operating
 * on a backend system.
 */
public class DataSource extends Base implements IType, IToJSON {

    private static Logger log = new Logger(DataSource.class.getName());

    protected String dsName;

    protected String dsConfigFile;
    protected Map dsConfig;
    protected List fieldList;
    protected long configTimestamp;

    public static int totalDataSources = 0;
    public static int totalInstantiationTime = 0;

    public static final String OP_FETCH  = "fetch";
    public static final String OP_ADD    = "add";
    public static final String OP_REMOVE = "remove";
    public static final String OP_UPDATE = "update";
    public static final String OP_CUSTOM = "custom";
    public static final String OP_VALIDATE = "validate";

    public static Map creationCount = new HashMap();

    public static boolean useAxisForSQLDS = config.getBoolean("useAxisForSQLDS", false);

    /**
     * Get an instance of the datasource with the specified name.
     */
    public static DataSource forName(String dsName) throws Exception {
        
        long start, end;
        Map dsConfig;
        String dsConfigFile = null;
        // "Object" is built from a minimal config with no file behind it, so its configTimestamp
        // stays at -1 and it is never reported as stale.
        if ("Object".equals(dsName)) {
            dsConfig = DataTools.buildMap("ID", "Object");
        } else {
            // A fully built DataSource in the cache is returned as it is, without recording a
            // config file or timestamp.
            Object dsObject = DataStructCache.getCachedObjectWithNoConfigFile(dsName);
            if (dsObject != null && dsObject instanceof DataSource) {
                // ultra-fast path: an entire DS is cached
                return (DataSource)dsObject;
            }
            dsConfigFile = DataStructCache.getInstanceFile(dsName, "datasources", "DS");

            // No definition file for this name gives null. A file that exists but yields no config
            // throws instead.
            if (dsConfigFile == null) {
                return null;
            }

            dsConfig = (Map)DataStructCache.loadInstance(dsConfigFile, dsName, "DS");

            if (dsConfig == null) {
                throw new Exception(
                    new StringBuffer("Can't locate datasource for name: ").append(dsName).toString());
            }

             String ID = (String)dsConfig.get("ID");

             // make sure that the ID matches the requested name, case-sensitively
             if (ID != null && ! dsName.equals(ID)) {

                 if (log.isDebugEnabled()) {
                     log.debug(new StringBuffer("dsName case sensitivity mismatch - looking for: ")
                        .append(dsName).append(", but got: ").append(ID).toString());
                 }
                 return null;
             }

            if (dsConfig == null) {
                return null;
            }
        }

        start = System.currentTimeMillis();
        DataSource ds = fromConfig(dsConfig);
        end   = System.currentTimeMillis();

        totalInstantiationTime += end - start;

        if (dsConfigFile != null) {
            ds.dsConfigFile = dsConfigFile;
            // The file's modification time is stored so that isStale can later detect edits to it.
            ds.configTimestamp = new ISCFile(dsConfigFile).lastModified();
        }

        return ds;
    }

    /**
     * Create datasource from definition loaded from config file.
     * The object created may be a subclass of DataSource depending on
     * what type the config indicates.
     */
    public static DataSource fromConfig(Map theConfig) throws Exception {

        String dsType = getType(theConfig);

        // Only the "view" type is built here. Every other type, including null, is left to
        // BasicDataSource.fromConfig.
        if ("view".equals(dsType)) {
            DataSource ds = new VirtualDataSource();
            ds.init(theConfig);
            return ds;
        } else
            return BasicDataSource.fromConfig(theConfig);
    }

    public void init(Map theConfig) throws Exception {
        // The config is held in a SequencedHashMap, which keeps its keys in insertion order.
        this.dsConfig = DataTools.mapMerge(theConfig, new SequencedHashMap());
        dsName = (String)dsConfig.get("ID");
        this.fieldList = new ArrayList();

        if (dsName == null) {
            log.warn(new StringBuffer("dsConfig with no ID: ")
                .append(DataTools.prettyPrint(dsConfig)).toString()
                );
        }

        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("Creating instance of DataSource '")
                .append(dsName).append('\'').toString());

            synchronized (creationCount) {
                // Creation counts and totalDataSources are only maintained while debug logging is
                // enabled.
                DataTools.incrementIntInMap(creationCount, dsName);
            }
            totalDataSources++;
        }
    }

    /**
     * Create a datasource from its XML definition.
     */
    public static DataSource fromXML(Element elem) throws Exception {
        return fromConfig((Map)XML.toDSRecords(elem));
    }

    public static DataSource fromXML(Document doc) throws Exception {
        return fromXML(doc.getDocumentElement());
    }

    public static DataSource fromXML(String xml) throws Exception {
        return fromXML(new StringReader(xml));
    }

    public static DataSource fromXML(Reader reader) throws Exception {
        return fromConfig((Map)XML.toDSRecords(reader));
    }

    /**
     * Whether the config file was modified after this datasource was loaded
     * from it.
     */
    public boolean isStale() {
        // -1 marks a DataSource not loaded from a file. In that case dsConfigFile is not consulted
        // at all.
        if (configTimestamp == -1) return false;

        File configFile = new File(dsConfigFile);
        // A config file that has since been deleted is not reported as stale.
        return configFile.exists() && configFile.lastModified() > configTimestamp;
    }

    /** 
     * Return the name of this datasource.
     */
    public String getName() {
        return dsName;
    }

    /**
     * Return the filename of the XML file that defined this datasource, if applicable.
     */
    public String getConfigFilename() {
        return dsConfigFile;
    }
    
    public Map getServerObjectConfig() {
        return (Map) dsConfig.get("serverObject");
    }

    /**
     * Get all OperationBindings for this DataSource, or null if none have been explicitly declared
     * @return List of Operation Bindings
     */
    public List getOperationBindings() {
        return (List) dsConfig.get("operationBindings");
    }
    
    /**
     * Return the automatically assigned operationId for a given operation (like "fetch"), for this DataSource
     */
    public String getAutoOperationId(String operationType) {
        return new StringBuffer().append(this.getName()).append('_').append(operationType).toString();
    }
    
    /**
     * Gets an operationBinding configuration for given <code>operationType</code>,
     * using the automatically assigned operationId.
     *
     * @return operationBinding config or null if none defined
     */
    public Map getOperationBinding(DSRequest request) {
        return getOperationBinding(request.getOperationType(), request.getOperationId());
    }

    public Map getOperationBinding(String operationType) {
        return getOperationBinding(operationType, getAutoOperationId(operationType));
    }
    
    /**
     * Gets an operationBinding configuration for given <code>operationId</code>.
     *
     * @param operationId identifier of a configured operationBinding
     * @param operationType if operationId is null, match operationType instead
     * @return operationBinding configuration or null if none defined.  Defined 
     * as having the passed in operationId and matching the passed in 
     * operationType
     */
    public Map getOperationBinding(String operationType, String operationId) {
        List operationBindings = getOperationBindings();
        if (operationBindings == null) return null;
        Map operationBinding;
        Iterator i;
        
        boolean idIsAuto = false;
        // The auto id is the name, an underscore and the type, e.g. DataSource "orders" with type
        // "fetch" gives "orders_fetch". Only in that case, or when no id is given, may a binding
        // without an operationId be used.
        if(operationId != null && operationId.equals(getAutoOperationId(operationType))) {
            idIsAuto = true;
        }
        boolean operationIdIsAuto = idIsAuto;
        Map autoOperationBinding = null;
        for (i = operationBindings.iterator(); i.hasNext(); ) {
            operationBinding = (Map)i.next();
            if (operationType.equals(((String)operationBinding.get("operationType")))) {
                String bindingOperationId = (String)operationBinding.get("operationId"); 
                // an exact operationId match wins; a binding without an operationId
                // is used when the requested id is the auto-formed one
                // (dsName_operationType) or absent
                if (operationId != null && operationId.equals(bindingOperationId)) {
                    // An exact operationId match returns at once, whatever its position in the
                    // list.
                    return operationBinding;
                } else if(bindingOperationId == null) {
                    if(operationIdIsAuto || operationId==null) {
                        // The binding keeps being overwritten, so with several id-less bindings of
                        // the same type, the last one in the list is used.
                        autoOperationBinding = operationBinding;
                    }
                }
            }
        }
        if(autoOperationBinding != null) {
            return autoOperationBinding;
        }
        return null;
    }

    /**
     * boolean function to find out if dropExtraFields is defined
     * @return boolean if dropExtraFields in dsConfig is not null
     */
    public boolean dropExtraFieldsDefined() {
        boolean defined = false;
        if (dsConfig.get("dropExtraFields") != null) {
            defined = true;
        }
        return defined;
    }

    /**
     * dropExtraFields
     * @return true if dropExtraFields is true or if it's not present, false otherwise
    */
    public boolean dropExtraFields() {
	    Boolean dropExtraFields = (Boolean)dsConfig.get("dropExtraFields");
	    boolean result = false;

	    // A missing dropExtraFields setting counts as true.
	    if (dropExtraFields == null || dropExtraFields) {
	    	result = true;
	    } 
	    return result;
    
    }

    /**
     * Get filename for test data of this datasource.
     */
    public String getTestFileName() throws Exception {
        // check for name of file to import
        String testFileName = (String)dsConfig.get("dbImportFileName");
        if (testFileName==null) {
            // if no import filename, check for the filename to use for operations
            testFileName = (String)dsConfig.get("testFileName");
        }

        if (testFileName == null) {
            testFileName = new StringBuffer().append(dsName).append(".data").toString();
        }

        // Now figure out which extension to use

        String finalPath = null;
        String testFilePath = testFileName;

        // A name without a slash is looked up in the test_data folder of the DataSource's
        // directory. A name with a slash is taken relative to webRoot. With no name configured,
        // DataSource "orders" uses "orders.data" in test_data.
        if (testFilePath.indexOf("/") == -1) {
            // a key like: "foo.data" - look in standard location
            testFilePath = new StringBuffer().append(DataStructCache.getInstanceDir(getName(), "datasources", "ds"))
                                                .append("/test_data/")
                                                .append(testFileName).toString();
        } else {
            // a path relative to webRoot
            testFilePath = new StringBuffer().append(Config.getGlobal().get("webRoot"))
                                                .append(testFileName).toString();
        }

        // The order in which we try extensions is built-in, giving priority to
        // the first type we understand

        String tmpFile = tryExtension(testFilePath, ".xml");
        if (tmpFile == null) tmpFile = tryExtension(testFilePath, ".csv");
        if (tmpFile == null) tmpFile = tryExtension(testFilePath, ".js");
        finalPath = tmpFile;

        if (finalPath == null) {
            log.info(new StringBuffer("No test data file for datasource '")
                            .append(getName())
                            .append(".  Tried ").append(testFilePath).append(" with extensions .xml, .csv and .js").toString());
        }

        return finalPath;
    }

    /**
     * Try extension. The extension is only appended if the name doesn't already end with it.
     * @param baseName The filename to test
     * @param extension The extension to add and test
     * @return The canonical file path, or null if no such file exists
     */
    private final String tryExtension(String baseName, String extension) throws Exception {

        // do we need to add the extension or is the file name (already) fully
        // specified?
        String fullName = (baseName.endsWith(extension)) ? baseName : new StringBuffer().append(baseName).append(extension).toString();
        log.debug(new StringBuffer("Look for test file at path ").append(fullName).toString());
        ISCFile file = new ISCFile(fullName);
        if (file.exists()) {
            return file.getCanonicalPath();
        }
        return null;
    }

    /**
     * Get names of all fields supported by this datasource.
     */
    public List getFieldNames() {
        return fieldList;
    }

    /**
     * Get a list of DSField(s) from a List of field names
     */
    public List getFields() {
        List fieldNames = getFieldNames();
        // Each entry is whatever getField returns for that name, which may be null.
        if (fieldNames == null) return null;
        List fields = new ArrayList();
        for (Iterator i = fieldNames.iterator(); i.hasNext();) {
            fields.add(getField((String)i.next()));
        }
        return fields;
    }

    /**
     * Returns the names of the primary keys for the data source.
     * @return List of Strings containing the names of the primary keys
     */
    public List<String> getPrimaryKeys() {
        return new ArrayList();
    }

    /**
     * Returns the name of the primary key for the datasource.
     * If there are multiple primary keys this returns the first one.
     * @return name of primary key
     */
    public String getPrimaryKey() {
        List pks = getPrimaryKeys();
        // Returns null when there are no primary keys, as with the empty base list.
        if ((pks != null) && !pks.isEmpty() && (pks.get(0) != null)) {
            return pks.get(0).toString();
        }

        return null;
    }

    /**
     * Returns a Map containing the entire original DataSource
     * definition in a more or less normalized form.
     */
    public DataTypeMap getConfig() {
        return new DataTypeMap(this.dsConfig);
    }
    
    public int getVersion() {
        // dataSourceVersion must be present, and its string form must parse as an int; otherwise
        // this throws.
        return new Integer(dsConfig.get("dataSourceVersion").toString()).intValue();
    }

    /**
     * Get the datasource type.
     */
    public static String getType(Map dsConfig) {

        // Precedence is serverType, type, dataSourceType, then a constructor other than plain
        // "DataSource", then serviceNamespace (meaning "webService"). After that come dataFormat
        // and finally recordXPath (meaning "xml"). The result is null if none of these is set.
        Object o = dsConfig.get("serverType");
        if (o==null) o = dsConfig.get("type");
        if (o==null) o = dsConfig.get("dataSourceType");

        if (o==null && dsConfig.get("constructor")!=null ) {
            String s = (String)dsConfig.get("constructor");
            if (! "DataSource".equals(s)) o = s;
        }

        if (o==null && dsConfig.get("serviceNamespace")!=null) {
            // most likely this is a SOAP datasource
            o = "webService";
        }
        
        // legacy support for Java DataSources
        if (o==null) o = dsConfig.get("dataFormat");
        if (o==null && dsConfig.get("recordXPath")!=null) o="xml";

        return (String)o;
    }

    public String getType() {
        return getType(dsConfig);
    }

    public boolean inheritsFrom(String dsName) {
        return false;
    }

    /**
     * Get a list of the definitions of supported fields.
     */
    public Map getRawFields() {
        return (Map) dsConfig.get("fields");
    }

    /**
     * Get the field definition with the specified name.
     */
    public DSField getField(String fieldName) {
        return null;
    }

    /**
     * Return the title for the specified field.
     * @param fieldName the name of the field
     * @return the field's title, or null if there is no such field
     */
    public String getFieldTitle(String fieldName) {
        DSField field = getField(fieldName);
        if (field==null) return null;

        return field.getTitle();
    }

    public Map getValueMaps() {
        return getValueMaps(this.getFieldNames());
    }

    /**
     * Return the value maps for the specified fields.
     * @param fieldNames the names of the fields
     * @return a Map containing keys which are the names of the fields and values which are the fields' valueMaps
     */
    public Map getValueMaps(List fieldNames) {
        Map valueMaps = new HashMap();

        // Null or empty field lists give an empty map, never null.
        if (fieldNames == null || fieldNames.size() == 0) return valueMaps;

        Iterator e = fieldNames.iterator();
        while (e.hasNext()) {
            String fieldName = (String)e.next();
            Map field = getField(fieldName);
            if (field == null)
                continue;
            Object valueMap = field.get("valueMap");
            // Only Map-valued valueMaps are collected. Fields without a definition are skipped, as
            // are fields whose valueMap is not a Map.
            if (valueMap != null && valueMap instanceof Map) {
                valueMaps.put(fieldName, valueMap);
            }
        }

        return valueMaps;
    }

    /**
     * Get the XPath expression used to pull individual records out of an XML
     * document representing a set of records.
     */
    public String getRecordXPath() {
        return (String)dsConfig.get("recordXPath");
    }

    /**
     * Check if the specified object is an AdvancedCriteria for this
     * DataSource.  <p>
     * Valid AdvancedCriteria have an operator attribute, and either a fieldName
     * attribute referring to a field in this DataSource, *or* an
     * _constructor=AdvancedCriteria attribute.
     * @param criteria the object to check to see if it's an advanced criteria
     * @return true for advanced critera, false for all other objects
     */
    public boolean isAdvancedCriteria(Map criteria) {
        if (criteria == null) return false;

        // an excessively simplistic check :)
        String constructor = (String)criteria.get("_constructor");
        if ("AdvancedCriteria".equals(constructor)) {
            return true;
        }

        String fieldName = (String)criteria.get("fieldName");
        String operator  = (String)criteria.get("operator");
        // A criteria map counts as a single AdvancedCriteria clause only if this DataSource has no
        // fields literally named "fieldName" or "operator". With such fields, a plain criteria map
        // using those names could not be told apart from a clause. The named field must also
        // exist, and an operator must be given.
        if (this.getField("fieldName") == null &&
            this.getField("operator") == null &&
            this.getField(fieldName) != null && operator != null) {
            return true;
        } else
            return false;
    }


    public static DataSource getElementType(Element element,
        ValidationContext context) throws Exception
    {
        if (element==null) return null;

        String tagName = element.getTagName();
        String constructor = element.getAttribute("constructor");

        DataSource ds=null;

        // The constructor attribute is tried first; the tag name is used only when it does not
        // resolve.
        ds = context.getType(constructor);
        if (ds!=null) return ds;

        ds = context.getType(tagName);

        return ds;
    }

    public static Object recordsFromXML(Object data) throws Exception {
        return recordsFromXML(data, new ValidationContext());
    }

    /**
     * Take a blob which may be a single <record> or a list of records
     * represented as a DOM tree.
     */
    public static Object recordsFromXML(Object data, ValidationContext context)
        throws Exception
    {
        if (data instanceof List) return recordsFromXML((List)data, context);

        if (!(data instanceof Element)) return data;
        Element element = (Element)data;

        DataSource ds = getElementType(element, context);

        try {
            if (ds==null) {
                // an untyped element with no attributes and no child elements
                // is a simple value
                if (!element.hasAttributes() && XML.getElementChildren(element).isEmpty())
                    return XML.toSimpleValue(element);

                ds = context.getType("Object");
            }

            Object result = ds.toRecords(element, context);

            // A record of type "DataSource" carrying a loadID is replaced by the full config of
            // the DataSource it refers to. A loadID that cannot be resolved throws.
            if ("DataSource".equals(ds.getName())) {
                String loadID = (String)((Map)result).get("loadID");
                if (loadID != null) {
                    DataSource refDS = null;
                    try {
                        refDS=DataSourceManager.getDataSource(loadID);
                        if (refDS == null) {
                            throw new Exception(new StringBuffer("Unable load DataSource reference by loadID: ").append(loadID).toString());
                        }
                        result = refDS.getConfig();
                    } finally {
                        // The reference is freed even when lookup failed and refDS is still null.
                        DataSourceManager.freeDataSource(refDS);
                    }
                }
            }

            // Validation errors are only logged here. The converted result is still returned to
            // the caller.
            if (context.hasErrors()) {
                Logger.validation.warning(
                    new StringBuffer("Validation errors validating a '")
                        .append(ds.getName()).append("':\n")
                        .append(DataTools.prettyPrint(context.getErrors())
                    ).toString());
            }
            return result;
        } finally {
            // The DataSource obtained for the element is always freed, including on early return
            // and on exception.
            DataSourceManager.freeDataSource(ds);
        }
    }

    public static Object recordsFromXML(List elements) throws Exception {
        return recordsFromXML(elements, new ValidationContext());
    }

    /**
     * Take a list of DOM elements and return a list of validated field values.  
     * Each element's datasource is derived from the element tagname or a 
     * \@constructor attribute on the element.
     */

    public static Object recordsFromXML(List elements, ValidationContext context)
        throws Exception
    {
        List values = new ArrayList();
        for (Iterator e = elements.iterator(); e.hasNext();) {
            values.add(recordsFromXML(e.next(), context));
        }
        return values;
    }

    public Object create(Object data, ValidationContext context) throws Exception {
        return toRecords(data, context);
    }

    public Object toRecords(Object data) throws Exception {
        return toRecords(data, new ValidationContext());
    }
    
    /**
     * Convert a primitive value (or a list of primitive values) to the record
     * structure expected by this datasource.
     */
    public Object toRecords(Object data, ValidationContext context)
        throws Exception
    {
        throw new Exception("This DataSource does not support validation");
    }

    public Object toRecord(Object record) throws Exception {
    	return toRecord(record, new ValidationContext());
    }
    
    /**
     * Coerce a primitive value to the map structure expected by this datasource.
     */
    public Object toRecord(Object record, ValidationContext context)
        throws Exception
    {
        throw new Exception("This DataSource does not support validation");
    }

    /**
     * Generate an XML Schema definition for the specified datasource and
     * write it to the supplied Writer.
     */
    public void ds2Schema(DataSource ds, Writer out) throws Exception {

        out.write("<?xml version='1.0' encoding='UTF-8'?>\n");

        out.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n");

        // Each field becomes an attribute whose type is the field's type name, copied as it is.
        out.write(new StringBuffer("<xs:element name='").append(ds.getName()).append("'>").toString());

        out.write("<xs:complexType>");

        // We must permit unexpected XML content in order to pass values with
        // types corresponding to known datasources
        out.write("<xs:any processContents='lax'/>");

        List fields = ds.getFieldNames();
        for (Iterator e = fields.iterator(); e.hasNext();) {
            String fieldName = (String)e.next();
            
            // XML Schema types match Isomorphic types in most obvious cases
            String xmlType = ds.getField(fieldName).getType();

            // Don't enforce restrictions on values - client code needs the
            // freedom to pass invalid values (to support validation errors)
            out.write(new StringBuffer("<xs:attribute name='").append(fieldName)
                .append("' type='").append(xmlType)
                .append("'/>").toString());
        }

        out.write("<xs:anyAttribute processContents='lax'/>"); 
        out.write("</xs:complexType>");

        out.write("</xs:element>");

        out.write("</xs:schema>");
    }

    /** Does the operationType provided represent a modification operation involving values */
    public static boolean isModificationOperation(String operationType) {
        boolean result=false;
        if (isAdd(operationType) ||
            isRemove(operationType) ||
            isUpdate(operationType) ||
            "replace".equals(operationType)
            ) {
            result = true;
        }
        return result;
    }

    public static boolean isFetch(String opType) {
        boolean result = false;
        if ("fetch".equals(opType) ||
            "select".equals(opType) ||  // synonym for fetch
            "filter".equals(opType)
            ) {
            result = true;
        }
        return result;
    }

    public static boolean isAdd(String opType) {
        boolean result = false;
        if ("add".equals(opType) ||
            "insert".equals(opType) // synonym for add
            ) {
            result = true;
        }
        return result;
    }

    public static boolean isRemove(String opType) {
        boolean result = false;
        if ("remove".equals(opType) ||
            "delete".equals(opType) // synonym for remove
            ) {
            result = true;
        }
        return result;
    }

    public static boolean isUpdate(String opType) {
        return "update".equals(opType);
    }

    public static boolean isDownload(String opType) {
        boolean result = false;
        if ("downloadFile".equals(opType) ||
            "viewFile".equals(opType)
            ) {
            result = true;
        }
        return result;
    }

    /**
     * Do the operation described by an DSRequest.  This is the main entry point
     * for request processing in the DataSource.
     */
    public DSResponse execute(DSRequest req) throws Exception {
        // VALIDATION
        DSResponse res = validateDSRequest(req);
        // A non-null response here carries validation errors, and the operation itself is not run.
        if (res != null) // validation error
            return res;

        // EXECUTION
        String operationType = req.getOperationType();
        if (isFetch(operationType)) {
            res = executeFetch(req);
        } else if (isAdd(operationType)) {
            res = executeAdd(req);
        } else if (isRemove(operationType)) {
            res = executeRemove(req);
        } else if (isUpdate(operationType)) {
            res = executeUpdate(req);
        } else if (operationType.equals("replace")) {
            res = executeReplace(req);
        } else if (operationType.equals("loadSchema")) {
            res = executeLoadDS(req);
        } else if (isDownload(operationType)) {
            res = executeDownload(req);
        } else if (operationType.equals("validate")) {
            // A "validate" operation only runs the validation above and reports success.
            res = new DSResponse(this);
            res.setSuccess();
        } else {
            // Any operation type not recognized above is handled as a custom operation.
            res = executeCustom(req);
        }

        return res;
    }

    /*
     * Bean property access: fields that declare a valueXPath are read and
     * written via JXPathContext, all other fields as plain bean properties
     * (via DataTools).
     */

    public Object setProperties(Map properties, Object target) {

        JXPathContext context = null; // only use if required
        Map tryAsBean = null; // use for non-xPath values

        // Holds values that were adapted to the target's property types, so
        // they can be written back once iteration over properties is done.
        Map adaptedProperties = new HashMap();
        
        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            String fieldName = (String)i.next();

            DSField field = getField(fieldName);
            // Keys with no matching field on this DataSource are never set on the target.
            if (field == null) continue;

            Object value = properties.get(fieldName);

            // use setX methods if they exist and a valueXPath declaration was not
            // supplied ...
            String valueXPath = field.getValueXPath();
            if (valueXPath == null) {
                if (tryAsBean == null) tryAsBean = new HashMap();

                // if we were passed a collection or Map, adapt it to the type
                // of the target's property
                if (value instanceof Collection || value instanceof Map) 
                {                          
                	try {
                        // Adapting a Collection or Map value needs a bean property of the same
                        // name on the target class. If the lookup fails, the warning is logged and
                        // the value is used as given.
                        PropertyDescriptor pd = new PropertyDescriptor(fieldName, target.getClass());
                        if (pd != null) {
                        	// adapt the value
                        	value = adaptValue(pd, field, value);
                        	adaptedProperties.put(fieldName, value);                            	
                        }
                	} catch (Exception e) {
                        log.warn(new StringBuffer("Exception trying to adapt ")
                        .append("collection/map: ").append(fieldName)
                        .append(" for datasource: ").append(getName())
                        .append(".  Actual error: ").append(e.toString()).toString());
                        e.printStackTrace();
                        log.info(e);
                	}
                }                        

                tryAsBean.put(fieldName, value);
                continue;
            }
            // ... otw, 
            if (context == null) {
                context = JXPathContext.newContext(target);
            }
            
            // attempt to adapt the value
            Object adaptedValue = value;
            Pointer p = context.getPointer(valueXPath);
            if (p instanceof BeanPropertyPointer) {
                try {
	            	BeanPropertyPointer bpp = (BeanPropertyPointer)p;
	            	Object bean = bpp.getBean();
	            	PropertyDescriptor pd = new PropertyDescriptor(bpp.getPropertyName(), bean.getClass());
	            	if (pd != null) {
	            		adaptedValue = adaptValue(pd, field, value);
	            	} 
                } catch (Exception e) {
                    log.warn(new StringBuffer("Exception trying to adapt ")
                        .append("value for valueXPath: ").append(valueXPath)
                        .append(" for datasource: ").append(getName())
                        .append(".  Actual error: ").append(e.toString()).toString());
                }
                
            }  
            
            try {
                // Setting a valueXPath that fails is logged and skipped, so the remaining fields
                // are still set.
                context.setValue(valueXPath, adaptedValue);
            } catch (Exception e) {
                log.warn(new StringBuffer("Couldn't set value at valueXPath: ")
                    .append(valueXPath)
                    .append(" for datasource: ").append(getName())
                    .append(" - ignoring.  Actual error: ")
                    .append(e.toString()).toString());
            }
        }
        
        // write the adapted values back
        for (Iterator i = adaptedProperties.keySet().iterator(); i.hasNext();) {
        	Object key = i.next();
        	// The caller's properties map is updated in place with the adapted values, as is the
        	// set of values passed on to DataTools.
        	properties.put(key, adaptedProperties.get(key));        	
        	tryAsBean.put(key, adaptedProperties.get(key));
        }

        if (tryAsBean == null) return target;

        // and handle all field values that did *not* have XPath config
        try {
            // Errors from setting plain bean properties are printed and swallowed; the target is
            // returned partly populated.
            DataTools.setProperties(tryAsBean, target, this);
        } catch (Exception ignored) {
        	ignored.printStackTrace();
        }

        return target;
    }
    
    /**
     * Helper method which adapts a value that is a collection or map to the
     * type taken by the property's setter, using override class names from the
     * DSField (javaClass, javaCollectionClass, javaKeyClass) and generic type
     * info of the setter.
     */
	private final Object adaptValue(
		PropertyDescriptor pd, 
		DSField field, 
		Object value) 
		throws Exception
	{	
		Class javaClass = null;
		Class javaCollectionClass = null;
		Class javaKeyClass = null;
		
		// A class name that fails to load is logged and left null. Classes loaded before the
		// failure are still used.
		try {
			String typeName = field.getProperty("javaClass");
			if (typeName != null) {
				javaClass = Class.forName(typeName);
			}
			typeName = field.getProperty("javaCollectionClass");
			if (typeName != null) {
				javaCollectionClass = Class.forName(typeName);
			}
			typeName = field.getProperty("javaKeyClass");
			if (typeName != null) {
				javaKeyClass = Class.forName(typeName);
			}
		} catch (Exception e) {                   
			log.warn(new StringBuffer()
				.append(e.getClass().getName())
				.append(' ')
				.append(e.getMessage())
				.append(" encountered whilst trying to derive Java classes from ")
	            .append("override class names for DataSource '")
	            .append(getName())
	            .append("', field name '")
	            .append(field.getName())
	            .append('\'')
	            .toString());
		}   									
		
		Method method = pd.getWriteMethod();
		Class[] argTypes = method.getParameterTypes();

		// Build information about generic type params of the setter
		List genericInfo = VersionSafeChecker.getGenericParameterTypes(method);
		VersionSafeChecker.GenericParameterNode targetGenericInfo = null;
		if (genericInfo != null && genericInfo.size() > 0) {
			targetGenericInfo = (VersionSafeChecker.GenericParameterNode)genericInfo.get(0);
		}
		
		// When the first generic node names the same class as the setter's parameter type, its
		// child node is what gets passed on to Reflection.adaptValue.
		if (targetGenericInfo != null && targetGenericInfo.getClassByIndex(0) == argTypes[0]) {
			targetGenericInfo = targetGenericInfo.getChildNode();
		}
		
		// adapt the existing records or create new value
 		ReflectionArgument reflectionArg = new ReflectionArgument(value.getClass(), value, true, true);
		
		// adapt the value
		if (argTypes.length > 0) {
			
			DataSource subDataSource = null;
			String fieldType = field.getType();
			if (fieldType == null) {
				subDataSource = null;
			} else {
				// The field's type name is tried as a DataSource name. forName returns null when
				// no such definition exists, and then no sub-DataSource is used.
				subDataSource = DataSource.forName(fieldType);
			}						
			value = Reflection.adaptValue(
				argTypes[0], 
				targetGenericInfo,
				reflectionArg,
				null,
				subDataSource,
				javaClass,
				javaCollectionClass,
				javaKeyClass);	                      	
		}
		return value;		
	}
	
    /**
     * Create a proper property Map for a given Java bean.
     * @param obj - the Java bean
     * @return a property Map, in the format of <complexName, property value>
     */
    public Map getProperties(Object obj) {
        return getProperties(obj, true, true);
    }
    
    
    /**
     * Create a proper property Map for a given Java bean.
     * @param obj - the Java bean 
     * @param dropExtraFields - should the properties returned include fields
     * present on the object that are not configured on the DataSource?
     * @param dropIgnoredFields - whether fields marked "ignore" are skipped
     * @return a property Map, in the format of <complexName, property value>
     */
    public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields) {
        return getProperties(obj, null, dropExtraFields, dropIgnoredFields);
    }   
    
    /**
     * Create a proper property Map for a given Java bean.
     * @param obj - the Java bean 
     * @param propsToKeep - what props *must* be retained, for instance, in
     * case of hand-built DMI where some of the names returned in the properties
     * map do not match existent fields on the (hand-written) Java class 
     * @return a property Map, in the format of <complexName, property value>
     */
    public Map getProperties(Object obj, Collection propsToKeep) {
        // This overload never drops extra or ignored fields; propsToKeep alone decides which names
        // are returned.
        return getProperties(obj, propsToKeep, false, false);
    }   
    
    
    /**
     * Create a proper property Map for a given Java bean.
     * @param obj - the Java bean
     * @param propsToKeep - what props *must* be retained, for instance, in
     * case of hand-built DMI where some of the names returned in the properties
     * map do not match existent fields on the (hand-written) Java class     
     * @param dropExtraFields - should the properties returned include fields
     * present on the object that are not configured on the DataSource?
     * @param dropIgnoredFields - whether fields marked "ignore" are skipped
     * @return a property Map, in the format of <complexName, property value>
     */
    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields) {
        // A null bean yields null, not an empty map.
        if (obj == null) return null;

        JXPathContext context = null;
        List tryAsBean = null;
        Map ignoredFields = new HashMap();

        List hadXPath = null;
        Map beanValues = null;

        // use of SequencedHashMap results in bean property Maps which are 
        // implicitly sorted in the same order as fields defined in the DS
        SequencedHashMap result = new SequencedHashMap();

        List fieldNames = getFieldNames();
        for (Iterator i = fieldNames.iterator(); i.hasNext();) {

            String fieldName = (String)i.next();

            // With propsToKeep, fields outside that set are skipped entirely, including their
            // valueXPath reads.
            if ( (propsToKeep!=null) && !propsToKeep.contains(fieldName)) {
                continue;
            }
            
            DSField field = getField(fieldName);
                                    
            // Ignored fields are remembered so that the Map copy below can strip them from row
            // data as well.
            if (dropIgnoredFields && DataTools.getBoolean(field, "ignore")) {
                ignoredFields.put(fieldName, "ignore");
                continue;
            }

            String valueXPath = field.getValueXPath();
            if (valueXPath == null) {
                if (tryAsBean == null) tryAsBean = new ArrayList();
                tryAsBean.add(fieldName);
                continue;
            }

            if (hadXPath == null) hadXPath = new ArrayList();
            hadXPath.add(fieldName);

            if (context == null) {
                context = JXPathContext.newContext(obj);
            }

            try {
                Object value = context.getValue(valueXPath);
                result.put(fieldName, value);
            } catch (Exception e) {
                log.warn(new StringBuffer("Couldn't get value at valueXPath: ")
                    .append(valueXPath)
                    .append(" for datasource: ").append(getName())
                    .append(" - ignoring.  Actual error: ")
                    .append(e.toString()).toString());
            }
        }

        // doing everything in one pass is essential for getting column
        // ordering right.

        if (!dropExtraFields || tryAsBean != null || propsToKeep != null)
        {
            // A plain Map is read key by key below rather than through bean introspection. An
            // ISCMapBean counts as a bean here, although it is still a Map and so also goes
            // through the key copy that follows.
            if (obj instanceof Map && !(obj instanceof ISCMapBean)) {
                // a plain Map - values are read from it directly below
                beanValues = new HashMap();
            } else {
                try {
                    if (propsToKeep != null) {
                        if (hadXPath != null) {
                            // XPath fields were already handled above
                            propsToKeep = new ArrayList(propsToKeep);
                            propsToKeep.removeAll(hadXPath);
                        }
                        // With propsToKeep, only the kept names that were not already read via
                        // valueXPath are read as bean properties.
                        beanValues = DataTools.getProperties(obj, propsToKeep);
                    } else {
                        if (hadXPath != null && tryAsBean != null) 
                            tryAsBean.removeAll(hadXPath);
                        // Extra (undeclared) bean properties are read only when dropExtraFields is
                        // false; otherwise only declared fields without valueXPath are read.
                        beanValues = DataTools.getProperties(obj, 
                            dropExtraFields==true ? tryAsBean : null);
                    }
                } catch (Exception e) {
                    log.warn(new StringBuffer("Couldn't get values: ")
                        .append(tryAsBean.toString())
                        .append(" for datasource: ").append(getName())
                        .append(" - ignoring.  Actual error: ")
                        .append(e.toString()).toString());
                }
            }

            if (obj instanceof Map) {

                Iterator i = null;
                if (propsToKeep != null) {
                    i = propsToKeep.iterator();
                } else {
                    // strip any (already) ignored row data that might erroneously
                    // be present
                    if(dropExtraFields) {
                        i = tryAsBean.iterator();
                    } else {
                        // Without propsToKeep and with dropExtraFields off, every key of the
                        // source Map is copied except those recorded as ignored above. This is how
                        // ignored fields are kept out even when they are present in the row data.
                        i=DataTools.mapDisjunction((Map)obj, ignoredFields).keySet().iterator();
                    }
                }

                while (i.hasNext()) {
                    Object key = i.next();
                    if (beanValues.get(key) == null) {
                        Object value = ((Map)obj).get(key);
                        if (value != null) beanValues.put(key, value);
                    }
                }
            }

            if (hadXPath != null) {
                for (Iterator i = hadXPath.iterator(); i.hasNext(); ) {
                    Object key = i.next();
                    if (hadXPath.contains(key))
                        beanValues.remove(key);
                }
            }

            // use putAllNotPresent to avoid overwriting fields that were
            // specified with valueXPath properties with getX()-type beanProps,
            // since the valueXPath definitely precedes the binding.  Although
            // be warned: putAllNotPresent() does not check to see if a field's
            // value was overwritten with null! 
            DataTools.putAllNotPresent(result, beanValues);
        }
        

        // do smart(er) adaptation of dates
        for (Iterator i = fieldNames.iterator(); i.hasNext();) {
            String fieldName = (String) i.next();

            // extract out the value for this fieldName
            Object fieldValue = result.get(fieldName);
            if (fieldValue != null && fieldValue instanceof Date) {
            	
            	DSField field = getField(fieldName);            
            	String fieldType = null;
            	try {
            		// This cast assumes a BasicDataSource. Any failure here only skips date
            		// adaptation for this field.
            		fieldType = ((BasicDataSource)this).getSimpleBaseType(field.getType());
            	} catch (Exception e) {
            		log.warn(new StringBuffer("Unable to look up simpleBaseType for field: ")
            			.append(fieldName).toString());
            		continue;
            	}

	            // turn all non-datetime dates into ISCDate(s)
	            if ("date".equals(fieldType) && !"datetime".equals(field.getType())) {	            	
	            	fieldValue = new ISCDate(((Date)fieldValue).getTime());
	            	result.put(fieldName, fieldValue);
	            }                                    
            }
        }           
        
        return result;
    }

    public ErrorReport validate(Map data, boolean reportMissingRequiredFields) throws Exception {
        ValidationContext context = new ValidationContext();
        context.setPropertiesOnly(! reportMissingRequiredFields);
        toRecords(data, context);
        Map errors = context.getErrors();

        if (errors==null) return null;
        // Only the first ErrorReport is returned, in the iteration order of the error map. The
        // result is null when there were no errors.
        return (ErrorReport)errors.values().toArray()[0];
    }

    public DSResponse validateDSRequest(DSRequest dsRequest) throws Exception {
        // The flag is set before validating, so a request that re-enters execute is validated only
        // once. This holds even when the first pass found errors.
        if (dsRequest.getBeenThroughValidation()) return null; // been there...
        dsRequest.setBeenThroughValidation(true);
        
        List errors = validateDSRequest(this, dsRequest);
        if (errors != null) {
            Logger.validation.info(
                new StringBuffer("Validation error: ")
                    .append(DataTools.prettyPrint(errors)).toString()
            );
            DSResponse dsResponse = new DSResponse(this);
            dsResponse.setStatus(DSResponse.STATUS_VALIDATION_ERROR);
            dsResponse.setErrors(errors);
            return dsResponse;
        }
        return null;
    }

    public static List validateDSRequest(DataSource dataSource, DSRequest dsRequest) throws Exception {
        String operationType = dsRequest.getOperationType();
        // Only add, update and replace values are validated. Remove, fetch and custom operations
        // skip validation entirely.
        if (isModificationOperation(operationType) && !isRemove(operationType)) {
            ValidationContext context = new ValidationContext();
            if (dsRequest.getOperationType().equals(OP_UPDATE)) {
                // Update carries only the values being changed, so required fields that are absent
                // are not reported as missing.
                context.setPropertiesOnly();
            }
            // this will either throw or replace the valueSet with the processed values
            dsRequest.setValidatedValues(dataSource.toRecords(dsRequest.getValueSets(), context));

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer("post-validation valueSet: ")
                    .append(DataTools.prettyPrint(dsRequest.getValueSets()))
                    .toString());
            }
            Map errors = context.getErrors();
            if (errors != null) {
                return new ArrayList(errors.values());
            }
        }

        return null;
    }

    // Following section consists of simple entry points for each operation type.

    /**
     * Entry point for the fetch operation.
     */
    public DSResponse executeFetch(DSRequest req) throws Exception {
        return notSupported(req);
    }

    /**
     * Entry point for the remove operation.
     */
    public DSResponse executeRemove(DSRequest req) throws Exception {
        return notSupported(req);
    }

    /**
     * Entry point for the add (insert) operation.
     */
    public DSResponse executeAdd(DSRequest req) throws Exception {
        return notSupported(req);
    }

    /**
     * Entry point for the update operation.
     */
    public DSResponse executeUpdate(DSRequest req) throws Exception {
        return notSupported(req);
    }

    /**
     * Entry point for the replace operation.
     */
    public DSResponse executeReplace(DSRequest req) throws Exception {
        return notSupported(req);
    }

    /**
     * Entry point for the Download operation.
     */
    public DSResponse executeDownload(DSRequest req) throws Exception {
        return notSupported(req);
    }
    
    /**
     * Entry point for the Custom operation.
     */
    public DSResponse executeCustom(DSRequest req) throws Exception {
        return notSupported(req);
    }

    /**
     * Entry point for the loadSchema operation
     */
    public DSResponse executeLoadDS(DSRequest req) throws Exception {
        Map result = new HashMap();
        result.put("dsName", this.getName());
        // The config is sent to the client as a single JavaScript string in the dsData entry of a
        // one-record list.
        result.put("dsData", JSTranslater.instance().toJS(this.getConfig()));

        DSResponse dsResponse = new DSResponse(this);
        List list = new ArrayList();
        list.add(result);
        dsResponse.setData(list);
        return dsResponse;
    }

    /**
     * Default behavior for operations not supported in a DataSource.
     */
    protected DSResponse notSupported(DSRequest req) 
    	throws Exception 
	{
        throw new Exception(
            new StringBuffer("Operation type '")
            .append(req.getOperationType())
            .append("' not supported by this DataSource (")
            .append(this.getName())
            .append(')').toString()
        );
    }
    
    /**
     * Not supported by this DataSource; always throws.
     */
    public Map getLastRow() throws Exception {
        throw new Exception(
            new StringBuffer("Not supported by this DataSource (")
            .append(this.getName()).append(')').toString());
    }

    
    /**
     * Not supported by this DataSource; always throws.
     */
    public Map getLastPrimaryKeys() throws Exception {
        throw new Exception(
            new StringBuffer("Not supported by this DataSource (")
            .append(this.getName()).append(')').toString());
    }    

    /**
     * Release any held resources.  Simply a notification that the instance is
     * no longer needed and would ideally release any acquired resources.
     */
    public void clearState() {
    }

    public List fetch(Object criteria) throws Exception {
        DSRequest req = new DSRequest(getName(), OP_FETCH);
        req.setCriteria(criteria);
        DSResponse response = execute(req);
        return response.getDataList();
    }

    public List filter(Object criteria) throws Exception {
        DSRequest req = new DSRequest(getName(), "filter");
        req.setCriteria(criteria);
        DSResponse response = execute(req);
        return response.getDataList();
    }

    public long add(Object values) throws Exception {
        DSRequest req = new DSRequest(getName(), OP_ADD);
        req.setValues(values);
        DSResponse response = this.execute(req);
        return response.getAffectedRows();
    }

    public long replace(Object values) throws Exception {
        DSRequest req = new DSRequest(getName(), "replace");
        req.setValues(values);
        DSResponse response = this.execute(req);
        return response.getAffectedRows();
    }

    public long update(Object criteria, Object values) throws Exception {
        DSRequest req = new DSRequest(getName(), OP_UPDATE);
        req.setCriteria(criteria);
        req.setValues(values);
        DSResponse response = execute(req);
        return response.getAffectedRows();
    }

    public long remove(Object criteria) throws Exception {
        DSRequest req = new DSRequest(getName(), OP_REMOVE);
        req.setCriteria(criteria);
        DSResponse response = this.execute(req);
        return response.getAffectedRows();
    }

    public long insert(Object values) throws Exception {
        return add(values);
    }

    public long delete(Object criteria) throws Exception {
        return remove(criteria);
    }

    // the root of a type's inheritsFrom chain; a data source with no type definitions has its own names
    public String getSimpleBaseType(String typeId) throws Exception {
        return typeId;
    }

    // whether a type is, or inherits from, the built-in type builtinType
    public static boolean simpleTypeInheritsFromBuiltInType(String typeId, String builtinType) {
        for (int depth = 0; typeId != null && depth < 32; depth++) {
            if (typeId.equals(builtinType)) return true;
            Map typeDef = (Map)BasicDataSource.builtinTypes.get(typeId);
            typeId = typeDef == null ? null : (String)typeDef.get("inheritsFrom");
        }
        return false;
    }

    public boolean supportsSummaryFunction(String functionName) {
        return SummaryFunctionType.forName(functionName) != null;
    }

    // Convenience methods

    public List select(Object criteria) throws Exception {
        return fetch(criteria);
    }

    public Map selectUnique(Map criteria) throws Exception {
        throw new Exception("not supported by this class");
    }

    public Map selectSingle(String key, Object value) throws Exception {
        return forceSingle(select(key, value));
    }

    public Map selectSingle(Object criteria) throws Exception {
        return forceSingle(select(criteria));
    }
    
    public List select(String key, Object value) throws Exception {
        return select(DataTools.buildMap(key, value));
    }

    public List filter(String key, Object value) throws Exception {
        return filter(DataTools.buildMap(key, value));
    }

    private final Map forceSingle(List result) throws Exception {
        // An empty result gives null, and more than one row throws.
        if (result.size() == 0) return null;
        if (result.size() > 1) {
            throw new Exception(
                "Fetched multiple results when trying single");
        }

        return (Map)result.get(0);
    }


    /**
     * Generate an XML representation of the datasource. 
     */
    public String toXML() {
        return toXML(dsConfig);
    }

    /**
     * Generate an XML representation of the DataSource.
     */
    public String toXML(Map dsConfig) {
        StringBuffer buf = new StringBuffer();

        buf.append("<DataSource\n");

        for (Iterator i = dsConfig.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            Object value = dsConfig.get(key);
            // List and Map values are not written as attributes
            if (!(value instanceof List) && !(value instanceof Map)) {
                buf.append(new StringBuffer("\t").append(key).append("=\"")
                    .append(value).append("\"\n").toString());
            }
        }

        buf.append(">\n");

        List fieldNames = this.getFieldNames();
        if (fieldNames != null && !fieldNames.isEmpty()) {
            buf.append("\t<fields>\n");
            for (Iterator i = fieldNames.iterator(); i.hasNext(); ) {
                // Every name in the field list must resolve through getField, since the field is
                // dereferenced without a check.
                DSField field = getField((String)i.next());
    
                buf.append("\t\t<field");
                buf.append(new StringBuffer(" name=\"").append(field.getName())
                    .append('"').toString());

                buf.append(new StringBuffer(" type=\"").append(field.getType())
                    .append('"').toString());

                Long length = field.getLength();
                if (length != null) {
                    buf.append(
                        new StringBuffer(" length=\"").append(length)
                            .append('"').toString()
                        );
                }
                if (field.isPrimaryKey()) {
                    buf.append(" primaryKey=\"true\"");
                }

                buf.append("/>\n");
            }
            buf.append("\t</fields>\n");
        }
        
        buf.append("</DataSource>\n");

        return buf.toString();
    }
    
    /**
     * Generate a JSON representation for DataSource description, with
     * server-only configuration removed.
     */
    public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
        // load config data and remove server-related fragments
        Map dsConfig = this.getConfig();
        Map maskedConfig = new HashMap(dsConfig);
        maskedConfig.remove("serverObject");
        List operationBindings = (List) maskedConfig.get("operationBindings");
        if (operationBindings != null) {
            List newBindings = new ArrayList(); 
            maskedConfig.put("operationBindings", newBindings);
            for (int i = 0; i < operationBindings.size(); i++) {

                // Each binding is copied before keys are removed, so the live config keeps its
                // server-side SQL and serverObject settings.
                Map newBinding = new HashMap((Map) operationBindings.get(i));

                newBinding.remove("serverObject");
                newBinding.remove("customSQL");
                newBinding.remove("customHQL");
                newBinding.remove("selectClause");
                newBinding.remove("tableClause");
                newBinding.remove("whereClause");
                newBinding.remove("valuesClause");
                newBinding.remove("orderClause");
                newBinding.remove("groupClause");
                newBinding.remove("groupWhereClause");

                newBindings.add(newBinding);
            }
        }
        
        // for auto-derived schemas, expose the derived DataSource as inheritsFrom
        if ("true".equals(dsConfig.get("autoDeriveSchema")) && this instanceof BasicDataSource) {
            DataSource inheritsFrom = ((BasicDataSource) this).autoDeriveDS;
            maskedConfig.put("inheritsFrom", inheritsFrom);
        }

        // simplify hidden fields - we don't want any ignored fields declared
        // (as hidden) unless they're actually inherited
        Map fields = (Map) maskedConfig.get("fields");
        DataSource superDS = ((BasicDataSource)this).getSuper();
        if (fields != null) {
            
            List fieldList = new ArrayList();
            
            for (Iterator i = fields.keySet().iterator(); i.hasNext(); ) {
                String fieldName = (String)i.next();
                Object fieldObj = fields.get(fieldName);
                boolean copied = false;

                // Non-Map field entries are passed through as they are.
                if (!(fieldObj instanceof Map)) {
                    fieldList.add(fieldObj);
                    continue;
                }

                Map fieldMap = (Map)fieldObj;
                if (!fieldMap.containsKey("name")) {
                    // Field maps are copied on first change only (tracked by copied), so the
                    // cached config is never altered by this method.
                    if (!copied) {
                        fieldMap = new SequencedHashMap(fieldMap);
                        copied = true;
                    }
                    fieldMap.put("name", fieldName);
                }
                if (DataTools.getBoolean(fieldMap, "ignore")) {
                    DSField superField = null;
                    if (superDS != null) {
                        superField = superDS.getField((String)fieldMap.get("name"));
                    }
                    // An ignored field is omitted from the client definition unless the parent
                    // DataSource declares the same field. In that case it is sent, but marked
                    // hidden.
                    if (superField == null) continue;
                    else {
                        if (!copied) {
                            fieldMap = new SequencedHashMap(fieldMap);
                            copied = true;
                        }
                        fieldMap.put("hidden", "true");
                    }
                }

                // fields taken from another table can't be saved; tell the
                // client explicitly
                if (fieldMap.get("tableName") != null && fieldMap.get("canSave") == null) {
                    if (!copied) {
                        fieldMap = new SequencedHashMap(fieldMap);
                        copied = true;
                    }
                    fieldMap.put("canSave", Boolean.FALSE);
                }

                fieldList.add(fieldMap);
            }

            // sub it back in!
            maskedConfig.put("fields", fieldList);
        }

        // have the client construct SQL DataSources as WSDataSource
        if (useAxisForSQLDS && "sql".equals(this.getType())) {
            maskedConfig.put("__autoConstruct", "WSDataSource");
        }
        
        // Only the masked copy is serialized. The fields section leaves as a List in declaration
        // order, not as the name-keyed Map held in the config.
        jsTrans.toJS(maskedConfig, out);
    }

    public String getFieldXML() throws Exception {
        return getFieldXML(getFields());
    }

    public static String getFieldXML(List fields) throws Exception {
        StringBuffer xml = new StringBuffer();
        StringWriter out;

        xml.append("<fields>\n");

        for (Iterator i = fields.iterator(); i.hasNext(); ) {
            Object map = i.next();
            // Entries that are not Maps are logged and skipped, not written.
            if (!(map instanceof Map)) {
                log.warn(new StringBuffer("Found object of type ")
                    .append(map.getClass()).append(" in list passed to ")
                    .append("getFieldXML - was expecting Map").toString()
                    );
                continue;
            }
            out = new StringWriter();
            XML.recordToXML("field", (Map)map, out);
            xml.append("\t").append(out.toString());
        }

        xml.append("</fields>\n");

        return xml.toString();
    }

    /**
     * Escape (as-needed) a value suitable for using in a datasource where
     * clause.  Subclasses may escape as their backend requires; the default
     * implementation ALWAYS returns the toString value of the object. 
     */
    public String escapeValueForWhereClause(Object value, Object key) {
        // The value must be non-null; the default adds no escaping.
        return value.toString();
    }

    public String getEnumTranslateStrategy() {
        String value = (String) dsConfig.get("enumTranslateStrategy");    
        // With no setting, enums translate as "string".
        if (value == null) value = "string";
        return value;  
    }
    
    public void setEnumTranslateStrategy(String newValue) {
        dsConfig.put("enumTranslateStrategy", newValue);
    }
    
    public String getEnumOrdinalProperty() {
        String value = (String) dsConfig.get("enumOrdinalProperty");    
        // The ordinal is exposed under "_ordinal" unless configured otherwise.
        if (value == null) value = "_ordinal";
        return value;  
    }
    
    public String getEnumConstantProperty() {
        String value = (String) dsConfig.get("enumConstantProperty");    
        // The constant name is exposed under "_constant" unless configured otherwise.
        if (value == null) value = "_constant";
        return value;  
    }
    
    public void setEnumOrdinalProperty(String newValue) {
        dsConfig.put("enumOrdinalProperty", newValue);
    }   
    
    public void setEnumConstantProperty(String newValue) {
        dsConfig.put("enumConstantProperty", newValue);
    }    
    
    // -1 means "not loaded from a config file"
    private final void initConfigTimestamp() {
    	configTimestamp = -1;
    }

    {
    	// This instance initializer runs before any constructor body. Every DataSource therefore
    	// starts as "not loaded from a file" until forName sets a timestamp.
    	initConfigTimestamp();
    }
    

}
