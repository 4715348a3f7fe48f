package com.belvenix.xml.services.SmartClientOperations;

/**
 * The SOAP service of the data source operations, as its locator finds the port.
 */
public interface SmartClientOperations extends javax.xml.rpc.Service {
    public java.lang.String getSmartClientOperationsAddress();
    public SmartClientOperationsPort getSmartClientOperations() throws javax.xml.rpc.ServiceException;
    /**
     * Returns a port for the endpoint given as portAddress; the no-argument form takes no address.
     */
    public SmartClientOperationsPort getSmartClientOperations(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
