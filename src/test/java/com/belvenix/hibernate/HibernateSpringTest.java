/*
 * Runs data source operations through IDACall against Hibernate-backed and Spring-backed data
 * sources and checks the responses. It also covers builtin RPCs that describe tables and mappings,
 * a JSP tag that writes a table as a data source, and a Spring controller whose model is written
 * as an RPC response. Each operation is built with TestServer.op, and several are posted in one
 * transaction. The response list comes back in the order of the operations, so the tests index it
 * by position. Tests that add rows remove them again, because the other tests expect exact lists
 * of the seeded supply rows.
 */
package com.belvenix.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belvenix.embedded_tomcat.TestServer.op;

import com.belvenix.embedded_tomcat.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

// HibernateDataSource (a mapped entity, a bound one), the Spring lookups and SmartClientRPCView
public class HibernateSpringTest {

    /**
     * One client per test instance; its session cookie is reused across that test's requests.
     */
    private final TestServer client = new TestServer();

    /**
     * Collects the given field from each row of a response's data list, in row order. data must be
     * a list, as a fetch returns; for example, a fetch of two rows gives a list of two values.
     */
    private static List names(Map response, String field) {
        return ((List<Map>)response.get("data")).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    // supplyItemHB.ds.xml: the entity SupplyItem of supplyItem.hbm.xml
    @Test
    public void mappedEntityOperations() throws Exception {
        // Each add returns the saved record with its generated itemID, which the next transaction
        // needs for its criteria.
        List<Map> responses = client.transaction("["
            + op("supplyItemHB", "add", "values:{itemName:'Desk Lamp', category:'Filing', unitCost:30.5}") + ","
            + op("supplyItemHB", "add", "values:{itemName:'Desk Pad', category:'Filing', unitCost:12}") + "]");
        Object lampID = ((Map)responses.get(0).get("data")).get("itemID");
        Object padID = ((Map)responses.get(1).get("data")).get("itemID");
        // The four operations run in order, so the fetch at index 1 sees the updated lamp and the
        // pad not yet removed, and the fetch at index 3 sees the pad gone.
        responses = client.transaction("["
            + op("supplyItemHB", "update", "criteria:{itemID:" + lampID + "}, values:{itemID:" + lampID + ", unitCost:28}") + ","
            + op("supplyItemHB", "fetch", "criteria:{category:'Filing'}, sortBy:['-itemName']") + ","
            + op("supplyItemHB", "remove", "criteria:{itemID:" + padID + "}") + ","
            + op("supplyItemHB", "fetch", "criteria:{category:'Filing'}") + "]");
        // (unsorted: in the table's order)
        for (Map response : responses) assertEquals(0L, response.get("status"));
        // The value is read through Number, so the check does not depend on which numeric type
        // comes back.
        assertEquals(28.0, ((Number)((Map)responses.get(0).get("data")).get("unitCost")).doubleValue(), 0);
        // '-itemName' sorts descending: S, L, then "Desk Pad" before "Desk Lamp" because P comes
        // after L.
        assertEquals(List.of("Suspension File", "Lever Arch File", "Desk Pad", "Desk Lamp"), names(responses.get(1), "itemName"));
        assertEquals(List.of("Lever Arch File", "Suspension File", "Desk Lamp"), names(responses.get(3), "itemName"));
        // Removes the lamp so the table again holds only the seeded items for the other tests.
        client.transaction("[" + op("supplyItemHB", "remove", "criteria:{itemID:" + lampID + "}") + "]");
    }

    // supplyCategoryHB.ds.xml: bound from its own fields through hibernateTranslator.xsl
    @Test
    public void boundEntityOperations() throws Exception {
        // Lamps is added under root, then moved under Filing. It is found by parentID and then
        // removed, so the last fetch sees only the seeded categories.
        List<Map> responses = client.transaction("["
            + op("supplyCategoryHB", "add", "values:{categoryName:'Lamps', parentID:'root'}") + ","
            + op("supplyCategoryHB", "update", "criteria:{categoryName:'Lamps'}, values:{categoryName:'Lamps', parentID:'Filing'}") + ","
            + op("supplyCategoryHB", "fetch", "criteria:{parentID:'Filing'}") + ","
            + op("supplyCategoryHB", "remove", "criteria:{categoryName:'Lamps'}") + ","
            + op("supplyCategoryHB", "fetch", "criteria:{}, sortBy:['-categoryName']") + "]");
        for (Map response : responses) assertEquals(0L, response.get("status"));
        assertEquals(List.of("Lamps"), names(responses.get(2), "categoryName"));
        // Descending by categoryName: Pens, then Office Paper Products, then Filing.
        assertEquals(List.of("Pens", "Office Paper Products", "Filing"), names(responses.get(4), "categoryName"));
    }

    /**
     * Builds an AdvancedCriteria with a single clause under "and". value is inserted as JS text as
     * given, so a string must carry its own quotes, as in "'cheap'".
     */
    private static String advanced(String fieldName, String operator, String value) {
        return "criteria:{_constructor:'AdvancedCriteria', operator:'and', criteria:[{fieldName:'" + fieldName
               + "', operator:'" + operator + "', value:" + value + "}]}";
    }

    // the criteria HibernateDataSource builds: a list of values, substring matching, advanced criteria
    // (whole numbers on integer and float fields, a value of the wrong type), a page
    @Test
    public void criteria() throws Exception {
        // Seven fetches in one transaction; the asserts below read responses 0 to 6 in this order.
        List<Map> responses = client.transaction("["
            + op("supplyItemHB", "fetch", "criteria:{category:['Pens', 'Office Paper Products']}, sortBy:['itemID']") + ","
            + op("supplyItemHB", "fetch", "criteria:{itemName:'Pen'}, operationConfig:{textMatchStyle:'substring'}, sortBy:['itemID']") + ","
            + op("supplyItemHB", "fetch", "criteria:{_constructor:'AdvancedCriteria', operator:'and', criteria:["
                 + "{fieldName:'unitCost', operator:'greaterThan', value:1.1}, {fieldName:'itemName', operator:'iContains', value:'PEN'}]}") + ","
            + op("supplyItemHB", "fetch", advanced("itemID", "greaterOrEqual", "6")) + ","
            + op("supplyItemHB", "fetch", advanced("unitCost", "greaterThan", "3")) + ","
            + op("supplyItemHB", "fetch", advanced("unitCost", "greaterThan", "'cheap'")) + ","
            + op("supplyItemHB", "fetch", "criteria:{}, startRow:0, endRow:2") + "]");
        // Ids are converted through Number so they compare as Long values whatever numeric type
        // the response gives.
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), names(responses.get(0), "itemID").stream().map(id -> ((Number)id).longValue()).collect(Collectors.toList()));
        // With the substring textMatchStyle, 'Pen' matches three names, listed in itemID order.
        assertEquals(List.of("Ballpoint Pen Blue", "Ballpoint Pen Red", "Gel Pen Black"), names(responses.get(1), "itemName"));
        // Both clauses must hold: a cost above 1.1, and 'PEN' in the name ignoring case. Only one
        // row meets both.
        assertEquals(List.of("Gel Pen Black"), names(responses.get(2), "itemName"));
        assertEquals(List.of("Lever Arch File", "Suspension File"), names(responses.get(3), "itemName"));
        // The whole number 3 on the float field unitCost is still compared numerically.
        assertEquals(List.of("Copy Paper A4", "Copy Paper A3", "Lever Arch File"), names(responses.get(4), "itemName"));
        // A string value for the float field yields an empty data list.
        assertEquals(List.of(), names(responses.get(5), "itemName"));
        // Rows 0 to 2 give two rows, while totalRows still counts all 7 rows matching the empty
        // criteria.
        assertEquals(List.of("Copy Paper A4", "Copy Paper A3"), names(responses.get(6), "itemName"));
        assertEquals(7L, responses.get(6).get("totalRows"));
    }

    @Test
    public void hibernateErrorIsAFailure() throws Exception {
        // The Hibernate failure comes back as status -1 with its message as the data.
        Map failure = client.transaction("[" + op("unknownEntity", "fetch", "criteria:{}") + "]").get(0);
        assertEquals(-1L, failure.get("status"));
        assertEquals("could not execute query", failure.get("data"));
    }

    @Test
    public void builtinRPCsOverHibernate() throws Exception {
        // Four builtin DMI calls rather than data source operations. The two getTables calls
        // differ only in their last list argument, 'category' against 'users', and the asserts
        // show how that changes the tables returned.
        List<Map> responses = client.transaction("["
            + "{is_ISC_RPC_DMI:true, appID:'isc_builtin', className:'builtin', methodName:'getDataSourceJSONFromTable', arguments:['supplyCategory', 'hibernate', null, 'categoriesHB']},"
            + "{is_ISC_RPC_DMI:true, appID:'isc_builtin', className:'builtin', methodName:'getTables', arguments:['hibernate', null, true, false, null, 'PUBLIC', ['supply'], ['category']]},"
            + "{is_ISC_RPC_DMI:true, appID:'isc_builtin', className:'builtin', methodName:'getDataSourceJSONFromHibernateMapping', arguments:['com.belvenix.examples.hibernate.SupplyCategory', 'categoryBeans']},"
            + "{is_ISC_RPC_DMI:true, appID:'isc_builtin', className:'builtin', methodName:'getTables', arguments:['hibernate', null, true, false, null, 'PUBLIC', ['supply'], ['users']]}]");
        // data is the generated definition as JS text, so it is checked by substring; the message
        // argument shows the whole text if the check fails.
        String json = (String)responses.get(0).get("data");
        assertTrue(json, json.startsWith("{ID:\"categoriesHB\"") && json.contains("serverType:\"hibernate\""));
        assertEquals(List.of("SUPPLYITEM"), names(responses.get(1), "TABLE_NAME"));
        String mapped = (String)responses.get(2).get("data");
        assertTrue(mapped, mapped.contains("ID:\"categoryBeans\"") && mapped.contains("name:\"parentID\""));
        // USERS, matched by no include, is left out once
        assertEquals(List.of("SUPPLYCATEGORY", "SUPPLYITEM"), names(responses.get(3), "TABLE_NAME"));
    }

    @Test
    public void loadDSFromDBTagWritesATableAsADataSource() throws Exception {
        File page = new File("webRoot/tableDataSource.jsp");
        // The page is written into webRoot so the JSP is compiled on request; finally deletes it
        // even when the assert fails.
        Files.write(page.toPath(), ("<%@ taglib uri=\"/WEB-INF/belvenix.tld\" prefix=\"isomorphic\" %>"
                                    + "<isomorphic:loadDSFromDB tableName=\"supplyCategory\" ID=\"categoriesFromDB\"/>").getBytes());
        try {
            String js = client.request("/tableDataSource.jsp", null).body;
            // The field name comes back in upper case, as the table reports its column.
            assertTrue(js, js.contains("ID:\"categoriesFromDB\"") && js.contains("name:\"CATEGORYNAME\""));
        } finally {
            page.delete();
        }
    }

    // supplyItemSpring.ds.xml: ServerDynCritTestDMI as the Spring bean supplyItemDMI
    @Test
    public void springBeanDMI() throws Exception {
        // The second operation's failure text names the bean 'nowhere'.
        List<Map> responses = client.transaction("["
            + op("supplyItemSpring", "fetch", "criteria:{itemID:3, relationalRef:'supplyCategory.parentID'}") + ","
            + op("unknownBean", "fetch", "criteria:{}") + "]");
        Map record = ((List<Map>)responses.get(0).get("data")).get(0);
        // _relatedFieldValue carries the parentID reached through relationalRef for item 3.
        assertEquals("root", record.get("_relatedFieldValue"));
        assertEquals(-1L, responses.get(1).get("status"));
        assertEquals("No bean named 'nowhere' available", responses.get(1).get("data"));
    }

    @Test
    public void controllerModelThroughSmartClientRPCView() throws Exception {
        // Posts the same form-encoded transaction to a Spring .do path instead of IDACall.
        String body = client.request("/spring/categories.do?isc_rpc=1&isc_xhr=1&isc_v=1.0-SNAPSHOT", "_transaction="
            + java.net.URLEncoder.encode("{transactionNum:1, operations:[" + op("supplyCategory", "fetch", "criteria:{}") + "]}", "UTF-8")).body;
        // The controller's model rows appear as the data of an RPC response envelope, written as
        // JS with unquoted keys.
        assertTrue(body, body.startsWith("//isc_RPCResponseStart-->[{data:[{categoryName:\"Filing\",parentID:\"root\"},"));
        assertTrue(body.endsWith("status:0}]//isc_RPCResponseEnd"));
    }
}
