/*
 * Adapts an HttpSession to the Map interface. get, put and remove work directly on the session's
 * attributes, with each key turned into a string by String.valueOf, so a null key names the
 * attribute "null". entrySet instead copies the current attributes into a new HashMap.
 */
package com.belvenix.velocity;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * A session's attributes seen as a Map.
 */
public class SessionAttributeMapFacade extends AbstractMap {

    private HttpSession session;

    public SessionAttributeMapFacade(HttpSession session) {
        this.session = session;
    }

    public Object get(Object key) {
        return session.getAttribute(String.valueOf(key));
    }

    public Object put(Object key, Object value) {
        Object old = get(key);
        session.setAttribute(String.valueOf(key), value);
        return old;
    }

    public Object remove(Object key) {
        Object old = get(key);
        session.removeAttribute(String.valueOf(key));
        return old;
    }

    /**
     * Changes made through the returned set touch only the copy, never the session; AbstractMap
     * builds size, containsKey and iteration on this set.
     */
    public Set entrySet() {
        Map snapshot = new HashMap();
        for (Enumeration names = session.getAttributeNames(); names.hasMoreElements(); ) {
            String name = (String)names.nextElement();
            snapshot.put(name, session.getAttribute(name));
        }
        return snapshot.entrySet();
    }
}
