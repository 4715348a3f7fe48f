/*
 * Turns an XML element of constraint children into an ordered map from each child's userType
 * attribute, or its ID attribute when userType is absent, to a value list. A child with no element
 * children maps to a one-item list holding "*". Otherwise the child maps to the records that the
 * shared "List" datasource builds from it. Input that is not an Element is logged and returned
 * unchanged.
 */
package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;
import org.w3c.dom.Element;

public class UserTypeFieldMap extends BasicDataSource {

    private static Logger log = new Logger(UserTypeFieldMap.class.getName());

    public Object toRecord (Object data, ValidationContext context) throws Exception {

        if (!(data instanceof Element)) {
            log.warning("Unexpected type passed to Constraints: " + data.getClass().getName());
            return data;
        }

        Element element = (Element) data;

        // Map of userType (or ID) -> list of constraints, in document order.
        Map constraintMap = new SequencedHashMap();

        // The datasource is fetched once for all constraints and released in the finally block,
        // even when a conversion throws.
        DataSource listDS = DataSourceManager.getDataSource("List");
        try {
            // Operate over every Constraint element
            List constraints = XML.getElementChildren(element);
            for (Iterator i = constraints.iterator(); i.hasNext();) {
                Element constraint = (Element) i.next();
                String userType = XML.getAttribute(constraint, "userType");
                // fall back to the "ID" attribute
                if (userType == null) userType = XML.getAttribute(constraint, "ID");
                if (userType == null) {
                    log.warning("Constraint with no 'userType' or 'ID' attribute");
                    // Skipped constraints leave no entry in the result.
                    continue;
                }
                Object value = null;

                // - a constraint element without child elements allows everything ("*");
                //   otherwise its children are converted to a list of records
                List elementChildren = XML.getElementChildren(constraint);
                if (elementChildren.isEmpty()) {
                    value = DataTools.buildList("*");
                } else {
                    value = (List)listDS.toRecords(constraint);
                }
                // A later constraint with the same key replaces the earlier value.
                constraintMap.put(userType, value);
            }
        } finally {
            DataSourceManager.freeDataSource(listDS);
        }
        return constraintMap;
    }
}
