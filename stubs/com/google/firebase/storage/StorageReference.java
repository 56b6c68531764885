/*
 * Stand-in for Firebase Storage's StorageReference (served from Google's Maven only): a path in a
 * bucket folder on this machine.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                if (p.length() > 0) {
                    p.append('/');
                }
                p.append(part);
            }
        }
        return new StorageReference(storage, p.toString());
    }

    /** The full path, starting with "/". */
    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private File file() {
        return new File(storage.filesDir(), path);
    }

    private File metadataFile() {
        return new File(storage.metadataDir(), path + ".json");
    }

    public Task<ListResult> listAll() {
        List<StorageReference> prefixes = new ArrayList<>();
        List<StorageReference> items = new ArrayList<>();
        File[] children = file().listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                (child.isDirectory() ? prefixes : items).add(child(child.getName()));
            }
        }
        return Tasks.forResult(new ListResult(prefixes, items));
    }

    public Task<StorageMetadata> getMetadata() {
        File f = file();
        if (!f.isFile()) {
            return Tasks.forException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location."));
        }
        StorageMetadata metadata = new StorageMetadata();
        metadata.sizeBytes = f.length();
        metadata.updatedTimeMillis = f.lastModified();
        File mf = metadataFile();
        if (mf.isFile()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(mf.toPath()), StandardCharsets.UTF_8));
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    metadata.customMetadata.put(key, json.getString(key));
                }
            } catch (IOException | JSONException e) {
                return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage()));
            }
        }
        return Tasks.forResult(metadata);
    }

    /** Merges the custom metadata into what the object already has. */
    public Task<StorageMetadata> updateMetadata(StorageMetadata metadata) {
        if (!file().isFile()) {
            return Tasks.forException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location."));
        }
        try {
            File mf = metadataFile();
            JSONObject json = mf.isFile()
                    ? new JSONObject(new String(Files.readAllBytes(mf.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject();
            for (String key : metadata.customMetadata.keySet()) {
                json.put(key, metadata.customMetadata.get(key));
            }
            mf.getParentFile().mkdirs();
            Files.write(mf.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage()));
        }
        return getMetadata();
    }

    public UploadTask putBytes(byte[] bytes) {
        File f = file();
        f.getParentFile().mkdirs();
        // The bytes are written at once on the calling thread, and any older metadata file is left
        // in place, so custom metadata outlives an overwrite; Firebase uploads in the background,
        // and a new object starts with fresh metadata.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage())), null);
        }
        UploadTask.TaskSnapshot snapshot = new UploadTask.TaskSnapshot(bytes.length, bytes.length);
        return new UploadTask(Tasks.forResult(snapshot), snapshot);
    }

    public FileDownloadTask getFile(File destination) {
        File f = file();
        if (!f.isFile()) {
            return new FileDownloadTask(Tasks.forException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.")), null);
        }
        try {
            // The file is copied at once on the calling thread, while Firebase downloads in the
            // background.
            Files.copy(f.toPath(), destination.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage())), null);
        }
        FileDownloadTask.TaskSnapshot snapshot = new FileDownloadTask.TaskSnapshot(f.length(), f.length());
        return new FileDownloadTask(Tasks.forResult(snapshot), snapshot);
    }
}
