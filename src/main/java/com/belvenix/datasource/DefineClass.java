/*
 * Turns an XML class definition into one JavaScript isc.defineClass() call, chaining
 * addProperties() and addMethods() when the record has them. The element is first converted by the
 * inherited toRecord, then read for its name, "extends", "properties" and "methods" entries, and
 * the whole call string is returned as a raw JS expression.
 */
package com.belvenix.datasource;

import com.belvenix.js.JSExpression;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;
import org.w3c.dom.Element;

/**
 *
 * this class converts class definitions into JavaScript isc.defineClass() calls
 *
 */

public class DefineClass extends BasicDataSource {

    private static Logger log = new Logger(DefineClass.class.getName());

    /**
     * Create JavaScript representation of properties, methods, and super class
     */
    public Object toRecord(Object obj, ValidationContext validationContext) throws Exception {

        // Input that is not an XML element is passed back unchanged.
        if (!(obj instanceof Element)) return obj;

        obj = super.toRecord(obj, validationContext);
        if (!(obj instanceof Map)) return obj;

        Map rec = (Map)obj;
        Writer out = new StringWriter();

        JSTranslater jst = JSTranslater.get();

        Map properties = (Map)rec.get("properties");

        Map methods = (Map)rec.get("methods");

        String superClass = (String)rec.get("extends");

        // For example, name "Foo" extending "Bar" writes isc.defineClass("Foo","Bar"), while no
        // superclass writes isc.defineClass("Foo").
        out.write("isc.defineClass(\"" + rec.get("name")
                            + (superClass != null ? "\",\"" + superClass : "") + "\")");
        if (properties != null) {

            if (superClass != null) {
                // The superclass's pooled datasource converts the properties, which is why it is
                // freed right after use.
                DataSource ds = DataSourceManager.getDataSource(superClass);

                if (ds != null) {
                    properties = (Map)ds.toRecord(properties, validationContext);
                    properties.remove("__autoConstruct");
                    DataSourceManager.freeDataSource(ds);
                } else {
                    log.info("datasource for " + superClass + " not found; special processing for properties not performed");
                }
            }

            out.write(".addProperties("+jst.toJS(properties)+")");
        }

        if (methods != null) {

            // Methods are copied into a SequencedHashMap, which keeps the order in which they are
            // put.
            SequencedHashMap newMap = new SequencedHashMap();
            Iterator it = methods.keySet().iterator();
            Object k, o;
            while(it.hasNext()) {
                k = it.next();
                o = methods.get(k);
                // Strings beginning with "function " become JSExpressions, so they are written as
                // code rather than quoted strings.
                if (o instanceof String && ((String)o).startsWith("function ")) {
                    o = new JSExpression((String)o);
                }
                newMap.put(k, o);
            }
            out.write(".addMethods("+jst.toJS(newMap)+")");
        }


        out.write("\n");
        return new JSExpression(out.toString());
    }
}
