/*
 * Stand-in for Firebase Realtime Database (served from Google's Maven only, not Maven Central):
 * an in-memory tree of maps, shared by all references, that answers child/orderByChild/equalTo
 * queries from what was stored with setValue.
 */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final Map<String, Object> root = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Test hook: drops everything stored. */
    public void clear() {
        synchronized (root) {
            root.clear();
        }
    }
}
