/*
 * Server-side Axis skeleton for the operations port. A static block registers one OperationDesc
 * for each of fetch, add, remove and update, and each port method forwards its argument unchanged
 * to a delegate implementation. The descriptions live twice in shared static state: in a list of
 * all of them in registration order, and in a map from method name to a list of the descriptions
 * with that name. The two static getters expose that state for lookup by name or in full. The
 * no-argument constructor delegates to a new SmartClientOperationsBindingImpl, while the other
 * constructor accepts any port implementation.
 */
package com.belvenix.xml.services.SmartClientOperations;

public class SmartClientOperationsBindingSkeleton implements com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsPort, org.apache.axis.wsdl.Skeleton {
    /**
     * Target of every forwarded call; it is set once per skeleton by a constructor.
     */
    private com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsPort impl;
    /**
     * Hashtable keyed by operation name. Each value is an ArrayList, so one name could hold
     * several descriptions, though each name gets exactly one here.
     */
    private static java.util.Map _myOperations = new java.util.Hashtable();
    /**
     * Every registered description in registration order: fetch, add, remove, update.
     */
    private static java.util.Collection _myOperationsList = new java.util.ArrayList();

    /**
    * Returns List of OperationDesc objects with this name
    */
    public static java.util.List getOperationDescByName(java.lang.String methodName) {
        // Returns null for a name that was never registered.
        return (java.util.List)_myOperations.get(methodName);
    }

    /**
    * Returns Collection of OperationDescs
    */
    public static java.util.Collection getOperationDescs() {
        // Returns the static collection itself, not a copy, so changes made through it affect
        // every later caller.
        return _myOperationsList;
    }


    static {
        org.apache.axis.description.OperationDesc _oper;
        org.apache.axis.description.ParameterDesc [] _params;
        // Each operation takes one IN parameter named after the operation plus "Request". Its XML
        // type is DSRequest, bound to XMLRequest, and the two false flags keep it in the body
        // rather than a header.
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("urn:operations.smartclient.com", "fetchRequest"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSRequest"), com.belvenix.xml.services.SmartClientOperations.XMLRequest.class, false, false), 
        };
        // The return element is the operation name plus "Response", typed DSResponse. The element
        // QName has an empty namespace, and the SOAP action is the service namespace followed by
        // "#" and the operation name.
        _oper = new org.apache.axis.description.OperationDesc("fetch", _params, new javax.xml.namespace.QName("urn:operations.smartclient.com", "fetchResponse"));
        _oper.setReturnType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSResponse"));
        _oper.setElementQName(new javax.xml.namespace.QName("", "fetch"));
        _oper.setSoapAction("urn:operations.smartclient.com#fetch");
        _myOperationsList.add(_oper);
        // The per-name list is created on first use, so a later registration under the same name
        // would append to it instead of replacing it.
        if (_myOperations.get("fetch") == null) {
            _myOperations.put("fetch", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("fetch")).add(_oper);
        // The add, remove and update blocks repeat the fetch pattern exactly, differing only in
        // the names they use.
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("urn:operations.smartclient.com", "addRequest"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSRequest"), com.belvenix.xml.services.SmartClientOperations.XMLRequest.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("add", _params, new javax.xml.namespace.QName("urn:operations.smartclient.com", "addResponse"));
        _oper.setReturnType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSResponse"));
        _oper.setElementQName(new javax.xml.namespace.QName("", "add"));
        _oper.setSoapAction("urn:operations.smartclient.com#add");
        _myOperationsList.add(_oper);
        if (_myOperations.get("add") == null) {
            _myOperations.put("add", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("add")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("urn:operations.smartclient.com", "removeRequest"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSRequest"), com.belvenix.xml.services.SmartClientOperations.XMLRequest.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("remove", _params, new javax.xml.namespace.QName("urn:operations.smartclient.com", "removeResponse"));
        _oper.setReturnType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSResponse"));
        _oper.setElementQName(new javax.xml.namespace.QName("", "remove"));
        _oper.setSoapAction("urn:operations.smartclient.com#remove");
        _myOperationsList.add(_oper);
        if (_myOperations.get("remove") == null) {
            _myOperations.put("remove", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("remove")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("urn:operations.smartclient.com", "updateRequest"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSRequest"), com.belvenix.xml.services.SmartClientOperations.XMLRequest.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("update", _params, new javax.xml.namespace.QName("urn:operations.smartclient.com", "updateResponse"));
        _oper.setReturnType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSResponse"));
        _oper.setElementQName(new javax.xml.namespace.QName("", "update"));
        _oper.setSoapAction("urn:operations.smartclient.com#update");
        _myOperationsList.add(_oper);
        if (_myOperations.get("update") == null) {
            _myOperations.put("update", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("update")).add(_oper);
    }

    public SmartClientOperationsBindingSkeleton() {
        // Each skeleton built this way gets its own new implementation instance.
        this.impl = new com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsBindingImpl();
    }

    public SmartClientOperationsBindingSkeleton(com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsPort impl) {
        // Lets any port implementation, such as a different delegate, receive the forwarded calls.
        this.impl = impl;
    }
    public com.belvenix.xml.services.SmartClientOperations.XMLResponse fetch(com.belvenix.xml.services.SmartClientOperations.XMLRequest fetchRequest) throws java.rmi.RemoteException
    {
        // Pure pass-through: the result and any RemoteException come straight from the delegate.
        com.belvenix.xml.services.SmartClientOperations.XMLResponse ret = impl.fetch(fetchRequest);
        return ret;
    }

    public com.belvenix.xml.services.SmartClientOperations.XMLResponse add(com.belvenix.xml.services.SmartClientOperations.XMLRequest addRequest) throws java.rmi.RemoteException
    {
        com.belvenix.xml.services.SmartClientOperations.XMLResponse ret = impl.add(addRequest);
        return ret;
    }

    public com.belvenix.xml.services.SmartClientOperations.XMLResponse remove(com.belvenix.xml.services.SmartClientOperations.XMLRequest removeRequest) throws java.rmi.RemoteException
    {
        com.belvenix.xml.services.SmartClientOperations.XMLResponse ret = impl.remove(removeRequest);
        return ret;
    }

    public com.belvenix.xml.services.SmartClientOperations.XMLResponse update(com.belvenix.xml.services.SmartClientOperations.XMLRequest updateRequest) throws java.rmi.RemoteException
    {
        com.belvenix.xml.services.SmartClientOperations.XMLResponse ret = impl.update(updateRequest);
        return ret;
    }

}
