/*
 * Coerces input into a list of records: an existing List goes through toRecords, and an Element's
 * element children are converted with recordsFromXML. In both the Element case and the fallback
 * case, makeListIfSingle puts a single result into a list.
 */
package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.util.List;

import org.w3c.dom.Element;

public class ListType extends BasicDataSource {
    private static Logger log = new Logger(ValueMap.class.getName());

    public Object toRecord(Object data, ValidationContext context) throws Exception {
        if (data instanceof List) return toRecords((List)data, context);
        if (data instanceof Element) {
            Element element = (Element)data;
            List children = XML.getElementChildren(element);
            return DataTools.makeListIfSingle(recordsFromXML(children, context));
        }
        return DataTools.makeListIfSingle(data);
    }
}
