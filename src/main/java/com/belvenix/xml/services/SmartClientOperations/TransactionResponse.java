/*
 * A bean that Axis writes and reads as the TransactionResponse XML type. It holds an optional
 * transaction number and an array of XMLResponse operations. The static TypeDesc gives the bean
 * serializer each field's XML name and type, so renaming a field without changing the strings in
 * the static block would break the mapping.
 */
package com.belvenix.xml.services.SmartClientOperations;

/**
 * The DSResponses of a transaction, in the order of its requests.
 */
public class TransactionResponse implements java.io.Serializable {
    private java.lang.Long transactionNum;
    private XMLResponse[] operations;

    public TransactionResponse() {
    }

    public java.lang.Long getTransactionNum() {
        return transactionNum;
    }

    public void setTransactionNum(java.lang.Long transactionNum) {
        this.transactionNum = transactionNum;
    }

    public XMLResponse[] getOperations() {
        return operations;
    }

    public void setOperations(XMLResponse[] operations) {
        this.operations = operations;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(TransactionResponse.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "TransactionResponse"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("transactionNum");
        elemField.setXmlName(new javax.xml.namespace.QName("", "transactionNum"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        // The number may be absent or nil, in which case the Long field stays null.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("operations");
        elemField.setXmlName(new javax.xml.namespace.QName("", "operations"));
        elemField.setXmlType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSResponse"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        // The operations element repeats without bound, one per response. Each occurrence has the
        // DSResponse type, which the stub maps to XMLResponse.
        elemField.setMaxOccursUnbounded(true);
        typeDesc.addFieldDesc(elemField);
    }

    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
