/*
 * Calls the running server's SOAP operations through the generated Axis stub, and fetches the WSDL
 * over plain HTTP. connect runs once: it points the locator at the test server before the stub is
 * made, and every test shares that stub. The request helper builds an XMLRequest whose any-content
 * is a values element with one child per name and value pair. data reads a response's first
 * any-element back as XML text. Status comes back as StatusCode constants and row counts as Long
 * values.
 */
package com.belvenix.xml.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.embedded_tomcat.TestServer;
import com.belvenix.xml.services.SmartClientOperations.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.message.MessageElement;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// the SOAP service of the running program, through the project's own client (the locator's stub)
public class SmartClientOperationsTest {

    /**
     * Set once in connect and shared by all tests.
     */
    private static SmartClientOperationsBindingStub port;

    @BeforeClass
    public static void connect() throws Exception {
        SmartClientOperationsLocator locator = new SmartClientOperationsLocator();
        // TestServer.url maps the locator's address onto the test server. It is set before
        // getSmartClientOperations, so the stub is built with it.
        locator.setSmartClientOperationsEndpointAddress(TestServer.url(locator.getSmartClientOperationsAddress()));
        port = (SmartClientOperationsBindingStub)locator.getSmartClientOperations();
    }

    // a request of the data source and operation, with its values or criteria as name, value pairs
    private static XMLRequest request(String dataSource, String operationType, String... fields) throws Exception {
        XMLRequest request = new XMLRequest();
        request.setDataSource(dataSource);
        request.setOperationType(operationType);
        // The empty DOM document serves only to create the elements.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element values = document.createElement("values");
        // fields is read in pairs, so an odd count would throw ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < fields.length; i += 2) {
            Element field = document.createElement(fields[i]);
            field.setTextContent(fields[i + 1]);
            values.appendChild(field);
        }
        request.set_any(new MessageElement[] {new MessageElement(values)});
        return request;
    }

    // the response's data as XML text
    private static String data(XMLResponse response) throws Exception {
        // Only the first any-element is read, and a response with no any-content throws here.
        return response.get_any()[0].getAsString();
    }

    @Test
    public void wsdlDescribesTheOperations() throws Exception {
        // The WSDL is read as text over plain HTTP, not through the stub.
        String wsdl = new TestServer().request("/isomorphic/services/1.0/SmartClientOperations?wsdl", null).body;
        for (String operation : new String[] {"fetch", "add", "remove", "update", "executeTransaction"}) {
            assertTrue(operation, wsdl.contains("<wsdl:operation name=\"" + operation + "\""));
        }
        assertTrue(wsdl.contains("<complexType name=\"DSRequest\">"));
    }

    @Test
    public void fetchWithCriteria() throws Exception {
        // The values element serves as criteria, and three categories have parentID root.
        XMLResponse response = port.fetch(request("supplyCategory", "fetch", "parentID", "root"));
        assertEquals(StatusCode.STATUS_SUCCESS, response.getStatus());
        assertEquals(Long.valueOf(3), response.getTotalRows());
        assertTrue(data(response).contains("<elem xsi:type=\"xsd:Object\"><categoryName xsi:type=\"xsd:string\">Filing</categoryName>"));
    }

    @Test
    public void addUpdateRemove() throws Exception {
        XMLResponse added = port.add(request("supplyCategory", "add", "categoryName", "Binders", "parentID", "root"));
        assertEquals(StatusCode.STATUS_SUCCESS, added.getStatus());
        assertTrue(data(added).contains("<categoryName xsi:type=\"xsd:string\">Binders</categoryName>"));
        // The record is found by categoryName and its parentID is changed.
        XMLResponse updated = port.update(request("supplyCategory", "update", "categoryName", "Binders", "parentID", "Filing"));
        assertTrue(data(updated).contains("<parentID xsi:type=\"xsd:string\">Filing</parentID>"));
        assertEquals(StatusCode.STATUS_SUCCESS, port.remove(request("supplyCategory", "remove", "categoryName", "Binders")).getStatus());
        // After the remove, a fetch by name counts zero rows.
        assertEquals(Long.valueOf(0), port.fetch(request("supplyCategory", "fetch", "categoryName", "Binders")).getTotalRows());
    }

    // paging and sort pass from the SOAP request to the DSRequest, and the rows back
    @Test
    public void pagingAndSort() throws Exception {
        XMLRequest request = request("supplyItem", "fetch");
        request.setStartRow(1L);
        request.setEndRow(3L);
        request.setSortBy("-itemName");
        XMLResponse response = port.fetch(request);
        assertEquals(Long.valueOf(1), response.getStartRow());
        assertEquals(Long.valueOf(3), response.getEndRow());
        // Rows 1 and 2 fall in the range, endRow being exclusive, and splitting yields one more
        // piece than there are elem tags.
        assertEquals(2, data(response).split("<elem ").length - 1);
        // totalRows counts the whole table, not just the page.
        assertTrue(response.getTotalRows() > 3);
    }

    @Test
    public void transactionAnsweredInOrder() throws Exception {
        TransactionRequest transaction = new TransactionRequest();
        transaction.setTransactionNum(7L);
        transaction.setOperations(new XMLRequest[] {
            request("supplyCategory", "add", "categoryName", "Easels", "parentID", "root"),
            request("supplyCategory", "fetch", "categoryName", "Easels"),
            request("supplyCategory", "remove", "categoryName", "Easels")});
        TransactionResponse response = port.executeTransaction(transaction);
        // The transactionNum set above is echoed back.
        assertEquals(Long.valueOf(7), response.getTransactionNum());
        XMLResponse[] responses = response.getOperations();
        assertEquals(3, responses.length);
        for (XMLResponse each : responses) assertEquals(StatusCode.STATUS_SUCCESS, each.getStatus());
        // The fetch sees the add made earlier in the same transaction.
        assertEquals(Long.valueOf(1), responses[1].getTotalRows());
    }

    @Test
    public void unknownDataSourceOrOperationFails() throws Exception {
        XMLResponse noDataSource = port.fetch(request("nowhere", "fetch"));
        assertEquals(StatusCode.STATUS_FAILURE, noDataSource.getStatus());
        assertTrue(data(noDataSource).contains("No data source for operation"));
        TransactionRequest transaction = new TransactionRequest();
        // This transaction has no transactionNum, and an unknown operation type inside it still
        // fails.
        transaction.setOperations(new XMLRequest[] {request("supplyCategory", "transmogrify")});
        assertEquals(StatusCode.STATUS_FAILURE, port.executeTransaction(transaction).getOperations()[0].getStatus());
    }
}
