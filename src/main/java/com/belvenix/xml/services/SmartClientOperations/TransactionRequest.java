/*
 * A bean that Axis writes and reads as the TransactionRequest XML type. It holds an optional
 * transaction number and an array of XMLRequest operations. The static TypeDesc gives the bean
 * serializer each field's XML name and type, so the Java field names and the strings in the static
 * block must stay in step.
 */
package com.belvenix.xml.services.SmartClientOperations;

/**
 * Several DSRequests run in order as one transaction.
 */
public class TransactionRequest implements java.io.Serializable {
    private java.lang.Long transactionNum;
    private XMLRequest[] operations;

    public TransactionRequest() {
    }

    public java.lang.Long getTransactionNum() {
        return transactionNum;
    }

    public void setTransactionNum(java.lang.Long transactionNum) {
        this.transactionNum = transactionNum;
    }

    public XMLRequest[] getOperations() {
        return operations;
    }

    public void setOperations(XMLRequest[] operations) {
        this.operations = operations;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(TransactionRequest.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "TransactionRequest"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("transactionNum");
        elemField.setXmlName(new javax.xml.namespace.QName("", "transactionNum"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // minOccurs 0 together with nillable lets the transaction number be left out or sent as
        // nil.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("operations");
        elemField.setXmlName(new javax.xml.namespace.QName("", "operations"));
        elemField.setXmlType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSRequest"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        // Unbounded maxOccurs makes the element repeatable, one per request. Each occurrence has
        // the DSRequest type, which the stub maps to XMLRequest.
        elemField.setMaxOccursUnbounded(true);
        typeDesc.addFieldDesc(elemField);
    }

    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
