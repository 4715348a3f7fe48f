/*
 * Provides stateless static helpers that the rest of the framework calls on loosely typed data:
 * raw Lists and Maps of client records, strings, paths and JavaBeans. Most of the maps it returns
 * are SequencedHashMaps, so their keys keep the order they were put in; getPrefixed and
 * getSubtreePrefixed use a HashMap instead. The list helpers that treat Lists as sets compare
 * elements with equals. setProperties writes beans through java.beans introspection, and each
 * incoming value passes through coerce, which uses convertType for dates. No method keeps state
 * between calls; makePathAbsolute reads webRoot from the global configuration.
 */
package com.belvenix.util;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Static helpers for the framework's lists, maps, strings, paths and beans.
 */
public class DataTools {

    //-- lists -------------------------------------------------------------------------------

    public static List buildList(Object... elements) {
        // Arrays.asList gives a fixed-size list, so it is wrapped in an ArrayList that callers can
        // add to and remove from; buildList() with no arguments gives an empty list.
        return new ArrayList(Arrays.asList(elements));
    }

    public static List arrayToList(Object[] array) {
        // A null array gives null rather than an empty list.
        return array == null ? null : new ArrayList(Arrays.asList(array));
    }

    public static String[] listToStringArray(Collection collection) {
        // Each element becomes its toString() and a null element stays null; the array is sized
        // from size(), so the collection must not change while it is copied.
        String[] result = new String[collection.size()];
        int i = 0;
        for (Iterator it = collection.iterator(); it.hasNext(); i++) {
            Object o = it.next();
            result[i] = o == null ? null : o.toString();
        }
        return result;
    }

    public static List makeList(Object element) {
        List list = new ArrayList();
        list.add(element);
        return list;
    }

    // null stays null, a List is returned as it is, any other value becomes a one-element list
    public static List makeListIfSingle(Object value) {
        if (value == null) return null;
        if (value instanceof List) return (List)value;
        // A Collection that is not a List, such as a Set, is copied into a new ArrayList, so
        // changes to the result don't reach the original.
        if (value instanceof Collection) return new ArrayList((Collection)value);
        return makeList(value);
    }

    public static Object combineAsLists(Object first, Object second) {
        // When one argument is null the other is returned as it is, with no wrapping; otherwise
        // both are flattened one level into a new list, so ([a,b], c) gives [a,b,c].
        if (first == null) return second;
        if (second == null) return first;
        // The copy keeps a List passed as first from being changed, because makeListIfSingle
        // returns Lists as they are.
        List result = new ArrayList(makeListIfSingle(first));
        result.addAll(makeListIfSingle(second));
        return result;
    }

    public static void addAll(List target, List source) {
        // A null source adds nothing; target must not be null.
        if (source != null) target.addAll(source);
    }

    public static void addAsList(List target, List source) {
        addAll(target, source);
    }

    // adds the elements of source that target does not hold yet
    public static void addDisjunctionToSet(List target, List source) {
        if (source == null) return;
        for (Iterator i = source.iterator(); i.hasNext(); ) {
            Object o = i.next();
            // Elements are compared with equals, so duplicates inside source are also added only
            // once: target [a] with source [b,b,a] gives [a,b].
            if (!target.contains(o)) target.add(o);
        }
    }

    // the elements of first that second does not hold
    public static List setDisjunction(List first, List second) {
        // first must not be null, and a null second leaves a plain copy; removeAll drops every
        // copy of each matching element.
        List result = new ArrayList(first);
        if (second != null) result.removeAll(second);
        return result;
    }

    public static List setIntersection(List first, List second) {
        List result = new ArrayList(first);
        // Duplicates in first are kept while second holds the element: [a,a,b] with [a] gives
        // [a,a].
        result.retainAll(second);
        return result;
    }

    /**
     * Splits on literal commas, trims each part and drops empty ones, so " a, ,b " gives [a, b];
     * null gives an empty list.
     */
    public static List commaSeparatedStringToList(String value) {
        List result = new ArrayList();
        if (value == null) return result;
        for (Iterator i = simpleSplit(value, ",").iterator(); i.hasNext(); ) {
            String part = ((String)i.next()).trim();
            if (part.length() > 0) result.add(part);
        }
        return result;
    }

    // splits at each occurrence of the delimiter, which is taken literally
    public static List simpleSplit(String value, String delimiter) {
        List result = new ArrayList();
        if (value == null) return result;
        int start = 0, index;
        // Each match ends a piece and the search resumes after the delimiter, so "a,,b" gives [a,
        // , b] and "a," ends with an empty piece; a value without the delimiter gives a
        // one-element list.
        while ((index = value.indexOf(delimiter, start)) != -1) {
            result.add(value.substring(start, index));
            start = index + delimiter.length();
        }
        result.add(value.substring(start));
        return result;
    }

    // the elements named in order come first, in that order; the rest follow as they were
    public static List sortByExplicitOrder(List list, List order) {
        // Example: list [c,a,b] with order [b,x,c] gives [b,c,a], and x is skipped because list
        // lacks it. The second loop checks result, so a value that occurs twice in list appears
        // once.
        List result = new ArrayList();
        for (Iterator i = order.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (list.contains(o)) result.add(o);
        }
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (!result.contains(o)) result.add(o);
        }
        return result;
    }

    // orders the items so that each comes after the items it depends on
    public static List resolveDependencyTree(List items, Map dependencies) {
        // Each top-level item starts with a fresh path for cycle detection, while result is
        // shared, so items already placed are not walked again. Example: items [a] with
        // dependencies {a: b, b: [c]} gives [c, b, a].
        List result = new ArrayList();
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            addWithDependencies(i.next(), dependencies, result, new ArrayList());
        }
        return result;
    }

    private static void addWithDependencies(Object item, Map dependencies, List result, List path) {
        // An item already placed has its dependencies placed too, so a dependency shared by
        // several items is added once.
        if (result.contains(item)) return;
        // path holds the chain from the top-level item down to here, so meeting an item on it
        // again means a cycle such as a -> b -> a.
        if (path.contains(item)) throw new IllegalArgumentException("Circular dependency: " + path + " -> " + item);
        path.add(item);
        // A dependency entry may be a single item or a list; an item with no entry has no
        // dependencies.
        List needs = makeListIfSingle(dependencies.get(item));
        if (needs != null) {
            for (Iterator i = needs.iterator(); i.hasNext(); ) addWithDependencies(i.next(), dependencies, result, path);
        }
        // Taking the item off the path before adding it lets a sibling branch reach it again
        // without a false cycle; that visit then returns at the result check.
        path.remove(item);
        result.add(item);
    }

    // renames each row's keys through remap (old name -> new name); unmapped keys are kept only if
    // asked; no remap leaves the rows as they are
    public static List remapRows(List rows, Map remap, boolean keepUnmapped) {
        // With a null remap the same list object is returned, not a copy.
        if (remap == null) return rows;
        List result = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext(); ) {
            Map row = (Map)i.next();
            // New rows keep the key order of the source row; if two old keys map to the same new
            // name, the later one's value wins.
            Map newRow = new SequencedHashMap();
            for (Iterator k = row.keySet().iterator(); k.hasNext(); ) {
                Object key = k.next();
                if (remap.containsKey(key)) newRow.put(remap.get(key), row.get(key));
                else if (keepUnmapped) newRow.put(key, row.get(key));
            }
            result.add(newRow);
        }
        return result;
    }

    //-- maps --------------------------------------------------------------------------------

    public static Map buildMap(Object... keysAndValues) {
        Map map = new SequencedHashMap();
        // Arguments are read as key, value pairs and a trailing key without a value is ignored, so
        // buildMap("a", 1, "b") gives {a: 1}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    // copies source into target, source's values winning; target is returned
    public static Map mapMerge(Map source, Map target) {
        if (source == null) return target;
        for (Iterator i = source.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            Object value = source.get(key);
            // Hashtable rejects null values with a NullPointerException, so null entries of source
            // are skipped there and target keeps its own value.
            if (value == null && target instanceof java.util.Hashtable) continue;
            target.put(key, value);
        }
        return target;
    }

    public static void putAllNotPresent(Map target, Map source) {
        for (Iterator i = source.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            // containsKey decides rather than get, so target keeps even its entries whose value is
            // null.
            if (!target.containsKey(key)) target.put(key, source.get(key));
        }
    }

    // a second value for the same key turns the entry into a list of the values
    public static void putMultiple(Map map, Object key, Object value) {
        Object existing = map.get(key);
        // The containsKey check tells a missing key from one stored with null; a stored null is
        // then combined into the list [null, value].
        if (existing == null && !map.containsKey(key)) {
            map.put(key, value);
        } else if (existing instanceof List) {
            ((List)existing).add(value);
        } else {
            // Example: putting a, then b, then c under one key stores a, then [a, b], then [a, b,
            // c] through the List branch; a first value that was already a List is appended to
            // directly.
            map.put(key, buildList(existing, value));
        }
    }

    public static Map putMultipleAsList(Map map, Object key, Object value) {
        // A null map is replaced with a new one, which is why the map is returned; any value
        // already under key must be a List or null.
        if (map == null) map = new SequencedHashMap();
        List list = (List)map.get(key);
        if (list == null) map.put(key, list = new ArrayList());
        list.add(value);
        return map;
    }

    // the first value under key is stored as it is; later ones make a list of all of them
    public static void putCombinedList(Map map, Object key, Object value) {
        // combineAsLists flattens both sides, so storing a List value spreads its elements into
        // the combined list.
        if (!map.containsKey(key)) map.put(key, value);
        else map.put(key, combineAsLists(map.get(key), value));
    }

    public static Map mapFromLists(List keys, List values) {
        Map map = new SequencedHashMap();
        // Keys and values are paired by index; extra keys get null and extra values are ignored,
        // so keys [a,b,c] with values [1,2] gives {a:1, b:2, c:null}.
        for (int i = 0; i < keys.size(); i++) map.put(keys.get(i), i < values.size() ? values.get(i) : null);
        return map;
    }

    public static Map identityMap(List keys) {
        // Each key maps to itself, so [a,b] gives {a:a, b:b}.
        return mapFromLists(keys, keys);
    }

    public static Map reverseMap(Map map) {
        Map result = new SequencedHashMap();
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            // When several keys share a value, the last key met becomes that value's entry.
            result.put(map.get(key), key);
        }
        return result;
    }

    // the entries of map whose keys are not in exclude (a Map's keys or a Collection)
    public static Map mapDisjunction(Map map, Object exclude) {
        // exclude must be a Map, a Collection or null, and null keeps every entry; any other type
        // fails the cast.
        Collection excluded = exclude instanceof Map ? ((Map)exclude).keySet() : (Collection)exclude;
        Map result = new SequencedHashMap();
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (excluded == null || !excluded.contains(key)) result.put(key, map.get(key));
        }
        return result;
    }

    public static Map subsetMap(Map map, List keys) {
        return subsetMap(map, keys, false);
    }

    // the entries of map named in keys; with keepMissing, a named key that map lacks is kept as null
    public static Map subsetMap(Map map, List keys, boolean keepMissing) {
        Map result = new SequencedHashMap();
        // No keys gives an empty map. The result follows the order of keys, not the order of map.
        if (keys == null) return result;
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            Object key = i.next();
            // Without keepMissing, a key present with a null value is still copied, since
            // containsKey decides.
            if (map.containsKey(key) || keepMissing) result.put(key, map.get(key));
        }
        return result;
    }

    // the entries whose keys start with prefix, under their full names
    public static Map getPrefixed(String prefix, Map map) {
        Map result = new HashMap();
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            // Non-String keys are skipped, and the prefix is matched as it is, so prefix "a" also
            // takes "ab".
            if (key instanceof String && ((String)key).startsWith(prefix)) result.put(key, map.get(key));
        }
        return result;
    }

    // the entries under "prefix.", with "prefix." taken off their keys
    public static Map getSubtreePrefixed(String prefix, Map map) {
        Map result = new HashMap();
        // The dot is added here, so prefix "a" takes "a.x" as "x" and "a.b.c" as "b.c", but not
        // "ab".
        String start = prefix + ".";
        for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (key instanceof String && ((String)key).startsWith(start)) {
                result.put(((String)key).substring(start.length()), map.get(key));
            }
        }
        return result;
    }

    /**
     * Items are indexed by the value of property. An item whose value repeats replaces the earlier
     * one, and items lacking the property are stored under null; a null list gives an empty map.
     */
    public static Object indexOnProperty(List list, String property) {
        Map result = new SequencedHashMap();
        if (list == null) return result;
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Map item = (Map)i.next();
            result.put(item.get(property), item);
        }
        return result;
    }

    public static int getIntInMap(Map map, Object key) {
        Object value = map.get(key);
        // A missing or null value counts as 0; any other value must be a Number.
        return value == null ? 0 : ((Number)value).intValue();
    }

    public static void incrementIntInMap(Map map, Object key) {
        // Starting from a missing key, the first call stores 1.
        map.put(key, Integer.valueOf(getIntInMap(map, key) + 1));
    }

    //-- values ------------------------------------------------------------------------------

    public static boolean asBoolean(Object value, boolean defaultValue) {
        Boolean b = asBooleanObject(value);
        // The default applies only when the value is null; an unrecognized string gives false, not
        // the default.
        return b == null ? defaultValue : b.booleanValue();
    }

    // true, "true", "yes" and non-zero numbers are true; null is null
    public static Boolean asBooleanObject(Object value) {
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean)value;
        if (value instanceof Number) return Boolean.valueOf(((Number)value).doubleValue() != 0);
        // Strings are trimmed and lower-cased, so " YES " is true. "1" is also true, and every
        // other string, including "no" or "2", gives false rather than null.
        String s = value.toString().trim().toLowerCase();
        return Boolean.valueOf(s.equals("true") || s.equals("yes") || s.equals("1"));
    }

    public static boolean getBoolean(Map map, String key) {
        return getBoolean(map, key, false);
    }

    public static boolean getBoolean(Map map, String key, boolean defaultValue) {
        // A null map or a missing key gives the default.
        return map == null ? defaultValue : asBoolean(map.get(key), defaultValue);
    }

    public static Boolean getBooleanObject(Map map, String key, Boolean defaultValue) {
        // Unlike getBoolean, the default here is a Boolean and may itself be null.
        Boolean value = map == null ? null : asBooleanObject(map.get(key));
        return value == null ? defaultValue : value;
    }

    public static int getInt(Number number) {
        return number == null ? 0 : number.intValue();
    }

    public static long getLong(Map map, String key) {
        Object value = map.get(key);
        if (value == null) return 0;
        if (value instanceof Number) return ((Number)value).longValue();
        // A non-number is parsed from its trimmed text, so " 42 " gives 42; a missing key gives 0,
        // and unparsable text throws NumberFormatException.
        return Long.parseLong(value.toString().trim());
    }

    // a Date from a Date, a number of milliseconds or a date string
    public static Object convertType(Class type, Object value) throws Exception {
        // A value already of the wanted type passes through; only Date is converted, and any other
        // target type throws.
        if (value == null || type.isInstance(value)) return value;
        if (type == Date.class) {
            if (value instanceof Number) return new Date(((Number)value).longValue());
            // Text containing a colon is parsed with the date-time pattern and other text as a
            // date alone; an ISO 'T' between date and time is first replaced by a space.
            return JSTranslater.parseDate(value.toString().indexOf(':') >= 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd",
                                          value.toString().replace('T', ' '));
        }
        throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + type.getName());
    }

    public static String fastDateFormat(Date date) {
        // A new SimpleDateFormat is made on each call, because the class is not safe to share
        // between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String formatFileSize(long size) {
        if (size < 1024) return size + " bytes";
        // Tenths are kept by integer division before dividing by 10.0, so the figure is truncated,
        // not rounded: 1536 gives 1.5 KB and 2047 gives 1.9 KB.
        if (size < 1024 * 1024) return (size * 10 / 1024) / 10.0 + " KB";
        return (size * 10 / (1024 * 1024)) / 10.0 + " MB";
    }

    public static String getPlaintextMD5Hash(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        // The & 0xff turns each signed byte into 0..255, so %02x writes exactly two lower-case hex
        // digits; the 16-byte MD5 digest becomes 32 characters.
        for (int i = 0; i < digest.length; i++) hex.append(String.format("%02x", digest[i] & 0xff));
        return hex.toString();
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String prettyPrint(Object o) {
        try {
            // If the translater fails, the object's String.valueOf form is returned instead of an
            // exception.
            return new JSTranslater().enablePrettyPrinting(true).toJS(o);
        } catch (Exception e) {
            return String.valueOf(o);
        }
    }

    // the 1-based number of the line that holds the character at position
    public static int countLines(String buffer, int position) {
        int lines = 1;
        // Counts the newlines before position, so "ab\ncd" at position 3 gives 2; a position past
        // the end counts every newline.
        for (int i = 0; i < position && i < buffer.length(); i++) if (buffer.charAt(i) == '\n') lines++;
        return lines;
    }

    public static String getLineContainingCharPosition(String buffer, int position) {
        // Searching from position - 1 makes a newline at position belong to the line it ends; at
        // position 0, lastIndexOf returns -1, so start is 0. Example: "ab\ncd" at 4 gives "cd".
        int start = buffer.lastIndexOf('\n', position - 1) + 1;
        int end = buffer.indexOf('\n', position);
        return buffer.substring(start, end == -1 ? buffer.length() : end);
    }

    //-- beans -------------------------------------------------------------------------------

    public static Map getProperties(Object bean) throws Exception {
        return getProperties(bean, null);
    }

    // the bean's readable properties (only those named in propsToKeep, when given)
    public static Map getProperties(Object bean, Collection propsToKeep) throws Exception {
        Map result = new SequencedHashMap();
        // Using Object.class as the stop class leaves out the class property that getClass would
        // add. Properties without a getter are skipped, and each value is read by invoking its
        // getter, so a getter that throws ends the whole call.
        BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
        PropertyDescriptor[] props = info.getPropertyDescriptors();
        for (int i = 0; i < props.length; i++) {
            Method reader = props[i].getReadMethod();
            if (reader == null) continue;
            if (propsToKeep != null && !propsToKeep.contains(props[i].getName())) continue;
            result.put(props[i].getName(), reader.invoke(bean));
        }
        return result;
    }

    public static void setProperties(Map values, Object bean) throws Exception {
        setProperties(values, bean, null);
    }

    // sets each writable property of bean that values names, converting strings to the property's type
    public static void setProperties(Map values, Object bean, Object context) throws Exception {
        // No stop class is needed here, because class has no setter. A value present but null is
        // still passed to the setter, so a primitive setter fails on it.
        BeanInfo info = Introspector.getBeanInfo(bean.getClass());
        PropertyDescriptor[] props = info.getPropertyDescriptors();
        for (int i = 0; i < props.length; i++) {
            Method writer = props[i].getWriteMethod();
            if (writer == null || !values.containsKey(props[i].getName())) continue;
            Object value = values.get(props[i].getName());
            Class type = writer.getParameterTypes()[0];
            try {
                writer.invoke(bean, coerce(value, type));
            } catch (Exception e) {
                // The original exception is kept as the cause, and context, when given, is named
                // in the message.
                throw new Exception("Can't set property '" + props[i].getName() + "' of " + bean.getClass().getName()
                                    + (context == null ? "" : " for " + context) + ": " + e, e);
            }
        }
    }

    private static Object coerce(Object value, Class type) throws Exception {
        if (value == null || type.isInstance(value)) return value;
        String s = value.toString().trim();
        // Values are parsed from their trimmed text, so " 12 " gives 12. The whole-number types
        // take a Number's value directly, so 3.7 becomes 3 for an int property, while the other
        // numeric types parse the text.
        if (type == int.class || type == Integer.class) return Integer.valueOf(value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(s));
        if (type == long.class || type == Long.class) return Long.valueOf(value instanceof Number ? ((Number)value).longValue() : Long.parseLong(s));
        if (type == double.class || type == Double.class) return Double.valueOf(s);
        if (type == float.class || type == Float.class) return Float.valueOf(s);
        if (type == short.class || type == Short.class) return Short.valueOf(s);
        if (type == byte.class || type == Byte.class) return Byte.valueOf(s);
        // Booleans follow asBooleanObject, so "yes" and 1 are true.
        if (type == boolean.class || type == Boolean.class) return asBooleanObject(value);
        if (type == String.class) return value.toString();
        if (type == Date.class) return convertType(Date.class, value);
        // Any other type is passed unchanged, and the setter call decides whether it fits.
        return value;
    }

    //-- files and paths ---------------------------------------------------------------------

    public static String fileContentsAsString(ISCFile file) throws Exception {
        // The stream is read fully as UTF-8 and then closed by inputStreamToString.
        return IOUtil.inputStreamToString(file.getInputStream());
    }

    public static boolean pathIsRelative(String path) {
        // A path is absolute if it starts with / or \, with a drive letter and colon such as C:,
        // or with the container root; anything else is relative.
        return !(path.startsWith("/") || path.startsWith("\\") || path.matches("^[a-zA-Z]:.*") || isContainerIOPath(path));
    }

    // a relative path is taken to be relative to webRoot
    public static String makePathAbsolute(String path) {
        if (!pathIsRelative(path)) return path;
        // webRoot comes from the global configuration, so it must be set before a relative path is
        // resolved.
        return ISCFile.canonicalizePath(Config.getGlobal().getString("webRoot") + "/" + path);
    }

    // with one leading slash and no trailing one, so that it can follow another path
    public static String makePathAppendable(String path) {
        if (path == null || path.length() == 0) return "";
        if (!path.startsWith("/")) path = "/" + path;
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // Example: "a/b//" gives "/a/b", and "/" gives an empty string, as null does.
        return path;
    }

    public static boolean isContainerIOPath(String path) {
        return path != null && path.startsWith(ISCFile.CONTAINER_ROOT);
    }

    public static void recursiveFileDelete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, which ends the recursion. Children are deleted
        // first because File.delete succeeds on a directory only when it is empty, and a failed
        // delete is not reported.
        if (children != null) for (int i = 0; i < children.length; i++) recursiveFileDelete(children[i]);
        file.delete();
    }

    // the resource's file path, or its URL when it isn't a plain file; null when it isn't found
    public static String resourceFromClassLoader(String name) throws Exception {
        URL url = DataTools.class.getClassLoader().getResource(name);
        if (url == null) return null;
        // A file URL's path is percent-encoded, so it is decoded and %20 becomes a space again;
        // jar and other URLs are returned whole.
        if ("file".equals(url.getProtocol())) return URLDecoder.decode(url.getPath(), "UTF-8");
        return url.toString();
    }

    public static String mimeTypeForFileName(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        if (type != null) return type;
        // The table below is consulted only when guessContentTypeFromName returns null; matching
        // ignores case, and unknown names get application/octet-stream.
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }
}
