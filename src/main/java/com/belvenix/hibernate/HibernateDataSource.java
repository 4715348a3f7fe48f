package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.hibernate.Criteria;
import org.hibernate.DuplicateMappingException;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.dialect.Cache71Dialect;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.transform.Transformers;
import org.xml.sax.InputSource;

/**
 * BasicDataSource implementation built on top of Hibernate.
 * <p>
 * When initialized, HibernateDataSource looks to {@link com.belvenix.base.Config config} for the 
 * key <code>hibernate.config</code>.  This should be the path to the hibernate.cfg.xml file.
 * <P>
 * The following dataSource fields are specific to HibernateDataSource:
 * <ul>
 * <li> <code>beanClassName</code> - the name of a bean class to which this dataSource is mapped.
 * If this is unspecified, a dynamic-entity mapping is created from the dataSource definition.
 * <li> <code>entityName</code> - the name of the mapped Hibernate entity
 * <li> <code>customHQL</code> - per-operation text for doing the corresponding operation.  This
 * text is in HQL (Hibernate Query Language).  It is evaluated using
 * {@link org.apache.velocity.app.VelocityEngine velocity}, in which case: the "criteria", "where" and 
 * "values" variables will be available.  See {@link #replaceCriteriaValuesWithVariableNames this
 * method} for a description of what they contain.
 * <li> <code>customSQL</code> - per-operation text for doing the corresponding operation.  This
 * text is in SQL.  It is evaluated in the same way as customHQL
 * </ul>
 */
public class HibernateDataSource extends BasicDataSource implements IHibernateDataSource {
    private static Logger log = new Logger(HibernateDataSource.class.getName());
    private static List openSessions = new ArrayList();
    protected static Configuration hibernateConfig;

    protected static SessionFactory sessionFactory;
    protected static java.util.Map transactionInfo = new HashMap();
	public static VelocityEngine vEngine;
	protected String entityName;
    protected Class beanClass;
    protected boolean strictSQLFiltering;
    protected long totalRows;

    public void init(java.util.Map config) throws Exception {

        // Runs before super.init() so the table-derived DataSource is ready while this definition
        // is initialised and can fill gaps in it. The derived DataSource is not registered.
        if (config.get("autoDeriveSchema") != null) {
            // create a DataSource from a table without registering it, use it to fill out gaps in this
            // DataSource def
            this.autoDeriveDS = 
                fromTable((String)config.get("tableName"), (String)config.get("ID"), false,
                		(java.util.Map)config.get("fields"));
        }

        super.init(config);

        HibernateDataSource.initConfigAndSessionFactory();
        String specifiedEntityName = (String) this.dsConfig.get("entityName");
        String beanClassName = (String) this.dsConfig.get("beanClassName");

        // The entity name is chosen in this order: an explicit entityName, then beanClassName,
        // then the DataSource name. The bean class is loaded only when beanClassName is given.
        this.entityName = specifiedEntityName;
        if (this.entityName == null)
            this.entityName = beanClassName; // if beanClassName is specified, use it by default
        if (this.entityName == null)
            this.entityName = this.getName(); // otherwise, use the dataSource name
        else if (beanClassName != null)
            this.beanClass = Reflection.classForName(beanClassName);

        // A null mapping means the entity is not yet known to Hibernate. It is then bound here,
        // either from generated mapping XML or from the bean class.
        PersistentClass pc = hibernateConfig.getClassMapping(this.entityName);
        if (pc == null) {
            // couldn't find mapped entity or class
            try {
                if (beanClassName == null) {
                    log.info("dynamically binding entity: " + this.entityName);
                    Reader xml = null;
                    if (config.get("xmlFromConfig") != null) {
                        // build the hibernate mapping file from the given config
                        xml = new StringReader(this.toXML(config));
                    } else {
                        // create the hibernate mapping file using our translator
                        String dsFile = DataStructCache.getInstanceFile(this.dsName, "datasources", "DS");
						if (dsFile != null) {
                            xml = (new ISCFile(dsFile)).getReader();
						}
                    }                    
                    StringWriter hibernateWriter = new StringWriter();
                    if (xml != null) {
                        // Runs the DataSource XML through the hibernateTranslator stylesheet to
                        // produce a Hibernate mapping document. The result is added to the shared
                        // Configuration.
                        XML.applyXSLT(xml,
                                      (new ISCFile(HibernateDataSource.config.getPath("systemDir") + "/schema/hibernateTranslator.xsl")).getReader(),
                                      hibernateWriter);
                        hibernateConfig.addDocument(XML.parseXML(new InputSource(new StringReader(hibernateWriter.toString()))));
                    }
                } else {
                    hibernateConfig.addClass(this.beanClass);
                }
                // The shared SessionFactory is rebuilt after every new mapping, because a factory
                // built earlier cannot see entities added to the Configuration afterwards.
                sessionFactory = hibernateConfig.buildSessionFactory();
            } catch (DuplicateMappingException de) {
                // entity is already mapped; ignored
            }
        }

        // When the definition carries the inheritance marker, the name and ID get the
        // "_inheritsFrom" suffix, and the marker is removed so it is not processed again.
        if (this.dsConfig.containsKey("_inheritsFrom")) {
            // mark the ID as inherited and drop the inheritance marker
            this.dsName += "_inheritsFrom";
            this.dsConfig.put("ID", this.dsName);
            this.dsConfig.remove("_inheritsFrom");
        }
    }


    private static void initConfigAndSessionFactory() throws Exception {
        // Lazy, one-time setup shared by every instance. Once the Configuration exists, later
        // calls do nothing, so the config file is read only on the first call.
        if (hibernateConfig == null) {
            String cfgPath = config.getPath("hibernate.config");
            ISCFile cfgFile = new ISCFile(cfgPath);

            hibernateConfig = new Configuration();
            hibernateConfig = hibernateConfig.configure(XML.parseXML(new InputSource(cfgFile.getInputStream())));
            sessionFactory = hibernateConfig.buildSessionFactory();
        }
    }

    public Configuration getHibernateConfig() {
        return hibernateConfig;
    }
    public void setHibernateConfig(Configuration hibernateConfig) {
        this.hibernateConfig = hibernateConfig;
    }

    public static VelocityEngine getVelocityEngine() throws Exception {
        // A single engine is created on first use and reused after that.
        if (vEngine != null) return vEngine;
        vEngine = new VelocityEngine();
		Properties props = new Properties();
        props.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
        props.put("runtime.log.logsystem.log4j.category", "org.apache.Velocity");
		vEngine.init(props);
		return vEngine;
	}

    public static String evaluate(String s, java.util.Map tokens, String templateName) throws Exception
    {
		StringWriter sw = new StringWriter();
		VelocityContext context = new VelocityContext(tokens);
		// Returns null when Velocity reports that evaluation failed, so callers can get null back
		// instead of the expanded text.
		if (!getVelocityEngine().evaluate(context, sw, templateName, s)) return null;
		s = sw.toString();
		return s;
    }

    /**
     * Maps every key to a named-parameter placeholder, so templates insert parameter names rather
     * than literal values. For example, {"name":"Doe","age":5} becomes
     * {"name":":name","age":":age"}. The real values are bound later by attachNamedParameters.
     */
    private static final java.util.Map replaceCriteriaValuesWithVariableNames(java.util.Map data) {
        java.util.Map newData = new HashMap();
        for (Iterator i = data.keySet().iterator(); i.hasNext(); ) {
            String fieldName = (String) i.next();
            newData.put(fieldName, new StringBuffer(":").append(fieldName).toString());
        }
        return newData;
    }

    public DSResponse execute(DSRequest dsRequest)
        throws Exception
    {
    	String opType = dsRequest.getOperationType();
    	// Only fetch, add, remove, update and replace are handled here. Every other operation type
    	// is passed to the superclass.
    	if (!isFetch(opType) && !isAdd(opType) && !isRemove(opType) && !isUpdate(opType) && !opType.equals("replace")) {
    		return super.execute(dsRequest);
    	}
		DSResponse prevalidationResult = validateDSRequest(dsRequest);
		if (prevalidationResult != null) return prevalidationResult;
        dsRequest.operationConfig();
        String opId = dsRequest.getOperationType();
        if (log.isInfoEnabled()) {
            List maps = dsRequest.getValueSets();
            JSTranslater jst = JSTranslater.instance().enablePrettyPrinting(false);
            String mapsData = "";
            if (maps != null) {
                if (maps.size() == 1) {
                    mapsData = new StringBuffer("\tvalues: ").append(jst.toJS(maps.get(0))).toString();
                } else {
                    mapsData = new StringBuffer("\tvalues: ").append(maps.size()).append(" valueSets").toString();
                }
            }
            log.info(new StringBuffer("Performing ").append(opId).append(" operation with\n").
                     append(dsRequest.constraints() != null ? new StringBuffer("\tconstraints: ").append(dsRequest.constraints()).toString() : "").
                     append(dsRequest.outputs() != null ? new StringBuffer("\toutputs: ").append(dsRequest.outputs()).toString() : "").
                     append(dsRequest.getRawCriteria() != null ? new StringBuffer("\tcriteria: ").append(jst.toJS(dsRequest.getRawCriteria())).toString() : "").
                     append(mapsData).toString());
        }


        Session session = null;
        boolean startedTransaction = false;
        Transaction transaction = null;

        // Write operations reuse the transaction passed in as "transactionObject" when there is
        // one. Otherwise they start their own. Fetches always open a separate, non-transactional
        // session.
        if (isAdd(dsRequest.getOperationType()) || isRemove(dsRequest.getOperationType()) || isUpdate(dsRequest.getOperationType())) {
            transaction = (Transaction) dsRequest.getParameter("transactionObject");
            if (transaction == null) {
                transaction = startTransaction();
                // Records ownership: only a transaction started here is committed or rolled back
                // by this method.
                startedTransaction = true;
            }
            session = getTransactionSession(transaction);
        } else {
            session = sessionFactory.openSession();
        }

        try {
            DSResponse response = new DSResponse(this);
            response.setSuccess();

            java.util.Map params = dsRequest.getDataSource().getOperationBinding(dsRequest.getOperationType(),
                                                                                 dsRequest.getOperationId());
            String customHQL = null, customSQL = null;
            if (params != null) {
                customHQL = (String) params.get("customHQL");
                customSQL = (String) params.get("customSQL");
            }

            if (isFetch(opId)) {

                List results = null;
                Iterator it;
                if (customHQL == null && customSQL == null) {
                    // Build up a criteria from the request
                    Criteria criteria = buildCriteria(dsRequest, session);
                    // totalRows is -1 for unpaged requests, otherwise the row count found by buildCriteria()
                    if (this.totalRows != 0) {
                        // Apply sort criteria, if the request has any
                        List sortByFields = dsRequest.getSortByFields();
                        for (it = (sortByFields == null ? java.util.Collections.EMPTY_LIST : sortByFields).iterator(); it.hasNext(); ) {
                            String fieldName = (String) it.next();
                            // A leading "-" marks a descending sort. It is removed before the
                            // field lookup so the field definition can be found.
                            DSField field = getField(fieldName.startsWith("-") ? fieldName.substring(1).trim() : fieldName);

                            // skip any field flagged as containing custom SQL
                            if(field != null && 
                               field.get("customSQL") != null &&
                               Boolean.parseBoolean(field.get("customSQL").toString()))
                                continue;

                            // For example, "-salary" sorts by salary in descending order and
                            // "salary" sorts it in ascending order.
                            if (fieldName.startsWith("-")) {
                                criteria.addOrder(Order.desc(fieldName.substring(1)));
                            } else {
                                criteria.addOrder(Order.asc(fieldName));
                            }
                        }
                        results = criteria.list();
                    } else {
                        results = new ArrayList(); // avoid round trip
                    }
                } else {
                    java.util.Map velocityParams = new HashMap();

                    // Only placeholder names reach the template. For example, criteria {"id":7}
                    // give $criteria.id = ":id".
                    java.util.Map criteriaToUseForEvaluation = replaceCriteriaValuesWithVariableNames(dsRequest.getCriteria());

                    // the criteria are made available both as "criteria" and as "where"
                    velocityParams.put("criteria", criteriaToUseForEvaluation);
                    velocityParams.put("where", criteriaToUseForEvaluation);

                    Query query = null;
                    String[] aliases = null;
                    boolean correctedAliases = false;
                    if (customHQL != null) {

                        String evalCustomHQL = evaluate(customHQL, velocityParams, opId);                        

                        query = session.createQuery(evalCustomHQL);

                        // Work out names for unaliased items in the select clause from the HQL text.
                        // This assumes the SELECT is at the beginning of the HQL.
                        aliases = query.getReturnAliases();
                        // When the query has an explicit SELECT, column names are recovered from
                        // the text. For example, "select a.name, count(*) from A a" gives the
                        // select clause "a.name, count(*)" and the fields ["a.name","count(*)"].
                        if (aliases != null && evalCustomHQL.trim().toLowerCase().startsWith("select ")) {

                            // The search covers the lower-cased trimmed text, but the substring is
                            // taken from the trimmed original. This works because lower-casing
                            // does not change the length of ASCII text.
                            int selectEnd = evalCustomHQL.trim().toLowerCase().replaceAll("\\s", " ").indexOf(" from ");
                            String selectClause = evalCustomHQL.trim().substring("select ".length(), selectEnd);

                            SessionFactoryImpl sfi = (SessionFactoryImpl)sessionFactory;

                            Dialect dialect = sfi.getDialect();
                            String[] selectedFields = new String[aliases.length];

                            int parenCount = 0;
                            int startField = 0;
                            int selectedFieldIdx = 0;
                            boolean inString = false;
                            for (int i=0; i < selectClause.length(); i++) {
                                char c = selectClause.charAt(i);

                                // Start of expression
                                if (c=='(' && !inString) {
                                    parenCount++;
                                }

                                // End of expression
                                if (c==')' && !inString) {
                                    parenCount--;
                                }

                                // search for a string (we need to ignore commas within strings)
                                if (c=='\'') {
                                    // Single quotes switch string mode on and off, so a comma
                                    // inside a literal such as 'x, y' is not treated as a
                                    // separator.
                                    inString = !inString;
                                }

                                // if we have a comma and we are not within an expression or string, we have found a
                                // field/alias pairing
                                if (c==',' && parenCount==0 && !inString) {
                                    selectedFields[selectedFieldIdx] = selectClause.substring(startField, i).trim();
                                    // Only the exact three-character prefix and suffix shown here
                                    // are removed. A single quoting character on its own is left
                                    // in place.
                                    if (selectedFields[selectedFieldIdx].startsWith("`\"[")) {
                                        selectedFields[selectedFieldIdx] = selectedFields[selectedFieldIdx].substring("`\"[".length());
                                    }
                                    if (selectedFields[selectedFieldIdx].endsWith("`\"]")) {
                                        selectedFields[selectedFieldIdx] = selectedFields[selectedFieldIdx].substring(0,selectedFields[selectedFieldIdx].length()-"`\"]".length());
                                    }                                    
                                    
                                    // The next field starts just after the comma. It is trimmed
                                    // when it is cut out.
                                    startField = i + 1;
                                    selectedFieldIdx++;
                                }
                            }

                            // Pickup the last field, if there is one.
                            if (aliases.length > 0) {
                                selectedFields[selectedFieldIdx] = selectClause.substring(startField).trim();
                                if (selectedFields[selectedFieldIdx].startsWith("`\"[")) {
                                    selectedFields[selectedFieldIdx] = selectedFields[selectedFieldIdx].substring("`\"[".length());
                                }
                                if (selectedFields[selectedFieldIdx].endsWith("`\"]")) {
                                    selectedFields[selectedFieldIdx] = selectedFields[selectedFieldIdx].substring(0,selectedFields[selectedFieldIdx].length()-"`\"]".length());
                                }
                            }

                            for (int i=0; i < aliases.length; i++) {
                                int aliasedFieldIndex = -1;

                                // Test for empty alias
                                try {
                                    // An alias that parses as an integer is taken as the position
                                    // of an unaliased column in the select clause. For example,
                                    // "1" refers to selectedFields[1]. A non-numeric alias is a
                                    // real alias and is kept unchanged.
                                    aliasedFieldIndex = Integer.parseInt(aliases[i]);
                                } catch (NumberFormatException e) {
                                    continue;
                                }

                                if (aliasedFieldIndex != -1) {
                                    correctedAliases = true;
                                    // use the HQL text to provide the alias, since in the case of an expression it won't
                                    // match any field and manually-specified aliases match the HQL text too
                                    aliases[i] = selectedFields[aliasedFieldIndex].trim();

                                    // Warn if the selectedField name looks like an expression
                                    if (aliases[i].indexOf(' ')!=-1 ||
                                        aliases[i].indexOf('+')!=-1 ||
                                        aliases[i].indexOf('|')!=-1 ||
                                        aliases[i].indexOf('&')!=-1 ||
                                        aliases[i].indexOf('/')!=-1 ||
                                        aliases[i].indexOf('*')!=-1) {
                                        log.warn("Found unlikely-looking field name '"+aliases[i]+"' whilst parsing HQL query. If this is an expression, try giving it an alias");
                                    }
                                }
                            }

                        }


                        // When no alias was corrected, Hibernate's alias-to-map transformer
                        // returns each row as a Map keyed by alias. Corrected aliases are applied
                        // manually further down instead.
                        if (aliases != null && ! correctedAliases) {
                            // if we had aliases that weren't null, it means the user used "select blah " syntax and
                            // is getting a list of results instead of a Map (or a HibernateClass object)
                            query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
                        }
                    } else {
                        query = session.createSQLQuery(evaluate(customSQL, velocityParams, opId));
                        // correctedAliases is always false on the SQL path, so SQL results always
                        // come back as maps keyed by column alias.
                        if (!correctedAliases)
                            query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
                    }
                    // Binds the criteria values to the ":field" placeholders produced by the
                    // template.
                    attachNamedParameters(query, dsRequest.getCriteria());
                    results = query.list();
                    // Custom queries are not paged here. The total is simply the number of rows
                    // returned.
                    this.totalRows = results.size();

                    // With corrected aliases, each row comes back as an Object[] in select order
                    // and is rebuilt as a Map. For example, ["Doe", 3] becomes
                    // {"a.name":"Doe","count(*)":3}.
                    if (aliases != null && correctedAliases) {

                        // We need to unwrap the values in each result row, they are presented
                        // to us as an Object[], however we need them to be in a Map with the keys
                        // set as the aliases.
                        for (int ri = 0; ri < results.size(); ri++) {
                            Object[] objs = (Object[])results.get(ri);
                            java.util.Map newRow = new HashMap();
                            for (int i=0; i<objs.length; i++) {
                                newRow.put(aliases[i], objs[i]);
                            }
                            results.set(ri, newRow);
                        }
                    }

                }
                // An unpaged criteria fetch leaves totalRows at -1, so the list size is used as
                // the total.
                if(this.totalRows == -1)
                    this.totalRows = results.size();
                response.setTotalRows(this.totalRows);

                long start = 0, end = 0;
                // An empty result reports start and end as 0. Otherwise end is start plus the
                // number of rows returned. For example, start 20 with 10 rows gives end 30.
                if (this.totalRows != 0) {
                    start = dsRequest.getStartRow();
                    end = start + results.size();
                }
                response.setStartRow(start);
                response.setEndRow(end);

                // wrap in a Response for return to caller
                response.setData(results);
            } else {
                if (customSQL == null && customHQL == null) {
                    if (isRemove(opId)) {
                    	// Only the first primary key field is used to look up the record, so a
                    	// compound key is reduced to its first part.
                    	Serializable primaryKeyValue = (Serializable) castValue(dsRequest.getFieldValue(getPrimaryKeys().get(0)), getPrimaryKeys().get(0));
                    	// get specified entity from hibernate
                    	Object o = session.get(this.entityName, primaryKeyValue);
                        try {
                        	session.delete(this.entityName, o); // delete the entity
                        } catch (Exception e) {
                            log.error("Failed to delete record: "+DataTools.prettyPrint(o));
                        	throw e;
                        }
                        // The response echoes the request criteria instead of the deleted entity.
                        response.setData(dsRequest.getCriteria());
                    } else {
                    	Object primaryKeyName = getPrimaryKeys().get(0);
                    	List valueSets = dsRequest.getValueSets();
                        boolean isAdd = isAdd(dsRequest.getOperationType());
                    	// Adds with several value sets save each map separately and count each
                    	// save against the transaction. No response data is set on this path.
                    	if (isAdd && valueSets.size() > 1) {
                    		Iterator iter = valueSets.iterator();
                    		while (iter.hasNext()) {
                    			java.util.Map mapValues = (java.util.Map) iter.next();
                                // Bean-mapped entities are built as objects of the class named by
                                // entityName. Dynamic entities are saved directly as maps.
                                if (this.beanClass != null) {
                                    Object o = Reflection.instantiateClass(this.entityName);
                                    DataTools.setProperties(mapValues, o);
                                    try {
                                        session.saveOrUpdate(this.entityName, o);
                                        incrementTransactionOpCount(transaction);
                                    } catch (Exception e) {
                                        log.error("Failed to saveOrUpdate record: "+DataTools.prettyPrint(mapValues));
                                        throw e;
                                    }
                                } else {
                                    try {
                                        session.saveOrUpdate(this.entityName, castValues(mapValues));
                                        incrementTransactionOpCount(transaction);
                                    } catch (Exception e) {
                                        log.error("Failed to saveOrUpdate record: "+DataTools.prettyPrint(mapValues));
                                        throw e;
                                    }
                                }
                    		}
                    	} else {
                        	// A null key skips the lookup, so the record is always treated as new.
                        	Serializable primaryKeyValue = (Serializable) castValue(dsRequest.getFieldValue(primaryKeyName), (String)primaryKeyName);
                        	// get specified entity from hibernate
                        	Object o = null;
                            if (primaryKeyValue != null) {
                                o = session.get(this.entityName, primaryKeyValue);
                            }

                            // if no entity exists, we are 'inserting'.  Create a new object for the entity, and add it
                            if (o == null) {
                                if (this.beanClass != null) {
                                    o = Reflection.instantiateClass(this.entityName);
                                } else {
                                    o = new HashMap();
                                }
                            }

                            // A dynamic-map entity has the request values merged into it. A bean
                            // has its properties set from those values.
                            if (o instanceof java.util.Map) {
                                o = DataTools.mapMerge(castValues(dsRequest.getValues()), (java.util.Map)o);
                            } else {
                                DataTools.setProperties(dsRequest.getValues(), o);
                            }
                            try {
                                session.saveOrUpdate(this.entityName, o); // create the entity
                                incrementTransactionOpCount(transaction);
                            } catch (Exception e) {
                                log.error("Failed to saveOrUpdate record: "+DataTools.prettyPrint(o));
                                throw e;
                            }
                        	response.setData(o);            		
                    	}
                    }
                } else {
                    // custom HQL or SQL statement for a modifying operation
                    java.util.Map velocityParams = new HashMap();

                    java.util.Map criteriaToUseForEvaluation = replaceCriteriaValuesWithVariableNames(dsRequest.getCriteria());
                    // For write operations, both criteria and values are exposed as placeholders,
                    // and both maps are bound below. When a key appears in both, the values
                    // binding runs last and takes precedence.
                    java.util.Map valuesToUseForEvaluation = replaceCriteriaValuesWithVariableNames(dsRequest.getValues());

                    // the criteria are made available both as "criteria" and as "where"
                    velocityParams.put("criteria", criteriaToUseForEvaluation);
                    velocityParams.put("where", criteriaToUseForEvaluation);
                    velocityParams.put("values", valuesToUseForEvaluation);

                    Query query = null;
                    if (customHQL != null) {                
                        query = session.createQuery(evaluate(customHQL, velocityParams, opId));
                    } else {
                        query = session.createSQLQuery(evaluate(customSQL, velocityParams, opId));
                    }
                    attachNamedParameters(query, dsRequest.getCriteria());
                    attachNamedParameters(query, dsRequest.getValues());

                    int rows = query.executeUpdate();

                    response.setAffectedRows(rows);
                    // The cache is invalidated only when rows actually changed. Zero affected rows
                    // is logged instead.
                    if (rows > 0) {
                        response.setInvalidateCache(true);
                    } else
                        log.warning(opId + " operation affected no rows");

                    if (isRemove(opId)) {
                        response.setData(dsRequest.getCriteria());
                    } else {
                        response.setData(dsRequest.getValues());
                    }
                }
            }
            
            // A transaction passed in by the caller is never committed here. It is left for the
            // caller to complete.
            if ((isAdd(dsRequest.getOperationType()) || isRemove(dsRequest.getOperationType()) || isUpdate(dsRequest.getOperationType())) && startedTransaction) {
                commitTransaction(transaction);
            }
            return response;
        } catch (Exception e) {
            // Only a transaction started by this call is rolled back. The exception is always
            // rethrown.
            if (startedTransaction)
                rollbackTransaction(transaction);
            throw e;
        } finally {
            // a session opened here without a transaction is closed once the operation is done
            if (transaction == null && session != null) session.close();
        }
    }

    /**
     * Looks through 'namedParameters' from the raw HQL statement, and tries to pick the bound <b>values</b> out
     * of the dataSource 'criteria'.
     */
    private static final void attachNamedParameters(Query query, java.util.Map criteria) {
        String[] namedParameters = query.getNamedParameters();
        // A null or empty map binds nothing. Keys that do not match a named parameter in the query
        // are skipped, because Hibernate rejects unknown parameter names.
        if (criteria == null || criteria.size() <= 0) return;
        for (Iterator i = criteria.keySet().iterator(); i.hasNext(); ) {
            String fieldName = (String) i.next();
            Object value = criteria.get(fieldName);
            boolean found = false;
            for (int nNames = 0; nNames < namedParameters.length; nNames++) {
                if (namedParameters[nNames].equals(fieldName)) {
                    found = true;
                    break;
                }
            }
            if (!found) continue;
            // special handling for common types
            if (value instanceof Long) {
                query.setLong(fieldName, ((Long)value).longValue());
            } else if (value instanceof Integer) {
                query.setInteger(fieldName, ((Integer)value).intValue());
            } else if (value instanceof Float) {
                query.setFloat(fieldName, ((Float)value).floatValue());
            } else if (value instanceof Double) {
                query.setDouble(fieldName, ((Double)value).doubleValue());
            } else {
                query.setParameter(fieldName, criteria.get(fieldName));
            }
        }
    }

    private final Criteria addAllCriterions(Criteria criteria, List criterionList) {
        for (Iterator it = criterionList.iterator(); it.hasNext(); ) {
            Criterion c = (Criterion) it.next();
            criteria.add(c);
        }
        return criteria;
    }

    public Criteria getCriteria(DSRequest dsRequest) {
        // Each call opens a new session that is never tracked in openSessions.
        Session session = sessionFactory.openSession();
        return buildCriteria(dsRequest, session);
    }

    /**
     * Can handle both 'simple' style:
     *    this.criteria = { "surname": "Doe", "city": "London" }
     * and 'advanced' style:
     *    this.criteria = {
     *      "_constructor": "AdvancedCriteria",
     *      "criteria": [
     *            {
     *                "fieldName": "salary",
     *                "operator": "between",
     *                "start": "60000",
     *                "end": "80000"
     *            },
     *            {
     *                "fieldName": "title",
     *                "operator": "contains",
     *                "value": "VP"
     *            }
     *      ]
     *  }
     */
    private final Criteria buildCriteria(DSRequest request, Session session) {

        // Build up criteria
        List criterionList = new ArrayList();
        java.util.Map criteria = request.getCriteria();
        if (criteria != null) {
            if ("AdvancedCriteria".equals((String)criteria.get("_constructor"))) {
                // strictSQLFiltering is an instance field that is reset for every
                // advanced-criteria request. It accepts either Boolean.TRUE or the string "true".
                strictSQLFiltering = false;
                Object strictFiltering = criteria.get("strictSQLFiltering");
                if (strictFiltering != null && 
                    ((strictFiltering instanceof Boolean && strictFiltering.equals(Boolean.TRUE))
                     || (strictFiltering instanceof String && strictFiltering.equals("true")))) {
                    strictSQLFiltering = true;
                }
                Criterion c = parseAdvancedCriteria(criteria);
                if (c != null) {
                    criterionList.add(c);                        
                }
            } else {
                // 'simple' criteria
                // easy, just use a map with the constrains
                boolean substring = "substring".equals(request.getOperationProperty("textMatchStyle"));
                boolean startsWith = "startsWith".equals(request.getOperationProperty("textMatchStyle"));
                for (Iterator it = criteria.keySet().iterator(); it.hasNext(); ) {
                    Criterion criterion = null;
                    String fieldName = (String) it.next();
                    Object value = criteria.get(fieldName);
                    DSField f = getField(fieldName);

                    // avoid exceptions perpetrated by custom criteria fields (that have been accidentally
                    // added by a client)
                    if  (f == null) {
                        log.info("ignoring criteria for undeclared field '"+fieldName+"'");
                        continue;
                    }
                    String fieldType = f.getType();

                    // A list value means the field must match any of the values. For example,
                    // [1,2] becomes (f = 1 OR f = 2).
                    if (value instanceof List) {
                        // multiple values for a field, use OR
                        criterion = Restrictions.disjunction();
                        for (Iterator it2 = ((List)value).iterator(); it2.hasNext(); ) {
                            ((Disjunction)criterion).add(Restrictions.eq(fieldName, castValue(it2.next(), fieldName)));
                        }
                    } else if (substring && ("text".equals(fieldType) || "string".equals(fieldType))) {
                        criterion = Restrictions.like(fieldName, value.toString(), MatchMode.ANYWHERE);                            
                    } else if (startsWith && ("text".equals(fieldType) || "string".equals(fieldType))) {
                        criterion = Restrictions.like(fieldName, value.toString(), MatchMode.START);                            
                    } else {
                        criterion = Restrictions.eq(fieldName, castValue(value, fieldName));
                    }
                    criterionList.add(criterion);
                }
            }
        }

        Criteria c;

        // Create a criteria and add any Criterions
        c = session.createCriteria(this.entityName);
        addAllCriterions(c, criterionList);

        // -1 marks the request as unpaged. The execute() method relies on this value.
        this.totalRows = -1;
        if (request.isPaged()) {
            // Ensure that batchSize is correct.
            if (request.getEndRow() != -1 && request.getEndRow() - request.getStartRow() > request.getBatchSize()) {
                request.setBatchSize(request.getEndRow() - request.getStartRow());
            }

            // The first pass is a row-count projection over the same criterions.
            c.setProjection(Projections.rowCount());
            int count = 0;

            c.uniqueResult();
            Number cntI = (Number)c.uniqueResult();
            if(cntI != null)
                count = cntI.intValue();
            this.totalRows = count;

            // clamp the start row so that the last page is a full batch
            if (request.getStartRow() > this.totalRows || (this.totalRows - request.getStartRow() < request.getBatchSize())) {
                request.setStartRow(Math.max(this.totalRows-request.getBatchSize(), 0));
            }
            // Recreate the criteria and apply
            c = session.createCriteria(this.entityName);
            addAllCriterions(c, criterionList);
            
            c.setMaxResults((int)request.getBatchSize());
            c.setFirstResult((int)request.getStartRow());

        }
        return c;        
    }

    private final Criterion parseAdvancedCriteria(java.util.Map criteria) {

        Criterion criterion = null;

        criterion = parseCriteriaRecursively(criteria);

        return criterion;
        
    }

    /**
     * Process one operator from the abstract criteria objects
     */
    private final Criterion parseCriteriaRecursively(java.util.Map criteria) {

        Criterion criterion = null;

        // handle possible recursive inner criteria before applying the local criteria operator
        List childCriterions = new ArrayList();
        Object criterias = criteria.get("criteria");
        if (criterias != null) {
            if (!(criterias instanceof List)) {
                log.warn("Found a subcriteria that was not a List - using empty ArrayList");
                criterias = new ArrayList();
            }
            for (Iterator i = ((List)criterias).iterator(); i.hasNext(); ) {
                Object nextObj = i.next();
                if (!(nextObj instanceof java.util.Map)) {
                    log.error("Found a subcriterion that was not a Map");
                    continue;
                }
                java.util.Map nextCrit = (java.util.Map)nextObj;
                criterion = parseCriteriaRecursively(nextCrit);
                if (criterion != null) {
                    childCriterions.add(criterion);
                }
            }
        }

        // Any criterion, including and/or/not nodes, is dropped when its field is flagged
        // customSQL. Children parsed above are discarded with it.
        String fieldName = (String) criteria.get("fieldName");
        
        // skip any field flagged as containing Custom SQL
        DSField field = this.getField(fieldName);
        if(field != null && 
           field.get("customSQL") != null &&
           Boolean.parseBoolean(field.get("customSQL").toString())) {
            return null;
        }

        String operator = (String) criteria.get("operator");
        if (operator == null) {
            log.error("Found a null operator");
        } else if (operator.equals("and") || operator.equals("or") || operator.equals("not")) {
            // "not" builds an OR over its children and then negates it. For example, not[A, B]
            // becomes NOT (A OR B).
            if (operator.equals("and")) criterion = Restrictions.conjunction();
            else criterion = Restrictions.disjunction();
            for (int i=0; i<childCriterions.size(); i++) {
                ((Junction)criterion).add((Criterion)childCriterions.get(i));
            }
            if (operator.equals("not")) criterion = Restrictions.not(criterion);
        } else if (operator.equals("contains") || operator.equals("iContains") ||
                   operator.equals("startsWith") || operator.equals("iStartsWith") ||
                   operator.equals("endsWith") || operator.equals("iEndsWith")) {
            // Positive string operators return a restriction that is false for non-text fields.
            criterion = stringComparison(operator, criteria, false);
        } else if (operator.equals("notContains") || operator.equals("iNotContains") ||
                   operator.equals("notStartsWith") || operator.equals("iNotStartsWith") ||
                   operator.equals("notEndsWith") || operator.equals("iNotEndsWith")) {
            criterion = stringComparison(operator, criteria, true);
        } else if (operator.equals("equals") || operator.equals("notEqual") ||
                   operator.equals("greaterThan") ||
                   operator.equals("greaterOrEqual") ||
                   operator.equals("lessThan") ||
                   operator.equals("lessOrEqual") ||
                   operator.equals("between") ||
                   operator.equals("betweenInclusive")) {
            criterion = valueComparison(operator, criteria);
        } else if (operator.equals("isNull") || operator.equals("notNull")) {
            criterion = nullComparison(operator, criteria);
        } else if (operator.equals("inSet") || operator.equals("notInSet")) {
            criterion = setComparison(operator, criteria, operator.equals("notInSet"));
        } else if (operator.equals("equalsField") || operator.equals("notEqualField")) {
            criterion = fieldComparison(operator, criteria, operator.equals("notEqualField"));
        } else if (operator.equals("regexp") || operator.equals("iregexp")) {
            // Unhandled in Hibernate
            log.info("'regexp' and 'iregexp' conditions are ignored on the server");
        } else { // unknown operator
            log.warn("Found unknown operator " + operator);
        }

        return criterion;
    }

    private final Criterion stringComparison(final String operator, final java.util.Map criteria, boolean negativeSense) {
        Criterion criterion = null;
        String fieldName = (String) criteria.get("fieldName");
        if (fieldName == null) {
            log.error("Found a null fieldName");
            return null;
        }
        DSField field = this.getField(fieldName);
        if (field == null) {
            log.error("Field " + fieldName + " is unknown!");
            return null;
        }

        if (!"text".equals(field.getType())) {
            // On a non-text field, positive string operators become "1 = 2", which never matches.
            // Negated ones return null, which adds no restriction.
            if (negativeSense) return null; // not something with negative sense on numbers is counted as always true
            return Restrictions.sqlRestriction("1 = 2");  // 'contains' etc on a number is always false
        }

        Object value = criteria.get("value");
        // A missing value is treated as "", so "contains" with no value matches any non-null text.
        if (value == null) value = "";
        String strValue = value.toString();
        MatchMode mode = MatchMode.ANYWHERE;
        // "artsWith" matches startsWith, iStartsWith, notStartsWith and iNotStartsWith. "ndsWith"
        // likewise matches all four endsWith forms. Everything else uses ANYWHERE.
        if (operator.indexOf("artsWith") != -1) {
            mode = MatchMode.START;
        }
        if (operator.indexOf("ndsWith") != -1) {
            mode = MatchMode.END;
        }
        // A leading "i" marks the case-insensitive forms, which use ilike.
        boolean isCaseSensitive = !( operator.startsWith("i") );
        Criterion expression = null;
        if (isCaseSensitive) {
            // Case-sensitive matching on MySQL uses LIKE BINARY in raw SQL, so the % wildcards are
            // added by hand.
            if (((SessionFactoryImplementor)sessionFactory).getDialect() instanceof MySQLDialect) {
                // MySQL 'like' is always case-insensitive, we use the 'binary' operator as a workaround
                String sql = new StringBuffer("{alias}.").append(fieldName).append(" like binary ?").toString();
                // For example, "ab" with ANYWHERE becomes "%ab%", START becomes "ab%" and END
                // becomes "%ab".
                if (mode == MatchMode.ANYWHERE || mode == MatchMode.END) strValue = new StringBuffer("%").append(strValue).toString();
                if (mode == MatchMode.ANYWHERE || mode == MatchMode.START) strValue += '%';
                expression = Restrictions.sqlRestriction(sql, strValue, Hibernate.STRING);
            } else {
                expression = Restrictions.like(fieldName, strValue, mode);
            }
        } else {
            expression = Restrictions.ilike(fieldName, strValue, mode);
        }
        if (!strictSQLFiltering) {
            // Outside strict mode, NOT NULL is added to the match. After negation this becomes
            // "NOT LIKE OR IS NULL", so negative operators also match null rows.
            expression = Restrictions.and(expression, Restrictions.isNotNull(fieldName));
        }
        criterion = expression;
        if (negativeSense) criterion = Restrictions.not(criterion);
        return criterion;
    }

    private final Criterion valueComparison(String operator, java.util.Map criteria) {
        Criterion criterion = null;
        String fieldName = (String) criteria.get("fieldName");
        if (fieldName == null) {
            log.error("Found a null fieldName");
            return null;
        }
        DSField field = this.getField(fieldName);
        if (field == null) {
            log.error("Field " + fieldName + " is unknown!");
            return null;
        }

        Object value = criteria.get("value");
        Object start = criteria.get("start");
        Object end = criteria.get("end");

        // A Date compared against a text field never matches, except notEqual, which adds no
        // restriction.
        if ("text".equals(field.getType()) &&
            (value instanceof java.util.Date || start instanceof java.util.Date || end instanceof java.util.Date)) {
            if (operator.equals("notEqual")) return null;  // != on a date is always true
            return Restrictions.sqlRestriction("1 = 2");  // comparison operators on a date are always false
        }

        // Values are converted before the type check. A string that fails to convert stays a
        // String and is then caught as a type violation.
        value = castValue(value, fieldName);
        start = castValue(start, fieldName);
        end = castValue(end, fieldName);
        // type violation in these constraints - should not match any database record
        if ((("integer".equals(field.getType()) && (value != null && !(value instanceof Integer))) ||
             ("float".equals(field.getType()) && (value != null && !(value instanceof Double))) ||
             ("date".equals(field.getType()) && (value != null && !(value instanceof Date)))) || 
            (("integer".equals(field.getType()) && (start != null && !(start instanceof Integer))) ||
             ("float".equals(field.getType()) && (start != null && !(start instanceof Double))) ||
             ("date".equals(field.getType()) && (start != null && !(start instanceof Date)))) ||
            (("integer".equals(field.getType()) && (end != null && !(end instanceof Integer))) ||
             ("float".equals(field.getType()) && (end != null && !(end instanceof Double))) ||
             ("date".equals(field.getType()) && (end != null && !(end instanceof Date))))) {

            if (operator.equals("notEqual")) {
                if (strictSQLFiltering) {
                    // eqProperty(f, f) is true for every non-null row, so notEqual with a mistyped
                    // value keeps those rows.
                    return Restrictions.eqProperty(fieldName, fieldName); // True
                } else {
                    return null; 
                }
            } else if (operator.equals("lessThan") || operator.equals("lessOrEqual")) {
                if (strictSQLFiltering) {
                    // Here f <> f is never true, so the combined restriction matches no row.
                    return Restrictions.and(Restrictions.neProperty(fieldName, fieldName),    
                                            Restrictions.isNull(fieldName));               // never matches
                } else {
                    // Outside strict mode, less-than comparisons with a mistyped value still match
                    // null rows. This follows the rule below that nulls count as less than any
                    // value.
                    return Restrictions.isNull(fieldName);                   // Should catch actual Nulls
                }
            } else {
                if (strictSQLFiltering) {
                    return Restrictions.and(Restrictions.neProperty(fieldName, fieldName),    
                                            Restrictions.isNull(fieldName));               // never matches
                } else {
                    return Restrictions.sqlRestriction("1 = 2");                // comparison with null or an invalid type is false
                }
            }
        }            

        if (operator.equals("equals")) {
            if (strictSQLFiltering) {
                criterion = Restrictions.eq(fieldName, value); 
            } else {
                if (value != null) {
                    // Outside strict mode, equals null becomes IS NULL. notEqual with a value also
                    // matches nulls.
                    criterion = Restrictions.and(Restrictions.eq(fieldName, value), Restrictions.isNotNull(fieldName)); 
                } else {
                    criterion = Restrictions.isNull(fieldName);
                }
            }
        } else if (operator.equals("notEqual")) {
            if (strictSQLFiltering) {
                criterion = Restrictions.ne(fieldName, value); 
            } else {
                if (value != null) {
                    criterion = Restrictions.or(Restrictions.ne(fieldName, value), Restrictions.isNull(fieldName)); 
                } else {
                    criterion = Restrictions.isNotNull(fieldName);
                }
            }
        } else if (operator.equals("greaterThan")) {
            if (strictSQLFiltering) {
                criterion = Restrictions.gt(fieldName, value); 
            } else {
                // Outside strict mode, a null value for greaterThan or greaterOrEqual leaves the
                // criterion null, which adds no restriction.
                if (value != null) {
                    criterion = Restrictions.and(Restrictions.gt(fieldName, value), Restrictions.isNotNull(fieldName));
                }
            }
        } else if (operator.equals("greaterOrEqual")) {
            if (strictSQLFiltering) {
                criterion = Restrictions.ge(fieldName, value); 
            } else {
                if (value != null) {
                    criterion = Restrictions.and(Restrictions.ge(fieldName, value), Restrictions.isNotNull(fieldName));
                }
            }
        } else if (operator.equals("lessThan")) {
            if (strictSQLFiltering) {
                criterion = Restrictions.lt(fieldName, value); 
            } else {
                if (value != null) {
                    // Outside strict mode, lessThan and lessOrEqual also match nulls.
                    criterion = Restrictions.or(Restrictions.lt(fieldName, value), Restrictions.isNull(fieldName));
                }
            }
        } else if (operator.equals("lessOrEqual")) {
            if (strictSQLFiltering) {
                criterion = Restrictions.le(fieldName, value); 
            } else {
                if (value != null) {
                    criterion = Restrictions.or(Restrictions.le(fieldName, value), Restrictions.isNull(fieldName));
                }
            }
        } else if (operator.equals("between")) {
            if (strictSQLFiltering) {
                // "between" excludes both ends. For example, 60000 to 80000 matches 60001 but not
                // 60000. "betweenInclusive" uses SQL BETWEEN, which includes both ends.
                criterion = Restrictions.and(Restrictions.gt(fieldName, start), Restrictions.lt(fieldName, end));
            } else {
                // Outside strict mode, a missing end leaves that side open. A missing start also
                // lets nulls through. When both ends are missing, no restriction is added.
                if (start == null && end != null) {
                    criterion = Restrictions.or(Restrictions.lt(fieldName, end), Restrictions.isNull(fieldName));
                } else if (start != null && end == null) {
                    criterion = Restrictions.gt(fieldName, start);
                } else if (start != null && end != null) { 
                    criterion = Restrictions.conjunction().add(Restrictions.gt(fieldName, start))
                        .add(Restrictions.lt(fieldName, end)).add(Restrictions.isNotNull(fieldName));
                }
            }            
        } else if (operator.equals("betweenInclusive")) {
            if (strictSQLFiltering) {
                criterion = Restrictions.between(fieldName, start, end);
            } else {
                if (start == null && end != null) {
                    criterion = Restrictions.or(Restrictions.le(fieldName, end), Restrictions.isNull(fieldName));
                } else if (start != null && end == null) {
                    criterion = Restrictions.ge(fieldName, start);
                } else if (start != null && end != null) { 
                    criterion = Restrictions.and(Restrictions.between(fieldName, start, end), Restrictions.isNotNull(fieldName));
                }
            }
        }

        return criterion;
    }

    private final Criterion nullComparison(String operator, java.util.Map criteria) {
        Criterion criterion = null;

        String fieldName = (String) criteria.get("fieldName");
        if (fieldName == null) {
            log.error("Found a null fieldName");
            return null;
        }
        DSField field = this.getField(fieldName);
        if (field == null) {
            log.error("Field " + fieldName + " is unknown!");
            return null;
        }

        if (operator.equals("isNull")) {
            criterion = Restrictions.isNull(fieldName);
        } else if (operator.equals("notNull")) {
            criterion = Restrictions.isNotNull(fieldName);
        }

        return criterion;
    }

    private final Criterion setComparison(String operator, java.util.Map criteria, boolean isNegativeSense) {
        Criterion criterion = null;

        String fieldName = (String) criteria.get("fieldName");
        if (fieldName == null) {
            log.error("Found a null fieldName");
            return null;
        }
        DSField field = this.getField(fieldName);
        if (field == null) {
            log.error("Field " + fieldName + " is unknown!");
            return null;
        }

        Object value = criteria.get("value");
        // A null value becomes an empty set and a single value becomes a one-element list. The
        // caller's list is changed in place.
        if (value == null) value = new ArrayList();
        if (!(value instanceof List)) {
            Object singleton = value;
            value = new ArrayList();
            ((List)value).add(singleton);
        }

        boolean hasNull = ((List)value).contains(null);
        for (int i=0, size=((List)value).size(); i<size; i++) {
            Object castedValue = castValue(((List)value).get(i), fieldName);
            // values that don't fit the field type are replaced by null and dropped below
            if (("integer".equals(field.getType()) && (castedValue != null && !(castedValue instanceof Integer))) ||
                ("float".equals(field.getType()) && (castedValue != null && !(castedValue instanceof Double))) ||
                ("date".equals(field.getType()) && (castedValue != null && !(castedValue instanceof Date)))) {
                ((List)value).set(i, null);
            } else {
                ((List)value).set(i, castedValue);
            }
        }
        // remove all nulls, then add back a single null if the original set contained one
        while (((List)value).contains(null)) ((List)value).remove(null);
        if (hasNull) ((List)value).add(null);
        if (((List)value).isEmpty()) {
            // An empty set never matches, so notInSet with an empty set is negated to match every
            // row.
            criterion = Restrictions.sqlRestriction("2 = 1");
        } else {
            if (operator.equals("inSet") || operator.equals("notInSet")) {
                // Even with a null in the set, IS NOT NULL keeps null rows out of inSet.
                criterion = Restrictions.and(Restrictions.in(fieldName, (List)value), Restrictions.isNotNull(fieldName));
            }
        }
        if (isNegativeSense) criterion = Restrictions.not(criterion);

        return criterion;
    }

    private final Criterion fieldComparison(String operator, java.util.Map criteria, boolean isNegativeSense) {
        Criterion criterion = null;

        String fieldName = (String) criteria.get("fieldName");
        if (fieldName == null) {
            log.error("Found a null fieldName");
            return null;
        }
        DSField field = this.getField(fieldName);
        if (field == null) {
            log.error("Field " + fieldName + " is unknown!");
            return null;
        }

        String otherFieldName = (String) criteria.get("value");
        if (otherFieldName == null) {
            log.error("Found a null 'other' fieldName in a field comparison");
            return null;
        }
        // The other field is looked up directly in dsFields instead of through getField().
        DSField otherField = (DSField)this.dsFields.get(otherFieldName);
        if (otherField == null) {
            log.error("'Other' field " + otherFieldName + " is unknown!");
            return null;
        }

        // if the form elements are different types, we are trying to compare apples to oranges.
        if (!field.getType().equals(otherField.getType())) {
            if (isNegativeSense) return null;  // not true
            return Restrictions.sqlRestriction("1 = 2"); // comparing different types never matches
        }

        // This is a null-safe equality: it is true when both fields are null or when both are
        // non-null and equal.
        criterion =
            Restrictions.or(Restrictions.and(Restrictions.isNull(fieldName),
                                             Restrictions.isNull(otherFieldName)),
                            Restrictions.and(Restrictions.eqProperty(fieldName, otherFieldName),
                                             Restrictions.and(Restrictions.isNotNull(fieldName),
                                                              Restrictions.isNotNull(otherFieldName))));
        if (isNegativeSense) criterion = Restrictions.not(criterion);
        
        return criterion;
    }

    /**
     * Casts incoming values to the correct type.
     */
    private final Object castValue(Object value, String fieldName) {
        DSField field = this.getField(fieldName);
        // For integer and float fields, a string is parsed. For example, "42" becomes Integer 42.
        // A parse failure such as "4x" is logged and the value is left as a String.
        if (value instanceof String) {
            // try and convert to number value where appropriate.
            // NOTE: throwsNumberFormatException
            try {
                if ("integer".equals(field.getType())) {
                    value = new Integer((String)value);
                }
                if ("float".equals(field.getType())) {
                    value = new Double((String)value);
                }
            } catch (Exception e) {
                log.warn("String '"+value+"' was passed as filter criteria for non-String field "+fieldName+". We could not parse it.");
            }
        }
        // Any non-string value for a text field is turned into a string. For example, 7 becomes
        // "7".
        if (value != null && !(value instanceof String) && "text".equals(field.getType())) {
            value = value.toString(); // text fields are compared as strings
        }
        if (value instanceof Number && "float".equals(field.getType())) {
            value = new Double(((Number)value).doubleValue());
        }
        if (value instanceof Long) {
            // A Long is narrowed to int, and values outside the int range wrap. For example,
            // 4294967297L becomes 1.
            value = new Integer(((Long)value).intValue());
        }
        return value;
    }

    // the values of a dynamic-map entity, each of a declared field cast as castValue casts it
    private final java.util.Map castValues(java.util.Map values) {
        java.util.Map cast = new HashMap(values);
        for (Object fieldName : values.keySet()) {
            if (getField((String)fieldName) != null) cast.put(fieldName, castValue(values.get(fieldName), (String)fieldName));
        }
        return cast;
    }

	//
	// public factory methods (for DataSources defined by static bindings)
	// -------------------------------------------------------------------

    /**
     * Introspect a table in the database and return a (new) DataSource based on that table, named
     * after the table and using the "hibernate" server type.
     */
    public static DataSource fromTable(String tableName) throws Exception {
        return fromTable(tableName, tableName, true, null);
    }

    /**
     * Introspect a table in the database and return a (new) DataSource based on that table, named
     * after the table and using the "hibernate" server type.
     */
    public static DataSource fromTable(String tableName, boolean autoDeriveSchema) throws Exception {
        return fromTable(tableName, tableName, autoDeriveSchema, null);
    }

    /**
     * Introspect a table in the database and return a (new) DataSource based on that table, using
     * the "hibernate" server type.
     */
    public static DataSource fromTable(String tableName, String useName) throws Exception {
        return fromTable(tableName, useName, true, null);
    }

    /**
     * Introspect a table in the database and return a (new) DataSource based on that table, using
     * the "hibernate" server type.
     *
     * @param tableName The name of the table to introspect
     * @param useName The name to use for the new DataSource
     * @param autoDeriveSchema passed through to SQLDataSource.fromTable()
     * @param fieldAttributes A map of field attributes, in DS.init() style format
     * @return the new DataSource
     */
    public static DataSource fromTable(String tableName, String useName, boolean autoDeriveSchema, java.util.Map fieldAttributes) throws Exception {
        Connection conn = getConnection();
        DataSource ds = SQLDataSource.fromTable(conn, tableName, useName, "hibernate", null, autoDeriveSchema, fieldAttributes);
        // The session is closed by freeConnection only if this call returns normally.
        freeConnection(conn);
        return ds;
    }

    /**
     * Return a config block suitable for passing to {@link com.belvenix.datasource.DataSource#fromConfig
     * DataSource.fromConfig()} to create a Hibernate dataSource representing the given table
     * @param tableName table for which to build a config block
     * @return a dataSource config block based on the live schema of the specified table
     */
    public static java.util.Map getConfigFromTable(String tableName) throws Exception {
        Connection conn = getConnection();
        java.util.Map conf = SQLDataSource.getConfigFromTable(conn, tableName, tableName, "hibernate", null, null);
        freeConnection(conn);
        return conf;
    }

    /**
     * Take a mapped class as provided by Hibernate, and create a DataSource for it.  The DataSource
     * is registered with the system under the given id.
     *
     * @param entityName the entity name to look up
     * @return the new DataSource
     * @throws Exception if anything goes wrong
     */
    public static DataSource fromMappedClass(String entityName) throws Exception {
        return fromMappedClass(entityName, null);
    }

    /**
     * Take a mapped class as provided by Hibernate, and create a DataSource for it.  The DataSource
     * is registered with the system under the given id.
     *
     * @param entityName the entity name to look up
     * @param id id under which to register the new DataSource
     * @return the new DataSource
     * @throws Exception if anything goes wrong
     */
    public static DataSource fromMappedClass(String entityName, String id) throws Exception {

        java.util.Map config = getConfigFromMappedClass(entityName, id);

        config.put("__autoConstruct", "DataSource");
        DataSource ds = DataSource.fromConfig(config);

        DataStructCache.addCachedObjectWithNoConfigFile((String) config.get("ID"), ds);

        return ds;
    }

    /**
     * Take a mapped class as provided by Hibernate, and create a config block suitable for creating
     * a dataSource representing the given class
     * @param entityName the name of the Hibernate-mapped class for which to build a config block
     * @param dsID the id to use for new config block
     * @return a dataSource config block based on the class definition as seen by Hibernate, or null
     * if the entity name is unknown to Hibernate
     */
    public static java.util.Map getConfigFromMappedClass(String entityName, String dsID) throws Exception {

        HibernateDataSource.initConfigAndSessionFactory();

        PersistentClass pc = hibernateConfig.getClassMapping(entityName);
        if (pc == null) {
            return null;
        }

        // Without an id, the part of the entity name after its last dot is used. For example,
        // "com.x.Person" becomes "Person". A name without a dot is used whole.
        if (dsID == null) dsID = entityName.substring(entityName.lastIndexOf('.')+1);

        java.util.Map dataSourceDescription = new HashMap();
        dataSourceDescription.put("ID", dsID);
        dataSourceDescription.put("entityName", entityName);
        dataSourceDescription.put("dataSourceVersion", String.valueOf(1));
        dataSourceDescription.put("serverType", "hibernate");
        dataSourceDescription.put("beanClassName", pc.getClassName());
        // The flag tells init() to build the mapping from this config rather than from a
        // DataSource file.
        dataSourceDescription.put("xmlFromConfig", "true");
        Config global = Config.getGlobal();
        if (global != null) {
            dataSourceDescription.put("generatedBy", new StringBuffer().append(global.getString("iscVersion")).append(' ').append(global.getString("iscPackageDate")).toString());
        }

        // introspect the bean to get type info for its properties
        java.util.List fields = Reflection.getBeanFields(pc.getClassName());
    
        dataSourceDescription.put("fields", fields);

        return dataSourceDescription;
    }

    public static synchronized Connection getConnection() throws Exception {
        initConfigAndSessionFactory();
        Session session = sessionFactory.openSession();
        // A connection that is already held by a tracked session is refused. Each returned
        // connection belongs to its own open session until freeConnection is called.
        if (isHibernateConnection(session.connection())) {
            throw new Exception("New session's connection is already in use");
        } else {
            openSessions.add(session);
            log.debug("Opened new session \"" + session.hashCode() + "\"");
            return session.connection();
        }
    }

    public static synchronized void freeConnection(Connection conn) throws Exception {
        for (Iterator it = openSessions.iterator(); it.hasNext(); ) {
            Session session = (Session)it.next();
            // Sessions are matched by the identity of their connection. The first match is closed
            // and removed from tracking, and an unknown connection is ignored.
            if (session.connection() == conn) {
                log.debug("Closed session \"" + session.hashCode() + "\"");
                it.remove();
                session.close();
                break;
            }
        }
    }

    public static synchronized boolean isHibernateConnection(Connection c) throws Exception {
        for (Iterator it = openSessions.iterator(); it.hasNext(); ) {
            Session session = (Session)it.next();
            if (session.connection() == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return all classes currently mapped by Hibernate.  This includes classes mapped in Hibernate
     * XML or in some other type of mapping file.  If requireClassName is true, entities without a
     * class name are left out.
     */
    public static List getMappedClasses(boolean requireClassName) throws Exception {
        HibernateDataSource.initConfigAndSessionFactory();
        List mappedClasses = new ArrayList();
        for (Iterator i = hibernateConfig.getClassMappings(); i.hasNext(); ) {
            PersistentClass pc = (PersistentClass) i.next();
            if (!requireClassName || pc.getClassName() != null) {
                java.util.Map classDescription = new HashMap();
                classDescription.put("entityName", pc.getEntityName());
                classDescription.put("className", pc.getClassName());
                mappedClasses.add(classDescription);
            }
        }
        return mappedClasses;
    }

    public boolean isStaticHibernateConnection(Connection conn) throws Exception {
		return isHibernateConnection(conn);
    }

    public Connection getStaticConnection() throws Exception {
		return getConnection();
    }


    public void freeStaticConnection(Connection conn) throws Exception {
        freeConnection(conn);
    }

    /**
     * Returns the mapped Hibernate dialect.
     *
     * @return a SmartClient servertype that correctly reflects the mapped dialect, or null if no
     * match found.
     */
    public synchronized String getHibernateDialectAsSmartClientDbType() throws Exception {
        initConfigAndSessionFactory();
        String serverType = null;
        Dialect d = ((SessionFactoryImpl)sessionFactory).getDialect();
        // The first matching instanceof wins. A dialect that fits none of these returns null.
        if (d instanceof Cache71Dialect) {
            serverType = "cache";
        } else if (d instanceof DB2Dialect) {
            serverType = "db2";
        } else if (d instanceof HSQLDialect) {
            serverType = "hsqldb";
        } else if (d instanceof MySQLDialect) {
            serverType = "mysql";
        } else if (d instanceof OracleDialect) {
            serverType = "oracle";
        } else if (d instanceof PostgreSQLDialect) {
            serverType = "postgresql";
        } else if (d instanceof SQLServerDialect) {
            serverType = "sqlserver";
        }
        return serverType;
    }
    
    public static Transaction startTransaction() {
        java.util.Map transactionInfoMap = new HashMap();

        Session s = sessionFactory.openSession();
        Transaction t = s.beginTransaction();
        transactionInfoMap.put("session", s);
        transactionInfoMap.put("transaction", t);
        transactionInfoMap.put("operationCount", new Integer(0));

        // Transaction details are kept in a static map keyed by the Transaction object. The entry
        // stays until commit or rollback removes it.
        transactionInfo.put(t, transactionInfoMap);

        log.debug("Started new transaction \"" + t.hashCode() + "\"");

        return t;
    }

    public static Session getTransactionSession(Transaction key) {
        java.util.Map transactionInfoMap = (java.util.Map)transactionInfo.get(key);
        if (transactionInfoMap == null) return null;
        return (Session) transactionInfoMap.get("session");    
    }
    
    public static Integer getTransactionOpCount(Transaction key) {
        java.util.Map transactionInfoMap = (java.util.Map)transactionInfo.get(key);
        if (transactionInfoMap == null) return null;
        return (Integer) transactionInfoMap.get("operationCount");
    }

    /**
     * Unknown transactions are ignored. This includes the null transaction, so counting is
     * optional.
     */
    public static void incrementTransactionOpCount(Transaction key) {
        java.util.Map transactionInfoMap = (java.util.Map)transactionInfo.get(key);
        if (transactionInfoMap != null) {
            int oc = ((Integer)transactionInfoMap.get("operationCount")).intValue(); 
            transactionInfoMap.put("operationCount", new Integer(oc+1));
        }
    }

    public static void removeTransaction(Transaction t) {
        transactionInfo.remove(t);
        log.debug("Removed transaction \"" + t.hashCode() + "\"");
    }

    public static void rollbackTransaction(Transaction tx) throws Exception {
        if (tx != null) {
            log.warn("Rolling back " + getTransactionOpCount(tx) + " database update(s)");
            log.debug("Rolling back transaction \"" + tx.hashCode() + "\"");
            try {
                tx.rollback();
            } catch (Exception e) {
                throw e;
            } finally {
                // The session is always closed and the entry removed, even when rollback throws.
                getTransactionSession(tx).close();
                removeTransaction(tx);
            }
        } else {
            log.warn("Attempted to roll back null transaction");
        }
    }

    public static void commitTransaction(Transaction tx) throws Exception {
        if (tx != null) {
            log.info("Attempting to commit " + getTransactionOpCount(tx) + " database update(s)");
            log.debug("Committing transaction \"" + tx.hashCode() + "\"");
            try {
                tx.commit();
            } catch (Exception e) {
                // When a commit fails, a rollback is attempted and the original exception is
                // rethrown. The finally block still releases the session and the entry.
                log.warn("Could not commit, attempting to rollback " + getTransactionOpCount(tx) + " database update(s)");
                tx.rollback();
                throw e;
            } finally {
                getTransactionSession(tx).close();
                removeTransaction(tx);
            }
        } else {
            log.warn("Attempted to commit null transaction");
        }
    }

}
