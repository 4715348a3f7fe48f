/*
 * Wraps a value in a JSExpression: a String is wrapped as is, an Element is first reduced to its
 * simple value, and any other input gives null.
 */
package com.belvenix.datasource;

import com.belvenix.js.JSExpression;
import com.belvenix.log.Logger;
import com.belvenix.xml.XML;

import org.w3c.dom.Element;

public class JSExpressionType extends BasicDataSource {
    private static Logger log = new Logger(ValueMap.class.getName());

    public Object toRecord(Object data, ValidationContext context) throws Exception {
        if (data instanceof String)
            return new JSExpression((String)data);
        if (!(data instanceof Element))
            return null;
        return new JSExpression(XML.toSimpleValue((Element)data));
    }
}
