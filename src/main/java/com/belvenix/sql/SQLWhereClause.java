/*
 * Builds the text of a SQL WHERE (or HAVING) condition from request criteria: a raw String, a
 * simple field-to-value Map, a List of such Maps, or an AdvancedCriteria tree. The constructors
 * normalize empty criteria to null and record the data sources, the field-to-column map and flags
 * such as filter mode, exact case and strict three-valued logic. toString(SQLDriver) applies
 * drop/keep field filtering and hands the result to getOutput, which recurses through compound
 * nodes and sends each leaf to buildExpression (simple) or buildAdvancedExpression (advanced).
 * Leaves are resolved to a qualified column or custom expression, then helpers such as
 * stringComparison, valueComparison, setComparison and fieldComparison render dialect-specific SQL
 * through the SQLDriver. Clauses that cannot be filtered become the literal true or false
 * condition, so an enclosing AND/OR keeps its meaning.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.SummaryFunctionType;
import com.belvenix.datasource.TextMatchStyle;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SQLWhereClause extends Base {

    /**
     * Literal always-true condition, returned whenever there is nothing to filter on or a clause
     * must not restrict its enclosing compound; isDefaultPositiveClause tests against this exact
     * text.
     */
    private static final String DEFAULT_POSITIVE_RETURN_CLAUSE = "('1'='1')";
    /**
     * Literal always-false condition for criteria that can never match; unlike the positive clause
     * it carries no surrounding parentheses.
     */
    private static final String DEFAULT_NEGATIVE_RETURN_CLAUSE = "'0'='1'";

    private static Logger log = new Logger(SQLWhereClause.class.getName());

    /**
     * When true, simple text and numeric criteria become substring LIKE matches instead of
     * equality tests; set only by constructors that take a filter flag.
     */
    boolean doFilter = false;
    /**
     * Compared with TextMatchStyle.STARTS_WITH to choose iStartsWith over iContains for custom
     * criteria expressions, and handed to the driver when escaping filter values.
     */
    String filterStyle = null;
    /**
     * True only when the request's textMatchStyle resolves to EXACT_CASE; simple text equality
     * then skips UPPER/LOWER folding.
     */
    boolean exactCase = false;

    /**
     * Holds a String, Map or List, or null for "no criteria"; the constructors turn empty forms
     * into null so isEmpty only has to test for null.
     */
    Object whereStructure = null;
    List dataSources = null;

    /**
     * When true, a field with no entry in field2ColumnMap uses its own name as the column name
     * instead of being treated as unmapped.
     */
    boolean keepUndeclaredFields = false;
    /**
     * Maps field names to column names, which may carry a table prefix; getColumnNameForField
     * strips that prefix and keeps the part after the last dot.
     */
    Map field2ColumnMap = null;

    /**
     * Filled only when more than one data source is given, so a column can be tied to its own
     * table in a join; otherwise it stays empty and columns are qualified with the first data
     * source's table.
     */
    private Map column2TableMap = new HashMap();

    /**
     * When false, columns are qualified only by an explicit table name (the field's tableName or a
     * join mapping), not by the first data source's table.
     */
    private boolean qualifyColumnNames = true;

    // Optional List of field names to allow special treatment for
    private List customCriteriaFields = null;
    // Optional List of field names to exclude from any criteria
    private List excludeCriteriaFields = null;

    /**
     * Set only when the first data source recognizes a Map criterion as AdvancedCriteria;
     * getOutput and filterCriteria use it to choose between the simple and the advanced branch.
     */
    private boolean isAdvanced = false;
    /**
     * When true, comparisons are emitted without the extra IS NULL / IS NOT NULL terms, leaving
     * NULL handling to SQL's three-valued logic.
     */
    private boolean strictSQLFiltering = false;

    /**
     * Set only by the request-based constructor; getOutput skips its request checks when this is
     * null.
     */
    private com.belvenix.datasource.DSRequest dsRequest;

    /**
     * True means fieldNamesToDropOrKeep lists fields to remove; false means it lists the only
     * fields to keep. Example: drop=true with [a] turns {a:1, b:2} into {b:2}; drop=false with [a]
     * turns it into {a:1}.
     */
    private boolean dropOrKeepFields = true;
    private List fieldNamesToDropOrKeep;

    /**
     * When true the criteria apply to aggregated output, so a column is compared through its
     * SELECT alias or wrapped in its summary function, depending on useHavingClause and the
     * driver.
     */
    private boolean postAggregation = false;

    /**
     * Null until an operation binding sets it; getOutput then fills it from
     * driver.useHavingClause() on the first render and reuses it afterwards.
     */
    private Boolean useHavingClause = null;
    
    /**
     * Takes the request's raw criteria, a single data source and no filter style.
     */
    public SQLWhereClause(com.belvenix.datasource.DSRequest dsRequest, SQLDataSource ds, boolean filter) throws Exception {
        this(dsRequest, ds, filter, null);
    }

    /**
     * Wraps the single data source in a list and uses the request's raw criteria.
     */
    public SQLWhereClause(com.belvenix.datasource.DSRequest dsRequest, SQLDataSource ds, boolean filter, String filterStyle) throws Exception {
        this(dsRequest, DataTools.makeList(ds), filter, filterStyle);
    }

    /**
     * Defaults drop=true with no field names, which makes filterCriteria return the criteria
     * unchanged, and turns post-aggregation off.
     */
    public SQLWhereClause(boolean qualifyColumnNames, com.belvenix.datasource.DSRequest dsRequest,
                          List dataSources, boolean filter, String filterStyle) throws Exception {
        this(qualifyColumnNames, dsRequest, dataSources, filter, filterStyle,
                true, null, false);
    }

    public SQLWhereClause(boolean qualifyColumnNames, com.belvenix.datasource.DSRequest dsRequest,
                          List dataSources, boolean filter, String filterStyle, boolean drop,
                          List fieldNames, boolean postAggregation) throws Exception {
        // The delegated constructor normalizes the criteria and sets the filter flags first; the
        // assignments below then override or extend that state, so they must come after it.
        this(dsRequest.getRawCriteria(), dataSources, filter, filterStyle);

        this.dropOrKeepFields = drop;
        this.fieldNamesToDropOrKeep = fieldNames;
        this.postAggregation = postAggregation;

        this.qualifyColumnNames = qualifyColumnNames;

        // The column-to-table map is built only for joins; with one data source qualification
        // falls back to that data source's table.
        if (dataSources.size() > 1) {
            column2TableMap = SQLDataSource.getColumn2TableMap(dataSources);
        }
        // The field-to-column map is rebuilt here and, when the request has constraints, narrowed
        // to the constrained fields, so any other field has no column mapping.
        field2ColumnMap = SQLDataSource.getField2ColumnMap(dataSources);
        List constraints = (List) dsRequest.constraints();
        if (constraints != null) {
            field2ColumnMap = DataTools.subsetMap(field2ColumnMap, constraints);
        }
        this.dsRequest = dsRequest;

        // An operation binding on the first data source may set useHavingClause explicitly;
        // without one it stays null and the driver's default is taken later in getOutput.
        Map operationBinding = ((DataSource)dataSources.get(0)).getOperationBinding(dsRequest);
        if (operationBinding != null)
            this.useHavingClause = DataTools.getBooleanObject(operationBinding,
                                                              "useHavingClause",
                                                              null);
        // Only EXACT_CASE makes exactCase true; any other style, including an unrecognized one,
        // leaves it false.
        exactCase = TextMatchStyle.EXACT_CASE == TextMatchStyle.findValueOf(dsRequest.getTextMatchStyle());
    }

    /**
     * Core constructor: stores the data sources and criteria, collapses empty criteria to null
     * and, for a Map, detects AdvancedCriteria and the strict-filtering setting.
     */
    public SQLWhereClause(Object whereStructure,
                          List dataSources) throws Exception {
        this.dataSources = dataSources;
        this.whereStructure = whereStructure;

        // Treat an empty String as no criteria
        if ("".equals(this.whereStructure)) {
            this.whereStructure = null;
        }

        // The first data source, when present, decides whether a Map is AdvancedCriteria and
        // supplies the fallback strictSQLFiltering setting.
        DataSource ds = null;
        if (dataSources != null && dataSources.size() > 0) {
            ds = (DataSource) dataSources.get(0);
        }
        // Computed before the null check, so the column mapping exists even when there are no
        // criteria.
        field2ColumnMap = SQLDataSource.getField2ColumnMap(dataSources);

        if (whereStructure == null) {
            // nothing to do
            return;
        } // end if

        // A non-empty String is replaced by the literal true clause, so getOutput emits ('1'='1')
        // and not the string's own text; an empty String was already turned into null above.
        if (whereStructure instanceof String) {
            if (((String) whereStructure).length() != 0) {
                this.whereStructure = DEFAULT_POSITIVE_RETURN_CLAUSE;
            } // end if

        } else if (whereStructure instanceof Map) {
            // Without a data source a Map cannot be checked for AdvancedCriteria and is rendered
            // as simple criteria.
            if (ds != null) {
                if (ds.isAdvancedCriteria((Map) whereStructure)) {
                    isAdvanced = true;

                    // Check whether we must use strict SQL (3-way boolean logic)
                    Object strictMode = null;
                    // A strictSQLFiltering key on the criteria overrides the data source config;
                    // either source counts only as Boolean.TRUE or the exact string "true".
                    strictMode = ((Map) whereStructure).get("strictSQLFiltering");
                    if (strictMode == null)
                        strictMode = ds.getConfig().get("strictSQLFiltering");
                    if (strictMode != null
                            && ((strictMode instanceof Boolean && strictMode.equals(Boolean.TRUE)) ||
                            (strictMode instanceof String && strictMode.equals("true")))) {
                        strictSQLFiltering = true;
                    }
                }
            }
        } else if (whereStructure instanceof List) {
            // A List holds simple criteria Maps that getOutput joins with OR.
            List clauses = (List) whereStructure;

            // Here we reduce to optimized value of null if there are no criteria to worry about
            // This is a optimization that prevents 'where' being appended to select statement.
            if (clauses.isEmpty()) {
                this.whereStructure = null;
            } else if (clauses.size() == 1 && ((Map) clauses.get(0)).size() == 0) {
                this.whereStructure = null;
            }

        } else {
            // Any other criteria type is rejected when the object is built rather than when it is
            // rendered.
            throw new Exception("Data type: '" + whereStructure.getClass().getName() + "' is not supported");
        }

    } // end SQLWhereClause(Object,List)


    /**
     * Same normalization as the two-argument constructor, plus filter mode and filter style.
     */
    public SQLWhereClause(Object whereStructure,
                          List dataSources,
                          boolean filter,
                          String filterStyle) throws Exception {

        this(whereStructure, dataSources);
        doFilter = filter;
        this.filterStyle = filterStyle;
    } // end SQLWhereClause(Object,List,boolean, String)


    /**
     * Wraps a single SQL data source in a list.
     */
    public SQLWhereClause(Object whereStructure,
                          SQLDataSource ds) throws Exception {
        this(whereStructure, DataTools.makeList(ds));
    }

    /**
     * Single data source with filter mode and style.
     */
    public SQLWhereClause(Object whereStructure,
                          SQLDataSource ds,
                          boolean filter, String filterStyle) throws Exception {
        this(whereStructure, ds);
        doFilter = filter;
        this.filterStyle = filterStyle;
    }


    /**
     * Single data source with control over column qualification.
     */
    public SQLWhereClause(boolean qualifyColumnNames, Object whereStructure,
                          SQLDataSource ds) throws Exception {

        this(whereStructure, ds);

        this.qualifyColumnNames = qualifyColumnNames;

    }


    /**
     * Single data source with column qualification, filter mode and filter style.
     */
    public SQLWhereClause(boolean qualifyColumnNames, Object whereStructure,
                          SQLDataSource ds,
                          boolean filter, String filterStyle) throws Exception {
        this(whereStructure, ds);

        this.qualifyColumnNames = qualifyColumnNames;
        doFilter = filter;
        this.filterStyle = filterStyle;

    }

    public List getCustomCriteriaFields() {
        return customCriteriaFields;
    }

    /**
     * Fields listed here skip the customSQL, canFilter and exclusion checks in getFieldInfo and
     * buildAdvancedExpression and still produce a clause.
     */
    public void setCustomCriteriaFields(List fields) {

        this.customCriteriaFields = fields;
    } // end setCustomCriteriaFields()

    public List getExcludeCriteriaFields() {
        return excludeCriteriaFields;
    }

    /**
     * Fields listed here produce no clause, unless they are also listed as custom criteria fields.
     */
    public void setExcludeCriteriaFields(List fields) {
        this.excludeCriteriaFields = fields;
    }

    /**
     * Replaces the map computed by the constructor; keepUndeclaredFields decides whether unmapped
     * fields fall back to their own names.
     */
    public void setField2ColumnMap(Map field2ColumnMap, boolean keepUndeclaredFields) {
        this.field2ColumnMap = field2ColumnMap;
        this.keepUndeclaredFields = keepUndeclaredFields;
    }

    /**
     * Returns the Map criteria, or for a List the last Map in it; a String or empty criteria yield
     * null.
     */
    public Map getDataHash() {
        Map returnHash = null;

        if (whereStructure instanceof Map) {
            returnHash = (Map) whereStructure;
        } else if (whereStructure instanceof List) {
            List whereList = (List) whereStructure;
            returnHash = (Map) whereList.get(whereList.size() - 1);
        }

        return returnHash;
    }

    /**
     * True only when the constructor found no criteria; filtering by fieldNamesToDropOrKeep is not
     * taken into account.
     */
    public boolean isEmpty() {
        return (this.whereStructure == null);
    }

    /**
     * Counts whether criteria exist (0 or 1), not how many clauses they contain.
     */
    public int size() {
        if (isEmpty()) return 0;
        else return 1;
    }

    /**
     * Create a String that represents a WHERE clause suitable for a SQL 'WHERE'.
     * <p/>
     * <em>Note:</em> Many possibilities in the value of whereStructure and dataSources!
     * All else being considered equal, the most likely is for whereStructure to represent
     * a single Criteria and dataSources to represent a list with a single DataSource
     * or more (joins).
     *
     * @param driver driver specific to the target database.
     * @return a WHERE clause that represents the state of the given whereStructure.
     * @throws Exception
     */
    public String toString(SQLDriver driver) throws Exception {

        // With no criteria the literal true clause is returned, so callers can always append the
        // result after WHERE.
        if (isEmpty()) {
            log.debug("no data; returning empty string");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        } // end if

        // Drop/keep filtering runs before rendering; filterCriteria may return null (keep nothing,
        // simple criteria), which getOutput renders as the true clause.
        return getOutput(filterCriteria(this.whereStructure), driver);

    } // end toString(SQLDriver)

    /**
     * Uses the driver of the first data source, which must be an SQLDataSource for the cast to
     * succeed.
     */
    public String getSQLString() throws Exception {
        String whereClause = this.toString(((SQLDataSource) dataSources.get(0)).getDriver());
        // toString yields null when every subclause of a compound produced no clause; the true
        // clause stands in so the result is always usable.
        if (whereClause == null)
            whereClause = DEFAULT_POSITIVE_RETURN_CLAUSE;
        return whereClause;
    } // end getSQLString()

    /**
     * Recursive renderer: dispatches on the node's shape and on isAdvanced, returning SQL text, a
     * literal true/false clause, or null when the node contributes nothing.
     */
    private String getOutput(Object condition, SQLDriver driver) throws Exception {
        if (condition == null) {
            // null criteria simply means no filtering requested
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        // Applies only when the request's end row is -1 and it mixes SQL and non-SQL criteria that
        // cannot be split; the whole SQL condition then becomes true and all filtering is left to
        // Java code.
        if (dsRequest != null && dsRequest.getEndRow() == -1 && dsRequest.hasNonSqlCriteria() &&
                !dsRequest.criteriaIsDivisible()) {
            log.warn("The presence of both SQL and non-SQL fields in the criteria requires that " +
                    "filtering logic be divided between SQL query and Java code. However, " +
                    "the criteria is indivisible so we cannot do this. Skipping SQL filtering " +
                    "and doing all filtering in Java code - this may drastically affect performance");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        // A raw SQL string is used as-is
        if (condition instanceof String) {
            // A String condition is parenthesized as-is; the constructor has already replaced
            // non-empty top-level strings with the true clause.
            return "(" + condition + ")";
        } // end if

        // Resolved once per instance on the first render; buildExpression and
        // buildAdvancedExpression read it to decide between summary-function wrapping and alias
        // references.
        if (useHavingClause == null) {
            useHavingClause = driver.useHavingClause();
        }
        // ----------------------------------------------------------------------
        // Not AdvancedCriteria so assume SimpleCriteria (or equivalent).
        // ----------------------------------------------------------------------
        if (!isAdvanced) {
            // Map.Entry values come from buildCompoundExpression walking a simple criteria Map. A
            // List value expands to an OR of one-key Maps: {status: [a, b]} becomes the OR of
            // {status: a} and {status: b}, each rendered as an AND of one entry.
            if (condition instanceof Map.Entry) {
                Map.Entry entry = (Map.Entry) condition;
                Object value = entry.getValue();
                if (value instanceof List) {
                    List values = (List)value;
                    List equivalentExpression = new ArrayList();
                    for (Object object : values) {
                        equivalentExpression.add(DataTools.buildMap(new Object[]{entry.getKey(), object}));
                    }
                    return buildCompoundExpression(equivalentExpression.iterator(), "OR", driver);
                }
                else {
                    // A single value becomes one field/value clause, keyed by the entry's key as a
                    // string.
                    return buildExpression(entry.getKey().toString(), value, driver);
                }
            }

            // Simple criteria Map: every field/value entry is rendered and the results are joined
            // with AND.
            if (condition instanceof Map) {
                return buildCompoundExpression(((Map) condition).entrySet().iterator(),
                        "AND", driver);
            }

            // List of simple criteria Maps: each Map is rendered as an AND group and the groups
            // are joined with OR.
            if (condition instanceof List) {
                return buildCompoundExpression(((List) condition).iterator(),
                        "OR", driver);
            }
            //these types are already handled so this is a catch all
            throw new Exception("Data type: '" + condition.getClass().getName() + "' is not supported");
        } // end if

        // ----------------------------------------------------------------------
        // AdvancedCriteria (or equivalent).
        // ----------------------------------------------------------------------
        if (!(condition instanceof Map)) throw new Exception("AdvancedCriteria was not an instance of Map");

        Map conditionAsMap = (Map) condition;

        // String.valueOf lets non-String operator and fieldName values still be compared; a
        // missing key stays null.
        String operator = conditionAsMap.get("operator") == null ? null : String.valueOf(conditionAsMap.get("operator"));
        String fieldName = conditionAsMap.get("fieldName") == null ? null : String.valueOf(conditionAsMap.get("fieldName"));
        Object criteriaObject = conditionAsMap.get("criteria");

        // The __never_matches flag forces the false clause before any other key is read.
        if (DataTools.getBoolean(conditionAsMap, "__never_matches", false)) {
            log.warn("Creating literal false expression for illegal criterion.");
            return DEFAULT_NEGATIVE_RETURN_CLAUSE;
        }

        // A node without an operator matches everything, including the empty Map that
        // filterCriteria returns in keep-nothing mode.
        if (operator == null) return DEFAULT_POSITIVE_RETURN_CLAUSE;

        // A compound node with no, or empty, subcriteria also matches everything.
        if (fieldName == null) {
            if (criteriaObject == null)
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
            else if (criteriaObject instanceof Map && ((Map) criteriaObject).isEmpty())
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
            else if (criteriaObject instanceof List && ((List) criteriaObject).isEmpty())
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        // Any operator other than and/or/not is a leaf and must name a field.
        if (!("and".equals(operator)
                || "or".equals(operator)
                || "not".equals(operator))) {

            Object value = conditionAsMap.get("value");

            if (fieldName == null) {
                throw new Exception("AdvancedCriteria contains a clause with fieldName: 'null', " +
                        "operator: '" + operator + ", value '" + value + "'.  Aborting.");
            } // end if

            // start and end are read for every leaf but used only by the between operators.
            Object start = conditionAsMap.get("start");
            Object end = conditionAsMap.get("end");

            return buildAdvancedExpression(fieldName, operator, value, start, end, driver);
        } // end if

        // ----------------------------------------------------------------------
        // Compound AdvancedCriteria (and / or / not).
        // ---------------------------------------------------------------------- 
        if (!(criteriaObject instanceof List)) {
            log.warn("Subcriteria of AdvancedCriteria not an instance of List - using empty ArrayList");
            criteriaObject = new ArrayList();
        }

        List criteria = (List) criteriaObject;
        // Each subcriterion re-enters getOutput, so nested and/or/not trees are rendered
        // depth-first.
        return buildCompoundExpression(criteria.iterator(), operator, driver);
    }

    /**
     * The fields in the criteria structure will be filtered according to
     * this.dropOrKeepFields and this.fieldNamesToDropOrKeep.
     * @param raw the raw criteria structure
     */
    private Object filterCriteria(Object raw) {
        // With no field names there is nothing to match: drop mode returns the input unchanged,
        // keep mode keeps nothing (empty Map for advanced, which renders as true; null for simple,
        // also true).
        if (fieldNamesToDropOrKeep == null || fieldNamesToDropOrKeep.isEmpty()) {
            // no filtering is required
            if (dropOrKeepFields) {
                // We are dropping nothing. So just return what's passed in.
                return raw;
            } else {
                // We are keeping nothing. So return null for SimpleCriteria and empty map for AdvancedCriteria.
                return isAdvanced ? new HashMap() : null;
            }
        }
        if (raw instanceof Map) {
            Map newMap = new HashMap();
            // AdvancedCriteria are pruned leaf by leaf through _filterCriteria; the result may be
            // null when a top-level leaf is removed, and getOutput renders null as the true
            // clause.
            if (isAdvanced) {
                // for AdvancedCriteria, filter the submaps or exclude them depending on whether the
                // leaf node is included
                newMap = _filterCriteria((Map) raw);
                // The _constructor marker is put back on the filtered result whenever the input
                // carried it.
                if (newMap != null && "AdvancedCriteria".equals(((Map) raw).get("_constructor")))
                    newMap.put("_constructor","AdvancedCriteria");
                return newMap;
            }
            // SimpleCriteria. This is just a basic map of fieldName->value
            Iterator i = ((Map) raw).keySet().iterator();
            while (i.hasNext()) {
                String fieldName = (String) i.next();
                // An entry is kept when its membership in the list differs from the drop flag:
                // drop=true keeps fields not listed, drop=false keeps fields listed.
                if (fieldNamesToDropOrKeep.contains(fieldName) != dropOrKeepFields) {
                    newMap.put(fieldName, ((Map) raw).get(fieldName));
                }
            }
            return newMap;
        }
        // A list of criteria: filter each entry
        if (raw instanceof List) {
            List newCriteria = new ArrayList();
            Iterator i = ((List) raw).iterator();
            while (i.hasNext()) {
                newCriteria.add(filterCriteria(i.next()));
            }
            return newCriteria;
        }

        // Other shapes, such as a String, pass through unfiltered.
        return raw;
    }

    /**
     * Filters out any criterion that involve the specified field names (where the filter is,
     * according to this.dropOrKeepFields whether we are supposed to)
     */
    private Map _filterCriteria(Map criteria) {
        // Returns a copy of a compound node, the unchanged leaf when its field survives, or null
        // when the node is removed.
        if (criteria == null) return null;

        // Compound node: the copy keeps every other key and gets a new criteria list without the
        // removed children, which may leave it empty and so rendered as true.
        if (criteria.containsKey("criteria")) {
            // there are subcriteria. Iterate through them.
            Map newMap = new HashMap(criteria);
            List newCrit = new ArrayList();
            for (Object c : (List)criteria.get("criteria")) {
                c = _filterCriteria((Map) c);
                if (c != null) newCrit.add(c);
            }
            newMap.put("criteria",newCrit);
            return newMap;
        } else if (criteria.containsKey("fieldName")) {
            // It's a leaf node in the tree.
            String fieldName = (String)criteria.get("fieldName");
            // A leaf survives under the same membership-versus-drop-flag rule used for simple
            // criteria.
            return (fieldNamesToDropOrKeep.contains(fieldName) != dropOrKeepFields) ? criteria : null;
        } else {
            // A node with neither subcriteria nor a fieldName is removed.
            return null;
        }
    }

    /**
     * Joins the rendered subclauses with the given operator in upper case; "not" joins them with
     * OR and negates the whole, so not over [a, b] renders as NOT(a OR b).
     */
    private String buildCompoundExpression(Iterator conditions, String operator, SQLDriver driver) throws Exception {
        // An empty iterator renders as true, so an empty compound does not restrict its parent.
        if (!conditions.hasNext()) {
            log.info("empty condition");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        StringBuilder clause = new StringBuilder();

        while (conditions.hasNext()) {
            // Subclauses that render as null contribute nothing and add no connector, so [x, null,
            // y] with "and" gives (x AND y).
            String subclause = getOutput(conditions.next(), driver);
            if (subclause != null) {
                if (clause.length() != 0) {
                    // 'not' means 'and-not', and thus we're joining all the sub condition here with OR
                    if (!operator.equals("not"))
                        clause.append(" " + operator.toUpperCase() + " ");
                    else
                        clause.append(" OR ");
                }
                clause.append(subclause);
            }
        }

        // When every subclause was null the compound itself is null, and its parent skips it in
        // turn.
        if (clause.length() == 0) return null;

        // 'not' means 'and-not'
        if (operator.equals("not")) return "NOT(" + clause.toString() + ")";

        // Parentheses keep precedence correct when this compound is nested inside another.
        return "(" + clause.toString() + ")";
    }

    /**
     * @param customCriteriaFields List;
     * @param excludeCriteriaFields List;
     * @param field2ColumnMap  Map;
     * @param column2TableMap Map;
     * @param keepUndeclaredFields boolean;
     * @param dataSources List;
     * @param dsRequest DSRequest;
     * @param qualifyColumnNames boolean;
     * @param fieldName String;
     * @param driver SQLDriver;
     * @param overrideTableName String;
     *     Usually null.
     *     Optional tableName that, if provided, will override any
     *     tableName derived for this field elsewhere.
     */
    public static SQLUtils.Either<SQLUtils.FieldInfo, String> getFieldInfo(
            List customCriteriaFields,
            List excludeCriteriaFields,
            Map field2ColumnMap,
            Map column2TableMap,
            boolean keepUndeclaredFields,
            List dataSources,
            com.belvenix.datasource.DSRequest dsRequest,
            boolean qualifyColumnNames,
            String fieldName,
            SQLDriver driver,
            String overrideTableName) throws Exception {

        // Right(null) means no clause, Right(text) is a finished clause and Left(FieldInfo)
        // carries the resolved column for rendering. Listing the field in customCriteriaFields
        // skips the customSQL, canFilter and exclusion checks.
        boolean skipCustomSQLCheck = false;
        if (customCriteriaFields != null) {
            for (Iterator i = customCriteriaFields.iterator(); i.hasNext();) {
                if (i.next().equals(fieldName)) {
                    skipCustomSQLCheck = true;
                    break;
                }
            }
        }

        BasicDataSource ds = null;
        DSField field = null;

        // The first data source declaring the field wins; when none does, ds ends as the last data
        // source in the list and is still used below for type lookups.
        for (int i = 0; i < dataSources.size(); i++) {
            ds = (BasicDataSource) dataSources.get(i);
            field = ds.getField(fieldName);

            if (field != null) {
                // Fields marked customSQL or with canFilter set to false produce no clause.
                if (!skipCustomSQLCheck && (field.getBoolean("customSQL") ||
                        Boolean.FALSE.equals(field.get("canFilter")))) {
                    return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
                }

                // The field's own tableName is used only when the caller gave no override.
                if (overrideTableName == null && field.get("tableName") != null)
                    overrideTableName = field.get("tableName").toString();
                break;
            }
        } // end loop

        // Excluded fields produce no clause unless they were listed as custom criteria fields.
        if (!skipCustomSQLCheck && excludeCriteriaFields != null) {
            for (Iterator i = excludeCriteriaFields.iterator(); i.hasNext();) {
                if (i.next().equals(fieldName)) {
                    return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
                }
            }
        }

        // Column name from the field map, falling back to the field name only when
        // keepUndeclaredFields is set.
        String columnName = getColumnNameForField(field2ColumnMap, fieldName, false, keepUndeclaredFields);

        // getField searches every data source, so the field found here may differ from the one
        // found in the loop; inapplicable fields produce no clause.
        field = getField(dataSources, fieldName);
        if (field != null && field.isInapplicable()) {
            return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
        }

        // Only a declared field with no column, no custom expression and no includeFrom reaches
        // this; an undeclared field goes on to the includeFrom lookup instead.
        if (columnName == null && field != null &&
                field.get("customSQLExpression") == null &&
                field.get("customSelectExpression") == null &&
                field.get("customCriteriaExpression") == null &&
                field.getIncludeFrom() == null) {
            log.warn("no column name for field named: " + fieldName +
                    ", field2ColumnMap: " + DataTools.prettyPrint(field2ColumnMap));
            // return a True expression rather than false, because this could be an AdvancedCriteria and we don't
            // want to make a compound operation FALSE just cause we couldn't filter a particular clause
            return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(DEFAULT_POSITIVE_RETURN_CLAUSE);
        }

        // getFieldType reports "text" for unknown fields, and an unrecognized simple base type
        // also falls back to "text".
        String columnType = ds.getSimpleBaseType(getFieldType(dataSources, fieldName));

        if (columnType == null) {
            log.warn("Unable to find simple basetype for field " + fieldName + " (declared type is " + getFieldType(dataSources, fieldName) + ")");
            columnType = "text";
        } 

        // A declared field is looked up in the request's includeFrom list against the first data
        // source; an undeclared name is tried as a path into related data sources.
        IncludeFromDefinition incFrom = null;
        if (dsRequest != null) {
            List includeFrom = dsRequest.getIncludeFrom();
            if (field != null) {
                incFrom = IncludeFromDefinition.forField(includeFrom, fieldName, (DataSource) dataSources.get(0), false, true, false);
            } else {
                // try to validate a field path into related objects
                incFrom = IncludeFromDefinition.forField(includeFrom, fieldName, null, IncludeFromDefinition.isDynamicInclusion(fieldName), true, false);
            }
        }

        // The field is neither declared nor reachable through includeFrom: in unionMode the false
        // clause excludes this data source's rows, otherwise no clause is added.
        if (field == null && incFrom == null) {
            // return "'0'='1'" (False) if we're part of a unionMode join (will match no records),
            // otherwise contribute no clause
            String returnValue = null;
            if (Boolean.TRUE.equals(dsRequest.getAttribute("unionMode"))) {
                returnValue = DEFAULT_NEGATIVE_RETURN_CLAUSE;
            }
            return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(returnValue);
        }

        // Fields the driver cannot search produce no clause.
        if (field != null && !driver.fieldIsSearchable(field)) {
            // non-searchable fields contribute no clause
            return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
        }

        String columnOrExpression = null;

        String escapedColumnName;
        // Local column: the table comes from the override, then the join map, then (when
        // qualifying) the first SQL data source's table. Example: override null, join map miss,
        // qualifying on table orders gives orders + "." + escaped column.
        if (incFrom == null) {
            // could be that the field has a customSQLExpression.
            escapedColumnName = driver.escapeColumnName(columnName);
            String tableName = overrideTableName;
            if (tableName == null)
                tableName = (String) column2TableMap.get(columnName);
            if (tableName == null && qualifyColumnNames) {
                DataSource firstDS = (DataSource) dataSources.get(0);
                if (firstDS instanceof SQLDataSource) {
                    tableName = ((SQLDataSource) firstDS).getTable().getNameQuotedIfNecessary((SQLDataSource) firstDS);
                }
            }

            // With qualification off, an override table still prefixes the column; a table found
            // in the join map prefixes it either way.
            if (!qualifyColumnNames && overrideTableName != null)
                escapedColumnName = overrideTableName + "." + escapedColumnName;
            else if (tableName != null) {
                escapedColumnName = tableName + "." + escapedColumnName;
            }

            columnOrExpression = escapedColumnName;
            // if there is a custom expression, we use that *instead* of the tablename.column coordinate
            if (field.get("customSelectExpression") != null ||
                    field.get("customSQLExpression") != null) {

                columnOrExpression = getCustomSelectExpression(dsRequest, field);
            }
        } else {
            // field points at another datasource which was specified via targetIncludeFrom
            if (incFrom.isInError()) {
                // this IncludeFrom was in an error state
                return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
            }
            if (!(incFrom.getDataSource() instanceof SQLDataSource)) {
                return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
            }
            // For multi-level includes the chain is followed to its last hop, and every hop must
            // be an SQLDataSource.
            while (incFrom.getTargetIncludeFrom() != null) {
                // this was a multi-level include. Find the table we want to filter on.
                incFrom = incFrom.getTargetIncludeFrom();
                if (!(incFrom.getDataSource() instanceof SQLDataSource)) {
                    return new SQLUtils.Either.Right<SQLUtils.FieldInfo, String>(null);
                }
            }
            DSField incField = incFrom.getIncludedField();
            // The included field's native name is preferred over its field name, and the include's
            // alias, when set, replaces the table name.
            columnName = incField.getNativeName();
            if (columnName == null) columnName = incField.getName();
            escapedColumnName = driver.escapeColumnName(columnName);
            SQLDataSource sqlDS = (SQLDataSource) incFrom.getDataSource();
            String tableName = sqlDS.getTable().getNameQuotedIfNecessary(sqlDS);
            String alias = incFrom.getAlias();
            if (alias != null) {
                tableName = alias;
            }
            if (field != null && (field.get("customSelectExpression") != null || field.get("customSQLExpression") != null)) {
                columnOrExpression = getCustomSelectExpression(dsRequest, field);
            } else {
                columnOrExpression = tableName + "." + escapedColumnName;
            }
            // From here the included field's definition is used, while columnType keeps the type
            // computed for the original field name.
            field = incField; // used later
        }

        String functionName = null;
        // The field's summary function, if the request declares one, is carried in FieldInfo so
        // buildExpression can wrap the column for HAVING.
        Map<String, SummaryFunctionType> summaryFunctionMap = dsRequest.getSummaryFunctions();

        if (summaryFunctionMap != null && summaryFunctionMap.containsKey(fieldName)) {
            functionName = summaryFunctionMap.get(fieldName).getFunctionName();
        }
        return new SQLUtils.Either.Left<SQLUtils.FieldInfo, String>(
                new SQLUtils.FieldInfo(
                        ds,
                        field,
                        columnName,
                        columnType,
                        escapedColumnName,
                        columnOrExpression,
                        functionName));
    }

    /**
     * Renders one simple criterion (field = value) after getFieldInfo has resolved the field;
     * text, numeric, temporal and other types each take their own path below.
     */
    private String buildExpression(String fieldName, Object value, SQLDriver driver) throws Exception {
        SQLUtils.Either<SQLUtils.FieldInfo, String> either = getFieldInfo(this.customCriteriaFields,
                this.excludeCriteriaFields,
                this.field2ColumnMap,
                this.column2TableMap,
                this.keepUndeclaredFields,
                this.dataSources,
                this.dsRequest,
                this.qualifyColumnNames,
                fieldName,
                driver,
                null);

        // A Right result is already final: a literal clause, or null for no clause.
        if (SQLUtils.Either.isRight(either)) {
            return SQLUtils.Either.fromRight(either, null);
        }

        SQLUtils.FieldInfo info = SQLUtils.Either.fromLeft(either, null);

        BasicDataSource ds = info.ds;
        DSField field = info.field;
        String columnName = info.columnName;
        String columnType = info.columnType;
        String columnOrExpression = info.columnOrExpression;
        String functionName = info.functionName;

        // Post-aggregation: when using HAVING with a driver that cannot refer to aggregates by
        // alias, the column is wrapped in its summary function; otherwise the SELECT alias, which
        // is the field name, is compared.
        if (postAggregation) {
            if (Boolean.TRUE.equals(this.useHavingClause) && !driver.referAggregatedFieldByAlias()) {
                if (functionName != null && !"".equals(functionName.trim())) {
                    columnOrExpression =  driver.sqlOutTransformFunction(columnOrExpression, functionName, field);
                }
            } else {
                columnOrExpression = fieldName;
            }
        }

        // customCriteriaExpression templates get "equals", or in filter mode on a text field
        // "iStartsWith" or "iContains" depending on filterStyle; the template output is returned
        // without further type handling.
        if (field.get("customCriteriaExpression") != null) {
            // a simple SQL expression we'll munge and pass along
            String op = "equals";
            if (ds.simpleTypeInheritsFrom(columnType, "text") && doFilter) {
                op = TextMatchStyle.STARTS_WITH.toString().equals(this.filterStyle) ?
                        "iStartsWith" : "iContains";
            }
            return getCustomCriteriaExpression(field, value, op);
        }
        // A null value always means IS NULL, whatever the field type.
        if (value == null)
            return columnOrExpression + " IS NULL";

        // Text fields: filter mode gives a substring match unless the field ignores textMatchStyle
        // or is the request's restrictedOwnerIdField; otherwise an equality with case handling
        // follows.
        if (ds.simpleTypeInheritsFrom(columnType, "text")) {
            // ----------------------------------------------------------------------
            // Filtered search yields a LIKE "columnName%value%" type SQL expression.
            // (The last % is up to the underlying database). 
            // ----------------------------------------------------------------------
            if (doFilter &&
                    !field.shouldIgnoreTextMatchStyle().equals(Boolean.TRUE) &&
                    !shouldIgnoreTextMatchStyle(field))
                return substringFilter(columnOrExpression, value, driver, (SQLDataSource) ds, field);
            // ----------------------------------------------------------------------
            // Equality search yields a 'WHERE column=value' SQL expression.
            // ----------------------------------------------------------------------

            DataSource sqlDS = (DataSource) dataSources.get(0);
            // The literal for the value is built by the driver, with the first data source passed
            // only when it is an SQLDataSource.
            String rval = null;
            if (sqlDS instanceof SQLDataSource) {
                rval = driver.sqlInTransform(value, field, (SQLDataSource) sqlDS, false);
            } else {
                rval = driver.sqlInTransform(value, field, null, false);
            }

            String sql = "";
            String operator = "=";

            // Equality is case-sensitive when exactCase is set, when the field ignores
            // textMatchStyle and the data source config enables ignoreTextMatchStyleCaseSensitive,
            // or when the field is the restrictedOwnerIdField.
            boolean caseSensitive = this.exactCase;
            if (!caseSensitive) {
                // Check the textMatchStyle and see if this field should always be case-sensitive as well.
                caseSensitive = field.shouldIgnoreTextMatchStyle() &&
                        DataTools.asBoolean(sqlDS.getConfig().get("ignoreTextMatchStyleCaseSensitive"), false);
                caseSensitive = caseSensitive || shouldIgnoreTextMatchStyle(field);
            }

            // A field-level sqlLikeIsCaseSensitive overrides the driver's setting; a null result
            // is treated like true in the checks below.
            Boolean likeIsCaseSensitive = null;
            if (field != null && field.containsKey("sqlLikeIsCaseSensitive")) {
                likeIsCaseSensitive = field.getBoolean("sqlLikeIsCaseSensitive");
            } else {
                likeIsCaseSensitive = driver.likeIsCaseSensitive();
            }
            // For a case-insensitive match where the database compares case-sensitively, relative
            // strategy 2 wraps the column in UPPER and upper-cases the quoted literal in Java, and
            // strategy 1 does the same with LOWER. Example: literal 'Smith' under strategy 2
            // becomes 'SMITH' against UPPER(column).
            if (!caseSensitive) {
                if ((likeIsCaseSensitive == null || likeIsCaseSensitive) &&
                        driver.caseInsensitiveStrategyForRelativeComparisons() == 2) {
                    // db does a case-sensitive comparison:
                    // wrap columnOrExpression in UPPER to get the desired case-insensitive behavior
                    sql = "UPPER(";
                    rval = rval.toUpperCase();
                }
                else if ((likeIsCaseSensitive == null || likeIsCaseSensitive) &&
                    driver.caseInsensitiveStrategyForRelativeComparisons() == 1) {

                        sql = "LOWER(";
                        rval = rval.toLowerCase();
                } else {
                    // Doing a case-insensitive comparison and the db is case-insensitive by default.
                    // nothing to do
                }
            } else {
                // Case-sensitive: under strategy 0 the driver's case-sensitive equals predicate
                // replaces "=", and the column is wrapped in the driver's case-sensitive prefix
                // and suffix.
                if (driver.caseInsensitiveStrategy() == 0)
                    operator = driver.caseSensitiveEqualsPredicate();
                // This actually can be nothing
                columnOrExpression = driver.caseSensitiveFieldPrefix() + columnOrExpression +
                        driver.caseSensitiveFieldSuffix();
            } // end if
            // The literal prefix is added after case folding, so it is not upper- or lower-cased
            // itself.
            String literalPrefix = driver.getLiteralPrefix(field, ds);

            rval = literalPrefix + rval;
            sql = sql + columnOrExpression;

            // Closes the UPPER( or LOWER( opened above under the same case-sensitivity condition.
            if (!caseSensitive) {
                if ((likeIsCaseSensitive == null || likeIsCaseSensitive) &&
                    driver.caseInsensitiveStrategyForRelativeComparisons() != 0) {

                    // Ok if equals.  We captured it in transform earlier
                    sql = sql + ")";
                }

            } else {
                // For a MysqlDriver with case-sensitive optimization enabled, a plain = test is
                // ANDed with the case-sensitive predicate in one parenthesized expression.
                if (driver.caseInsensitiveStrategy() == 0 &&
                        driver instanceof MysqlDriver && driver.optimizeCaseSensitiveCriteria()) {
                    return ("(" + sql + " = " + rval + " AND " + sql + operator + rval + ")");
                } // end if

            }

            // Produces column, operator and literal with no added spaces, e.g.
            // UPPER(t.name)='SMITH'.
            return sql + operator + rval;
        } // end if


        // ----------------------------------------------------------------------
        // Numeric are similar to LHS above, except there is no difference between
        // a contains and an exact match.
        // ---------------------------------------------------------------------- 
        if (ds.simpleTypeInheritsFrom(columnType, "integer") ||
                ds.simpleTypeInheritsFrom(columnType, "float")) {

            // substring filter unless the value is already a Number
            if (doFilter && !field.shouldIgnoreTextMatchStyle().equals(Boolean.TRUE)
                    && (!(value instanceof Number) || config.getBoolean("sql.substring.numeric.criteria", false))) {
                // only substring filter string-valued numeric fields
                if (value instanceof String || "substring".equals(dsRequest.getTextMatchStyle())) {
                    // Only String values, or any value under the "substring" textMatchStyle, are
                    // matched as substrings; the value is stringified and the column may be cast
                    // to text by substringFilter.
                    if (!(value instanceof String)) {
                        value = value.toString();
                    }
                    return substringFilter(columnOrExpression, value, driver, true, (SQLDataSource) ds, field);
                }
            } else if (value instanceof String) {
                // Outside filter mode, a String value is normalized through BigDecimal (float) or
                // BigInteger (integer), so "007" becomes 7; a non-numeric string yields the false
                // clause. Non-String values fall through to the generic equality below.
                try {
                    if (ds.simpleTypeInheritsFrom(columnType, "float")) {
                        value = new BigDecimal((String)value).toString();
                    } else {
                        value = new BigInteger((String)value).toString();
                    }
                } catch (Exception e) {
                    log.warn("Got non-numeric value '" + value + "' for numeric column '" + columnName + "', creating literal false expression: " + e);
                    return DEFAULT_NEGATIVE_RETURN_CLAUSE;
                } // end try-catch

                return columnOrExpression + "=" + value.toString();

            } // end if

        } // end if

        // ----------------------------------------------------------------------
        // Dates become exact match.
        // ----------------------------------------------------------------------
        if ((ds.simpleTypeInheritsFrom(columnType, "date") ||
                ds.simpleTypeInheritsFrom(columnType, "time") || ds.simpleTypeInheritsFrom(columnType, "datetime"))
                && !(value instanceof Date) && !(value instanceof GregorianCalendar) &&
                ((value == null || !value.getClass().getName().startsWith("org.joda"))) &&
                config.getBoolean("sql.temporal.fields.require.date.criteria", true)) {
            // never match if we got a non-date value for the date
            return DEFAULT_NEGATIVE_RETURN_CLAUSE;
        } // end if

        // if this is a joda datetime, convert it to a java.util.Date
        try {
           // Joda values are converted to java.util.Date for the driver; if conversion fails the
           // original value is kept and only a warning is logged.
           if (value != null && value.getClass().getName().startsWith("org.joda.")) {
                value = DataTools.convertType(Date.class, value);
            } // end if
        } catch (Exception ex) { log.warn("Failed to convert Joda date/time value", ex); }

        // note, we do *not* perform a timezone transformation here; a field needing one should
        // use a customSQLExpression that converts the column value.

        DataSource sqlDS = (DataSource) dataSources.get(0);
        // Generic equality: the driver turns the value into an SQL literal, receiving the first
        // data source only when it is an SQLDataSource.
        if (sqlDS instanceof SQLDataSource) {
            return columnOrExpression + "=" + driver.sqlInTransform(value, field, (SQLDataSource) sqlDS);
        } else {
            return columnOrExpression + "=" + driver.sqlInTransform(value, field, null);
        }
    }

    // Evaluates the field's customSelectExpression (or customSQLExpression)
    private String getCustomSelectExpression(DSField field) throws Exception {
        // Instance form that supplies this object's request to the static evaluator.
        return getCustomSelectExpression(this.dsRequest, field);
    }

    /**
     * customSelectExpression takes precedence over customSQLExpression; the text is evaluated with
     * Velocity against the request's standard context, auto-quoting by default unless the field
     * sets autoQuoteCustomExpressions to false.
     */
    private static String getCustomSelectExpression(com.belvenix.datasource.DSRequest dsRequest, DSField field) throws Exception {
        Map context = Velocity.getStandardContextMap(dsRequest);

        String expr = (String) field.get("customSelectExpression");
        if (expr == null) {
            expr = (String) field.get("customSQLExpression");
        }
        return Velocity.evaluateWithSnippets(expr,
                context,
                "customSelectExpression",
                dsRequest,
                field.getBoolean("autoQuoteCustomExpressions", true),
                false);
    }

    /**
     * Like the select-expression evaluation, but the template also sees criteriaValue and
     * criteriaOperator, so one template can render different operators.
     */
    private String getCustomCriteriaExpression(DSField field, Object value, String operator)
            throws Exception {
        // create a data model that contains the criteria value and given operator
        Map context = Velocity.getStandardContextMap(dsRequest);
        context.put("criteriaValue", value);
        context.put("criteriaOperator", operator);
        // evaluate the Velocity expression and return the resulting expression
        String expr = (String) field.get("customCriteriaExpression");
        return Velocity.evaluateWithSnippets(expr,
                context,
                "customCriteriaExpression",
                dsRequest,
                field.getBoolean("autoQuoteCustomExpressions", true),
                false);
    }

    /**
     * Text-column form of substringFilter; no numeric cast is applied.
     */
    private String substringFilter(String lval, Object rval, SQLDriver driver,
                                   SQLDataSource ds, DSField field) {
        return substringFilter(lval, rval, driver, false, ds, field);
    }

    /**
     * Renders a LIKE substring match for lvalue; NULL columns are excluded explicitly in both
     * branches.
     */
    private String substringFilter(String lvalue, Object rvalue, SQLDriver driver,
                                   boolean isNumber, SQLDataSource ds, DSField field) {

        Boolean likeIsCaseSensitive = null;
        if (field != null && field.containsKey("sqlLikeIsCaseSensitive")) {
            likeIsCaseSensitive = field.getBoolean("sqlLikeIsCaseSensitive");
        } else {
            likeIsCaseSensitive = driver.likeIsCaseSensitive();
        }

        // When LIKE is already case-insensitive, or the driver's strategy is 0, the value is
        // matched without UPPER/LOWER folding.
        if ((likeIsCaseSensitive != null && !likeIsCaseSensitive) ||
                driver.caseInsensitiveStrategy() == 0) {

            String sql;
            // Numeric columns are cast to varchar(50) before LIKE when the driver requires it.
            if (driver.castNumbersBeforeLikeCompare() && isNumber) {
                sql = "CAST(" + lvalue + " AS varchar(50))";
            } else {
                sql = lvalue;
            }

            // NULL values are explicitly excluded from the match
            return sql + " " + driver.caseInsensitiveLikePredicate() +
                    " " + driver.escapeValueForFilter(rvalue.toString(), filterStyle) +
                    " AND " + lvalue + " IS NOT NULL";
        } else {
            // ----------------------------------------------------------------------
            // Case-insensitive: wrap in UPPER / LOWER.
            // ----------------------------------------------------------------------
            String sql = (driver.caseInsensitiveStrategy() == 2) ? "UPPER(" : "LOWER(";

            if (driver.castNumbersBeforeLikeCompare() && isNumber)
                sql += "CAST(" + lvalue + " AS varchar(50))";
            else
                sql += lvalue;

            // The value is folded in Java to the same case as the column, then turned into a
            // pattern by sqlFilterTransform and followed by the driver's escape clause.
            String compare = rvalue.toString();

            if (driver.caseInsensitiveStrategy() == 2)
                compare = compare.toUpperCase();
            else
                compare = compare.toLowerCase();
            // ----------------------------------------------------------------------
            // The case conversion of the value is symmetric with the one applied to the field.
            // ----------------------------------------------------------------------
            return sql + ") " + driver.caseInsensitiveLikePredicate() +
                    " " + driver.sqlFilterTransform(compare, field, ds, filterStyle) +
                    driver.escapeClause(compare) + " AND " + lvalue + " IS NOT NULL";
        } // end if


    } // end substringFilter()

    /**
     * Resolves using this instance's map, allowing the undeclared-field fallback.
     */
    private String getColumnNameForField(String fieldName) {
        return getColumnNameForField(fieldName, false);
    }

    /**
     * forceNoUndeclaredFields=true disables the field-name fallback even when keepUndeclaredFields
     * is set.
     */
    private String getColumnNameForField(String fieldName, boolean forceNoUndeclaredFields) {
        return getColumnNameForField(field2ColumnMap, fieldName, forceNoUndeclaredFields, keepUndeclaredFields);
    }

    /**
     * A null map returns the field name unchanged. A mapping such as "orders.total" returns
     * "total" (text after the last dot). An unmapped field returns its own name only when
     * keepUndeclaredFields is set and not forced off; otherwise null.
     */
    private static String getColumnNameForField(Map field2ColumnMap,
                                                String fieldName,
                                                boolean forceNoUndeclaredFields,
                                                boolean keepUndeclaredFields) {
        if (field2ColumnMap == null) {
            return fieldName;
        } // end if

        String columnName = (String) field2ColumnMap.get(fieldName);

        if (columnName != null) {
            // columnName may be qualified with a tableName, which we strip off
            if (columnName.contains(".")) {
                columnName = columnName.substring(columnName.lastIndexOf(".") + 1);
            }

            return columnName;
        }
        // ----------------------------------------------------------------------
        // Return the name of the field if there is no column name declared
        // with the field.
        // ----------------------------------------------------------------------
        if (keepUndeclaredFields && !forceNoUndeclaredFields) {
            return fieldName;
        }

        return null;
    } // end getColumnNameForField()

    /**
     * Looks up the field across this instance's data sources.
     */
    private DSField getField(String fieldName) {
        return getField(dataSources, fieldName);
    }

    /**
     * Returns the first declaration found in list order, or null; every entry is cast to
     * SQLDataSource.
     */
    private static DSField getField(List dataSources, String fieldName) {
        if (dataSources != null) {
            for (Iterator i = dataSources.iterator(); i.hasNext();) {
                SQLDataSource ds = (SQLDataSource) i.next();
                DSField field = ds.getField(fieldName);
                if (field != null) {
                    return field;
                }
            } // end loop
        } // end if 

        return null;
    } // end getField()

    /**
     * Type lookup across this instance's data sources.
     */
    private String getFieldType(String fieldName) {
        return getFieldType(dataSources, fieldName);
    }

    /**
     * Unknown fields are typed as "text".
     */
    private static String getFieldType(List dataSources, String fieldName) {
        DSField field = getField(dataSources, fieldName);
        return (field == null) ? "text" : field.getType();
    } // end getFieldType()

    /**
     * Operators (isNull, lessOrEqual, lessThan) whose non-strict output also matches NULL values;
     * for these an unknown field in unionMode yields the true clause rather than the false one.
     */
    private static List unionModeExceptions = new ArrayList() {
        {
            add(DefaultOperators.IsNull.getID());
            add(DefaultOperators.LessOrEqual.getID());
            add(DefaultOperators.LessThan.getID());
        }
    };

    /**
     * Renders one AdvancedCriteria leaf. Returns null when the field should contribute no clause,
     * a literal true/false clause when it cannot be filtered, or the SQL produced by the
     * comparison helper chosen by operator.
     */
    private String buildAdvancedExpression(String fieldName, String operator, Object value,
                                           Object start, Object end, SQLDriver driver) throws Exception {

        String overrideTableName = null;

        // Same custom-field rule as getFieldInfo, except the field's tableName always overrides,
        // since no caller override exists here.
        boolean skipCustomSQLCheck = false;
        if (customCriteriaFields != null) {
            for (Iterator i = customCriteriaFields.iterator(); i.hasNext();) {
                if (i.next().equals(fieldName)) {
                    skipCustomSQLCheck = true;
                    break;
                }
            }
        }

        BasicDataSource ds = null;
        DSField field = null;

        // The first declaring data source wins; when none declares the field, ds ends as the last
        // data source in the list.
        for (int i = 0; i < dataSources.size(); i++) {
            ds = (BasicDataSource) dataSources.get(i);
            field = ds.getField(fieldName);

            if (field != null) {
                if (!skipCustomSQLCheck && (field.getBoolean("customSQL") ||
                        Boolean.FALSE.equals(field.get("canFilter")))) {
                    return null;
                }

                if (field.get("tableName") != null)
                    overrideTableName = field.get("tableName").toString();
                break;
            }
        } // end outer loop

        // The right-hand field's data source starts out the same as the left's and changes only
        // when the other field is reached through includeFrom.
        BasicDataSource otherDS = ds;

        if (!skipCustomSQLCheck && excludeCriteriaFields != null) {
            for (Iterator i = excludeCriteriaFields.iterator(); i.hasNext();) {
                if (i.next().equals(fieldName)) {
                    return null;
                }
            }
        }

        // For field-comparison operators such as equalsField or iContainsField, value holds the
        // other field's name rather than a literal.
        boolean fieldOperator = AdvancedCriteria.isFieldComparisonOperator(operator);

        String otherFieldName = fieldOperator ? (String) value : null;
        String columnName = getColumnNameForField(fieldName);
        field = getField(fieldName);
        // The other field's column and definition are resolved the same way as the left field's.
        String otherColumnName = fieldOperator ? getColumnNameForField(otherFieldName) : null;
        DSField otherField = fieldOperator ? getField(otherFieldName) : null;

        // An inapplicable field on either side produces no clause.
        if ((field != null && field.isInapplicable()) || (otherField != null && otherField.isInapplicable())) {
            return null;
        }

        // Unlike getFieldInfo, a declared field with no column or custom expression produces no
        // clause here instead of the true clause.
        if (columnName == null && field != null &&
                field.get("customSQLExpression") == null &&
                field.get("customSelectExpression") == null &&
                field.get("customCriteriaExpression") == null &&
                field.getIncludeFrom() == null) {
            log.warn("no column name for field named: " + fieldName +
                    ", field2ColumnMap: " + DataTools.prettyPrint(field2ColumnMap));
            // don't include any expression for this clause
            return null;
        }

        // The same rule applies to a declared right-hand field.
        if (fieldOperator && otherColumnName == null && (otherField != null && otherField.get("customSQLExpression") == null &&
                otherField.get("customSelectExpression") == null &&
                otherField.get("customCriteriaExpression") == null &&
                otherField.getIncludeFrom() == null)) {
            log.warn("no column name for field named: " + otherFieldName +
                    ", field2ColumnMap: " + DataTools.prettyPrint(field2ColumnMap));
            // don't include any expression for this clause
            return null;
        }

        String columnType = null;

        // Unknown fields and unrecognized base types fall back to "text".
        columnType = ds.getSimpleBaseType(getFieldType(fieldName));

        if (columnType == null) {
            log.warn("Unable to find simple basetype for field " + fieldName + " (declared type is " + getFieldType(fieldName) + ")");
            columnType = "text";
        } // end if

        IncludeFromDefinition incFrom = null;
        IncludeFromDefinition otherIncFrom = null;
        // Both operands may be reached through the request's includeFrom list; undeclared names
        // are tried as paths into related data sources.
        if (dsRequest != null) {
            List includeFrom = dsRequest.getIncludeFrom();
            if (field != null) {
                incFrom = IncludeFromDefinition.forField(includeFrom, fieldName, (DataSource) dataSources.get(0), false, true, false);
            } else {
                // try to validate a field path into related objects
                incFrom = IncludeFromDefinition.forField(includeFrom, fieldName, null, IncludeFromDefinition.isDynamicInclusion(fieldName), true, false);
            }

            if (fieldOperator) {
                if (otherField != null) {
                    otherIncFrom = IncludeFromDefinition.forField(includeFrom, otherFieldName, (DataSource) dataSources.get(0), false, true, false);
                } else if (otherFieldName != null) {
                    otherIncFrom = IncludeFromDefinition.forField(includeFrom, otherFieldName, null, IncludeFromDefinition.isDynamicInclusion(otherFieldName), true, false);
                }
            }
        }

        // Unknown, non-included fields give true, or false in unionMode unless the operator is one
        // of unionModeExceptions.
        if (field == null && incFrom == null) {
            // return "'0'='1'" (False) if we're part of a unionMode join (will match no records),
            // unless the operator is one of the unionModeExceptions;
            // otherwise return DEFAULT_POSITIVE_RETURN_CLAUSE, so as not to make an enclosing
            // Advanced Criteria false just because one field is not in this datasource
            String returnValue = DEFAULT_POSITIVE_RETURN_CLAUSE;
            if (Boolean.TRUE.equals(dsRequest.getAttribute("unionMode")) &&
                    !unionModeExceptions.contains(operator)) {
                returnValue = DEFAULT_NEGATIVE_RETURN_CLAUSE;
            }
            return returnValue;
        }

        // Non-searchable fields on either side make the clause true, except for isNull and
        // notNull, which are still rendered.
        if (!"notNull".equals(operator) && !"isNull".equals(operator) &&
                ((field != null && !driver.fieldIsSearchable(field)) ||
                (fieldOperator && otherField != null && !driver.fieldIsSearchable(otherField)))) {
            // substitute true for non-searchable fields when an operator other than
            // isNull / notNull is used
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        String columnOrExpression = null;
        // Post-aggregation without summary-function wrapping compares the SELECT alias, i.e. the
        // field name.
        if (postAggregation &&
                (!Boolean.TRUE.equals(this.useHavingClause) || driver.referAggregatedFieldByAlias())) {
            // for postAggregation fields, we will just compare with the field name, since SQL has the
            // computed column name in scope
            columnOrExpression = fieldName;
        } else if (incFrom == null) {
            // could be that the field has a customSQLExpression.
            if (field.get("customCriteriaExpression") != null) {
                return getCustomCriteriaExpression(field, value, operator);
            }
            // Local column, qualified by table or replaced by a custom select expression.
            columnOrExpression = deriveColumnName(columnName, field, overrideTableName, driver);
        } else {
            // field points at another datasource which was specified via targetIncludeFrom
            if (incFrom.isInError()) {
                // this IncludeFrom was in an error state
                return null;
            }
            // An include in error or ending at a non-SQL data source produces no clause.
            if (!(incFrom.getDataSource() instanceof SQLDataSource)) {
                return null;
            }
            // Multi-level includes are followed to the last hop, and every hop must be SQL.
            while (incFrom.getTargetIncludeFrom() != null) {
                // this was a multi-level include. Find the table we want to filter on.
                incFrom = incFrom.getTargetIncludeFrom();
                if (!(incFrom.getDataSource() instanceof SQLDataSource)) {
                    return null;
                }
            }
            DSField incField = incFrom.getIncludedField();
            columnName = incField.getNativeName();
            if (columnName == null) columnName = incField.getName();
            String escapedColumnName = driver.escapeColumnName(columnName);
            SQLDataSource sqlDS = (SQLDataSource) incFrom.getDataSource();
            String tableName = sqlDS.getTable().getNameQuotedIfNecessary(sqlDS);
            String alias = incFrom.getAlias();
            if (alias != null) {
                tableName = alias;
            }
            // if there is a custom expression, we use that *instead* of the tablename.column coordinate
            if (field != null &&
                    (field.get("customSelectExpression") != null || field.get("customSQLExpression") != null)) {
                columnOrExpression = getCustomSelectExpression(field);
            } else {
                columnOrExpression = tableName + "." + escapedColumnName;
            }

            // Type checks and literal prefixes below now use the included field and its data
            // source.
            field = incField; // used later
            ds = sqlDS;
        }

        String functionName = null;

        // If we are using HAVING style having aggregation clauses, we wrap the left hand
        // operand with appropriate database specific aggregation function.
        Map<String, SummaryFunctionType> summaryFunctionMap = null;
        // With HAVING and a driver that cannot refer to aggregates by alias, the left column is
        // wrapped in the field's summary function.
        if (postAggregation && Boolean.TRUE.equals(this.useHavingClause) &&
                !driver.referAggregatedFieldByAlias()) {

            summaryFunctionMap = dsRequest.getSummaryFunctions();
            if (summaryFunctionMap != null && summaryFunctionMap.containsKey(fieldName)) {
                functionName = summaryFunctionMap.get(fieldName).getFunctionName();
            }
            if (functionName != null && !"".equals(functionName.trim())) {
                columnOrExpression =  driver.sqlOutTransformFunction(columnOrExpression, functionName, field);
            }
        }

        // An included right-hand field is resolved to its qualified column (or custom expression);
        // value and otherColumnName then both hold that SQL text, which the field-comparison
        // helpers use as the right operand.
        if (otherIncFrom != null) {
            // other field points at another datasource which was specified via targetIncludeFrom
            if (otherIncFrom.isInError()) {
                // this IncludeFrom was in an error state
                return null;
            }
            if (!(otherIncFrom.getDataSource() instanceof SQLDataSource)) {
                return null;
            }
            // As on the left side, the include chain is followed to its last SQL hop.
            while (otherIncFrom.getTargetIncludeFrom() != null) {
                // this was a multi-level include. Find the table we want to filter on.
                otherIncFrom = otherIncFrom.getTargetIncludeFrom();
                if (!(otherIncFrom.getDataSource() instanceof SQLDataSource)) {
                    return null;
                }
            }
            DSField incField = otherIncFrom.getIncludedField();
            otherColumnName = incField.getNativeName();
            if (otherColumnName == null) otherColumnName = incField.getName();
            String escapedColumnName = driver.escapeColumnName(otherColumnName);
            SQLDataSource sqlDS = (SQLDataSource) otherIncFrom.getDataSource();
            String tableName = sqlDS.getTable().getNameQuotedIfNecessary(sqlDS);
            String alias = otherIncFrom.getAlias();
            if (alias != null) {
                tableName = alias;
            }
            // if there is a custom expression, we use that *instead* of the tablename.column coordinate
            if (otherField != null &&
                    (otherField.get("customSelectExpression") != null || otherField.get("customSQLExpression") != null)) {
                value = getCustomSelectExpression(otherField);
            } else {
                value = tableName + "." + escapedColumnName;
            }
            otherColumnName = (String) value;
            otherField = incField; // used later
            otherDS = sqlDS;
        }


        // Determine summary function on right hand operator, if any.
        if (summaryFunctionMap != null && summaryFunctionMap.containsKey(otherFieldName)) {
            functionName = summaryFunctionMap.get(otherFieldName).getFunctionName();
        }

        // if this is a joda datetime, convert it to a java.util.Date
        try {
            // Joda values in value, start and end become java.util.Date; a failed conversion
            // leaves the original and logs a warning.
            if (value != null && value.getClass().getName().startsWith("org.joda.")) {
                value = DataTools.convertType(Date.class, value);
            }
            if (start != null && start.getClass().getName().startsWith("org.joda.")) {
                start = DataTools.convertType(Date.class, start);
            }
            if (end != null && end.getClass().getName().startsWith("org.joda.")) {
                end = DataTools.convertType(Date.class, end);
            }
        } catch (Exception ex) { log.warn("Failed to convert Joda date/time value", ex); }

        // note, we do *not* perform a timezone transformation here; a field needing one should
        // use a customSQLExpression that converts the column value.

        // ----------------------------------------------------------------------
        if ((DataSource.simpleTypeInheritsFromBuiltInType(columnType, "date") ||
                DataSource.simpleTypeInheritsFromBuiltInType(columnType, "time") ||
                DataSource.simpleTypeInheritsFromBuiltInType(columnType, "datetime")) &&
                (operator.equals("iEquals") || operator.equals("iNotEqual"))) {
            // generate an exact match
            operator = operator.equals("iEquals") ? "equals" : "notEqual";
            return valueComparison(columnOrExpression, columnType, operator, value, start, end, driver, fieldName);
        } else if (
                operator.equals("contains") || operator.equals("iContains") ||
                        operator.equals("startsWith") || operator.equals("iStartsWith") ||
                        operator.equals("endsWith") || operator.equals("iEndsWith") ||
                        operator.equals("iEquals") ||
                        operator.equals("matchesPattern") || operator.equals("iMatchesPattern") ||
                        operator.equals("containsPattern") || operator.equals("iContainsPattern") ||
                        operator.equals("startsWithPattern") || operator.equals("iStartsWithPattern") ||
                        operator.equals("endsWithPattern") || operator.equals("iEndsWithPattern")) {
            return stringComparison(columnOrExpression, columnType, operator, value, false, driver, field, ds);
        } else if (
                operator.equals("notContains") || operator.equals("iNotContains") ||
                        operator.equals("notStartsWith") || operator.equals("iNotStartsWith") ||
                        operator.equals("notEndsWith") || operator.equals("iNotEndsWith") ||
                        operator.equals("iNotEqual")) {

            return stringComparison(columnOrExpression, columnType, operator, value, true, driver, field, ds);
        } else if (
                operator.equals("equals") || operator.equals("notEqual") ||
                        operator.equals("greaterThan") || operator.equals("greaterOrEqual") ||
                        operator.equals("lessThan") || operator.equals("lessOrEqual") ||
                        operator.equals("between") || operator.equals("betweenInclusive") ||
                        operator.equals("iBetween") || operator.equals("iBetweenInclusive")) {
            return valueComparison(columnOrExpression, columnType, operator, value, start, end, driver, fieldName);
        } else if (
                operator.equals("isBlank") || operator.equals("notBlank")) {
            // notBlank and isBlank become null checks for numbers, dates, times, etc
            if (columnType.equals("number") ||
                    columnType.equals("integer") ||
                    columnType.equals("float") ||
                    columnType.equals("date") ||
                    columnType.equals("time") ||
                    columnType.equals("datetime") ||
                    columnType.equals("boolean") ||
                    columnType.equals("sequence") ||
                    columnType.equals("binary") ||
                    columnType.equals("imageFile")) {

                return nullComparison(columnOrExpression, operator.equals("isBlank") ? "isNull" : "notNull", driver);
            } else {
                return blankComparison(columnOrExpression, operator, driver);
            }
        } else if (
                operator.equals("isNull") || operator.equals("notNull")) {
            return nullComparison(columnOrExpression, operator, driver);
        } else if (
                operator.equals("inSet") || operator.equals("notInSet")) {
            return setComparison(columnOrExpression, columnType, operator, value, operator.equals("notInSet"), driver, fieldName);
        } else if (
                operator.equals("equalsField") || operator.equals("notEqualField") ||
                        operator.equals("greaterThanField") || operator.equals("greaterOrEqualField") ||
                        operator.equals("lessThanField") || operator.equals("lessOrEqualField")) {

            String otherColumnType = "";

            if (otherFieldName != null) {
                otherColumnType = getFieldType(otherFieldName);
            }

            if (ds instanceof SQLDataSource) {
                return fieldComparison(columnOrExpression, columnType, operator,
                        otherFieldName, otherColumnName, otherColumnType, operator.equals("notEqualField"),
                        driver, (SQLDataSource) ds,
                        incFrom,
                        (SQLDataSource) otherDS,
                        otherIncFrom,
                        functionName);
            } else {
                return null;
            }
        } else if (
                operator.equals("containsField") || operator.equals("iContainsField") ||
                        operator.equals("startsWithField") || operator.equals("iStartsWithField") ||
                        operator.equals("endsWithField") || operator.equals("iEndsWithField") ||
                        operator.equals("iEqualsField")) {
            // String comparison between two fields
            String otherColumnType = "";
            if (otherFieldName != null) {
                otherColumnType = getFieldType(otherFieldName);
            }

            if (ds instanceof SQLDataSource) {
                return fieldStringComparison(columnOrExpression, columnType, operator,
                        otherFieldName, otherColumnName, false, otherColumnType, driver, (SQLDataSource) ds,
                        (SQLDataSource) otherDS, otherIncFrom, functionName);
            } else {
                return null;
            }
        } else if (
                operator.equals("notContainsField") || operator.equals("iNotContainsField") ||
                        operator.equals("notStartsWithField") || operator.equals("iNotStartsWithField") ||
                        operator.equals("notEndsWithField") || operator.equals("iNotEndsWithField") ||
                        operator.equals("iNotEqualField")) {

            // Negated string comparison between two fields
            String otherColumnType = "";

            if (otherFieldName != null) {
                otherColumnType = getFieldType(otherFieldName);
            }

            if (ds instanceof SQLDataSource) {
                return fieldStringComparison(columnOrExpression, columnType, operator,
                        otherFieldName, otherColumnName, true, otherColumnType, driver, (SQLDataSource) ds,
                        (SQLDataSource) otherDS, otherIncFrom, functionName);
            } else {
                return null;
            }
        } else if (operator.equals("regexp") || operator.equals("iregexp")) {
            // Regular expressions are delegated to the driver when it supports them; a null or
            // non-String pattern is ignored by returning true.
            if (driver.supportsRegexp()) {
                if (value == null) {
                    log.warn("ignoring null value for 'regexp' and 'iregexp'");
                    return DEFAULT_POSITIVE_RETURN_CLAUSE;
                } // end if

                if (!(value instanceof String)) {
                    log.warn("ignoring non-string (" + value.getClass().getName() + ") value for 'regexp' and 'iregexp'");
                    return DEFAULT_POSITIVE_RETURN_CLAUSE;
                } // end if

                return driver.getExpressionForRegexp(columnOrExpression, operator, ((String) value));
            } else {
                log.warn("'regexp' and 'iregexp' are not supported by " + driver.getDatabaseProductString());
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
            }
        } // end if

        // Unknown operators do not restrict the query.
        log.warn("Found unknown operator " + operator);
        return DEFAULT_POSITIVE_RETURN_CLAUSE;
    } // end buildAdvancedExpression()

    /**
     * Qualifies the column with the override table, the join map's table, or (when qualifying) the
     * first SQL data source's table; unlike getFieldInfo, any table found is applied regardless of
     * qualifyColumnNames. A custom select or SQL expression replaces the column entirely.
     */
    private String deriveColumnName(String columnName, DSField field, String overrideTableName, SQLDriver driver)
            throws Exception {
        String escapedColumnName = driver.escapeColumnName(columnName);
        String tableName = overrideTableName;
        if (tableName == null)
            tableName = (String) column2TableMap.get(columnName);
        if (tableName == null && qualifyColumnNames) {
            DataSource firstDS = (DataSource) dataSources.get(0);
            if (firstDS instanceof SQLDataSource) {
                tableName = ((SQLDataSource) firstDS).getTable().getNameQuotedIfNecessary((SQLDataSource) firstDS);
            }
        }

        if (tableName != null) {
            escapedColumnName = tableName + "." + escapedColumnName;
        }

        // if there is a custom expression, we use that *instead* of the tablename.column coordinate
        if (field.get("customSelectExpression") != null || field.get("customSQLExpression") != null) {
            return getCustomSelectExpression(field);
        } else {
            return escapedColumnName;
        }
    }

    /**
     * fieldName here is the SQL column expression, not the field's name.
     */
    private String stringComparison(String fieldName, String columnType, String operator, Object objVal, boolean negate,
                                    SQLDriver driver, DSField field, BasicDataSource ds) throws Exception {

        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        // Numeric columns are cast to varchar(50) for LIKE when the driver requires it.
        if (driver.castNumbersBeforeLikeCompare() &&
                (ds.simpleTypeInheritsFrom(columnType, "integer") || ds.simpleTypeInheritsFrom(columnType, "float"))) {
            fieldName = "CAST(" + fieldName + " AS varchar(50))";
        }

        // Numeric values are normalized: a Date becomes its milliseconds, floats pass through
        // BigDecimal, integers through BigInteger; String values of multiple fields are left as
        // they are. A non-numeric value yields false, or true when negated, e.g. iContains "abc"
        // on an integer gives '0'='1'.
        if ( (ds.simpleTypeInheritsFrom(columnType, "integer") || ds.simpleTypeInheritsFrom(columnType, "float")) &&
                objVal != null && (field == null || !field.isMultiple() || !(objVal instanceof String))) {
            try {
                if (objVal instanceof Date)
                    objVal = Long.valueOf(((Date)objVal).getTime()).toString();
                else if (ds.simpleTypeInheritsFrom(columnType, "float"))
                    objVal = new BigDecimal(objVal.toString()).toString();
                else
                    objVal = new BigInteger(objVal.toString()).toString();
            } catch (Exception e) {
                log.warn("Got non-numeric value '" + objVal + "' for numeric column '" + fieldName + "', creating literal false expression: " + e);
                // NOTE: to use a positive return clause here would be incorrect as it would catch things
                // like <5 when they should be false
                return negate ? DEFAULT_POSITIVE_RETURN_CLAUSE: DEFAULT_NEGATIVE_RETURN_CLAUSE;
            }
        }

        // Only text, integer, float and enum fields take string operators; for other types the
        // clause is false, or true when negated.
        if (!(ds.simpleTypeInheritsFrom(columnType, "text") ||
                ds.simpleTypeInheritsFrom(columnType, "integer") ||
                ds.simpleTypeInheritsFrom(columnType, "float") || "enum".equalsIgnoreCase(field.getType()))) {
            // trying to do a string comparison on a non string type
            if (ds.simpleTypeInheritsFrom(columnType, "date") || ds.simpleTypeInheritsFrom(columnType, "datetime"))
                log.warn("Attempt to compare a Date as String, testing value " + objVal + " with operator " + operator +
                        ". This is an invalid comparison, so we are returning " + (negate ? "TRUE" : "FALSE."));
            if (ds.simpleTypeInheritsFrom(columnType, "boolean"))
                log.warn("Attempt to compare a Boolean as String, testing value " + objVal + " with operator " + operator +
                        ". This is an invalid comparison, so we are returning " + (negate ? "TRUE" : "FALSE."));

            return negate? DEFAULT_POSITIVE_RETURN_CLAUSE : DEFAULT_NEGATIVE_RETURN_CLAUSE;
        }

        // iEquals/iNotEqual use the case-insensitive equals predicate, other "i" operators the
        // case-insensitive LIKE, and all remaining ones the case-sensitive LIKE.
        String operatorText = ("iNotEqual".equals(operator) || "iEquals".equals(operator)) ?
                driver.caseInsensitiveEqualsPredicate() :
                operator.startsWith("i") ? driver.caseInsensitiveLikePredicate() : driver.caseSensitiveLikePredicate();

        boolean usingLike = driver.caseInsensitiveLikePredicate().equals(operatorText) ||
                driver.caseSensitiveLikePredicate().equals(operatorText);

        // A field-level sqlForceInsensitive overrides the driver's setting.
        boolean forceInsensitive = (field != null && field.containsKey("sqlForceInsensitive")) ?
                field.getBoolean("sqlForceInsensitive") :
                driver.forceInsensitive();

        int conversionStrategy;
        Boolean likeIsCaseSensitive = null;
        if (field != null && field.containsKey("sqlLikeIsCaseSensitive")) {
            likeIsCaseSensitive = field.getBoolean("sqlLikeIsCaseSensitive");
        } else {
            likeIsCaseSensitive = driver.likeIsCaseSensitive();
        }

        // Chooses case folding (0 means none): LIKE known to be insensitive gives 0; LIKE known to
        // be sensitive uses the LIKE or relative-comparison strategy; when unknown, iContains
        // folds only under forceInsensitive, other LIKE operators use the LIKE strategy and
        // equality uses the relative strategy.
        if (likeIsCaseSensitive != null) {
            if (!likeIsCaseSensitive) {
                conversionStrategy = 0;
            } else {
                conversionStrategy = usingLike ?
                        // we're using a LIKE predicate
                        driver.caseInsensitiveStrategy() :
                        // an = or != predicate
                        driver.caseInsensitiveStrategyForRelativeComparisons();
            }
        } else {
            if (usingLike) {
                if ("iContains".equals(operator)) {
                    // honor the case-insensitive strategy only if forceInsensitive is set
                    conversionStrategy = forceInsensitive ? driver.caseInsensitiveStrategy() : 0;
                } else {
                    conversionStrategy = driver.caseInsensitiveStrategy();
                }

            } else {
                // an = or != predicate
                conversionStrategy = driver.caseInsensitiveStrategyForRelativeComparisons();
            }
        }

        StringBuilder sql = new StringBuilder("(");

        // case-insensitive condition
        if (conversionStrategy != 0) {
            if (operator.startsWith("i")) {
                // Only "i" operators get UPPER/LOWER on the column; the function is picked by
                // caseInsensitiveStrategy(), with 2 meaning UPPER.
                sql.append((driver.caseInsensitiveStrategy() == 2) ? "UPPER(" : "LOWER(");
                sql.append(fieldName).append(")");

                // Spaces are added only around LIKE predicates; equality predicates are appended
                // exactly as the driver returns them.
                if (usingLike)
                    sql.append(" ");

                sql.append(operatorText);

                if (usingLike)
                    sql.append(" ");
            } else {
                sql.append(fieldName);

                if (usingLike)
                    sql.append(" ");

                sql.append(operatorText);

                if (usingLike)
                    sql.append(" ");
            }
        } else {
            if (operator.startsWith("i")) {
                sql.append(fieldName);

                if (usingLike)
                    sql.append(" ");

                sql.append(operatorText);

                if (usingLike)
                    sql.append(" ");
            } else {
                // case-sensitive
                if (usingLike) {
                    // Case-sensitive operators wrap the column in the driver's case-sensitive
                    // prefix and suffix.
                    sql.append(driver.caseSensitiveFieldPrefix()).append(fieldName).append(driver.caseSensitiveFieldSuffix()).
                            append(" ").append(driver.caseSensitiveLikePredicate()).append(" ");
                } else {
                    sql.append(driver.caseSensitiveFieldPrefix()).append(fieldName).append(driver.caseSensitiveFieldSuffix()).
                            append(driver.caseSensitiveEqualsPredicate());
                    // For a MysqlDriver the equality form is treated like LIKE, so the value gets
                    // LIKE escaping and an escape clause.
                    if (driver instanceof MysqlDriver) usingLike = true;
                }
            }
        }


        // A null value is matched as an empty string.
        if (objVal == null) {
            objVal = "";
        }
        String value = null;
        value = objVal.toString();
        // The driver escapes the value without quotes, applying LIKE-specific escaping when
        // usingLike is set.
        value = driver.escapeValueUnquoted(value, usingLike);

        // The value side gets the same UPPER/LOWER as the column side.
        if (operator.startsWith("i") && conversionStrategy != 0) {
            sql.append((driver.caseInsensitiveStrategy() == 2) ? "UPPER(" : "LOWER(");
        }

        // The literal prefix sits inside the case function, directly before the value.
        if (field != null)
            sql.append(driver.getLiteralPrefix(field, ds));

        // The pattern operators, in both cased and "i" forms, translate the data source's
        // wildcards into SQL ones.
        if (operator.contains("atchesPattern") ||
                operator.contains("ontainsPattern") ||
                operator.contains("artsWithPattern") ||
                operator.contains("ndsWithPattern")) {

            List<String> multiCharacterWildcard = ds.getPatternMultiWildcards();
            List<String> singleCharacterWildcard = ds.getPatternSingleWildcards();

            boolean foundSqlEscapeCharacter = false;
            String newValue = "";
            String character;
            // Each character in the multi-wildcard list becomes %, each in the single-wildcard
            // list becomes _, a backslash is dropped and the next non-wildcard character is kept
            // with a backslash. Example with lists ["*"] and ["?"]: a*b?\c becomes a%b_\c.
            for (int i = 0; i < value.length(); ++i) {
                character = String.valueOf(value.charAt(i));
                if ("\\".equals(character))
                    foundSqlEscapeCharacter = true;
                else {
                    if (multiCharacterWildcard.contains(character))
                        newValue += "%";
                    else if (singleCharacterWildcard.contains(character))
                        newValue += "_";
                    else // any other character is passed through, possibly re-escaped
                        if (foundSqlEscapeCharacter)
                            newValue += "\\" + character;
                        else
                            newValue += character;
                    foundSqlEscapeCharacter = false;
                }
            }
            value = newValue;
        }


        // "i" operators lowercase the value in Java; when folding is on, the surrounding
        // UPPER/LOWER sets the final case in SQL.
        if (operator.startsWith("i")) {
            value = value.toLowerCase();
        }
        // The driver adds quoting and the %-wildcards required by the operator.
        sql.append(driver.sqlStringComparisonRValue(value, operator));

        if (operator.startsWith("i") && conversionStrategy != 0) {
            sql.append((")"));
        }

        // add escape clause
        if (usingLike)
            sql.append(driver.escapeClause(value));

        // In non-strict mode the IS NOT NULL test sits inside the parentheses, so a negated clause
        // such as NOT(... AND col IS NOT NULL) also matches NULL rows.
        if (!strictSQLFiltering)
            sql.append(" AND ").append(fieldName).append(" IS NOT NULL");
        sql.append(")");

        // NOT is placed directly before the opening parenthesis.
        if (negate)
            sql.insert(0, "NOT");

        return sql.toString();

    }

    /**
     * fieldName is the column expression; realFieldName is looked up on the first data source,
     * which must be an SQLDataSource, so the driver can format literals for that field.
     */
    private String valueComparison(String fieldName, String columnType, String operator, Object value,
                                   Object start, Object end, SQLDriver driver, String realFieldName) throws Exception {
        String sql;

        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        DSField field = null;
        SQLDataSource firstDS = (SQLDataSource) dataSources.get(0);
        if (firstDS != null)
            field = firstDS.getField(realFieldName);

        // A text column compared with temporal values never matches: notEqual gives true and every
        // other operator gives false.
        if (("text".equals(columnType) || "string".equals(columnType)) &&
                (value instanceof Date || value instanceof GregorianCalendar ||
                        (value != null && value.getClass().getName().startsWith("org.joda")) ||
                        start instanceof Date || start instanceof GregorianCalendar ||
                        (start != null && start.getClass().getName().startsWith("org.joda")) ||
                        end instanceof Date || end instanceof GregorianCalendar ||
                        (end != null && end.getClass().getName().startsWith("org.joda")))) {
            // date values never equal a text value
            if (operator.equals("notEqual")) {
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
            }
            return "('0'='1')";
        }

        String fieldType = field == null ? null : field.getType();
        // String values are parsed into dates, times or numbers according to the field and column
        // types before the type check below.
        value = castValue(value, columnType, fieldType, firstDS);
        start = castValue(start, columnType, fieldType, firstDS);
        end = castValue(end, columnType, fieldType, firstDS);

        // we have a comparison criterion; since the value type is discordant with the field type,
        // we can never match
        if (("integer".equals(columnType) && value != null && !(value instanceof Number)) ||
                ("float".equals(columnType) && value != null && !(value instanceof Number)) ||
                ("date".equals(columnType) && value != null && !(value instanceof Date) && !(value instanceof GregorianCalendar) &&
                        ((value == null || !value.getClass().getName().startsWith("org.joda")))) ||
                ("integer".equals(columnType) && start != null && !(start instanceof Number)) ||
                ("float".equals(columnType) && start != null && !(start instanceof Number)) ||
                ("date".equals(columnType) && start != null && !(start instanceof Date) && !(start instanceof GregorianCalendar) &&
                        ((start == null || !start.getClass().getName().startsWith("org.joda")))) ||
                ("integer".equals(columnType) && end != null && !(end instanceof Number)) ||
                ("float".equals(columnType) && end != null && !(end instanceof Number)) ||
                ("date".equals(columnType) && end != null && !(end instanceof Date) && !(end instanceof GregorianCalendar) &&
                        ((end == null || !end.getClass().getName().startsWith("org.joda"))))
                ) {
            if (operator.equals("notEqual")) {
                return strictSQLFiltering ? "(" + fieldName + " = " + fieldName + ")" : DEFAULT_POSITIVE_RETURN_CLAUSE;
            }
            if (operator.equals("lessThan") || operator.equals("lessOrEqual"))
                return strictSQLFiltering ? "(" + fieldName + " <> " + fieldName + " AND " + fieldName + " IS NULL)" : "(" + fieldName + " IS NULL)";
            return strictSQLFiltering ? "(" + fieldName + " <> " + fieldName + " AND " + fieldName + " IS NULL)" : DEFAULT_NEGATIVE_RETURN_CLAUSE;
        }

        // we preserve more-or-less the old semantics for equal and not equal when using case-insensitive LIKE for
        // the not-equal operator, moving the null logic inside the NOT
        boolean usingLike = (operator.equals("equals") &&
                ("text".equals(columnType) || ("any".equals(columnType) && "enum".equals(fieldType))) &&
                driver.caseSensitiveEqualsPredicate().toUpperCase().contains("LIKE")) ||
                (operator.equals("notEqual") &&
                        ("text".equals(columnType) || ("any".equals(columnType) && "enum".equals(fieldType))) &&
                        driver.caseSensitiveNotEqualPredicate().toUpperCase().contains("LIKE"));

        Object unescapedValue = null;
        // In the LIKE form the value is escaped and quoted by hand, and the unescaped value is
        // kept for the MysqlDriver plain-equality companion; otherwise the driver formats the
        // literal.
        if (value != null) {
            if (usingLike) {
                unescapedValue = value;
                String escapedValue = driver.escapeValueUnquoted(value, true);
                // this is already a case-sensitive match, so no need to handle case-insensitive corner cases
                value = "'" + escapedValue + "'";
            } else {
                value = driver.sqlInTransform(value, field, firstDS);
            }
        }
        // Range bounds are formatted the same way as the value.
        if (start != null)
            start = driver.sqlInTransform(start, field, firstDS);

        if (end != null)
            end = driver.sqlInTransform(end, field, firstDS);

        // Non-strict equals gives (col = v AND col IS NOT NULL); a null value gives (col IS NULL).
        if (operator.equals("equals")) {
            String sqlOp = usingLike ? driver.caseSensitiveEqualsPredicate() : " = ";

            // For a MysqlDriver with the optimization on, a plain = against the unescaped literal
            // is ANDed with the LIKE-based predicate.
            if (usingLike && driver instanceof MysqlDriver && driver.optimizeCaseSensitiveCriteria()) {
                String valueForEquals = "'" + driver.escapeValueUnquoted(unescapedValue, false) + "'";
                if (strictSQLFiltering) {
                    if (value != null)
                        return "(" + fieldName + " = " + valueForEquals + " AND " + fieldName + sqlOp + value + ")";
                    else
                        return "(" + fieldName + sqlOp + value + ")";
                } else if (value != null)
                    return "(" + fieldName + " = " + valueForEquals + " AND " + fieldName + sqlOp + value + " AND " + fieldName + " IS NOT NULL)";
                else
                    return "(" + fieldName + " IS NULL)";
            } else {
                if (strictSQLFiltering)
                    return "(" + fieldName + sqlOp + value + ")";
                else if (value != null)
                    sql = "(" + fieldName + sqlOp + value + " AND " + fieldName + " IS NOT NULL)";
                else
                    sql = "(" + fieldName + " IS NULL)";

                return sql;
            }
        } else if (operator.equals("notEqual")) {
            String sqlOp =
                    usingLike ? driver.caseSensitiveNotEqualPredicate() : " <> ";
            if (strictSQLFiltering)
                return "(" + fieldName + sqlOp + value + ")";
            else {
                if (value != null)
                    sql = "(" + fieldName + sqlOp + value + " OR " + fieldName + " IS NULL)";
                else
                    sql = "(" + fieldName + " IS NOT NULL)";

                return sql;
            }
        } else if (operator.equals("greaterThan")) {
            if (strictSQLFiltering)
                return "(" + fieldName + " > " + value + ")";
            else if (value != null) {
                sql = "(" + fieldName + " > " + value + " AND " + fieldName + " IS NOT NULL)";
            } else {
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
            } // end if-else

            return sql;
        } else if (operator.equals("greaterOrEqual")) {
            if (strictSQLFiltering)
                return "(" + fieldName + " >= " + value + ")";
            else if (value != null) {
                sql = "(" + fieldName + " >= " + value + " AND " + fieldName + " IS NOT NULL)";
            } else {
                return DEFAULT_POSITIVE_RETURN_CLAUSE;
            } // end if-else

            return sql;
        } else if (operator.equals("lessThan")) {
            if (strictSQLFiltering)
                return "(" + fieldName + " < " + value + ")";
            else if (value != null)
                sql = "(" + fieldName + " < " + value + " OR " + fieldName + " IS NULL)";
            else
                return DEFAULT_POSITIVE_RETURN_CLAUSE;

            return sql;
        } else if (operator.equals("lessOrEqual")) {
            if (strictSQLFiltering)
                return "(" + fieldName + " <= " + value + ")";
            else if (value != null)
                sql = "(" + fieldName + " <= " + value + " OR " + fieldName + " IS NULL)";
            else
                return DEFAULT_POSITIVE_RETURN_CLAUSE;

            return sql;
        } else if (operator.equals("between") || operator.equals("iBetween")) {

            // Bounds are exclusive. iBetween on a text column folds both the column and the bounds
            // with LOWER (relative strategy 1) or UPPER (strategy 2) when LIKE is not known to be
            // case-insensitive.
            boolean ignoreCase = (operator.equals("iBetween") && "text".equals(columnType));

            String prefix = "";
            String suffix = "";

            Boolean likeIsCaseSensitive = null;
            if (field != null && field.containsKey("sqlLikeIsCaseSensitive")) {
                likeIsCaseSensitive = field.getBoolean("sqlLikeIsCaseSensitive");
            } else {
                likeIsCaseSensitive = driver.likeIsCaseSensitive();
            }
            if ((likeIsCaseSensitive == null || likeIsCaseSensitive) && ignoreCase) {
                if (driver.caseInsensitiveStrategyForRelativeComparisons() == 1)
                    prefix = "LOWER(";
                else if (driver.caseInsensitiveStrategyForRelativeComparisons() == 2)
                    prefix = "UPPER(";
                else {
                    // db is configured to do a case-insensitive comparison for these fields - no need to wrap with UPPER
                    // or LOWER, or supply a different value
                }
            }

            // The suffix closes the prefix only when a prefix was opened.
            suffix = ((likeIsCaseSensitive == null || likeIsCaseSensitive) &&
                    ignoreCase &&
                    driver.caseInsensitiveStrategyForRelativeComparisons() != 0) ?
                    ")" :
                            "";

            // A missing bound is printed as the literal null, which only the strict form uses.
            String lFieldName = prefix + fieldName + suffix;
            String lStart = (start == null) ? "null" : prefix + start + suffix;
            String lEnd = (end == null) ? "null" : prefix + end + suffix;

            // Non-strict: only an end gives (col < end OR col IS NULL); only a start gives (col >
            // start); both give (col > s AND col < e AND col IS NOT NULL), e.g. between 1 and 10;
            // neither gives true.
            if (strictSQLFiltering)
                return "(" + lFieldName + " > " + lStart + " AND " + lFieldName + " < " + lEnd + ")";
            else if (start == null && end != null)
                sql = "(" + lFieldName + " < " + lEnd + " OR " + fieldName + " IS NULL)";
            else if (start != null && end == null)
                sql = "(" + lFieldName + " > " + lStart + ")";
            else if (start != null && end != null)
                sql = "(" + lFieldName + " > " + lStart + " AND " + lFieldName + " < " + lEnd + " AND " + fieldName + " IS NOT NULL)";
            else
                return DEFAULT_POSITIVE_RETURN_CLAUSE;

            return sql;
        } else if (operator.equals("betweenInclusive") ||
                operator.equals("iBetweenInclusive")) {

            // Inclusive variant with the same case folding, using >= and <= instead of > and <.
            boolean ignoreCase = (operator.equals("iBetweenInclusive") && "text".equals(columnType));
            String prefix = "";
            String suffix = "";

            Boolean likeIsCaseSensitive = null;
            if (field != null && field.containsKey("sqlLikeIsCaseSensitive")) {
                likeIsCaseSensitive = field.getBoolean("sqlLikeIsCaseSensitive");
            } else {
                likeIsCaseSensitive = driver.likeIsCaseSensitive();
            }
            if ((likeIsCaseSensitive == null || likeIsCaseSensitive) && ignoreCase) {
                if (driver.caseInsensitiveStrategyForRelativeComparisons() == 1)
                    prefix = "LOWER(";
                else if (driver.caseInsensitiveStrategyForRelativeComparisons() == 2)
                    prefix = "UPPER(";
                else {
                    // case-insensitive server configuration and we're not forcing a case-sensitive comparison,
                    // nothing to do
                }
            }

            suffix = ((likeIsCaseSensitive == null || likeIsCaseSensitive) &&
                    ignoreCase &&
                    driver.caseInsensitiveStrategyForRelativeComparisons() != 0) ?
                    ")" :
                            "";

            String lFieldName = prefix + fieldName + suffix;
            String lStart = (start == null) ? "null" : prefix + start + suffix;
            String lEnd = (end == null) ? "null" : prefix + end + suffix;

            if (strictSQLFiltering)
                return "(" + lFieldName + " >= " + lStart + " AND " + lFieldName + " <= " + lEnd + ")";
            else if (start == null && end != null)
                sql = "(" + lFieldName + " <= " + lEnd + " OR " + fieldName + " IS NULL)";
            else if (start != null && end == null)
                sql = "(" + lFieldName + " >= " + lStart + ")";
            else if (start != null && end != null)
                sql = "(" + lFieldName + " >= " + lStart + " AND " + lFieldName + " <= " + lEnd + " AND " + fieldName + " IS NOT NULL)";
            else
                return DEFAULT_POSITIVE_RETURN_CLAUSE;

            return sql;
        } // end if-elseif block

        // Operators not handled above do not restrict the query.
        return DEFAULT_POSITIVE_RETURN_CLAUSE;
    }

    /**
     * Blank semantics for text-like types are left to the driver.
     */
    private String blankComparison(String fieldName, String operator, SQLDriver driver) {

        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        return driver.blankComparison(fieldName, operator);

    } // end blankComparison()

    /**
     * isNull gives IS NULL; any other operator gives IS NOT NULL.
     */
    private String nullComparison(String fieldName, String operator, SQLDriver driver) {

        String sql;

        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        if (operator.equals("isNull"))
            sql = "(" + fieldName + " IS NULL)";
        else
            sql = "(" + fieldName + " IS NOT NULL)";

        return sql;
    } // end nullComparison()

    /**
     * Renders IN lists. The value is copied so the caller's list is not changed; a single value is
     * wrapped in a list and null becomes an empty list.
     */
    private String setComparison(String fieldName, String columnType, String operator, Object value, boolean negate, SQLDriver driver, String realFieldName)
            throws Exception {
        int i;

        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        DSField field = null;
        SQLDataSource firstDS = (SQLDataSource) dataSources.get(0);
        if (firstDS != null) {
            field = firstDS.getField(realFieldName);
        }

        if (value == null) {
            value = new ArrayList();
        }

        if (!(value instanceof List)) {
            Object val = value;
            value = new ArrayList();
            ((List) value).add(val);
        } else {
            value = new ArrayList((List) value);
        }

        int size = ((List) value).size();

        for (i = 0; i < size; ++i) {
            Object work = ((List) value).get(i);

            // Each element is cast to the column type; elements still of the wrong type are set to
            // null, and the rest are turned into SQL literals.
            work = castValue(work, columnType, field == null ? null : field.getType(), firstDS);

            // we have a comparison criterion; since the value type is discordant with the field type,
            // we can never match
            if (("integer".equals(columnType) && work != null && !(work instanceof Number)) ||
                    ("float".equals(columnType) && work != null && !(work instanceof Number)) ||
                    ("date".equals(columnType) && work != null && !(work instanceof Date) && !(work instanceof GregorianCalendar) &&
                            ((work == null || !work.getClass().getName().startsWith("org.joda"))))
                    ) {
                ((List) value).set(i, null);
            } else {
                if (work != null) {
                    work = driver.sqlInTransform(work, field, firstDS);
                }
                ((List) value).set(i, work);
            } // end if-else
        } // end loop

        boolean nullInSet = false;

        // Nulls are removed from the list and remembered, so they become an IS NULL alternative
        // rather than an IN member.
        if (((List) value).contains(null)) {
            nullInSet = true;
            while (((List) value).contains(null)) ((List) value).remove(null);
        } // end if

        StringBuffer sql = new StringBuffer();

        // An empty set matches only NULL rows when null was listed, and otherwise nothing.
        if (((List) value).isEmpty()) {
            if (nullInSet) {
                sql.append("(" + fieldName + " IS NULL)");
            } else {
                sql.append("('0'='1')");
            }
        } else {
            sql.append("((" + fieldName + " IN (");

            // The list is split into IN groups of at most the driver's maximum size, 0 meaning no
            // limit. Example with a limit of 2 and [1, 2, 3]: ((col IN (1, 2) OR col IN (3)) AND
            // col IS NOT NULL).
            int setSize = driver.getMaximumSetSize();
            if (setSize == 0) {
                setSize = ((List) value).size();
            }

            int j = 0;

            for (i = 0; i < ((List) value).size(); i++) {
                if (j >= setSize) {
                    sql.append(") OR " + fieldName + " IN (");
                    j = 0;
                } // end if

                if (i > 0 && j > 0) sql.append(", ");

                sql.append(((List) value).get(i));
                j++;
            } // end loop

            if (nullInSet) {
                sql.append(")) OR " + fieldName + " IS NULL)");
            } else {
                sql.append(")) AND " + fieldName + " IS NOT NULL)");
            }
        } // end if-else

        // For notInSet the whole clause is negated, so in the non-null form NULL rows also match.
        if (negate)
            sql.insert(0, "NOT");

        return sql.toString();
    }

    /**
     * SQL operators for the column-to-column comparisons rendered by fieldComparison.
     */
    private Map operatorToSql = new HashMap() {
        {
            put("equalsField", "=");
            put("notEqualField", "<>");
            put("greaterThanField", ">");
            put("greaterOrEqualField", ">=");
            put("lessThanField", "<");
            put("lessOrEqualField", "<=");
        }
    };


    /**
     * Compares a column with another field's column, treating NULL as lower than any value; negate
     * only affects the early literal results, since notEqualField gets its meaning from its own
     * SQL.
     */
    private String fieldComparison (  
    		String fieldName, 
    		String columnType, 
    		String operator, 
    		String otherFieldName, 
    		String otherColumnName, 
    		String otherColumnType, 
    		boolean negate, 
    		SQLDriver driver, 
    		SQLDataSource ds,
    		IncludeFromDefinition incFrom,
    		SQLDataSource otherDS, 
    		IncludeFromDefinition otherIncFrom,
    		String functionName ) throws Exception {

        StringBuffer sql;

        if (fieldName == null) {
            log.error("Found a null fieldName");
            return negate ? DEFAULT_NEGATIVE_RETURN_CLAUSE : DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        if (otherFieldName == null) {
            log.error("Found a null 'other' fieldName in a field comparison");
            return negate ? DEFAULT_NEGATIVE_RETURN_CLAUSE : DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        String columnOrExpression = null;

        // The right operand is either the included column resolved earlier or the other field,
        // qualified with its own tableName or its data source's table.
        if (otherIncFrom != null) {
            columnOrExpression = otherColumnName;
        } else {
            DSField field = otherDS.getField(otherFieldName);

            // A right-hand field with a customCriteriaExpression produces no clause, unless the
            // left side came through includeFrom.
            if (incFrom == null && field.get("customCriteriaExpression") != null) {
                log.warn("Field " + otherFieldName + " appeared on the right-hand side of a '" + operator +
                        "' clause.  This is not supported - fields with customCriteriaExpression may not " +
                        "appear in ordinary field comparison criteria");
                return null;
            }

            // use the field's tableName if declared, otherwise the table of the other datasource
            String tableName = field.getProperty("tableName");
            if (tableName == null) {
                tableName = otherDS.getTable().getName();
            }

            String columnName = field.getNativeName();
            if (columnName == null) {
                columnName = otherFieldName;
            }

            columnOrExpression = deriveColumnName(columnName, field, SQLTable.getNameQuotedIfNecessary(otherDS, tableName), driver);
        }

        // column to column criteria are disabled for type combinations the driver can't compare
        if (!driver.supportsFieldComparison(columnType, otherColumnType)) {
            log.warn("Found unsupported type mismatch between fields " + fieldName + " (" + columnType + ") "
                    + "and " + columnOrExpression + " (" + otherColumnType + "). "
                    + "Case-sensitive field operators do not support this.");
            return negate ? DEFAULT_POSITIVE_RETURN_CLAUSE : "('0'='1')";
        }

        // Post-aggregation: the right operand is wrapped in its summary function or replaced by
        // its alias.
        if (postAggregation) {
            if (functionName != null) {
                columnOrExpression = driver.sqlOutTransformFunction(
                        columnOrExpression,
                        functionName,
                        otherDS.getField(otherFieldName));

            } else {
                // the alias from the SQL query's SELECT output is in scope
                columnOrExpression = otherFieldName;
            }
        }

        sql = new StringBuffer();
        sql.append("(");

        // NULL handling: equalsField is true when both sides are NULL, lessThanField when only the
        // left is, lessOrEqualField when the left is, greaterThanField when only the right is, and
        // greaterOrEqualField when the right is.
        if (operator.equals("equalsField")) {
            // true if both are null
            sql.append("(" + fieldName + " IS NULL AND " + columnOrExpression + " IS NULL)");
        } else if (operator.equals("notEqualField")) {
            // true if exactly one is null
            sql.append("((" + fieldName + " IS NULL" +
                    " AND " +
                    columnOrExpression + " IS NOT NULL) OR ");

            sql.append("(" + fieldName + " IS NOT NULL" +
                    " AND " +
                    columnOrExpression + " IS NULL))");
        } else if (operator.equals("lessThanField")) {
            // true if only the left field is null
            sql.append("(" + fieldName + " IS NULL AND " + columnOrExpression + " IS NOT NULL)");
        } else if (operator.equals("lessOrEqualField")) {
            // true if the left field is null
            sql.append("(" + fieldName + " IS NULL)");
        } else if (operator.equals("greaterThanField")) {
            // true if only the right field is null
            sql.append("(" + fieldName + " IS NOT NULL AND " + columnOrExpression + " IS NULL)");
        } else {
            // true if the right field is null
            sql.append("(" + columnOrExpression + " IS NULL)");
        } // end if-elseif block

        String _fieldName = fieldName;
        String _columnOrExpression = columnOrExpression;

        // wrap both operands with the driver's case-sensitive prefix/suffix for relative comparisons
        if (driver.caseInsensitiveStrategyForRelativeComparisons() == 0) {
            _fieldName = driver.caseSensitiveFieldPrefixForRelativeComparisons() +
                    fieldName + driver.caseSensitiveFieldSuffixForRelativeComparisons();
            _columnOrExpression = driver.caseSensitiveFieldPrefixForRelativeComparisons() +
                    columnOrExpression + driver.caseSensitiveFieldSuffixForRelativeComparisons();
        }

        // Example for equalsField a, b: ((a IS NULL AND b IS NULL) OR (a = b AND a IS NOT NULL AND
        // b IS NOT NULL)).
        sql.append(" OR (" + _fieldName + " " + operatorToSql.get(operator) + " ");
        sql.append(_columnOrExpression + " AND ");
        sql.append(fieldName + " IS NOT NULL AND " + columnOrExpression + " IS NOT NULL)");

        sql.append(")");

        return sql.toString();

    }

    /**
     * Renders LIKE-style and case-insensitive equality comparisons between two fields, with the
     * right field as the pattern.
     */
    private String fieldStringComparison (
    		String fieldName, 
    		String columnType, 
    		String operator, 
    		String otherFieldName, 
    		String otherColumnName, 
    		boolean negate, 
    		String otherColumnType, 
    		SQLDriver driver, 
    		SQLDataSource ds,
    		SQLDataSource otherDS, 
    		IncludeFromDefinition otherIncFrom,
    		String functionName ) throws Exception  {

        StringBuffer sql;

        if (fieldName == null) {
            log.error("Found a null fieldName");
            return DEFAULT_POSITIVE_RETURN_CLAUSE;
        }

        // An included right operand, or a post-aggregation one without a summary function, is used
        // as otherColumnName directly; otherwise it is resolved and qualified from the other data
        // source.
        if (otherIncFrom != null || (postAggregation && functionName == null) ) {
            otherFieldName = otherColumnName;
        } else  {
            DSField field = otherDS.getField(otherFieldName);

            // A right-hand field with a customCriteriaExpression produces no clause.
            if (field.get("customCriteriaExpression") != null) {
                log.warn("Field " + otherFieldName + " appeared on the right-hand side of a '" + operator +
                        "' clause.  This is not supported - fields with customCriteriaExpression may not " +
                        "appear in ordinary field comparison criteria");
                return null;
            }

            // use the field's tableName if declared, otherwise the table of the other datasource
            String tableName = field.getProperty("tableName");
            if (tableName == null) {
                tableName = otherDS.getTable().getName();
            }

            String columnName = field.getNativeName();
            if (columnName == null) {
                columnName = otherFieldName;
            }

            otherFieldName = deriveColumnName(columnName, field, SQLTable.getNameQuotedIfNecessary(otherDS, tableName), driver);
        }

        // Post-aggregation with a summary function wraps the right operand in it.
        if (postAggregation && functionName != null) {
            otherFieldName = driver.sqlOutTransformFunction(
                    otherFieldName,
                    functionName,
                    otherDS.getField(otherFieldName));
        }

        // When the driver requires it, numeric operands on either side are cast to varchar(50)
        // before LIKE.
        if (driver.castNumbersBeforeLikeCompare()) {
            if (ds.simpleTypeInheritsFrom(columnType, "integer") || ds.simpleTypeInheritsFrom(columnType, "float")) {
                fieldName = "CAST(" + fieldName + " AS varchar(50))";
            } // end if
            if (ds.simpleTypeInheritsFrom(otherColumnType, "integer") ||
                    ds.simpleTypeInheritsFrom(otherColumnType, "float")) {
                otherFieldName = "CAST(" + otherFieldName + " AS varchar(50))";
            } // end if
        } // end if


        // check simpleType of fieldName to make sure it's of an appropriate type to use with these
        // case-insensitive operators
        if (!(ds.simpleTypeInheritsFrom(columnType, "text") ||
                ds.simpleTypeInheritsFrom(columnType, "integer") ||
                ds.simpleTypeInheritsFrom(columnType, "float") || "enum".equalsIgnoreCase(getFieldType(fieldName)))) {
            // trying to do a string comparison on a non string type

            log.warn("Found field " + fieldName + " of type " + columnType + " in a case-insensitive field operator " +
                    operator + ". This is not supported.");

            return negate ? DEFAULT_POSITIVE_RETURN_CLAUSE : DEFAULT_NEGATIVE_RETURN_CLAUSE;
        }

        if (!(ds.simpleTypeInheritsFrom(otherColumnType, "text") ||
                ds.simpleTypeInheritsFrom(otherColumnType, "integer") ||
                ds.simpleTypeInheritsFrom(otherColumnType, "float") || "enum".equalsIgnoreCase(getFieldType(otherFieldName)))) {
            // trying to do a string comparison on a non string type

            log.warn("Found field " + otherFieldName + " of type " + otherColumnType + " in a case-insensitive field operator " +
                    operator + ". This is not supported.");

            return negate ? DEFAULT_POSITIVE_RETURN_CLAUSE : DEFAULT_NEGATIVE_RETURN_CLAUSE;
        }

        // build the output:

        sql = new StringBuffer("(");

        // Non-strict mode matches rows whose right field is NULL, and for the "equal" operators
        // only when the left field is NULL too; the real comparison follows as an OR group.
        if (!strictSQLFiltering) {
            // if the right-hand field is null, the whole thing is null
            sql.append(otherFieldName + " IS NULL");

            // if the operator is an "equal" operator, then if the left hand field is also null, the result is null
            if (operator.toLowerCase().contains("Equal".toLowerCase())) {
                sql.insert(0, "(");
                sql.append(" AND " + fieldName + " IS NULL)");
            }

            // if the right-hand field is non-null, the left hand field can be anything
            sql.append(" OR ("); // matches ) appended at the end
        }

        DSField field = ds.getField(fieldName);

        Boolean likeIsCaseSensitive = null;
        if (field != null && field.containsKey("sqlLikeIsCaseSensitive")) {
            likeIsCaseSensitive = field.getBoolean("sqlLikeIsCaseSensitive");
        } else {
            likeIsCaseSensitive = driver.likeIsCaseSensitive();
        }

        // As in stringComparison, no folding is applied when LIKE is known to be case-insensitive
        // or the strategy is 0; "equal" operators then use the driver's equals predicates, and
        // case-sensitive ones wrap the column.
        if ((likeIsCaseSensitive != null && !likeIsCaseSensitive) || driver.caseInsensitiveStrategy() == 0) {
            if (operator.startsWith("i")) {
                if (operator.toLowerCase().indexOf("equal") != -1) {
                    sql.append(fieldName + driver.caseInsensitiveEqualsPredicate());
                } else {
                    sql.append(fieldName + " " + driver.caseInsensitiveLikePredicate() + " ");
                } // end if
            } else {
                // prefix and suffix are only for case-sensitive (i.e. non-'i' operators)
                String wrappedFieldName = driver.caseSensitiveFieldPrefix() + fieldName +
                        driver.caseSensitiveFieldSuffix();

                if (operator.toLowerCase().indexOf("equal") != -1) {
                    sql.append(wrappedFieldName + driver.caseSensitiveEqualsPredicate());
                } else {
                    sql.append(wrappedFieldName + " " + driver.caseSensitiveLikePredicate() + " ");
                } // end if
            } // end if-else
        } else {
            // Otherwise "i" operators fold the column with UPPER (strategy 2) or LOWER; other
            // operators use the case-sensitive LIKE.
            if (operator.startsWith("i")) {
                sql.append((driver.caseInsensitiveStrategy() == 2) ? "UPPER(" : "LOWER(");
                sql.append(fieldName + ") " + driver.caseInsensitiveLikePredicate() + " ");
            } else {
                sql.append(fieldName + " " + driver.caseSensitiveLikePredicate() + " ");
            } // end if-else
        } // end if-else

        // need to uppercase the right hand side of a case-insensitive operator too (although only if the
        // strategy is to produce case-insensitive behavior by uppercasing/lowercasing all data)
        if ((likeIsCaseSensitive == null || likeIsCaseSensitive) &&
                operator.startsWith("i") &&
                driver.caseInsensitiveStrategy() != 0) {

            sql.append((driver.caseInsensitiveStrategy() == 2) ? "UPPER(" : "LOWER(");
        }

        // add wildcard after or both before and after the right-hand field if we are one of the substring-like
        // operators
        if (operator.indexOf("ndsWith") != -1) {
            sql.append(driver.sqlConcat("'%'", otherFieldName));
        } else if (operator.indexOf("tains") != -1) {
            sql.append(driver.sqlConcat("'%'", otherFieldName, "'%'"));
        } else if (operator.indexOf("rtsWith") != -1) {
            sql.append(driver.sqlConcat(otherFieldName, "'%'"));
        } else {
            // no special handling
            sql.append(otherFieldName);
        } // end if-elseif block


        // close case-insensitive parenString
        if ((likeIsCaseSensitive == null || likeIsCaseSensitive) &&
                operator.startsWith("i") && driver.caseInsensitiveStrategy() != 0) {

            sql.append(")");
        }

        // append escape clause
        sql.append(driver.escapeClause(null));

        // Non-strict mode requires both operands to be non-NULL inside the OR group that this
        // closes.
        if (!strictSQLFiltering)
            sql.append(" AND " + fieldName + " IS NOT NULL AND " + otherFieldName + " IS NOT NULL)");

        sql.append(")");

        // Negated operators wrap the whole clause in NOT.
        if (negate) {
            sql.insert(0, "NOT");
        }

        return sql.toString();
    }

    /**
     * Converts a criteria value to a type comparable with the column; values that cannot be
     * converted are returned as they came, which lets the callers' type checks reject them.
     */
    private Object castValue(Object value, String columnType, String fieldType, BasicDataSource ds) {

        // If value is a String, convert based on our knowledge of what the underlying field type is
        if (value instanceof String) {
            String text = (String) value;
            try {
                // Date-like strings are parsed by the field's declared type: datetime with a 'T'
                // separator or a space, date as yyyy-MM-dd, time as HH:mm:ss.
                if (inheritsFromType(fieldType, "datetime", ds)) {
                    value = JSTranslater.parseDate((text.indexOf('T') >= 0) ?
                            "yyyy-MM-dd'T'HH:mm:ss" :
                            "yyyy-MM-dd kk:mm:ss", text);
                } else if (inheritsFromType(fieldType, "date", ds)) {
                    value = JSTranslater.parseDate("yyyy-MM-dd", text);
                } else if (inheritsFromType(fieldType, "time", ds)) {
                    value = JSTranslater.parseDate("HH:mm:ss", text);
                } // end if
            } catch (ParseException e) {
                // A second attempt accepts the same forms with milliseconds; if that fails too,
                // the String is kept and a warning logged.
                try {
                    if (inheritsFromType(fieldType, "datetime", ds)) {
                        value = JSTranslater.parseDate((text.indexOf('T') >= 0) ?
                                "yyyy-MM-dd'T'HH:mm:ss.SSS" :
                                "yyyy-MM-dd kk:mm:ss.SSS", text);
                    } else if (inheritsFromType(fieldType, "time", ds)) {
                        value = JSTranslater.parseDate("HH:mm:ss.SSS", text);
                    } // end if
                } catch (ParseException e2) {
                    log.warn("String '" + text + "' was passed as filter criteria for a " + fieldType + " field, " +
                            "but it could not be parsed.");
                } // end try-catch
            } // end try-catch
        } // end if

        // cast a String to a numeric type (other than a date, which was already handled above)
        if (value instanceof String) {
            // Numeric strings become Long for integer-like and Double for float-like column types;
            // a parse failure keeps the String.
            try {
                if (inheritsFromType(columnType, "integer", ds)) {
                    Long temp = Long.valueOf(((String) value));
                    value = temp;
                }
                if (inheritsFromType(columnType, "float", ds)) {
                    Double temp = Double.valueOf(((String) value));
                    value = temp;
                }
            } catch (Exception e) {
                log.warn("String '" + value + "' was passed as filter criteria for a numeric field. " +
                        "We could not parse it.");
            } // end try-catch
        } // end if

        // a non-String value for a text column is compared as a String
        if (value != null && !(value instanceof String) &&
                (inheritsFromType(columnType, "text", ds) || inheritsFromType(columnType, "string", ds))) {
            value = value.toString();
        } // end if

        return value;
    } // end castValue()

    /**
     * Asks the data source about type inheritance; when it is null or throws, only a
     * case-insensitive name match counts, so a null typeId gives false.
     */
    private boolean inheritsFromType(String typeId, String parentTypeId, BasicDataSource ds) {
        if (ds != null)
            try {
                return ds.simpleTypeInheritsFrom(typeId, parentTypeId);
            } catch (Exception e) {
            } // end try-catch
        return ((parentTypeId != null) && parentTypeId.equalsIgnoreCase(typeId));
    } // end inheritsFromType()

    /**
     * True only for the exact positive-clause text, not for other always-true forms such as
     * ('1'='1' AND ...).
     */
    protected static boolean isDefaultPositiveClause(Object whereClause) {
        return DEFAULT_POSITIVE_RETURN_CLAUSE.equals(whereClause);
    }

    /**
     * @param field the DSField
     * @return true if the field is the request's "restrictedOwnerIdField", in which case
     *         textMatchStyle is not applied to it.
     */
    protected boolean shouldIgnoreTextMatchStyle(DSField field) {
        // The request's restrictedOwnerIdField attribute names the field; when the attribute is
        // absent, no named field matches.
        String restrictedField = (String)dsRequest.getAttribute("restrictedOwnerIdField");
        return field.getName() != null && field.getName().equals(restrictedField);
    }
}
