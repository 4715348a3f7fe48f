/*
 * Turns an XML element's mixed content into a value that writes itself out as JavaScript. toRecord
 * walks the element's children once, keeping text nodes as they are and converting child elements
 * to records through DataSource.recordsFromXML. The returned IToJSON writes those pieces in their
 * original order when it is asked to.
 */
package com.belvenix.datasource;

import com.belvenix.js.IToJSON;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.xml.XML;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/* IToJSON used to convert to final javascript. Here we just pass the results through. 
 */
public class IsomorphicXML extends BasicDataSource {
    private static Logger log = new Logger(ValueMap.class.getName());

    /**
     * Anything other than an Element is logged and handed back unchanged, so callers may get the
     * raw input instead of an IToJSON.
     */
    public Object toRecord(Object data, ValidationContext context) throws Exception {
    
        if (!(data instanceof Element)) {
            log.warning("Unexpected type passed to IsomorphicXML: " + data.getClass().getName());
            return data;
        }

        List children = XML.getChildren((Element)data);
        final List results = new ArrayList();
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            Node child = (Node)iter.next();
            // Only text nodes and element nodes are collected, so other node kinds among the
            // children are dropped.
            if (child instanceof Text) {
                results.add(child);
            } else if (child instanceof Element) {
                Element element = (Element)child;

                Object result = DataSource.recordsFromXML(child);
                results.add(result);
            }
        }
        
        // Output is deferred until toJSON is called: text is written raw with getData, without
        // going through the translater, while converted child records are serialized by jsTrans.
        return new IToJSON(){        
            public final void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
                
                for (Iterator iter = results.iterator(); iter.hasNext();) {
                    Object result = iter.next();
                    if (result instanceof Text) out.write(((Text)result).getData());
                    else jsTrans.toJS(result, out);
                }
            }
        };
    }
}
