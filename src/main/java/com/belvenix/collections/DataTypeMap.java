/*
 * Reads settings from a Map that it wraps by reference, so a write through either view shows in
 * the other. Each typed getter fetches the raw value with get and converts it: a Number through
 * its own conversion, any other value through its text. A missing value gives the default, and so
 * does a blank value for the string and integer getters.
 */
package com.belvenix.collections;

import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ProxyMap;

/**
 * A Map that wraps another Map by reference and reads its values as typed settings.
 */
public class DataTypeMap extends ProxyMap {

    public DataTypeMap(Map map) {
        super(map);
    }

    public DataTypeMap() {
        this(new HashMap());
    }

    /**
     * The cast sends the call to ProxyMap's get(Object), which reads the wrapped map; without it
     * this overload would call itself.
     */
    public Object get(String key) {
        return get((Object)key);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    // the default is returned when the key is missing or its value is blank
    public String getString(String key, String defaultValue) {
        Object value = get(key);
        // Only an empty string counts as blank here; whitespace is not trimmed, so "  " is
        // returned as it is.
        if (value == null || "".equals(value.toString())) return defaultValue;
        return value.toString();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return DataTools.asBoolean(get(key), defaultValue);
    }

    /**
     * Unlike the primitive version, only a missing key yields the default; any value that is
     * present goes to asBooleanObject.
     */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : DataTools.asBooleanObject(value);
    }

    public int getInt(String key, int defaultValue) {
        Integer value = getInteger(key, null);
        return value == null ? defaultValue : value.intValue();
    }

    public Integer getInteger(String key, Integer defaultValue) {
        Object value = get(key);
        // A value that is blank after trimming counts as missing; a Number is truncated, so 3.7
        // gives 3, and text that isn't an integer throws NumberFormatException.
        if (value == null || "".equals(value.toString().trim())) return defaultValue;
        if (value instanceof Number) return Integer.valueOf(((Number)value).intValue());
        return Integer.valueOf(value.toString().trim());
    }

    public Float getFloat(String key) {
        Object value = get(key);
        if (value == null) return null;
        if (value instanceof Number) return Float.valueOf(((Number)value).floatValue());
        return Float.valueOf(value.toString().trim());
    }

    public List getList(String key) {
        return getList(key, null);
    }

    // a List value is returned as it is; a String is read as a comma-separated list
    public List getList(String key, List defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        if (value instanceof List) return (List)value;
        // Any value that is not a List, whether a String or not, is split on commas through its
        // toString.
        return getCommaSeparatedList(key);
    }

    // empty when the key is missing
    public List getCommaSeparatedList(String key) {
        return getCommaSeparatedList(key, new ArrayList());
    }

    public List getCommaSeparatedList(String key, List defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        List result = new ArrayList();
        // Parts are trimmed and empty ones dropped, so "a, ,b," gives [a, b].
        String[] parts = value.toString().split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() > 0) result.add(part);
        }
        return result;
    }
}
