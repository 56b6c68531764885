/*
 * Stand-in for Firebase Auth (served from Google's Maven only, not Maven Central). Sign-in is not
 * rebuilt: there is no signed-in user unless a test sets one with setCurrentUser.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Test hook: signs a user in (null signs out). */
    public void setCurrentUser(FirebaseUser user) {
        currentUser = user;
    }
}
