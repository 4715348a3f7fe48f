package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.xml.XML;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;
import org.w3c.dom.Element;

public class ValueMap extends BasicDataSource {

    // Converts a valueMap XML element into either a Map or a List.
    //
    // - attributes of the element, and child elements with an `ID' attribute and a value,
    //   turn into key/value mappings, and the result is a Map.
    //
    // - otherwise the result is a List of the children's values (or IDs).

	private static Logger log = new Logger(ValueMap.class.getName());

	/**
	 * Maps, Lists and any non-Element values pass through unchanged; only an Element is converted.
	 */
	public Object toRecord(Object data, ValidationContext context) throws Exception {

        if (data instanceof Map) {
            return data;
        } else if (data instanceof List) {
        	return data;
        } else if (!(data instanceof Element)) {
                    return data;
        }


        Element element = (Element) data;

        Map valueMap = new SequencedHashMap();
        List children = XML.getElementChildren(element);

		boolean gotIDMapping = false;
		// if the valueMap element has attributes, treat them as simple key/values
		if (element.hasAttributes()) {
			gotIDMapping = true;
        	XML.addAttributesToMap(element, valueMap);
		}
        
        // traverse through the ValueMap Element's children
        for (Iterator i = children.iterator(); i.hasNext();) {
            Element child = (Element)i.next();
			
			String ID = XML.getAttribute(child, "ID");
			// "ID" takes precedence over "id".
			if(ID == null) ID = XML.getAttribute(child, "id");
			
			Object value = null;
			
			List valueElements = XML.getElementChildren(child);
			if (!valueElements.isEmpty()) {
				value = DataSource.recordsFromXML(valueElements);
			}
			else {
				value = XML.toSimpleValue(child);

			}
			
			if (ID != null && value != null) {
				gotIDMapping = true;
				valueMap.put(ID, value);
			}
			// Allow for the case of ID only
			else if (ID != null) {
				// A child with an ID only, or a value only, maps to itself and doesn't set
				// gotIDMapping. With no ID-value pair anywhere, the result is the list of these
				// keys.
				valueMap.put(ID, ID);
			}
			// Allow for the case of value only
			else if (value != null) {
				valueMap.put(value, value);
			}
			else {
				// neither ID nor value
				valueMap.put("", "");
			}
        }
        // If any ID -> value mapping was found, use the map form;
		// otherwise return a value-only list
        if (gotIDMapping) {
            return valueMap;
        } else {
            return new ArrayList(valueMap.values());
        }
    }
    
}
