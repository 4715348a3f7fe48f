/*
 * Builds field metadata for a DataSource from its configuration map, links it to a parent
 * DataSource for inheritance, and turns incoming Maps or DOM Elements into validated records. The
 * static block loads the built-in simple types once, from the first configured directory that
 * yields a type map. fromConfig picks an implementing class and calls init, which runs
 * buildFieldData and then resolves the parent. Validation flows from toRecords to toRecord or
 * elementAsRecord, then through validateFieldValue, getFieldType or getType, and IType.create, and
 * ends with checkStructure and checkAutoConstruct. The ValidationContext path is pushed and popped
 * around each record and field, and built SimpleTypes are cached inside the definition maps they
 * came from.
 */
package com.belvenix.datasource;

import com.belvenix.js.JSExpression;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Base DataSource implementation.  Builds field metadata, resolves inheritance from a parent
 * DataSource and validates records and XML elements against the declared fields and types.
 */
public class BasicDataSource extends DataSource {

    /**
     * One logger is shared by every instance. It is created in the static block before the
     * built-in types are loaded.
     */
    private static Logger log;
    /**
     * Incremented once for each non-null value passed to toRecord, on any instance. Nothing shown
     * here resets it.
     */
    static public int numRecords = 0;
    /**
     * Incremented once for each validateFieldValue call, on any instance.
     */
    static public int numFields = 0;

    /**
     * Key under which a built SimpleType is stored in the same Map as the field or type definition
     * it came from. Later lookups return the cached object instead of rebuilding it.
     */
    private static final String CACHED_TYPE = "__cachedType";

    /**
     * Appended to each directory listed in the framework.datasources setting when the built-in
     * types are loaded.
     */
    static final String builtinTypesFile = "builtinTypes.xml";
    /**
     * Maps a type ID to its definition Map. It is shared by all instances and replaced by the
     * first non-null load result. It stays an empty HashMap if every path fails.
     */
    static Map builtinTypes;

    /**
     * Maps each non-derived local field to its nativeName, or to its own name when none is given.
     * Inherited fields are only reachable through getExpandedDs2NativeFieldMap.
     */
    protected Map ds2NativeFieldMap;
    /**
     * Reverse of ds2NativeFieldMap, rebuilt at the end of buildFieldData.
     */
    protected Map native2DSFieldMap;
    /**
     * The same kind of mapping as ds2NativeFieldMap, but only for derived fields, which never
     * appear in ds2NativeFieldMap.
     */
    protected Map derivedClientToServerFieldMap;
    /**
     * Reverse of derivedClientToServerFieldMap.
     */
    protected Map derivedServerToClientFieldMap;
    /**
     * Local fields only, keyed by field name, with every value converted to a DSField by
     * buildFieldData. getField falls back to ancestors for names missing here.
     */
    protected Map dsFields;
    /**
     * Local non-derived primary key fields in iteration order. getPrimaryKeys puts the ancestors'
     * keys ahead of these.
     */
    protected List primaryKeys;
    /**
     * Taken from the "inheritsFrom" config entry. getSuper sets it to null when the named
     * DataSource cannot be loaded, so the lookup is not retried.
     */
    String superDSName;
    /**
     * Resolved lazily by getSuper and released by clearState.
     */
    BasicDataSource superDS;
    /**
     * When this holds a BasicDataSource, it overrides inheritsFrom as the parent every time
     * getSuper runs.
     */
    public DataSource autoDeriveDS;

    static {
        // Created first so it exists for any logging that happens during class setup.
        log = new Logger(BasicDataSource.class.getName());

        builtinTypes = new HashMap();

        // Each entry is a directory tried in list order. The first one whose builtinTypes.xml
        // converts to a non-null Map wins.
        List paths = config.getCommaSeparatedList("framework.datasources");

        // SequencedHashMap keeps insertion order, so the failure report lists the paths in the
        // order they were tried.
        Map triedPaths = new org.apache.commons.collections.SequencedHashMap();

        // Declared outside the loop so that the catch block can record which full path failed.
        String fileName = null;
        for (Iterator pathIterator = paths.iterator(); pathIterator.hasNext();)
        {
            // Each entry is canonicalized and given a trailing slash. The file name is appended
            // inside the try, so a failure is recorded under the complete file path.
            fileName = com.belvenix.io.ISCFile.canonicalizePath((String)pathIterator.next()) +"/";

            try {
                fileName += builtinTypesFile;
                Map loadedTypes = (Map)com.belvenix.xml.XML.toDSRecords(fileName);

                // A null result falls through to the next path. The first non-null Map ends the
                // search, even when it is empty.
                if (loadedTypes != null) {
                    builtinTypes = loadedTypes;
                    break;
                }
            } catch (Exception e) {
                //  log it in case if we finally fail to load from all attempted paths, we can list all errors
                triedPaths.put(fileName, e);
            }
        }
        // Also true when a loaded file held no types. Errors go to standard output and class
        // loading continues, so getBuiltinType later returns null for every ID.
        if (builtinTypes.size() == 0) { // We couldn't load builtinTypes XML !!!

            System.out.println("Problem loading "+builtinTypesFile);
            for (Iterator fileNamesIterator = triedPaths.keySet().iterator(); fileNamesIterator.hasNext();) {
                String path = (String)fileNamesIterator.next();
                Exception e = (Exception)triedPaths.get(path);
                System.out.println("Exception when loading from "+path+":\n"+
                                   com.belvenix.util.DataTools.getStackTrace(e));
            }
        }
    }

    public BasicDataSource() {
    }

    /**
     * Creates and initializes a DataSource from the given configuration.  The implementing class is
     * taken from "serverConstructor" if present, otherwise it is chosen by the DataSource type.
     *
     * @param theConfig  the DataSource structure
     * @return  the initialized DataSource
     */
    public static DataSource fromConfig(Map theConfig) throws java.lang.Exception {
        // Used here only in log messages.
        String ID = (String) theConfig.get("ID");
        // Without an explicit type, a config that has a tableName is treated as "sql" and any
        // other config as "basic".
        String dsType = BasicDataSource.getType(theConfig);
        if (dsType == null) {
            if (theConfig.get("tableName") != null)
                dsType = "sql";
            else
                dsType = "basic";
        }
        // An explicit serverConstructor class name wins over the type. If it cannot be
        // instantiated, the error is logged and the type-based choice below is used instead of
        // failing.
        String serverClass = (String) theConfig.get("serverConstructor");
        DataSource ds = null;
        if (serverClass != null) {
            try {
                log.debug("Using class "+serverClass+" as implementer for DataSource "+ID);
                ds = (DataSource) com.belvenix.base.Reflection.newInstance(serverClass);
            } catch (Exception e) {
                log.warning("Couldn't create DataSource "+ID+" as an instance of class '"+serverClass+"'"
                            +", creating as a normal DataSource.  Problem was:\n"
                            +com.belvenix.util.DataTools.getStackTrace(e));
                ds = null;
            }
        }
        if (ds == null) {
            // Comparisons are case-sensitive: "table" and "sql" share one implementation, "LDAP"
            // must be upper case, and any other value, including "basic", gives a plain
            // BasicDataSource.
            if (dsType.equals("table") || dsType.equals("sql")) 
                ds = (DataSource)com.belvenix.interfaces.InterfaceProvider
                    .load("SQLDataSource");
            else if (dsType.equals("hibernate")) {
                ds = (DataSource)com.belvenix.interfaces.InterfaceProvider
                    .load("HibernateDataSource");
            } else if (dsType.equals("LDAP")) {
                ds = (DataSource)com.belvenix.interfaces.InterfaceProvider
                    .load("LDAPDataSource");
            } else if (dsType.equals("session")) {
                ds = (DataSource)com.belvenix.interfaces
                    .InterfaceProvider.load("SessionDataSource");
            } else {
                ds = new BasicDataSource();
            }
        }

        // init runs on whichever instance was chosen, so subclasses receive the same configuration
        // map.
        ds.init(theConfig);
        return ds;
    }

    /**
     * Initializes this DataSource from the given configuration.
     *
     * @param theConfig  the DataSource structure
     */
    public void init(Map theConfig) throws java.lang.Exception {
        // Runs before the local maps are reset; the steps below read dsConfig and append to
        // fieldList.
        super.init(theConfig);

        // Fresh maps on every init, so re-initializing with a new config does not keep entries
        // from the old one.
        ds2NativeFieldMap = new HashMap();
        native2DSFieldMap = new HashMap();
        derivedServerToClientFieldMap = new HashMap();
        derivedClientToServerFieldMap = new HashMap();
        primaryKeys = new ArrayList();
        // Makes sure a configuration without fields still has an empty "fields" map before
        // buildFieldData reads it.
        if (dsConfig.get("fields") == null)
            dsConfig.put("fields", new HashMap());
        // Field data is built before the parent is resolved, so local names are added to fieldList
        // ahead of inherited ones.
        buildFieldData();
        // The name must be set before getSuper, which looks the parent up by it. autoDeriveDS,
        // when it is a BasicDataSource, then replaces both the name and the parent.
        superDSName = (String)dsConfig.get("inheritsFrom");
        superDS = getSuper();
        if (autoDeriveDS instanceof BasicDataSource) {
            superDS = (BasicDataSource)autoDeriveDS;
            superDSName = superDS.dsName;
        }
        // Appends the parent's field names after the local ones. checkStructure walks this
        // combined list.
        if (superDS != null)
            com.belvenix.util.DataTools.addAsList(fieldList, superDS.getFieldNames());
    }

    /**
     * Returns a map that translates field names from DataSource field names to native
     * (underlying) field names.
     *
     * @return a Map 
     */
    public java.util.Map ds2NativeFieldMap() { return ds2NativeFieldMap; }

    public java.util.Map native2DSFieldMap() {return native2DSFieldMap; }
    public String getSuperDSName() { return superDSName; }

    /**
     * Resolves the parent lazily and caches it. A parent of the wrong class throws
     * ClassCastException inside the try, which is logged like a failed load; superDSName is then
     * cleared and later calls return null without retrying.
     */
    protected BasicDataSource getSuper() {
        if (autoDeriveDS instanceof BasicDataSource) {
            superDS = (BasicDataSource)autoDeriveDS;
            superDSName = superDS.dsName;
        }
        if (superDS == null && superDSName != null) {
            log.debug("Looking up superDS of DataSource "+getName()
                      +": '"+superDSName+'\'');
            try {
                superDS = (BasicDataSource)DataSourceManager.getDataSource(superDSName);
            } catch (Exception e) {
                log.warning("Exception loading DataSource "+superDSName+": "+
                            com.belvenix.util.DataTools.getStackTrace(e));
            }
            if (superDS == null) {
                log.warning("DataSource "+getName()+" declared to inherit from DataSource "+superDSName+
                            " which could not be loaded");
                superDSName = null;
            }
        }
        return superDS;
    }

    /**
     * Hands the parent back to DataSourceManager and drops the reference. superDSName is kept, so
     * the next getSuper call looks the parent up again.
     */
    public void clearState() {
        if (superDS != null)
            DataSourceManager.freeDataSource(superDS);
        superDS = null;
    }

    /**
     * Returns null for a missing key. Any other value is turned into a String with toString, so a
     * number or boolean comes back as text.
     */
    public String getProperty(Object key) {
        Object value = dsConfig.get(key);
        if (value == null)
            return null;
        else
            return value.toString();
    }

    /**
     * Indexes a "fields" list by field name, adds helper fields for binary fields and builds the
     * field lists, native name maps and primary keys of this DataSource.
     */
    protected void buildFieldData() throws java.lang.Exception {
        // Fields may be configured as a List of maps that each have a "name". That List is
        // re-indexed into a Map keyed by name so the steps below can treat both forms the same
        // way.
        Object
            origRawFields = dsConfig.get("fields");

        if (origRawFields instanceof java.util.List) {
            dsConfig.put("fields", com.belvenix.util.DataTools.indexOnProperty((List)origRawFields, "name"));
        }
    
        // dsFields is a new map filled from the raw fields. Helper fields and DSField wrappers are
        // written into it rather than into the map getRawFields returns.
        dsFields = com.belvenix.util.DataTools.mapMerge(getRawFields(), new HashMap());
        // Helper fields are collected separately and merged after the loop, because adding keys to
        // dsFields while iterating its key set would break the iteration.
        Map addFields = new HashMap();
        for (Iterator i=dsFields.keySet().iterator(); i.hasNext();) {
            String fieldName = (String)i.next();
            Object fd = dsFields.get(fieldName);
            // A field definition that is not a Map is logged and gets no helper fields.
            if (!(fd instanceof Map)) {
                log.warn(dsName+": value of field "+fieldName+" is not a Map");
                continue;
            }
            Map fieldData = (Map) fd;
              
            String type = (String) fieldData.get("type");
            String title = (String) fieldData.get("title");
            /* make three _filename, _filesize, _date_created fields for every binary and blob
             * field
             */
            if (type != null && (type.equals("binary") || type.equals("blob"))) {                
                Map filename = new HashMap();
                filename.put("name", fieldName+"_filename");
                filename.put("type", "text");
                filename.put("length", new Long(255));
                filename.put("title", "Name");
                filename.put("hidden", new Boolean(true));
                filename.put("canEdit", new Boolean(false));
                addFields.put(fieldName+"_filename", filename);

                Map filesize = new HashMap();
                filesize.put("name", fieldName+"_filesize");
                filesize.put("type", "number");
                filesize.put("title", "Size");
                filesize.put("hidden", new Boolean(true));
                filesize.put("canEdit", new Boolean(false));
                addFields.put(fieldName+"_filesize", filesize);

                Map date_created = new HashMap();
                date_created.put("name", fieldName+"_date_created");
                date_created.put("type", "date");
                date_created.put("title", "Date Created");
                date_created.put("hidden", new Boolean(true));
                date_created.put("canEdit", new Boolean(false));
                addFields.put(fieldName+"_date_created", date_created);
            }            
        }
        com.belvenix.util.DataTools.mapMerge(addFields, dsFields);
        // Iterates over a snapshot of the keys, because each value is replaced by its DSField
        // during the loop.
        for (Iterator i=new ArrayList(dsFields.keySet()).iterator(); i.hasNext();) {
            String fieldName = (String)i.next();
            Map fieldData = (Map) dsFields.get(fieldName);
            DSField field = null;
            // A value that is already a DSField is kept as it is, so running this method again
            // does not wrap it twice.
            if (!(fieldData instanceof DSField)) {
                field = new DSField(fieldData);
                dsFields.put(fieldName, field);
            } else {
                field = (DSField) fieldData;
            }
            // A field without an explicit name takes its map key. A field without a type becomes
            // "text".
            if (!field.containsKey("name"))
                field.put("name", fieldName);
            if (field.getType() == null) {
                field.put("type", "text");
            }
              
            fieldList.add(fieldName);
            // Derived fields are mapped only in the derived maps and can never become primary
            // keys. For example, a derived field "total" with nativeName "TOT" maps total to TOT,
            // and without a nativeName it maps total to total.
            if (field.isDerived()) {
                if (field.getNativeName() == null) {
                    derivedClientToServerFieldMap.put(fieldName, fieldName);
                } else {
                    derivedClientToServerFieldMap.put(fieldName, field.getNativeName());
                }
            } else {
                if (field.getNativeName() == null) {
                    ds2NativeFieldMap.put(fieldName, fieldName);
                } else {
                    ds2NativeFieldMap.put(fieldName, field.getNativeName());
                }
                if (field.isPrimaryKey()) {
                    primaryKeys.add(fieldName);
                }
            }
        }
          
         
        // Both reverse maps are rebuilt from scratch after all fields have been processed.
        native2DSFieldMap = com.belvenix.util.DataTools.reverseMap(ds2NativeFieldMap);
        derivedServerToClientFieldMap = com.belvenix.util.DataTools.reverseMap(derivedClientToServerFieldMap);

        // A "types" List is re-indexed by "ID", which is the form getLocalType expects.
        Object rawTypes = dsConfig.get("types");
        if (rawTypes instanceof List) {
            dsConfig.put("types", com.belvenix.util.DataTools.indexOnProperty((List)rawTypes, "ID"));
        }
    }

    /**
     * Builds the map recursively, starting from the topmost ancestor. This DataSource's entries
     * are merged in last, on top of the inherited ones.
     */
    public java.util.Map getExpandedDs2NativeFieldMap() {
        Map fieldMap = new HashMap();
        if (getSuper() != null)
            fieldMap = getSuper().getExpandedDs2NativeFieldMap();
        com.belvenix.util.DataTools.mapMerge(ds2NativeFieldMap, fieldMap);
        return fieldMap;
    }

      
    /**
     * Looks in local fields first and then walks up the ancestors. A null name returns null
     * without any lookup.
     */
    public com.belvenix.datasource.DSField getField(String fieldName) {
        if (fieldName == null) return null;
        DSField field = (DSField)dsFields.get(fieldName);
        if (field == null && getSuper() != null) {
            field = getSuper().getField(fieldName);
        }
        return field;
    }

    /**
     * "instanceConstructor" takes precedence. "Constructor" is used only when the former is
     * absent.
     */
    public String getClientConstructor() {
        String constructor = (String)dsConfig.get("instanceConstructor");
        if (constructor == null)
            constructor = (String)dsConfig.get("Constructor");
        return constructor;
    }

    /**
     * Each level returns a new list with its ancestors' keys first. For example, a parent with
     * [id] and a child with [lineNo] gives [id, lineNo], and changing the result does not touch
     * primaryKeys.
     */
    public List<String> getPrimaryKeys() {
        List pks = new ArrayList();
        if (getSuper() != null)
            pks = getSuper().getPrimaryKeys();
        com.belvenix.util.DataTools.addAll(pks, primaryKeys);
        return pks;
    }
      

    public Map getDerivedNativeToDSFieldMap() {return derivedServerToClientFieldMap;}
    public Map getDerivedDSToNativeFieldMap() {return derivedClientToServerFieldMap;}


    /**
     * True when the name matches this DataSource or any ancestor, checked recursively up the
     * getSuper chain.
     */
    public boolean inheritsFrom(String dsName) {
        boolean found = false;
        if (getName().equals(dsName) || ((getSuper() != null) && getSuper().inheritsFrom(dsName)))
            found = true;
        return found;
    }



    /**
     * Main entry point into validation logic.  Takes either a List (representing a list of records) or a 
     * single record, validates them against this DataSource, and returns them to the caller.
     *
     * @param data  record or List of records to validate
     * @return  validated and normalized data
     */
    public Object toRecords(Object data) throws Exception {

        // Every top-level call gets a fresh ValidationContext, so paths and errors do not carry
        // over between calls.
        return toRecords(data, new ValidationContext());
    }

    public Object toRecords(Object data, ValidationContext context) throws Exception {

        // A List is validated element by element and anything else as a single record. The debug
        // average uses integer division and is skipped for an empty list; for example, 10 records
        // taking 25ms report an average of 2.
        if (data instanceof List) {
            List recordList = (List) data;
            long start = System.currentTimeMillis();
            // recordList has the static type List, so this call resolves to the List overload, not
            // back to this method.
            Object result = toRecords(recordList, context);
            long end = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Done validating "+recordList.size()+" '"+getName()
                          +"'s at path '"+context.getPath()+"': "+(end-start)+"ms"+
                          (recordList.size() == 0 ? "" : " (avg "+((end-start)/recordList.size())+')'));
            }
            return result;
        } else {
            long start = System.currentTimeMillis();
            Object result = toRecord(data, context);
            long end = System.currentTimeMillis();
            if (log.isDebugEnabled())
                log.debug("Done validating a '"+getName()+"' at path '"+context.getPath()+"': "+(end-start)+"ms");
            return result;
        }
    }

    /**
     * Returns null for null input. Every element shares one context, so errors from all the
     * records collect in the same place.
     */
    public Object toRecords(List data, ValidationContext context) throws Exception {
        if (data == null) return null;
 
        if (log.isDebugEnabled()) log.debug("Validating "+data.size()+" '"+getName()
                                            +"'s at path '"+context.getPath()+'\'');
        List records = new ArrayList();
        for (int i=0;i<data.size(); i++)
            records.add(toRecord(data.get(i), context));
        return records;
    }


    /**
     * Validates a single record.  Elements are converted via <code>elementAsRecord</code>, values
     * that are not Maps are returned unchanged, and a Map is copied with each known field validated.
     * The result may be a JSExpression.
     */
    public Object toRecord(Object data, ValidationContext context) throws Exception {
        // Elements go to elementAsRecord. Other values that are not Maps are returned unchanged
        // with a warning, and only Maps are copied and validated here.
        if (data == null) return null;
    
        if (log.isDebugEnabled()) log.debug("Validating a '"+getName()+"' at path '"+context.getPath()+'\'');
        numRecords++;
    
        if (data instanceof Element) {
            return elementAsRecord((Element)data, context);
        } else if (!(data instanceof Map)) {
            Logger.validation.warn("Unexpected Java type '"+data.getClass()+"' passed to DataSource '"+getName()+
                      "' at path '"+context.getPath()+'\'');
            return data;
        }
        Map record = (Map) data;
          
        //  Special case: a record holding only a "ref" string is a JSExpression
        if (record.keySet().size() == 1 && (record.get("ref") instanceof String)) {
            return new JSExpression((String)record.get("ref"));
        }

        // Must be matched by removePathSegment below, so that the path names this DataSource while
        // its fields are validated.
        context.addPath(getName());

        // The record is copied in its original key order, so the caller's map is never modified.
        // Keys are iterated from a separate set because the loop puts new values back into the
        // copy.
        record = new org.apache.commons.collections.SequencedHashMap(record);
        Set keys = new HashSet(record.keySet());
        for (Iterator keyIterator = keys.iterator(); keyIterator.hasNext();) {
            String fieldName = (String)keyIterator.next();
            DSField
                field = getField(fieldName);
            Object value = record.get(fieldName); 
            if (field == null) {
                handleExtraValue(record, fieldName, value, context);
            } else {
                // Null and JSExpression values are left as they are. checkStructure later handles
                // required nulls and leaves JSExpressions alone.
                if (value != null && !(value instanceof com.belvenix.js.JSExpression))
                    record.put(fieldName, validateFieldValue(record, field, value, context));
            }
        }
        // Structure is checked before the constructor properties are added, so checkStructure only
        // ever sees the validated field values.
        checkStructure(record, context);
        checkAutoConstruct(record, context);
        context.removePathSegment();

        return record;
    }


    /**
     * A hook for values with no matching field. In the base class the value stays in the record
     * and is only logged at debug level.
     */
    protected void handleExtraValue(Map record, String fieldName, Object value, ValidationContext context) throws java.lang.Exception {
        if (value == null) return;  // ignore null values for unknown fields
        Logger.validation.debug("Value provided for unknown field: "+getName()+'.'+fieldName+
                                ": value is: "+value);
    }


    /**
     * Given an XML Element describing a single object, make a record.  If the element declares or
     * resolves to a simple type, that type creates the value.  If it resolves to another DataSource,
     * conversion is delegated to that DataSource.
     *
     * Otherwise return a Map representing the Element, with attributes and child elements validated
     * against the fields of this DataSource.
     */
    public Object elementAsRecord(Element element, ValidationContext context) throws Exception {
        //  check for an xsi:type on the element itself, which means we should use that type, unless it's
        //  a simple type
        IType elementType = getExplicitType(element, context);
        // An explicit simple type builds the value straight from the element, bypassing this
        // DataSource's fields.
        if (elementType != null && elementType instanceof SimpleType) {
            log.debug("elementAsRecord using explicitly declared simple type: "
                      +elementType.getName()+" at: "+context.getPath());
            return ((SimpleType)elementType).create(element, context);
        } else {
            // The tag name is used only when the element has no explicit type.
            if (elementType == null)
                elementType = findElementType(element, context);
            if (elementType != null && elementType instanceof DataSource) {
                DataSource dsType = (DataSource)elementType;

                // Delegate to the resolved type, unless it is this DataSource itself, which would
                // only recurse back into here.
                String declaredType = dsType.getName();
                // A tag that resolves to this same DataSource falls through to field-based
                // conversion instead of recursing into itself forever.
                if (!declaredType.equals(getName())) {
                    // A type unrelated to this one is still delegated to, with only a warning.
                    // JSExpression and JS types, and the "Object" DataSource, never cause the
                    // warning.
                    if (!dsType.inheritsFrom(getName())
                        && !declaredType.equals("JSExpression") && !declaredType.equals("JS")
                        && !getName().equals("Object")) {
                        Logger.validation.warn("Element is an instance of type "+dsType.getName()
                                               +", which does not inherit from declared "
                                               +"field type "+getName()+" at "+context.getPath());
                    }
                    Logger.validation.debug(getName()+" delegating validation to type: "+dsType.getName()
                                            +" at "+context.getPath());
                    // An Element is not a List, so this reaches the delegate's toRecord and then
                    // its elementAsRecord.
                    Object result = dsType.toRecords(element, context);
                    return result;
                }
            }
        }
        //  attempt shortcut for JSExpression
        if (element.hasAttributes() && element.hasAttribute("ref") && element.getAttribute("ref").length() > 0 
            && element.getAttributes().getLength() == 1
            && com.belvenix.xml.XML.getElementChildren(element).size() == 0) {
            return new com.belvenix.js.JSExpression(element.getAttribute("ref"));
        }
        // Every later return has to pop this segment; the text shortcut below pops it before
        // returning.
        context.addPath(com.belvenix.xml.XML.getXPathSegment(element));

        Map record = new org.apache.commons.collections.SequencedHashMap();
        Map attributes = com.belvenix.xml.XML.attributesToMap(element);

        // Known attributes are validated against their fields. Unknown ones are stored as raw
        // strings and then passed to handleExtraValue. Each validation sees the record built so
        // far.
        for (Iterator attributeIterator = attributes.keySet().iterator(); attributeIterator.hasNext();) {
            String attrName = (String) attributeIterator.next();
            DSField
                field = getField(attrName);
            Object attrValue = attributes.get(attrName);

            if (field == null) {
                record.put(attrName, attrValue);
                //  call back into validation logic
                handleExtraValue(record, attrName, attrValue, context);
            } else {
                record.put(attrName, validateFieldValue(record, field, attrValue, context));
            }
        }
        List children = com.belvenix.xml.XML.getElementChildren(element);

        //  attempt shortcut for simpleType
        if (attributes.isEmpty() && children.isEmpty()) {
            String value = com.belvenix.xml.XML.toSimpleValue(element);
            if (value != null && !"".equals(value.trim())) {
                context.removePathSegment();
                return new JSExpression(value);
            }
        }

        for (Iterator childIterator = children.iterator(); childIterator.hasNext();) {
            Element child = (Element) childIterator.next();
            // The field is looked up by tag name before "_isc_name" renames the record key. The
            // attribute is removed from the input DOM, so it is not seen again later.
            String fieldName = child.getTagName();         
            DSField
                field = getField(fieldName);

            if (child.hasAttribute("_isc_name")) {
                fieldName = child.getAttributeNS(null, "_isc_name");
                child.removeAttribute("_isc_name");
            }
              
            //------------------------------------------------------------------------------
            //  xsi:type handling
            elementType = getExplicitType(child, context);
            // An explicit type on the child overrides the field's type. Storing through
            // putCombinedList matters because the same field name can occur on several child
            // elements.
            if (elementType != null) {
                DataTools.putCombinedList(record, fieldName, validateFieldValue(record, fieldName, 
                                                                                elementType, child, context));
            } else {
                List indirectChildren = com.belvenix.xml.XML.getElementChildren(child);
                   
                //  A multiple field whose only child resolves to a JSExpression is not treated as a list
                boolean haveSingleJSExpression = false;
                if (field != null && field.isMultiple() && indirectChildren.size() == 1) 
                {
                    Element onlyChild = (Element) indirectChildren.get(0);
                    IType type = getExplicitType(onlyChild, context);
                    if (type == null)
                        type = findElementType(onlyChild, context);
                    if (type instanceof JSExpressionType)
                        haveSingleJSExpression = true;
                }

                if (field == null || !field.isMultiple() || haveSingleJSExpression) {
                    // A wrapper element with exactly one grandchild whose tag names a type, like
                    // <field><TypeName/></field>, is validated as that type. Otherwise the child
                    // itself is validated against the field, or handled as an unknown value when
                    // no field exists.
                    if (indirectChildren.size() == 1) {
                        Element indirectChild = (Element) indirectChildren.get(0);
                        elementType = findElementType(indirectChild, context);
                        if (elementType != null) {
                            DataTools.putCombinedList(record, fieldName,validateFieldValue(record, fieldName,
                                                                                           elementType, indirectChild, context));
                        } else {
                            {
                                if (field != null) {
                                    DataTools.putCombinedList(record, fieldName, validateFieldValue(record, field, child, context));
                                } else {
                                    handleExtraElementValue(record, fieldName, child, indirectChildren, context);
                                }
                            }
                        }
                    } else {
                        if (field != null) {
                            DataTools.putCombinedList(record, fieldName, validateFieldValue(record, field, child, context));
                        } else {
                            handleExtraElementValue(record, fieldName, child, indirectChildren, context);
                            
                        }
                    }
                } else {
                    // A multiple field whose child has grandchildren passes the whole list of them
                    // as the value. A child with only attributes is validated as one element.
                    if (!indirectChildren.isEmpty()) {
                        Object value = indirectChildren;
                        DataTools.putCombinedList(record, fieldName, validateFieldValue(record, field, value, context));
                    } else {
                        if (child.hasAttributes()) {
                            DataTools.putCombinedList(record, fieldName, validateFieldValue(record, field, child, context));                            
                        } else {
                            // A bare child of a multiple field gives an empty list for blank text
                            // and a JSExpression for non-blank text. Either is added only when the
                            // record has no value yet for that name, so an earlier value wins.
                            String value = com.belvenix.xml.XML.toSimpleValue(child);
                            if (value == null || "".equals(value.trim())) {                                
                                if (!record.containsKey(fieldName))
                                    record.put(fieldName, new ArrayList());
                            } else {
                                if (!record.containsKey(fieldName)) {
                                    record.put(fieldName, new JSExpression(value));
                                }
                            }                                
                        }
                    }
                }            
            }             
        }

        // Finishes the same way as toRecord: structure checks, then the constructor properties,
        // then the path segment is popped.
        checkStructure(record, context);
        checkAutoConstruct(record, context);
        context.removePathSegment();
        
        return record;
    }

    /**
     * A leaf child with no attributes becomes its text. Anything richer is converted by the
     * context's "Object" DataSource. The first value is stored as it is and later ones are
     * combined, and then the hook sees the value.
     */
    protected void handleExtraElementValue(Map record, String fieldName, Element child, List indirectChildren,
                                           ValidationContext context) throws java.lang.Exception {
        Object value = null;        
        
        if (indirectChildren.size() == 0 && !child.hasAttributes())
            value = com.belvenix.xml.XML.toSimpleValue(child);
        else {
            DataSource objectDS = context.getType("Object");
            value = objectDS.toRecord(child, context);
        }
        
        //  Unknown child
        if (!record.containsKey(fieldName))
            record.put(fieldName, value);
        else
            DataTools.putCombinedList(record, fieldName, value);
        handleExtraValue(record, fieldName, value, context);
    }

    /**
     * Passes no declared type, so the field's own type decides how the value is created.
     */
    protected Object validateFieldValue(Map record, DSField field, Object value, ValidationContext context) throws Exception {
        return validateFieldValue(record, field.getName(), null, value, context);
    }

    /**
     * The path segment is popped in the finally block, so it is removed even when create throws. A
     * declared type overrides the field's type. A known field whose type cannot be resolved is
     * returned unvalidated with a warning.
     */
    protected Object validateFieldValue(Map record, String fieldName, IType declaredType, Object value, ValidationContext context) throws Exception {
        numFields++;
        context.addPath(fieldName);

        try {
            DSField field = getField(fieldName);
            IType fieldType = getFieldType(fieldName, context);
            IType type = declaredType != null ? declaredType : fieldType;
            if (type == null && field != null) {
                Logger.validation.warning("No such type '"+field.getType()+"', not "+
                          "processing field value at "+context.getPath());
                return value;
            }
            if (Logger.validation.isDebugEnabled())
                Logger.validation.debug("Validating field:\n"+context.getPath()
                                        +" as "+getName()+'.'+fieldName+" type: "+type.getName());

            //  Track "propertiesOnly" on the field: when found on the field, the value is created in
            //  properties-only mode.
            //
            //  propertiesOnly may be set on an ancestor field, so only set it (and clear it) if we haven't
            //  already set it.
            boolean enabledPropertiesOnly = false; // whether we turned it on and need to turn it off
            // The propertiesOnly flag is set only when it is not already on, so that a nested
            // field cannot clear a flag an outer field set. For example, if an outer field turns
            // it on, an inner propertiesOnly field leaves it alone, and the outer call clears it
            // after its create returns.
            try {
                if (field != null && field.isPropertiesOnly()) {
                    if (!context.isPropertiesOnly()) {
                        context.setPropertiesOnly();
                        enabledPropertiesOnly = true;
                    }
                }

                value = type.create(value, context);

            } finally {
                if (enabledPropertiesOnly) context.setPropertiesOnly(false);
            }

        } finally {
            context.removePathSegment();
        }
        return value;
    }


    /**
     * Walks local and inherited field names. For a multiple field with uniqueProperty "id", a
     * value {id:"a"} becomes [{id:"a"}] and then a map {a: {id:"a"}}. Absent keys and
     * JSExpressions are skipped.
     */
    public void checkStructure(Map record, ValidationContext context) {
        for (Iterator i=getFieldNames().iterator(); i.hasNext();) {
            String fieldName = (String)i.next();
            DSField field = getField(fieldName);
            Object value = record.get(fieldName);
            if (!checkRequired(record, field, value, context))
                continue;
            if (value == null && !record.containsKey(fieldName))
                continue;
            if (value instanceof JSExpression) continue;
            if (field.isMultiple()) {
                value = com.belvenix.util.DataTools.makeListIfSingle(value);
            }
            record.put(fieldName, value);

            //  fields with a unique property are indexed on that property
            if (field.getUniqueProperty() != null) {
                value = com.belvenix.util.DataTools.indexOnProperty(com.belvenix.util.DataTools
                                                                          .makeListIfSingle(value),
                                                                      field.getUniqueProperty());
                record.put(fieldName, value);
            }
        }
    }



    /**
     * "" always fails a required field. null fails unless the context is propertiesOnly and the
     * key is absent, so a propertiesOnly record may leave out required fields but may not set them
     * to null. Returning false stops any further processing of the field.
     */
    public boolean checkRequired(Map record, DSField field, Object value, ValidationContext context) {
        if (field.isRequired() && ("".equals(value) || (value == null && 
                                                        (!context.isPropertiesOnly()
                                                         || record.containsKey(field.getName()))))) {
            context.addError(field.getName(), new ErrorMessage("Field is required"));
            return false;
        }
        
        return true;        
    }

    /**
     * A "constructor" on the record takes precedence over the DataSource's constructor. In normal
     * mode it is copied to "__autoConstruct". In propertiesOnly mode, from the context or from the
     * record's own "propertiesOnly", it moves to "_constructor" and "constructor" is removed.
     */
    public void checkAutoConstruct(Map record, ValidationContext context) {
        // auto-specify the correct constructor
        boolean propertiesOnly = false;
        if (context.isPropertiesOnly() || com.belvenix.util.DataTools.getBoolean(record, "propertiesOnly")) {
            propertiesOnly = true;
        }
        String constructor = (String)record.get("constructor");
        // If there's no constructor specified on the record use the Constructor identified by the DS
        if (constructor == null) constructor = getClientConstructor();
        if (constructor != null) {
            if (!propertiesOnly) {
                record.put("__autoConstruct", constructor);                    
            } else {
                record.put("_constructor", constructor);
                if (record.containsKey("constructor"))
                    record.remove("constructor");
            }
        }
    }

    //  For validation
    //  ----------------------------------------------------------------------------------------------------------

    /**
     * Resolves the simple or complex type named by the element's tag name.
     */
    public IType findElementType(Element element, ValidationContext context) throws Exception {
        // The tag name is used as the type ID and looked up through getType's usual order.
        if (element == null) return null;
          
        String tagName = element.getTagName();
        IType type = getType(tagName, context);

        return type;
    }

    /**
     * A leading "xsd:" is stripped, so "xsd:string" is looked up as "string". When that yields
     * nothing, the "constructor" attribute is tried as a type ID.
     */
    public IType getExplicitType(Element element, ValidationContext context) throws Exception {
        IType type = null;
        String xsType = element.getAttribute("xsi:type");
        if (xsType != null) {
            if (xsType.startsWith("xsd:"))
                xsType = xsType.substring(4);
            type = getType(xsType, context);
            if (type != null) return type;
        }
        String constructor = element.getAttribute("constructor");
        type = getType(constructor, context);
        return type;
    }

    //  Returns either a simple type or a DataSource
    protected IType getFieldType(String fieldName, ValidationContext context) throws Exception {
        DSField field = getField(fieldName);
        if (field == null) return null;
          
        String typeId = field.getType();
        IType baseType = getType(typeId, context);
        if (baseType instanceof DataSource)
            return baseType;

        boolean enumType = false;
        // A type counts as an enum if it is "enum" or "intEnum" or inherits from either. An enum
        // without field validators still gets its own type so that an isOneOf check can be added.
        if (simpleTypeInheritsFrom(typeId, "enum") || simpleTypeInheritsFrom(typeId, "intEnum")) {
            enumType = true;
        }
        Object fieldValidators = field.get("validators");
        
        if (fieldValidators == null) {
            if (enumType) fieldValidators = new ArrayList();
            else return baseType;
        }
        // The cache is checked only after deciding a per-field type is needed, so plain fields
        // never store one.
        SimpleType type = (SimpleType)field.get(CACHED_TYPE);
        if (type != null) return type;

        Object typeValidators = null;
        if (baseType != null) {
            typeValidators = ((SimpleType)baseType).getValidators();
        }

        List allValidators = com.belvenix.util.DataTools.makeListIfSingle(com.belvenix.util.DataTools
                                                                                .combineAsLists(typeValidators,
                                                                                                fieldValidators));
        if (allValidators == null)
            allValidators = new ArrayList();
        if (enumType) {
            // The allowed values come from the field's valueMap, or failing that from the local
            // type's valueMap. For a Map the keys are used, so {a:"A", b:"B"} allows a and b.
            Object valueMap = field.get("valueMap");
            if (valueMap == null) {
                Map localType = getLocalType(typeId);
                if (localType != null)
                    valueMap = localType.get("valueMap");
            }
            Collection list = null;
            if (valueMap instanceof Map)
                list = ((Map)valueMap).keySet();
            else if (valueMap instanceof Collection)
                list = (Collection)valueMap;

            if (list != null && list.size() > 0) {
                boolean found = false;
                for (Iterator i=allValidators.iterator(); i.hasNext();) {
                    Object o = i.next();
                    if (!(o instanceof Map)) continue;
                    Map validator = (Map)o;
                    // isOneOf validators that have no list receive this one in place. If none
                    // exists, a new isOneOf validator is put first so it runs ahead of the others.
                    if ("isOneOf".equals(validator.get("type")) && !validator.containsKey("list")) {
                        validator.put("list", list);
                        found = true;
                    }
                }
                if (!found)
                    allValidators.add(0, com.belvenix.util.DataTools.buildMap("type", "isOneOf", "list", list));
            } else {
                log.warn("Can't auto-generate enum validators for field: "+fieldName
                         +" of type: "+typeId);
            }
        }

        if (Logger.validation.isDebugEnabled())
            Logger.validation.debug("Creating field validator for field "+getName()+'.'+field.getName()
                                    +", of simple type: "+field.getType()+", with inline validators: "
                                    +fieldValidators+", and type validators: "+typeValidators);
          
        type = new SimpleType(typeId, allValidators);
        field.put(CACHED_TYPE, type);
        return type;
    }

    /**
     * The built type is cached in the definition map itself. Built-in definitions are static and
     * shared, so their cached types are shared by every DataSource.
     */
    protected IType makeType(String typeId, Map typeDef) throws Exception {
        if (typeDef == null) return null;
        SimpleType type = (SimpleType)typeDef.get(CACHED_TYPE);
        if (type != null) return type;

        if (Logger.validation.isDebugEnabled())
            Logger.validation.debug("Creating simple type validator for simple type: "+typeId);
        type = new SimpleType(typeId, getSimpleTypeValidators(typeDef));
        typeDef.put(CACHED_TYPE, type);
        return type;
    }

    /**
     * Lookup order is built-in types, then local types from this configuration or an ancestor,
     * then DataSources known to the context. A local type with "fields" becomes a DataSource,
     * taken from the context or newly created with fromConfig.
     */
    protected IType getType(String typeId, ValidationContext context) throws Exception {
        Map typeDef = getBuiltinType(typeId);
        if (typeDef != null) {
            return makeType(typeId, typeDef);
        }
        typeDef = getLocalType(typeId);
        if (typeDef != null) {
            log.debug("Using local type "+typeId);
            if (typeDef.get("fields") != null) {
                DataSource ds = (DataSource)context.getType(typeId);
                if (ds == null) {
                    ds = DataSource.fromConfig(typeDef);
                }
                return ds;       
            }
            return makeType(typeId, typeDef);
        }
        DataSource ds = findDataSource(typeId, context);
        if (ds != null) return ds;
        return null;
    }

    /**
     * Built-in definitions win. A local definition counts as simple only when it has no "fields".
     */
    protected Map getSimpleTypeDef(String typeId) throws Exception {
        Map typeDef = getBuiltinType(typeId);
        if (typeDef != null) return typeDef;

        typeDef = getLocalType(typeId);
        if (typeDef != null && typeDef.get("fields") == null) return typeDef;
        return null;
    }

    /**
     * Follows inheritsFrom to the root simple type. For example, if "zip" inherits from "text" and
     * "text" has no parent, the result is "text". A missing parent returns the last ID found, and
     * an unknown starting ID returns null.
     */
    public String getSimpleBaseType(String typeId) throws Exception {
        Map typeDef = getSimpleTypeDef(typeId);
        while (typeDef != null) {
            String parentTypeId = (String)typeDef.get("inheritsFrom");            
            if (parentTypeId == null) return typeId;

            Map parentTypeDef = getSimpleTypeDef(parentTypeId); 
            if (parentTypeDef == null) {
                log.warn("type: "+typeId+" declares inheritsFrom: "+parentTypeId+
                         " but parentTypeId could not be found");
                return typeId;
            }
            typeId = parentTypeId;
            typeDef = parentTypeDef;
        }
        return null;
    }

    /**
     * Equal IDs match at once. Otherwise the chain of simple-type parents is walked, and it ends
     * as false when a parent ID is not a simple type.
     */
    public boolean simpleTypeInheritsFrom(String typeId, String parentTypeId) throws Exception {
        if (parentTypeId.equals(typeId)) return true;         
          
        Map typeDef = getSimpleTypeDef(typeId);
        while (typeDef != null) {
            //  if super type is our target
            typeId = (String)typeDef.get("inheritsFrom");            
            if (parentTypeId.equals(typeId)) return true;

            typeDef = getSimpleTypeDef(typeId); 
        }

        return false;
    }


    /**
     * Combines the validators of just one parent level with the type's own. The parent is looked
     * up locally first, then among the built-in types.
     */
    public Object getSimpleTypeValidators(Map type) throws Exception {
        Object validators = type.get("validators");
          
        String parentTypeID = (String)type.get("inheritsFrom");
        if (parentTypeID != null) {
            Map parentType = getLocalType(parentTypeID);
            if (parentType == null)
                parentType = getBuiltinType(parentTypeID);
            Object parentValidators = parentType.get("validators");
            validators = com.belvenix.util.DataTools.combineAsLists(parentValidators, validators);
        }
        return validators;
    }

    /**
     * Checks this configuration's "types" map first and then each ancestor in turn. A null ID
     * returns null.
     */
    protected Map getLocalType(String typeID) throws Exception {
        if (typeID == null) return null;
        Map types = (Map)dsConfig.get("types");
        if (types != null && types.get(typeID) != null)
            return (Map)types.get(typeID);
        if (getSuper() != null)
            return getSuper().getLocalType(typeID);
        return null;
    }

    /**
     * A local type with "fields" is served from the context, or created when the context lacks it.
     * Any other name is looked up in the context alone.
     */
    protected DataSource findDataSource(String dsName, ValidationContext context) throws Exception {
        if (dsName == null) return null;
        Map type = getLocalType(dsName);
        if (type != null && type.get("fields") != null) {
            log.debug("Getting DataSource "+dsName+" as a locally defined type");
            DataSource ds =  (DataSource)context.getType(dsName);
            if (ds == null)
                ds = DataSource.fromConfig(type);
            return ds;
        }
        return (DataSource)context.getType(dsName);
    }
    

    // the wildcards of a "matchesPattern" value: patternMultiWildcard (default "*") matches any
    // run of characters, patternSingleWildcard (default "?") one character
    public List<String> getPatternMultiWildcards() {
        // The config value may be a single string or a list. It defaults to "*", which matches any
        // run of characters; the single-character wildcard defaults to "?".
        List wildcards = DataTools.makeListIfSingle(dsConfig.get("patternMultiWildcard"));
        return wildcards != null ? wildcards : DataTools.makeList("*");
    }

    public List<String> getPatternSingleWildcards() {
        List wildcards = DataTools.makeListIfSingle(dsConfig.get("patternSingleWildcard"));
        return wildcards != null ? wildcards : DataTools.makeList("?");
    }

    /**
     * Reads the static shared map, so every DataSource sees the same definitions.
     */
    public Map getBuiltinType(String typeID) throws Exception {
        if (typeID == null) return null;
        return (Map)builtinTypes.get(typeID);
    }

    /**
     * Keeps only the constraints on this DataSource's local primary key fields; keys inherited
     * from a parent are not included.
     */
    public Map selectUnique(Map constraints) throws Exception {
        return selectSingle(com.belvenix.util.DataTools.subsetMap(constraints,primaryKeys));
    }    
}
