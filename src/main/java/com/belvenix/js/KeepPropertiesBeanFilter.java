package com.belvenix.js;

import com.belvenix.util.DataTools;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;

/**
 *  Accepts a Collection propsToKeep as a constructor argument. When filter(Object) is called,
 *      only returns entries from the object's map or properties whose key is a member of
 *      propsToKeep.
 */
public class KeepPropertiesBeanFilter implements IBeanFilter {
    Collection propsToKeep;
    public Collection getPropsToKeep() { return propsToKeep; }

    /**
     * Null in gives null out. Maps are read directly; other objects go through
     * DataTools.getProperties. The result keeps the source's key order, and listed keys with null
     * values are kept.
     */
    public Map filter(Object o) throws Exception {
        if (o == null) return null;
        Map m = (o instanceof Map) ? (Map)o : DataTools.getProperties(o);
        SequencedHashMap result = new SequencedHashMap();
        Iterator i = m.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            if (propsToKeep.contains(key)) result.put(key, m.get(key));
        }
        return result;
    }
    /**
     * The collection is held by reference, so later changes to it affect filtering. A null
     * collection fails on the first key checked.
     */
    public KeepPropertiesBeanFilter(Collection propsToKeep) {
        this.propsToKeep = propsToKeep;
    }
}
