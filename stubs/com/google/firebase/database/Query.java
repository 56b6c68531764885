/*
 * Stand-in for Firebase Realtime Database's Query (served from Google's Maven only): filters the
 * children of a node by one child's value.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String path;
    String orderKey;
    Object equalValue;
    boolean filtered;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public Query orderByChild(String key) {
        Query q = copy();
        q.orderKey = key;
        return q;
    }

    public Query equalTo(String value) {
        Query q = copy();
        q.equalValue = value;
        q.filtered = true;
        return q;
    }

    private Query copy() {
        Query q = new Query(database, path);
        q.orderKey = orderKey;
        q.equalValue = equalValue;
        q.filtered = filtered;
        return q;
    }

    @SuppressWarnings("unchecked")
    public Task<DataSnapshot> get() {
        Object node;
        synchronized (database.root) {
            node = DatabaseReference.find(database.root, path);
            // This stub only filters: orderByChild alone changes nothing, and matches keep
            // insertion order, while Firebase sorts the children by that child's value.
            if (filtered && orderKey != null && node instanceof Map) {
                Map<String, Object> result = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                    if (e.getValue() instanceof Map) {
                        Object v = ((Map<String, Object>) e.getValue()).get(orderKey);
                        if (v != null && v.equals(equalValue)) {
                            result.put(e.getKey(), e.getValue());
                        }
                    }
                }
                node = result;
            }
        }
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        return Tasks.forResult(new DataSnapshot(key, node));
    }
}
