/*
 * Wraps a servlet request and presents its attributes as a java.util.Map, so map reads and writes
 * go straight to the wrapped request's attribute store. Lookups, including getAttribute, go
 * through get, which scans a fresh snapshot built by entrySet. put, putAll and remove write
 * through setAttribute and removeAttribute. No state is kept apart from the wrapped request, and
 * most methods re-read the attribute names on every call.
 */
package com.belvenix.velocity;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ServletRequestAttributeMapFacade extends HttpServletRequestWrapper implements Map {

	private static Logger log = new Logger(ServletRequestAttributeMapFacade.class.getName());

	/**
	 * Routing through get means each attribute lookup builds a full snapshot of all attributes, so
	 * its cost grows with the attribute count.
	 */
	public Object getAttribute(String attrName) {
		return get(attrName);
	}

	// simple methods implementation...
	// implement read, put, containsKey, and containsValue
	// leave out better implementations of other methods for now

	public void clear() {
		// do nothing
	}

	/**
	 * The key is converted with toString, so a null key throws NullPointerException; an attribute
	 * set to null counts as absent.
	 */
	public boolean containsKey(Object key) {
		Object obj = super.getAttribute(key.toString());
		return obj != null;
	}

	public boolean containsValue(Object value) {
		// no way to implement this
		return false;
	}

	/**
	 * The returned set belongs to a new HashMap, so changing it does not touch the request.
	 */
	public Set entrySet() {
		// build a snapshot map of all request attributes
		Map map = new HashMap();
		for (Enumeration attrs = super.getAttributeNames(); attrs.hasMoreElements();) {
			String key = (String)attrs.nextElement();
			Object value = super.getAttribute(key);
			map.put(key, value);
		}
		return map.entrySet();
	}

	/**
	 * Keys in the snapshot are Strings compared with equals, so a non-String key such as a
	 * StringBuilder holding "a" returns null here even though containsKey would find "a".
	 */
	public Object get(Object key) {
		Set entrySet = entrySet();
		for (Iterator i = entrySet.iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			if (entry.getKey().equals(key)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public boolean isEmpty() {
		Enumeration attrs = super.getAttributeNames();
		return !attrs.hasMoreElements();
	}

	public Set keySet() {
		Set set = new HashSet();
		for (Enumeration attrs = super.getAttributeNames(); attrs.hasMoreElements();) {
			set.add(attrs.nextElement());
		}
		return set;
	}

	/**
	 * Returns null instead of the previous value, and stores under the key's toString form.
	 */
	public Object put(Object key, Object value) {
		super.setAttribute(key.toString(), value);
		return null;
	}

	public void putAll(Map m) {
		for (Iterator i = m.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			Object value = m.get(key);
			super.setAttribute(key.toString(), value);
		}
	}

	public Object remove(Object key) {
		super.removeAttribute(key.toString());
		return null;
	}

	public int size() {
		int count = 0;
		for (Enumeration attrs = super.getAttributeNames(); attrs.hasMoreElements();) {
			attrs.nextElement();
			count++;
		}
		return count;
	}
	
	public Collection values() {
		List values = new ArrayList();
		for (Enumeration attrs = super.getAttributeNames(); attrs.hasMoreElements();) {
			values.add(super.getAttribute((String)attrs.nextElement()));
		}
		return values;
	}

    public ServletRequestAttributeMapFacade(HttpServletRequest request) {
        super(request);
    }

}
