/*
 * Sends each data source operation to the service endpoint as an Axis SOAP RPC. fetch, add, remove
 * and update all go through invoke, which gets a Call from createCall, declares one DSRequest
 * input and a DSResponse return, then invokes with the request. executeTransaction does the same
 * with a TransactionRequest in and a TransactionResponse out. A new Call is built for every
 * operation, so no call state carries from one to the next; only the service and endpoint set by
 * the constructor are shared.
 */
package com.belvenix.xml.services.SmartClientOperations;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

/**
 * Client-side Axis stub: calls the operations of the SmartClientOperations service at its endpoint,
 * each an RPC of one DSRequest (or a transaction of several) answered by a DSResponse.
 */
public class SmartClientOperationsBindingStub extends org.apache.axis.client.Stub implements SmartClientOperationsPort {

    /**
     * This namespace is used for the operation names, the SOAP action and the registered XML type
     * names; it must match the XML types declared in the beans' static type metadata.
     */
    private static final String NS = "urn:operations.smartclient.com";
    private static final QName DS_REQUEST = new QName(NS, "DSRequest");
    private static final QName DS_RESPONSE = new QName(NS, "DSResponse");
    private static final QName TRANSACTION_REQUEST = new QName(NS, "TransactionRequest");
    private static final QName TRANSACTION_RESPONSE = new QName(NS, "TransactionResponse");

    public SmartClientOperationsBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        // When no service is given, a plain Axis client Service is created, so createCall always
        // has one to get Calls from.
        super.service = service != null ? service : new org.apache.axis.client.Service();
        super.cachedEndpoint = endpointURL;
    }

    // a call of the named operation with the service's types registered
    private org.apache.axis.client.Call createCall(String operation) throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call call = (org.apache.axis.client.Call)service.createCall();
            call.setTargetEndpointAddress(cachedEndpoint);
            if (super.cachedPortName != null) call.setPortName(super.cachedPortName);
            call.setUseSOAPAction(true);
            // For example, the fetch operation gets the SOAP action
            // urn:operations.smartclient.com#fetch.
            call.setSOAPActionURI(NS + "#" + operation);
            call.setOperationName(new QName(NS, operation));
            Class beanSer = org.apache.axis.encoding.ser.BeanSerializerFactory.class;
            Class beanDeser = org.apache.axis.encoding.ser.BeanDeserializerFactory.class;
            // The bean factories convert each class to and from its XML type using its accessors
            // and getTypeDesc metadata; without these registrations Axis could not write the
            // arguments or read the answer.
            call.registerTypeMapping(XMLRequest.class, DS_REQUEST, beanSer, beanDeser);
            call.registerTypeMapping(XMLResponse.class, DS_RESPONSE, beanSer, beanDeser);
            call.registerTypeMapping(TransactionRequest.class, TRANSACTION_REQUEST, beanSer, beanDeser);
            call.registerTypeMapping(TransactionResponse.class, TRANSACTION_RESPONSE, beanSer, beanDeser);
            // StatusCode is mapped with the enum factories rather than the bean ones, because it
            // is carried as a single enumerated value.
            call.registerTypeMapping(StatusCode.class, new QName(NS, "StatusCode"),
                                     org.apache.axis.encoding.ser.EnumSerializerFactory.class,
                                     org.apache.axis.encoding.ser.EnumDeserializerFactory.class);
            return call;
        } catch (javax.xml.rpc.ServiceException e) {
            // The ServiceException is wrapped in an AxisFault, which is a RemoteException, so it
            // fits the declared throws clause.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", e);
        }
    }

    private XMLResponse invoke(String operation, XMLRequest request) throws java.rmi.RemoteException {
        org.apache.axis.client.Call call = createCall(operation);
        // The parameter name comes from the operation: fetch sends an unqualified element named
        // fetchRequest, and add sends addRequest.
        call.addParameter(new QName("", operation + "Request"), DS_REQUEST, XMLRequest.class, ParameterMode.IN);
        call.setReturnType(DS_RESPONSE, XMLResponse.class);
        return (XMLResponse)call.invoke(new Object[] {request});
    }

    public XMLResponse fetch(XMLRequest fetchRequest) throws java.rmi.RemoteException {
        return invoke("fetch", fetchRequest);
    }

    public XMLResponse add(XMLRequest addRequest) throws java.rmi.RemoteException {
        return invoke("add", addRequest);
    }

    public XMLResponse remove(XMLRequest removeRequest) throws java.rmi.RemoteException {
        return invoke("remove", removeRequest);
    }

    public XMLResponse update(XMLRequest updateRequest) throws java.rmi.RemoteException {
        return invoke("update", updateRequest);
    }

    public TransactionResponse executeTransaction(TransactionRequest transaction) throws java.rmi.RemoteException {
        org.apache.axis.client.Call call = createCall("executeTransaction");
        call.addParameter(new QName("", "transaction"), TRANSACTION_REQUEST, TransactionRequest.class, ParameterMode.IN);
        call.setReturnType(TRANSACTION_RESPONSE, TransactionResponse.class);
        return (TransactionResponse)call.invoke(new Object[] {transaction});
    }
}
