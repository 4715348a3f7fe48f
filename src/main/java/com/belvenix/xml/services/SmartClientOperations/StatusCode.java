/*
 * Enumeration-style type for the three response status values. Each constant registers itself in a
 * static table under its string value, and fromValue looks values up there. Equality is identity,
 * which holds across serialization because readResolve swaps a deserialized copy for the
 * registered instance. The static serializer, deserializer and TypeDesc hooks let Axis map the
 * type to and from the StatusCode XML type.
 */
package com.belvenix.xml.services.SmartClientOperations;

public class StatusCode implements java.io.Serializable {
    private java.lang.String value;
    /**
     * Filled only by the constructor; a later instance with the same value replaces the earlier
     * entry.
     */
    private static java.util.HashMap table = new java.util.HashMap();

    // Constructor
    protected StatusCode(java.lang.String value) {
        this.value = value;
        table.put(this.value,this);
    };

    public static final java.lang.String _STATUS_SUCCESS = "STATUS_SUCCESS";
    public static final java.lang.String _STATUS_FAILURE = "STATUS_FAILURE";
    public static final java.lang.String _STATUS_VALIDATION_ERROR = "STATUS_VALIDATION_ERROR";
    /**
     * These constants put themselves into table during class initialization, which is why table is
     * declared above them. Declared after them, table would still be null when their constructors
     * call put.
     */
    public static final StatusCode STATUS_SUCCESS = new StatusCode(_STATUS_SUCCESS);
    public static final StatusCode STATUS_FAILURE = new StatusCode(_STATUS_FAILURE);
    public static final StatusCode STATUS_VALIDATION_ERROR = new StatusCode(_STATUS_VALIDATION_ERROR);
    public java.lang.String getValue() { return value; }
    public static StatusCode fromValue(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        StatusCode enumeration = (StatusCode)
            table.get(value);
        // An unknown value, or null, throws IllegalArgumentException with no message.
        if (enumeration==null) throw new java.lang.IllegalArgumentException();
        return enumeration;
    }
    public static StatusCode fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Identity comparison works because readResolve returns the registered instance after
     * deserialization.
     */
    public boolean equals(java.lang.Object obj) {return (obj == this);}
    public int hashCode() { return toString().hashCode();}
    public java.lang.String toString() { return value;}
    /**
     * Deserialization resolves through table, so a value that is not registered fails with
     * IllegalArgumentException.
     */
    public java.lang.Object readResolve() throws java.io.ObjectStreamException { return fromValue(value);}
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
    }
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
    }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(StatusCode.class);

    static {
        // Binds the type to the StatusCode XML type in the service namespace once, when the class
        // is loaded.
        typeDesc.setXmlType(new javax.xml.namespace.QName("urn:operations.smartclient.com", "StatusCode"));
    }
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
