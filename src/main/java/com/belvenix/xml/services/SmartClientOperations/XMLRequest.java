/*
 * A bean that Axis writes and reads as the DSRequest XML type. It has seven simple fields
 * described in the static TypeDesc, plus _any. Through the AnyContentType interface, Axis hands
 * its own elements to _any, and those elements carry the values or criteria. Every declared field
 * is optional and nillable, so a request needs only the fields that matter to it. The stub
 * registers this class against the DSRequest QName with the bean factories, and the getters,
 * setters and the metadata in the static block must agree.
 */
package com.belvenix.xml.services.SmartClientOperations;

/**
 * A DSRequest as the SOAP operations take it: the data source, the operation and its paging, sort and text matching; its values or criteria are the elements it carries (_any).
 */
public class XMLRequest implements java.io.Serializable, org.apache.axis.encoding.AnyContentType {
    private java.lang.String dataSource;
    private java.lang.String operationType;
    private java.lang.String operationId;
    /**
     * startRow and endRow are Long rather than long, so a missing element leaves null instead of
     * zero.
     */
    private java.lang.Long startRow;
    private java.lang.Long endRow;
    private java.lang.String sortBy;
    private java.lang.String textMatchStyle;
    /**
     * _any has no ElementDesc. The AnyContentType accessors below are how Axis stores and fetches
     * these free-form elements, separately from the described fields.
     */
    private org.apache.axis.message.MessageElement [] _any;

    public XMLRequest() {
    }

    public java.lang.String getDataSource() {
        return dataSource;
    }

    public void setDataSource(java.lang.String dataSource) {
        this.dataSource = dataSource;
    }

    public java.lang.String getOperationType() {
        return operationType;
    }

    public void setOperationType(java.lang.String operationType) {
        this.operationType = operationType;
    }

    public java.lang.String getOperationId() {
        return operationId;
    }

    public void setOperationId(java.lang.String operationId) {
        this.operationId = operationId;
    }

    public java.lang.Long getStartRow() {
        return startRow;
    }

    public void setStartRow(java.lang.Long startRow) {
        this.startRow = startRow;
    }

    public java.lang.Long getEndRow() {
        return endRow;
    }

    public void setEndRow(java.lang.Long endRow) {
        this.endRow = endRow;
    }

    public java.lang.String getSortBy() {
        return sortBy;
    }

    public void setSortBy(java.lang.String sortBy) {
        this.sortBy = sortBy;
    }

    public java.lang.String getTextMatchStyle() {
        return textMatchStyle;
    }

    public void setTextMatchStyle(java.lang.String textMatchStyle) {
        this.textMatchStyle = textMatchStyle;
    }

    /**
     * get_any and set_any are the method names the AnyContentType interface declares, so they keep
     * their underscore names; renaming them would stop the class from implementing that interface.
     */
    public org.apache.axis.message.MessageElement [] get_any() {
        return _any;
    }

    public void set_any(org.apache.axis.message.MessageElement [] _any) {
        this._any = _any;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(XMLRequest.class, true);

    static {
        // This XML type name must match the DS_REQUEST QName that the stub registers for this
        // class.
        typeDesc.setXmlType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSRequest"));
        org.apache.axis.description.ElementDesc elemField;
        // Each ElementDesc ties a Java property to an unqualified XML element and an XML Schema
        // type; minOccurs 0 and nillable make the element optional.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("dataSource");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dataSource"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("operationType");
        elemField.setXmlName(new javax.xml.namespace.QName("", "operationType"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("operationId");
        elemField.setXmlName(new javax.xml.namespace.QName("", "operationId"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("startRow");
        elemField.setXmlName(new javax.xml.namespace.QName("", "startRow"));
        // The xsd long type is read into a Long; for example, an element containing 25 sets
        // startRow to 25, and an absent element leaves it null.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("endRow");
        elemField.setXmlName(new javax.xml.namespace.QName("", "endRow"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("sortBy");
        elemField.setXmlName(new javax.xml.namespace.QName("", "sortBy"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("textMatchStyle");
        elemField.setXmlName(new javax.xml.namespace.QName("", "textMatchStyle"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * The Axis bean serializer and deserializer look up this static method to find the field
     * metadata above.
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
