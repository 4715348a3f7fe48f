/*
 * Drives supplyItem and related data sources over the shipped HSQLDB tables through IDACall. The
 * checks cover fetch options, advanced criteria, grouping with summary functions, add, update and
 * remove, builtin table-describing RPCs and the reporting of database errors. The fetch helper
 * wraps a single fetch in a transaction, fails the test unless its status is 0, and returns the
 * record list. values projects one field of each record so that results can be compared in order.
 * Several assertions rely on the shipped table holding seven items.
 */
package com.belvenix.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belvenix.embedded_tomcat.TestServer.op;

import com.belvenix.embedded_tomcat.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// supplyItem.ds.xml over the shipped HSQLDB tables, through IDACall
public class SQLDataSourceTest {

    private final TestServer client = new TestServer();


    /**
     * The payload is the text op puts after the operation type, such as criteria and sortBy. On a
     * failure, the response's data is printed as the assertion message.
     */
    private List<Map> fetch(String payload) throws Exception {
        Map response = client.transaction("[" + op("supplyItem", "fetch", payload) + "]").get(0);
        assertEquals(String.valueOf(response.get("data")), 0L, response.get("status"));
        return (List<Map>)response.get("data");
    }

    /**
     * Keeps record order and adds null for a record lacking the field, so the result can be
     * compared with Arrays.asList directly.
     */
    private static List<Object> values(List<Map> records, String field) {
        List<Object> values = new ArrayList<Object>();
        for (Map record : records) values.add(record.get(field));
        return values;
    }

    @Test
    public void fetchSortsPagesAndIncludesRelatedFields() throws Exception {
        // Sorts by unitCost descending first, so the dearest pen leads, and itemName orders
        // records of equal cost.
        List<Map> pens = fetch("criteria:{category:'Pens'}, sortBy:['-unitCost', 'itemName']");
        assertEquals(Arrays.asList("Gel Pen Black", "Ballpoint Pen Blue", "Ballpoint Pen Red"), values(pens, "itemName"));
        // categoryParent was not asked for in the criteria, yet it comes back filled as a related
        // field of the item's category.
        assertEquals("root", pens.get(0).get("categoryParent"));

        // startRow is inclusive and endRow exclusive: zero-based rows 2 and 3 are itemIDs 3 and 4,
        // and totalRows still counts all seven.
        Map page = client.transaction("[" + op("supplyItem", "fetch", "criteria:{}, sortBy:['itemID'], startRow:2, endRow:4") + "]").get(0);
        assertEquals(Arrays.asList(3L, 4L), values((List<Map>)page.get("data"), "itemID"));
        assertEquals(2L, page.get("startRow"));
        assertEquals(4L, page.get("endRow"));
        assertEquals(7L, page.get("totalRows"));

        // The lower-case 'paper' still finds both Copy Paper items, so substring matching ignores
        // case here, while exact matching finds none.
        assertEquals(Arrays.asList("Copy Paper A3", "Copy Paper A4"),
                     values(fetch("criteria:{itemName:'paper'}, textMatchStyle:'substring', sortBy:['itemName']"), "itemName"));
        assertTrue(fetch("criteria:{itemName:'paper'}, textMatchStyle:'exact'").isEmpty());
        assertEquals(2, fetch("criteria:{itemName:'Copy'}, textMatchStyle:'startsWith'").size());
        // A list value in simple criteria matches any of its entries.
        assertEquals(2, fetch("criteria:{itemName:['Lever Arch File', 'Suspension File']}").size());
        // outputs given as a comma-separated string
        Map pen = fetch("criteria:{SKU:'20001'}, outputs:'itemName,SKU'").get(0);
        assertEquals("Ballpoint Pen Blue", pen.get("itemName"));
        assertFalse(pen.containsKey("unitCost"));
    }

    @Test
    public void advancedCriteria() throws Exception {
        // Worked through, items costing over 1 that either lack a description or have PAPER in
        // their name, in any case, are itemIDs 1, 2 and 6.
        String criteria = "criteria:{_constructor:'AdvancedCriteria', operator:'and', criteria:["
            + "{fieldName:'unitCost', operator:'greaterThan', value:1},"
            + "{operator:'or', criteria:[{fieldName:'description', operator:'isNull'}, {fieldName:'itemName', operator:'iContains', value:'PAPER'}]}]}";
        assertEquals(Arrays.asList(1L, 2L, 6L), values(fetch(criteria + ", sortBy:['itemID']"), "itemID"));

        // not negates its inner criteria, so the cheap items outside Filing are 3 and 4.
        assertEquals(Arrays.asList(3L, 4L), values(fetch("criteria:{_constructor:'AdvancedCriteria', operator:'and', criteria:["
            + "{fieldName:'unitCost', operator:'lessOrEqual', value:0.8},"
            + "{operator:'not', criteria:[{fieldName:'category', operator:'equals', value:'Filing'}]}]}, sortBy:['itemID']"), "itemID"));

        // A value holding a single quote must still match as text, here item 5.
        assertEquals(Arrays.asList(5L), values(fetch("criteria:{_constructor:'AdvancedCriteria', operator:'and', criteria:["
            + "{fieldName:'description', operator:'contains', value:\"O'Neil\"}]}"), "itemID"));
        assertEquals(Arrays.asList(1L, 2L), values(fetch("criteria:{_constructor:'AdvancedCriteria', operator:'and', criteria:["
            + "{fieldName:'SKU', operator:'startsWith', value:'100'}, {fieldName:'categoryParent', operator:'equals', value:'root'}]}, sortBy:['itemID']"), "itemID"));
        // The id 99 in the set has no row and adds nothing.
        assertEquals(Arrays.asList(3L, 4L), values(fetch("criteria:{_constructor:'AdvancedCriteria', operator:'and', criteria:["
            + "{fieldName:'itemID', operator:'inSet', value:[3, 4, 99]}, {fieldName:'nextShipment', operator:'isNull'}]}, sortBy:['itemID']"), "itemID"));
        assertEquals(Arrays.asList(1L, 6L), values(fetch("criteria:{_constructor:'AdvancedCriteria', operator:'and', criteria:["
            + "{fieldName:'unitCost', operator:'betweenInclusive', start:3.1, end:5.5}]}, sortBy:['itemID']"), "itemID"));
    }

    @Test
    public void addUpdateRemove() throws Exception {
        // Values are sent as strings and come back typed by field, with inStock as a Boolean.
        List<Map> responses = client.transaction("[" + op("supplyItem", "add",
            "values:{itemName:\"Marker O'Brien\", category:'Pens', unitCost:'2.5', inStock:'true'}") + "]");
        Map added = (Map)responses.get(0).get("data");
        Object id = added.get("itemID");
        // The new id is a generated Long above the seven shipped rows.
        assertTrue(id instanceof Long && (Long)id > 7);
        assertEquals("root", added.get("categoryParent"));
        assertEquals(Boolean.TRUE, added.get("inStock"));

        assertEquals(Arrays.asList(id), values(fetch("criteria:{itemName:\"Marker O'Brien\"}"), "itemID"));

        // Update, remove and fetch run in order in one transaction, so the fetch already misses
        // the removed row.
        responses = client.transaction("[" + op("supplyItem", "update", "criteria:{itemID:" + id + "}, values:{itemID:" + id + ", unitCost:3}") + ","
                                       + op("supplyItem", "remove", "criteria:{itemID:" + id + "}") + ","
                                       + op("supplyItem", "fetch", "criteria:{itemID:" + id + "}") + "]");
        // The integer 3 comes back as the Double 3.0.
        assertEquals(3.0, ((Map)responses.get(0).get("data")).get("unitCost"));
        assertEquals(0L, responses.get(1).get("status"));
        assertTrue(((List)responses.get(2).get("data")).isEmpty());

        Map invalid = client.transaction("[" + op("supplyItem", "add", "values:{unitCost:'cheap'}") + "]").get(0);
        // A non-numeric unitCost fails validation with status -4, distinct from the -1 of the
        // database errors below.
        assertEquals(-4L, invalid.get("status"));
    }

    @Test
    public void summaryFunctionsWithGroupBy() throws Exception {
        // Rows are grouped by category. itemID:'count' counts rows per group and unitCost:'max'
        // takes the highest cost, each reported under the field's own name.
        List<Map> summary = fetch("criteria:{}, groupBy:['category'], summaryFunctions:{unitCost:'max', itemID:'count'}, sortBy:['category']");
        assertEquals(Arrays.asList("Filing", "Office Paper Products", "Pens"), values(summary, "category"));
        assertEquals(Arrays.asList(2L, 2L, 3L), values(summary, "itemID"));
        // For example, Pens has three items whose highest cost is 1.2.
        assertEquals(Arrays.asList(3.1, 9.25, 1.2), values(summary, "unitCost"));
    }

    // supplyItemRelated.ds.xml: ServerDynCritTestDMI adds the related category to each record
    @Test
    public void relatedRecordsThroughTheExampleDMI() throws Exception {
        // Only the first of the two responses is read: a fetch of item 3 with relationalRef.
        Map response = client.transaction("[{appID:'builtinApplication', operation:'supplyItemRelated_fetch', operationType:'fetch',"
            + " dataSource:'supplyItemRelated', criteria:{itemID:3, relationalRef:'supplyCategory.parentID'}},"
            + "{appID:'builtinApplication', operation:'rpcManagerRelated', operationConfig:{dataSource:'supplyItemRelated', operationType:'fetch'},"
            + " criteria:{itemID:6, relationalRef:'supplyCategory.parentID'}}]").get(0);
        Map record = (Map)((List)response.get("data")).get(0);
        // The item's category is looked up and its parentID is reported as _relatedFieldValue.
        assertEquals("root", record.get("_relatedFieldValue"));
        assertTrue(String.valueOf(record.get("_relatedRecord")).contains("categoryName:\"Pens\""));
    }

    @Test
    public void builtinRPCsDescribeTables() throws Exception {
        // Builtin DMIs are called by class and method name with positional arguments.
        List<Map> responses = client.transaction("["
            + "{is_ISC_RPC_DMI:true, appID:'isc_builtin', className:'builtin', methodName:'getTables', arguments:['sql', null, true, false, null, 'PUBLIC', ['supply'], ['category']]},"
            + "{is_ISC_RPC_DMI:true, appID:'isc_builtin', className:'builtin', methodName:'getFieldsFromTable', arguments:['supplyCategory', 'sql', null]},"
            + "{is_ISC_RPC_DMI:true, appID:'isc_builtin', className:'builtin', methodName:'getDataSourceJSONFromTable', arguments:['supplyCategory', 'sql', null, 'categories']},"
            + "{is_ISC_RPC_DMI:true, appID:'isc_builtin', className:'DataSourceTools', methodName:'getDataSourceConfigFromTable', arguments:['supplyItem', 'sql', null, null, false]}]");
        // Of the supply tables only SUPPLYITEM comes back, so the 'category' list keeps
        // SUPPLYCATEGORY out.
        assertEquals(Arrays.asList("SUPPLYITEM"), values((List<Map>)responses.get(0).get("data"), "TABLE_NAME"));
        List<Map> fields = (List<Map>)responses.get(1).get("data");
        // Column names come back upper-case, as HSQLDB stores unquoted identifiers.
        assertEquals(Arrays.asList("CATEGORYNAME", "PARENTID"), values(fields, "name"));
        assertEquals(Boolean.TRUE, fields.get(0).get("primaryKey"));
        assertTrue(String.valueOf(responses.get(2).get("data")).startsWith("{ID:\"categories\""));
        Map generated = (Map)responses.get(3).get("data");
        assertEquals("sequence", ((Map)((List)generated.get("fields")).get(0)).get("type"));
    }

    @Test
    public void databaseErrorsComeBackAsFailures() throws Exception {
        // badColumn and brokenDb fail in the database, and a remove with empty criteria fails too.
        List<Map> responses = client.transaction("[" + op("badColumn", "fetch", "criteria:{}") + ","
                                                 + op("brokenDb", "fetch", "criteria:{}") + ","
                                                 + op("supplyItem", "remove", "criteria:{}") + "]");
        for (Map response : responses) assertEquals(String.valueOf(response.get("data")), -1L, response.get("status"));
        // All seven rows remain, so the remove with empty criteria deleted nothing.
        assertEquals(7, fetch("criteria:{}").size());
    }
}
