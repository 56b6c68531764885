/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (served from Google's Maven only).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        // Returns the stored object itself, so an Integer stays an Integer, while Firebase gives
        // whole numbers as Long.
        return value;
    }

    @SuppressWarnings("unchecked")
    public DataSnapshot child(String path) {
        Object v = value instanceof Map ? DatabaseReference.find((Map<String, Object>) value, path) : null;
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), v);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map) {
            // Children come in insertion order here, while Firebase orders them by key.
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                list.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return list;
    }
}
