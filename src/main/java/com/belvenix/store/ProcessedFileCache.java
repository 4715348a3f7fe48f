package com.belvenix.store;

import com.belvenix.io.ISCFile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches what a subclass makes of a file (a parsed document, records, a JS structure) under the
 * file's canonical path, and makes it again when the file has changed since.
 */
public abstract class ProcessedFileCache {

    /**
     * Each map is synchronized on its own. getObjectFromFile reads and fills them as separate
     * steps, so concurrent first requests for a file may each load it.
     */
    protected Map cache = Collections.synchronizedMap(new HashMap());
    private Map timestamps = Collections.synchronizedMap(new HashMap());

    public abstract Object loadObjectFromFile(ISCFile file) throws Exception;

    public Object get(String key) {
        return cache.get(key);
    }

    /**
     * put stores no timestamp, so a later getObjectFromFile on the same key reloads the file over
     * this value.
     */
    public void put(String key, Object value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
        timestamps.remove(key);
    }

    public Object getObjectFromFile(String path) throws Exception {
        return getObjectFromFile(new ISCFile(path));
    }

    public Object getObjectFromFile(ISCFile file) throws Exception {
        String key = file.getCanonicalPath();
        long modified = file.lastModified();
        Long cachedAt = (Long)timestamps.get(key);
        Object value = cache.get(key);
        // A null value always reloads, so a loader that returns null runs on every call. The
        // timestamp test is inequality, so an older modification time also reloads.
        if (value == null || cachedAt == null || cachedAt.longValue() != modified) {
            value = loadObjectFromFile(file);
            cache.put(key, value);
            timestamps.put(key, Long.valueOf(modified));
        }
        return value;
    }
}
