/*
 * Holds arbitrary objects in a concurrent map keyed by strings. Callers build composite keys with
 * createKey and must cast whatever get returns. Because the map cannot hold null values, put turns
 * a null value into a removal.
 */
package com.assaabloy.shared.dsr.util.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache shared across the router, keyed by strings made with createKey.
 */
public class DSRCache {

    private static final String KEY_SEPARATOR = ":";

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    /**
     * Joins the parts into one key, for example {"id1", "Sync"} gives "id1:Sync".
     */
    public String createKey(String[] parts) {
        // Parts are joined in the order given, so {"Sync", "id1"} gives a different key from the
        // example.
        return String.join(KEY_SEPARATOR, parts);
    }

    /**
     * Stores the value under the key; a null value removes the entry.
     */
    public void put(String key, Object value) {
        // ConcurrentHashMap refuses null values, which is why null is handled as removal; a null
        // key still makes the map throw.
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    /**
     * Returns the stored value, or null when there is none.
     */
    public Object get(String key) {
        return entries.get(key);
    }
}
