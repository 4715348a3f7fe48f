/*
 * Client-side Axis service that hands out stubs for its single port. Each getter builds a new
 * SmartClientOperationsBindingStub bound to an endpoint URL and tagged with a port name. The
 * endpoint address and the WSDD service name are mutable instance fields, so changes made through
 * the setters affect stubs created afterwards but not stubs already handed out. Lookups by QName
 * send the one known local port name to the default getter and any other name to the lookup by
 * interface.
 */
package com.belvenix.xml.services.SmartClientOperations;

public class SmartClientOperationsLocator extends org.apache.axis.client.Service implements com.belvenix.xml.services.SmartClientOperations.SmartClientOperations {

    public SmartClientOperationsLocator() {
    }


    public SmartClientOperationsLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public SmartClientOperationsLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for SmartClientOperations
    private java.lang.String SmartClientOperations_address = "/isomorphic/services/1.0/SmartClientOperations";

    public java.lang.String getSmartClientOperationsAddress() {
        return SmartClientOperations_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String SmartClientOperationsWSDDServiceName = "SmartClientOperations";

    public java.lang.String getSmartClientOperationsWSDDServiceName() {
        return SmartClientOperationsWSDDServiceName;
    }

    public void setSmartClientOperationsWSDDServiceName(java.lang.String name) {
        SmartClientOperationsWSDDServiceName = name;
    }

    /**
     * Builds the endpoint URL from the stored address; a malformed address is wrapped in a
     * ServiceException.
     */
    public com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsPort getSmartClientOperations() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(SmartClientOperations_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getSmartClientOperations(endpoint);
    }

    /**
     * An AxisFault while building the stub returns null rather than an exception, so callers must
     * check the result.
     */
    public com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsPort getSmartClientOperations(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsBindingStub _stub = new com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsBindingStub(portAddress, this);
            _stub.setPortName(getSmartClientOperationsWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setSmartClientOperationsEndpointAddress(java.lang.String address) {
        SmartClientOperations_address = address;
    }


    /**
     * Created on the first getPorts call and reused after that.
     */
    private java.util.HashSet ports = null;

    /**
     * Accepts the port interface or any subtype of it. A failure while building the stub,
     * including a malformed address, is rethrown as a ServiceException. Any other interface falls
     * through to the "no stub" exception.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            if (com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsPort.class.isAssignableFrom(serviceEndpointInterface)) {
                com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsBindingStub _stub = new com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsBindingStub(new java.net.URL(SmartClientOperations_address), this);
                _stub.setPortName(getSmartClientOperationsWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part of the port name is compared, so its namespace is ignored. For other
        // names the stub is looked up by interface and then renamed to the given QName.
        if ("SmartClientOperations".equals(inputPortName)) {
            return getSmartClientOperations();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("urn:operations.smartclient.com", "SmartClientOperations");
    }

    public java.util.Iterator getPorts() {
        // The set always holds just the one service port QName.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("urn:operations.smartclient.com", "SmartClientOperations"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Only an exact match on the local name updates the address; any other name throws.
if ("SmartClientOperations".equals(portName)) {
            setSmartClientOperationsEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Delegates using the local part only, so a QName in any namespace works as long as its
        // local name is right.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
