/*
 * Stand-in for Firebase Storage's OnProgressListener (served from Google's Maven only).
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
