/*
 * Stand-in for Firebase Storage (served from Google's Maven only, not Maven Central). Each bucket
 * keeps its files in a folder on this machine (under java.io.tmpdir unless setRootDirectory
 * chose another) and does the real upload, list, metadata and download.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static File rootDirectory = new File(System.getProperty("java.io.tmpdir"), "firebase-storage-standin");
    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage("default");
    }

    /** url is a "gs://bucket" address. */
    public static FirebaseStorage getInstance(String url) {
        String name = url == null ? "default" : url.replace("gs://", "").replace("/", "_");
        return new FirebaseStorage(name.isEmpty() ? "default" : name);
    }

    /** Test hook: the folder that holds every bucket. */
    public static void setRootDirectory(File dir) {
        rootDirectory = dir;
    }

    File filesDir() {
        return new File(new File(rootDirectory, bucket), "files");
    }

    File metadataDir() {
        return new File(new File(rootDirectory, bucket), "metadata");
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }
}
