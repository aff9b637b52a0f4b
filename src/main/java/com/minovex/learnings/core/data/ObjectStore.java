/*
 * Keeps one process-wide map from string keys to arbitrary objects, so an object can be handed on
 * by key. Each access locks the map. Entries stay until remove is called.
 */
package com.minovex.learnings.core.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ObjectStore {

    private static final Map<String, Object> mObjects = new HashMap<>();

    private ObjectStore() {
    }


    /**
     * The random UUID key is returned so the caller can look up or remove the object later.
     */
    public static String add(Object data) {
        String key = UUID.randomUUID().toString();
        synchronized (mObjects) {
            mObjects.put(key, data);
        }
        return key;
    }


    /**
     * A second put with the same key replaces the earlier object.
     */
    public static void add(String key, Object data) {
        synchronized (mObjects) {
            mObjects.put(key, data);
        }
    }

    /**
     * Returns null both for an unknown key and for a stored null.
     */
    public static Object get(String key) {
        synchronized (mObjects) {
            return mObjects.get(key);
        }
    }

    public static Object remove(String key) {
        synchronized (mObjects) {
            return mObjects.remove(key);
        }
    }

}
