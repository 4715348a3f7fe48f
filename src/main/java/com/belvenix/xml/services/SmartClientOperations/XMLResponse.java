/*
 * A bean that Axis writes and reads as the DSResponse XML type. Its simple fields are described in
 * the static TypeDesc: status, the row window, totalRows and invalidateCache. _any and _any2 hold
 * element content that has no description there. The stub registers this class against the
 * DSResponse QName with the bean factories, and it maps the StatusCode type of status separately
 * with the enum factories.
 */
package com.belvenix.xml.services.SmartClientOperations;

/**
 * A DSResponse as the SOAP operations answer it: the status, paging and cache flag; its data is the element it carries (_any), its validation errors the second (_any2).
 */
public class XMLResponse implements java.io.Serializable, org.apache.axis.encoding.AnyContentType {
    /**
     * This field is read through the StatusCode enum mapping, not as a bean, so its XML content
     * must be one of that enum's values.
     */
    private StatusCode status;
    private java.lang.Long startRow;
    private java.lang.Long endRow;
    /**
     * totalRows is a separate field from the startRow and endRow window, so a response can report
     * a count larger than the rows it carries.
     */
    private java.lang.Long totalRows;
    private java.lang.Boolean invalidateCache;
    private org.apache.axis.message.MessageElement [] _any;
    /**
     * _any2 has accessors but no ElementDesc, and AnyContentType covers only get_any and set_any.
     */
    private org.apache.axis.message.MessageElement [] _any2;

    public XMLResponse() {
    }

    public StatusCode getStatus() {
        return status;
    }

    public void setStatus(StatusCode status) {
        this.status = status;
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

    public java.lang.Long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(java.lang.Long totalRows) {
        this.totalRows = totalRows;
    }

    public java.lang.Boolean getInvalidateCache() {
        return invalidateCache;
    }

    public void setInvalidateCache(java.lang.Boolean invalidateCache) {
        this.invalidateCache = invalidateCache;
    }

    /**
     * get_any and set_any implement AnyContentType, which is why they keep these exact names.
     */
    public org.apache.axis.message.MessageElement [] get_any() {
        return _any;
    }

    public void set_any(org.apache.axis.message.MessageElement [] _any) {
        this._any = _any;
    }

    public org.apache.axis.message.MessageElement [] get_any2() {
        return _any2;
    }

    public void set_any2(org.apache.axis.message.MessageElement [] _any2) {
        this._any2 = _any2;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(XMLResponse.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "DSResponse"));
        org.apache.axis.description.ElementDesc elemField;
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("status");
        elemField.setXmlName(new javax.xml.namespace.QName("", "status"));
        // Unlike the other fields, status uses a type in the service namespace, matching the
        // StatusCode mapping the stub registers.
        elemField.setXmlType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "StatusCode"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("startRow");
        elemField.setXmlName(new javax.xml.namespace.QName("", "startRow"));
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
        elemField.setFieldName("totalRows");
        elemField.setXmlName(new javax.xml.namespace.QName("", "totalRows"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "long"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("invalidateCache");
        elemField.setXmlName(new javax.xml.namespace.QName("", "invalidateCache"));
        // The xsd boolean type is read into a Boolean, so an absent element leaves null, which is
        // distinct from false.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Axis looks up this static method to get the metadata built in the static block.
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
