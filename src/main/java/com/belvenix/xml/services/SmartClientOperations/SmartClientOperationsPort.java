package com.belvenix.xml.services.SmartClientOperations;

/**
 * The SOAP port of the data source operations: each takes a DSRequest (XMLRequest) and answers a
 * DSResponse (XMLResponse).
 */
public interface SmartClientOperationsPort extends java.rmi.Remote {
    /**
     * Only these four are declared here; executeTransaction is reachable only through the
     * implementing classes, not this type.
     */
    public XMLResponse fetch(XMLRequest fetchRequest) throws java.rmi.RemoteException;
    public XMLResponse add(XMLRequest addRequest) throws java.rmi.RemoteException;
    public XMLResponse remove(XMLRequest removeRequest) throws java.rmi.RemoteException;
    public XMLResponse update(XMLRequest updateRequest) throws java.rmi.RemoteException;
}
