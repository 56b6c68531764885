/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (served from Google's Maven only).
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        String p = path.isEmpty() ? pathString : path + "/" + pathString;
        return new DatabaseReference(database, p);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores a value (a String, number, Boolean or Map) at this path, replacing what was there. */
    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        synchronized (database.root) {
            Map<String, Object> node = database.root;
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    node.put(parts[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (value == null) {
                node.remove(parts[parts.length - 1]);
            } else {
                // The object is stored as given, so a Map passed in stays shared with the caller,
                // while Firebase converts the data when it is written.
                node.put(parts[parts.length - 1], value);
            }
        }
        // The returned task has already completed, while Firebase completes it only once the write
        // is confirmed.
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    static Object find(Map<String, Object> root, String path) {
        if (path.isEmpty()) {
            return root;
        }
        Object node = root;
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(part);
        }
        return node;
    }
}
