package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.Relation;
import com.belvenix.datasource.SummaryFunctionType;
import com.belvenix.datasource.UnionDataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** This class represents a select clause in the SQL language.

    SQLSelectClause provides logic tailored for generation of SQL statements
    from DataSource objects. It uses the remapTable in the SQLDataSource
    object to find table column names that is uses to generate the list of table
    columns in the SQL output. It also deals with issues such as <code>null</code>
    columns etc.
    <p>
<b>NOTE:</b> the SQL SELECT clause is not required in an INSERT or an UPDATE
statement, so this class is only appropriate for SQL SELECT statements.
*/

public class SQLSelectClause extends Base {


// The list of DataSource objects

private List dataSources;

// The remapTable, which maps between column names and field names

private Map remapTable;

// A table of table names

private Map column2TableMap = new HashMap();

// Does the output need qualified column names?

private boolean qualifyColumnNames = true;

// If non-null, what are the "values" partner columns?

private List customValueFields = null;

// DSRequest that may direct the generation of the select clause

private DSRequest request;
private Boolean useAnsiJoins;

private String groupByString = null;

private String groupByWithAliasString = null;

private static Logger log = new Logger(SQLSelectClause.class.getName());

private boolean ignoreOutputs = false;

private List<String> summaryFunctionFields;

/** Create a SQLSelectClause from a List of DataSource objects.

    @param dataSources List of DataSource objects.
*/


public SQLSelectClause (List dataSources) throws Exception {

    this.dataSources = dataSources;
    this.remapTable = SQLDataSource.getField2ColumnMap(dataSources);
    // column2TableMap stays empty for a single DataSource; getSQLString then qualifies with the
    // first table.
    if (dataSources.size() > 1)
        this.column2TableMap = SQLDataSource.getColumn2TableMap(dataSources);
}

/** Create a SQLSelectClause from a DataSource.

    @param ds The DataSource object.
*/


public SQLSelectClause (SQLDataSource ds) throws Exception {
    this(DataTools.makeList(ds));
}

/** Create a SQLSelectClause from a SQLDataSource and a request.

    @param ds The DataSource object.
*/


public SQLSelectClause (DSRequest request,
                        SQLDataSource ds,
                        boolean qualifyColumnNames) throws Exception {

    this(request, DataTools.makeList(ds), qualifyColumnNames);
}

/** Create a SQLSelectClause from a List of SQLDataSource objects and a request.

    @param dataSources A List of SQLDataSource objects.
*/


public SQLSelectClause (DSRequest request, 
			List dataSources,
                        boolean qualifyColumnNames) throws Exception {

    this(dataSources);

    this.request = request;

    List summaryColumns = request.getSummaryFields();
    if (summaryColumns != null && !summaryColumns.isEmpty()) {
        // Summary fields take priority: the map is cut to them and outputs are ignored.
        // ignoreOutputs then stays false.
        remapTable = DataTools.subsetMap(remapTable, summaryColumns, true);
    } else {
        // pick up outputs if specified.  If summary, we ignore outputs
        // altogether, since they apply to the next ValueMap, not to the
        // select clause.
        DataSource ds = (DataSource) dataSources.get(0);
        List outputColumns = request.getConsolidatedOutputs();
        // With no outputs, every mapped field is a candidate and the per-field outputs check is
        // skipped.
        ignoreOutputs = (outputColumns == null);
        if (outputColumns != null) {
            remapTable = DataTools.subsetMap(remapTable, outputColumns, true);
        }
    }

    this.qualifyColumnNames = qualifyColumnNames;
}

/** Create a SQLSelectClause from a List of SQLDataSource objects and a request.

    @param dataSources List of SQLDataSource objects.
*/


public SQLSelectClause (DSRequest request, 
			List outputColumns,
			List dataSources,
                        boolean qualifyColumnNames) throws Exception {

    this(dataSources);

    this.request = request;

    List summaryColumns = request.getSummaryFields();
    if (summaryColumns != null && !summaryColumns.isEmpty()) {
        remapTable = DataTools.subsetMap(remapTable, summaryColumns, true);
    } else if (outputColumns != null) {
        remapTable = DataTools.subsetMap(remapTable, outputColumns, true);
    }

    this.qualifyColumnNames = qualifyColumnNames;
}

/** Create a SQLSelectClause from a SQLDataSource and a request.

    @param ds The SQL datasource.  If you want to pick up auxilliary tables,
    pass a list instead.
*/


public SQLSelectClause (DSRequest request, 
			List outputColumns,
			SQLDataSource ds,
                        boolean qualifyColumnNames) throws Exception {

    this(request, outputColumns, DataTools.makeList(ds), qualifyColumnNames);
}

public List getCustomValueFields () {
    return this.customValueFields;
}

public void setCustomValueFields (List fields) {
    this.customValueFields = fields;
}

/** Gets a <code>String</code> representation of this SQL SELECT clause.

    @param driver SQLDriver to generate the SQL statement. Used to convert
           datasource-defined types into <code>SqlType</code>s and generate
           DBMS-specific syntax.
*/


public String toString(SQLDriver driver) throws Exception {
    return this.getSQLString(driver);
}
/** Gets a <code>String</code> representation of this SQL SELECT clause.
*/
 
public String getSQLString() throws Exception {
    // Uses the first DataSource's driver; the list must not be empty.
    return this.getSQLString(((SQLDataSource)dataSources.get(0)).getDriver());
}
/** Gets a <code>String</code> representation of this SQL SELECT clause.

    @param driver SQLDriver to generate the SQL statement. Used to convert
           datasource-defined types into <code>SqlType</code>s and generate
           DBMS-specific syntax.
*/

 
public String getSQLString(SQLDriver driver) throws Exception {

    String opType = request.getOperationType();
    String opId = request.getOperationId();
    DataSource ds = (DataSource)dataSources.get(0);
    SQLDataSource sqlds = (SQLDataSource)ds;
    Map opBinding = ds.getOperationBinding(opType,opId);
    
    boolean vanillaFetch = false;
    boolean unionMode = Boolean.TRUE.equals(request.getAttribute("unionMode"));
    UnionDataSource unionDs = (UnionDataSource)request.getAttribute("unionDataSource");

    // A fetch is "vanilla" when there is no binding, when it is a summary, or when the binding
    // sets none of the custom clauses.
    if (opBinding == null || request.isSummary()) {
        vanillaFetch = true;
    } else {
        vanillaFetch =  (opBinding.get("customSQL") == null) &&
                        ((opBinding.get("selectClause") == null)) &&
                        (opBinding.get("tableClause") == null) &&
                        ((opBinding.get("whereClause") == null)) &&
                        ((opBinding.get("groupClause") == null)) &&
                        ((opBinding.get("orderClause") == null)) &&
                        ((opBinding.get("valueClause") == null));
    }

    // A per-DataSource "useAnsiJoins" setting overrides the global "sql.useAnsiJoins", which
    // defaults to false.
    useAnsiJoins = DataTools.asBooleanObject(request.getDataSource().getConfig().get("useAnsiJoins"));
    if (useAnsiJoins == null) {
        useAnsiJoins = config.getBoolean("sql.useAnsiJoins",false);
    }
    
    // Reordering makes the select list follow the outputs order. orderRemapTableByOutputs keeps an
    // output name missing from remapTable with a null column.
    if (request.getOutputs() != null) {
        if (Boolean.TRUE.equals(request.getAttribute("enforceOutputsFieldOrder"))) {
            this.orderRemapTableByOutputs(request.getOutputs());
        }
    }

    List sortFields = null;
    // A paged fetch on a driver that has LIMIT but no OFFSET/FETCH needs a stable order. If
    // neither the binding nor the request gives one, the default sort field (or else every primary
    // key) is added to sortFields and mapped to a column of the same name. Listing a field in
    // sortFields exempts it from the outputs and skipField filtering below. It does not exempt it
    // from droppedFields.
    if (this.request.isPaged() && driver.supportsSQLLimit() &&
        sqlds.shouldForceSort(this.request) && !driver.supportsOffsetFetch()) {
        Map operationBinding = ds.getOperationBinding(this.request);
        String order = operationBinding == null ? null : (String)operationBinding.get("orderClause");
        if (order == null || "$defaultOrderClause".equals(order.trim())) {
            SQLOrderClause orderClause = new SQLOrderClause(this.request, this.dataSources, true);
            if ("".equals(orderClause.getSQLString())) {
                String dft = ds.getConfig().getString("defaultSortField");
                if (dft != null) {
                    if (sortFields == null) sortFields = new ArrayList();
                    sortFields.add(dft);
                    if (!remapTable.containsKey(dft)) remapTable.put(dft, dft);
                } else {
                    for (String pk : ((DataSource)dataSources.get(0)).getPrimaryKeys()) {
                        if (sortFields == null) sortFields = new ArrayList();
                        sortFields.add(pk);
                        if (!remapTable.containsKey(pk)) remapTable.put(pk, pk);
                    }
                }
            }
        }
    }
    
    StringBuffer result = new StringBuffer();
    StringBuffer groupByResult = new StringBuffer();
    StringBuffer groupByWithAliasResult = new StringBuffer();
    boolean includeOnlyInGroupBy = false;
    
    Iterator e = this.remapTable.keySet().iterator();

    while (e.hasNext()) {

	String rsName = (String)e.next();
		
	includeOnlyInGroupBy = false;
        List<String> groupByList = request.getGroupBy();

        boolean isSortField = (sortFields != null && sortFields.contains(rsName));
	
        // if we're ignoring outputs, include all fields - assume that the
        // client knows what it's doing
        if (!ignoreOutputs && !isSortField) {
            // if we don't have an alias, and we're not asking for the column
            // in question, skip it
            if (request.getConsolidatedOutputs() != null && !request.getConsolidatedOutputs().contains(rsName)) {
                // A field left out of the outputs is kept only for a summary request that groups
                // by it. It then goes only into the GROUP BY strings, never into the select list.
                if (!request.isSummary() || groupByList == null || !groupByList.contains(rsName)) {
                    continue;
                }
                // if we have a group by with this field name, we must include it in the group by
                // and thus the select clause
                includeOnlyInGroupBy = true;
            }
        }
        // skip the field if we meant to
        if (request.skipField(rsName) && !isSortField) continue;
            
        // if we were told to drop the field, drop it
        if (request.getDroppedFields() != null && request.getDroppedFields().contains(rsName))
            continue;


	String columnName = (String)remapTable.get(rsName);
	
	// Only the part after the last dot is kept, so "a.b" is looked up as "b" in column2TableMap.
	if (columnName != null && columnName.contains(".")) {
		columnName = columnName.substring(columnName.lastIndexOf(".")+1);
	}
	
        // column2TableMap is filled only when there are several DataSources. With one, every
        // column is qualified by the first DataSource's table.
        String tableName = qualifyColumnNames ? (String)this.column2TableMap.get(columnName) : null;

        if (tableName == null && qualifyColumnNames) {
            DataSource firstDS = (DataSource)dataSources.get(0);
            if (firstDS instanceof SQLDataSource)
                tableName = ((SQLDataSource)firstDS).getTable().getNameQuotedIfNecessary((SQLDataSource)firstDS);
        }
        
        // Fields named in customValueFields are selected even when marked customSQL.
        boolean skipCustomSQLCheck = false;
        if (this.customValueFields != null) {
            Iterator i = this.customValueFields.iterator();
            while (i.hasNext()) {
                if (i.next().equals(rsName)) { skipCustomSQLCheck = true; break; }
            }
        }
	boolean exclude = false;
	DSField field = null;
        // Only the first DataSource that declares the field is used, because of the break at the
        // end of each pass. If no DataSource declares it, field stays null and exclude stays
        // false.
        for(int i=0;i<dataSources.size();i++){
            ds = (DataSource)dataSources.get(i);
            field = ds.getField(rsName);
            if(unionMode && field == null) {
                field = ds.getField(unionDs.getOriginalFieldName(ds,rsName,request));
            }
            if(field == null) continue;
            // Included (joined) fields are not selected as local columns. Outside union mode they
            // are added after the loop by addSQLForJoinedFields. In union mode they are added
            // here, in field order.
            if(field.getIncludeFromDefinition(request) != null){
                if(unionMode){
                    addSQLForJoinedField(field, driver, result, groupByResult, groupByWithAliasResult);
                    if(!field.getName().equals(rsName)){
                        String badRename = "AS "+field.getName();
                        // In union mode addSQLForJoinedField ends the entry with "AS <declared
                        // name>". When the requested name differs, that suffix is cut and
                        // replaced, so "... AS origName" becomes "... AS rsName". The cut happens
                        // only if the buffer ends with exactly that text.
                        if (badRename.equals(result.substring(result.length() - badRename.length())))
                            result.delete(result.length() - badRename.length(),result.length());

                        result.append(" AS "+rsName);
                    }
                }
                exclude = true;
            } else if (!skipCustomSQLCheck && (field != null) && (field.getBoolean("customSQL"))) {
                if (unionMode) {
                    columnName = null;
                } else {
                    exclude = true;
                }
            } else if ((field != null) && field.get("tableName") != null && vanillaFetch) {
                exclude = true;
            } else if (field != null && field.isInapplicable()) {
                exclude = true;
            } else {
                if (qualifyColumnNames && field != null && field.get("tableName") != null) 
                    tableName = field.get("tableName").toString();

                // don't select binary columns if we're not going to transform them
                // properly
                if (field != null && DataSource.simpleTypeInheritsFromBuiltInType(field.getType(), "binary") &&
                    ((request.isClientRequest() && (request.isDownload() || field.shouldEncodeInResponse())) ||
                     request.getIncludeBinaryFields()) == false)
                {
                    // we will allow specifying binary fields in the outputs list
                    if (request.getConsolidatedOutputs() != null && request.getConsolidatedOutputs().contains(rsName)) {
                        // do nothing
                    } else {
                        List sortByFields = request.getSortByFields();
                        if (sortByFields != null && !sortByFields.isEmpty()) {
                            boolean sortByBinaryField = false;
                            for (int y = 0; y < sortByFields.size(); y++) {
                                String sortByField = (String) sortByFields.get(y);
                                if (sortByField.startsWith("-")) sortByField = sortByField.substring(1);
                                if (sortByField.equals(rsName) && this.request.isPaged()) {
                                    Map operationBinding = this.request.getDataSource().getOperationBinding(
                                        this.request.getOperationType(),
                                        this.request.getOperationId());
                                    String paging = SQLDataSource.getPaging(this.request, operationBinding,
                                        (SQLDataSource)ds);
                                    if (!"none".equals(paging)) sortByBinaryField = true;
                                }
                            }
                            if (sortByBinaryField == false) exclude = true;
                        } else {
                            exclude = true;
                        }
                    }
                }
            }
            // the first data source declaring the field decides how it is selected
            break;
        }

		DSField unionDSField = null;
		String unionDSFType = null;
		
		if(field == null && request != null && request.getDataSource() != null){
			unionDSField = unionDs.getUnionField(rsName,request);
			if (unionDSField != null) { 
				unionDSFType = request.getDataSource().getSimpleBaseType(unionDSField.getType());
			}		
		}
		
		if (! exclude) {
		    	String functionName = null;
			Map<String, SummaryFunctionType> summaryFunctionMap = request.getSummaryFunctions();
			if (summaryFunctionMap != null && summaryFunctionMap.containsKey(rsName)) {
				functionName = summaryFunctionMap.get(rsName).getFunctionName();
			}
			// Outside Oracle, a CONCAT summary is selected only for a concat-fetch request.
			// Otherwise isConcatFetch records the field, and the field is left out of both the
			// select list and GROUP BY.
			if ("CONCAT".equalsIgnoreCase(functionName) && driver.getDBType() != DBType.Oracle) {
			    if (!isConcatFetch(ds, rsName)) {
			        // skip the field here rather than selecting it in a way
			        // that would produce duplicated values
			        continue;
			    }
			}
				// The separator is written before the branch below. A relatedCount entry therefore
				// gets its comma too, but a group-by-only field adds nothing to the select list.
				if (! includeOnlyInGroupBy) {
					if (result.length() != 0) {
						result.append(", ");
					}
				}
			if (field != null && "relatedCount".equals(field.getProperty("type")) && !includeOnlyInGroupBy) {
			// a relatedCount field, generate a sub-select
				result.append(aggregationSubSelect(driver, columnName, rsName, tableName, field));
				// A relatedCount sub-select is never added to GROUP BY, even when the field is in
				// groupBy.
				continue;
			} else if (field != null && 
				   (field.getProperty("customSelectExpression") != null || field.getProperty("customSQLExpression") != null)) {
				if (! includeOnlyInGroupBy) {
				    result.append (
						   customSQLExpression(driver, field, functionName, true));
				}
                                // groupByResult holds bare expressions for GROUP BY.
                                // groupByWithAliasResult holds the same expressions with their
                                // aliases. Both keep the order in which fields are met.
                                if (groupByList != null && groupByList.contains(rsName)) {
                                    if (groupByResult.length() != 0) {
                                        groupByResult.append(", ");
                                    }

                                    groupByResult.append(customSQLExpression(driver, field, functionName, false));

                                    if (groupByWithAliasResult.length() != 0) {
                                        groupByWithAliasResult.append(", ");
                                    }

                                    groupByWithAliasResult.append(customSQLExpression(driver, field, functionName, true));
                                }
			} else {
				if (! includeOnlyInGroupBy) {
                                    String thisTableName = tableName;
					// In union mode the column is resolved against this DataSource's original
					// field name. A field that only exists here under a rename keeps no column, so
					// it is emitted unqualified.
					if (unionMode) {
						// see if the original name of the field maps to a field
						String originalName = unionDs.getOriginalFieldName(ds,rsName,request);
						if (ds.getField(originalName) == null) originalName = null;
						if (originalName != null) {
							columnName = originalName;
						} else {
							// see if this field was really a renamed field, in which case don't select
							// its column from this data source
							DSField renamedField = unionDs.getRenamedField(ds,ds.getField(columnName));
							if (renamedField != null && !ds.getField(columnName).getName().equals(
									unionDs.getOriginalFieldName(ds,ds.getField(columnName).getName()))) {
								columnName = null;
							}
						}
						// no column for this field in this data source, so don't qualify it
						if (columnName == null) {
							thisTableName = null;
						}
					}
					result.append(
	                                        driver.sqlOutTransform(columnName, rsName, thisTableName, functionName, field, unionDSFType));
				}
                                if (groupByList != null && groupByList.contains(rsName)) {
                                    if (groupByResult.length() != 0) {
                                        groupByResult.append(", ");
                                    }

                                    // GROUP BY uses tableName, not thisTableName, so it stays
                                    // qualified even when the union branch cleared the select-list
                                    // qualifier.
                                    groupByResult.append(driver.sqlOutTransform(columnName, null, tableName, null, null, unionDSFType));

                                    if (groupByWithAliasResult.length() != 0) {
                                        groupByWithAliasResult.append(", ");
                                    }

                                    groupByWithAliasResult.append(driver.sqlOutTransform(columnName, rsName, tableName, null, null, unionDSFType));
                                }
			}

		}
    }
    // In union mode joined fields were already written inline by the loop.
    if (!unionMode) {
        this.addSQLForJoinedFields(driver, result, groupByResult, groupByWithAliasResult);
    }

    // The group-by strings are set only when something was grouped, and isGroupBy() depends on
    // that. A later call that groups nothing leaves the earlier values in place.
    if (groupByResult != null && groupByResult.length() > 0) {
        groupByString = groupByResult.toString();
        groupByWithAliasString = groupByWithAliasResult.toString();
    }
    
    if (summaryFunctionFields != null && !summaryFunctionFields.isEmpty()) {
        request.setSummaryFunctionFields(summaryFunctionFields);    
    }
    
    // An empty column list falls back to "*". Column remapping and output transforms are then
    // lost.
    if (result.length() != 0) {
        return result.toString();
    } else {
        log.warning("SQLSelectClause is null or zero size, remap and conversions won't work!");
        return "*";
    }
}

private void addSQLForJoinedField (DSField field,
                                   SQLDriver driver, 
				   StringBuffer sbSelect,
				   StringBuffer sbGroupBy,
				   StringBuffer sbGroupByWithAlias)
    throws Exception
{
    IncludeFromDefinition incFrom = field.getIncludeFromDefinition(request);

    // Included fields that are in error are skipped. So are criteria-only or sortBy-only includes
    // when the request does not select those.
    if (incFrom.isInError()) return;

    if (incFrom.isCriteria() && (request.selectCriteriaFields() == false))
      return;
    if (incFrom.isSortBy() && (request.selectSortByFields() == false))
      return;

  _addSQLForJoinedField(incFrom, driver, sbSelect, sbGroupBy, sbGroupByWithAlias);
}

private void addSQLForJoinedFields (SQLDriver driver, 
				   StringBuffer sbSelect,
				   StringBuffer sbGroupBy,
				   StringBuffer sbGroupByWithAlias)
  throws Exception
{
  List join = request.getIncludeFrom();
  if (join == null) return;
  if (join.size() == 0) return;
  
  Iterator i = join.iterator();
  while (i.hasNext()) {
    IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
    
    if (incFrom.isInError()) continue;

    if (incFrom.isCriteria()) {
      if ((request.selectCriteriaFields() == false))
	continue;
    }

    if (incFrom.isSortBy()) {
      if ((request.selectSortByFields() == false))
	continue;
    }
    
    _addSQLForJoinedField(incFrom, driver, sbSelect, sbGroupBy, sbGroupByWithAlias);
  }
}

private void _addSQLForJoinedField (IncludeFromDefinition incFrom,
				    SQLDriver driver,
				    StringBuffer sbSelect,
				    StringBuffer sbGroupBy,
				    StringBuffer sbGroupByWithAlias)
  throws Exception
{
  // get the target datasource, fieldname
  DataSource thisDS = incFrom.getThisDataSource();
    String thisFieldName = incFrom.getThisFieldName();
    DSField thisField = incFrom.getThisField();
    // A customSQL included field is selected only when it is listed in customValueFields.
    if (thisField != null && thisField.getBoolean("customSQL")) {
        boolean skipField = true;
        if (this.customValueFields != null) {
            Iterator j = this.customValueFields.iterator();
            while (j.hasNext()) {
                if (j.next().equals(thisFieldName)) { skipField = false; break; }
            }
        }
        if (skipField) return;
    }
  IncludeFromDefinition topIncFrom = incFrom;
  IncludeFromDefinition target = incFrom.getTargetIncludeFrom();
  // Walks the chain of target includeFrom definitions to the last one while each step is on a
  // SQLDataSource. If the chain ends on a non-SQL DataSource, the field adds nothing to the
  // select.
  while (target != null && incFrom.getDataSource() instanceof SQLDataSource) {
    incFrom = target;
    target = incFrom.getTargetIncludeFrom();
  }

  //If it is the leaf SQLDataSource add it to the fields.
  if (! (incFrom.getDataSource() instanceof SQLDataSource)) {
    return;
  }
  
  // if this is a fetch and the field had a summary function, use
  // a sub-select rather than a column
  if (!request.isSummary() && thisField != null && thisField.getProperty("includeSummaryFunction") != null) {
        addSubSelectForIncludeSummaryField(topIncFrom, incFrom, driver, sbSelect);
        return;
  }
  
  String fieldName = incFrom.getIncludedFieldName();

  String columnName = incFrom.getIncludedField().getNativeName();
  if (columnName == null) columnName = fieldName;
    
  SQLDataSource relatedDS = (SQLDataSource) incFrom.getDataSource();
  String tableName = relatedDS.getTable().getNameQuotedIfNecessary(relatedDS);
  String alias = null;
  alias = incFrom.getAlias();
  // A join alias replaces the related table name as the qualifier.
  if(alias!=null){
      tableName= alias;
  }
  // For a summary request, a joined field is selected only if it is one of the summary fields.
  if (request.isSummary() && !request.getSummaryFields().contains(thisFieldName)) {
      return; // don't add to sb
  }
  String functionName = null;
  Map<String, SummaryFunctionType> summaryFunctionsMap =  request.getSummaryFunctions();
  if (summaryFunctionsMap != null && summaryFunctionsMap.containsKey(thisFieldName)) {
    functionName = summaryFunctionsMap.get(thisFieldName).getFunctionName();
  }

  if ("CONCAT".equalsIgnoreCase(functionName) && driver.getDBType() != DBType.Oracle) {
	if (!isConcatFetch(thisDS, thisFieldName)) {
	    // skip the field here rather than selecting it in a way
	    // that would produce duplicated values
        return;
	}
  }
  if (sbSelect.length() > 0) {
    sbSelect.append(", ");
  }
  
  if (thisField != null && (thisField.getProperty("customSelectExpression") != null || thisField.getProperty("customSQLExpression") != null)) {
      sbSelect.append(customSQLExpression(driver, thisField, functionName, true));

      List<String> groupByList = request.getGroupBy();
      if (groupByList != null && groupByList.contains(thisFieldName)) {
          if (sbGroupBy.length() != 0) {
              sbGroupBy.append(", ");
          }

          sbGroupBy.append(customSQLExpression(driver, thisField, functionName, false));

          if (sbGroupByWithAlias.length() != 0) {
              sbGroupByWithAlias.append(", ");
          }

          sbGroupByWithAlias.append(customSQLExpression(driver, thisField, functionName, true));
      }
  } else {
   // first apply any column transformations defined in the related, joined DS, then 
    // apply any field transformations in the primary DS
      UnionDataSource unionDs = (UnionDataSource)request.getAttribute("unionDataSource");
        DSField unionDSField = null;
        String unionDSFType = null;
        if (columnName == null) {
            unionDSField = unionDs.getField(thisField.getName());
            unionDSFType = request.getDataSource().getSimpleBaseType(unionDSField.getType());
        }
    // The select expression uses the related DataSource's driver, while the GROUP BY expressions
    // use the driver passed in.
    sbSelect.append(relatedDS.getDriver().sqlOutTransform(columnName, thisFieldName, tableName, functionName,
        incFrom.getThisField(), unionDSFType));

    List<String> groupByList = request.getGroupBy();
    if (groupByList != null && groupByList.contains(thisFieldName)) {
        if (sbGroupBy.length() != 0) {
            sbGroupBy.append(", ");
        }
    
        sbGroupBy.append(driver.sqlOutTransform(columnName, null, tableName, null, null, unionDSFType));
        
        if (sbGroupByWithAlias.length() != 0) {
            sbGroupByWithAlias.append(", ");
        }
    
        sbGroupByWithAlias.append(driver.sqlOutTransform(columnName, thisFieldName, tableName, null, null, unionDSFType));
    }
  }
}

private void addSubSelectForIncludeSummaryField(IncludeFromDefinition topIncFrom,
            IncludeFromDefinition incFrom, SQLDriver driver, StringBuffer sbSelect)
throws Exception {

    DSField thisField = incFrom.getThisField();
    String thisFieldName = topIncFrom.getThisFieldName();
    String fieldName = incFrom.getIncludedFieldName();
    String columnName = incFrom.getIncludedField().getNativeName();
    if (columnName == null) {
        columnName = fieldName;
    }
    SQLDataSource relatedDS = (SQLDataSource) incFrom.getDataSource();
    DataSource thisDS = (SQLDataSource) incFrom.getThisDataSource();
    String tableName = relatedDS.getTable().getNameQuotedIfNecessary(relatedDS);
    String summaryFunction = thisField.getProperty("includeSummaryFunction");
    // FIRST is matched case-insensitively and mapped to MIN.
    if ("FIRST".equals(summaryFunction.toUpperCase())) {
        // Most of the SQL dialects support MIN() function. Will map it to that if user settings function as FIRST.
        summaryFunction = "MIN";
    }
    Relation lastRelation = incFrom.getRelation();
    String alias = null;

    // The alias of the last relation in the chain qualifies the summarised column.
    while (lastRelation != null) {
        alias = lastRelation.getToAlias();
        lastRelation = lastRelation.getNextRelation();
    }
    
    if (!thisDS.supportsSummaryFunction(summaryFunction)) {
        log.warn("Function name: '" + summaryFunction + "' specified in summaryFunction attribute for field '" + 
        thisDS.getName() + "." + thisFieldName + "' is not supported by this type of data source. " +
                 "Skipping.");
        return;
    }
    StringBuffer subSelect = null;
    // Outside Oracle, a CONCAT concat-fetch selects the plain related column with no function and
    // no sub-select. Otherwise the field is skipped and recorded.
    if ("CONCAT".equalsIgnoreCase(summaryFunction) && driver.getDBType() != DBType.Oracle) {
        if (!isConcatFetch(thisDS, thisFieldName)) {
            return; // skip the field, as opposed to adding it in such a way that will produce duplicates
        }
        subSelect = new StringBuffer();
        subSelect.append(relatedDS.getDriver().sqlOutTransform(columnName, null, alias != null ? alias : tableName, null,
            incFrom.getThisField()));
    }

    if (subSelect == null) {
        //Now build the sub-select
        subSelect = new StringBuffer();
        subSelect.append("(SELECT ");
        subSelect.append(relatedDS.getDriver().sqlOutTransform(columnName, thisFieldName, 
            alias != null ? alias : tableName, summaryFunction, incFrom.getThisField()));
    
        SQLTableClause tableClause = null;
        // With ANSI joins the FROM starts at the relation's target DataSource and joins the rest.
        // Without them the table clause and WHERE carry the whole join. The relation alias is
        // appended only in the ANSI case.
        if(useAnsiJoins){
               tableClause= new SQLTableClause(request, DataTools.makeList(topIncFrom.getRelation().getToDataSource()), topIncFrom);
           } else{
               tableClause= new SQLTableClause(request,null, topIncFrom);
           }
                                
           // Each subselect for a fieldWithSummaryFunction always has a single table as its target
           // for the <select> clause.
           subSelect.append(" FROM ");
           subSelect.append(tableClause.getSQLString());
    
            if(useAnsiJoins) {
                String subAlias = topIncFrom.getRelation().getToAlias();
                if(subAlias!=null){
                    subSelect.append(" ");
                    subSelect.append(subAlias);
                }
    
                SQLAnsiJoinClause joinClause = new SQLAnsiJoinClause(request, this.dataSources, topIncFrom, this.qualifyColumnNames);
                subSelect.append(joinClause.getSQLString());
            }
    
            SQLJoinWhereClause whereClause = new SQLJoinWhereClause(request, this.dataSources, topIncFrom, this.qualifyColumnNames);
                subSelect.append(" WHERE " + whereClause.getSQLString() + ")");
    }

    if(sbSelect.length() > 0) {
        sbSelect.append(", ");
    }
    sbSelect.append(subSelect.toString());
    // The alias is escaped through the driver here. customSQLExpression and aggregationSubSelect
    // append the bare field name.
    sbSelect.append(" AS " + driver.escapeColumnName(thisFieldName));
}

public String getGroupByString() {
    return groupByString;
}

public String getGroupByWithAliasString() {
    return groupByWithAliasString;
}

public boolean isGroupBy() {
    return (groupByString != null);
}
/** defines if it is a join on two or more data sources
* @return boolean 
*/
public boolean isJoin(){
    return dataSources.size() > 1;
}

/**
 * Example: relatedTable "orders", relatedColumn "custId", localField "id", field "orderCount"
 * gives " (SELECT COUNT(*) FROM orders WHERE <id qualified by tableName> = <orders.custId>) AS
 * orderCount". The related table name is inserted as written.
 */
protected String aggregationSubSelect (SQLDriver driver, String columnName, String rsName, String tableName, DSField field)
     throws Exception
{
    // A relatedCount field is rendered as a sub-select of the form:
    // (SELECT COUNT(*) FROM relatedTable WHERE localField = relatedTable.relatedColumn) AS fieldName
    //
    // relatedCount fields have the following declarative attributes:
    String relatedTable = field.getProperty("relatedTable");
    String relatedColumn = field.getProperty("relatedColumn");
    String localField = field.getProperty("localField");
                
    // " (SELECT COUNT(*
    String subselect = " (SELECT ";
    subselect += "COUNT";
    subselect += "(";
    subselect += "*";

    // )  FROM
    subselect += ") FROM ";
    // related table
    subselect += field.getProperty("relatedTable");
                    
    // WHERE
    subselect += " WHERE ";

    // local column
    subselect += driver.sqlOutTransform(localField, localField, tableName, (String) null, null);
                    
    // = 
    subselect += " = ";
                    
    // related column
    subselect += driver.sqlOutTransform(relatedColumn, relatedColumn, relatedTable, (String) null, null);
                    
    subselect += ") AS ";
    subselect += field.getName();

    return subselect;
}

protected String customSQLExpression (SQLDriver driver, DSField field)
     throws Exception
{
    return this.customSQLExpression(driver, field, null, true);
}

protected String customSQLExpression (SQLDriver driver, DSField field, String functionName, boolean addAlias)
     throws Exception
{
    // customSelectExpression takes precedence over customSQLExpression.
    String expression = field.getProperty("customSelectExpression");
    if (expression == null) {
        expression = field.getProperty("customSQLExpression");
    }

    Map context = Velocity.getStandardContextMap(request);

    boolean searchForVelocityVariables =
        config.getBoolean("velocity.searchForVariables.enabled", true);
    // With variable search on (the default), Velocity runs only when the expression contains "$".
    // With it off, every expression is evaluated.
    if (!searchForVelocityVariables || expression.contains("$")) {
        expression = Velocity.evaluateWithSnippets(expression, context,
                                                   "customSelectExpression", request,
                                                   field.getBoolean("autoQuoteCustomExpressions", true),
                                                   false);
    }

    // The summary function wraps the evaluated expression before the alias is appended.
    if (functionName != null) {
        expression = driver.sqlOutTransformFunction(expression, functionName, field);
    }

    if (addAlias) {
        expression += " AS ";
        expression += field.getName();
    }

    return expression;
}

/**
 * Returns true only for a concat-fetch request.
 */
protected boolean isConcatFetch (DataSource ds, String fieldName) {
    if (request.isConcatFetchRequest()) return true;
    if (request.shouldStreamResults()) {
        log.warn("Field '" + ds.getName() + "." + fieldName + "' is configured to use 'CONCAT'" +
                 " summaryFunction and  DSRequest.streamResults is enabled. Both these features are not allowed in " +
                 "same request. Field will be skipped.");
        return false;
    }
    // Side effect: a skipped CONCAT field is remembered, and getSQLString later hands the list to
    // the request. A streaming request gets a warning instead and the field is not recorded.
    if (summaryFunctionFields == null) summaryFunctionFields = new ArrayList<String>();
    summaryFunctionFields.add(fieldName);
    return false;
}

protected Map orderRemapTableByOutputs (List outputs) {
    // The map is rebuilt in outputs order, and the old map's entries not listed in outputs are
    // dropped.
    LinkedHashMap<String, String> work = new LinkedHashMap<String, String>();
    for (int i = 0; i < outputs.size(); i++) {
        work.put((String)outputs.get(i), (String)remapTable.get(outputs.get(i)));
    }
    this.remapTable = work;
    return work;
}


}
