/*
 * Finds the folder dictionary downloads go to and reports its free space and whether writing there
 * needs a runtime grant. Every method reads the context through AppContextHolder. getRootDirectory
 * picks the folder. getAvailableSpace creates and measures a path, typically that folder.
 * hasPermission gates writes only on older Android versions.
 */
package storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import java.io.File;

import app.dictionary.AppContextHolder;

/**
 * Storage helpers for the dictionary downloads (AppsFragment). The root is the app's own external
 * files folder, or its internal files folder when no external storage is mounted; the context is
 * the one AppsFragment keeps in AppContextHolder.
 */
public class StorageUtils {

    /**
     * The context is read again on every call, so AppContextHolder must already hold one before
     * any helper runs.
     */
    private static Context context() {
        return AppContextHolder.getInstance().context;
    }

    /**
     * The folder downloads are written under and whose free space is checked.
     */
    public static String getRootDirectory() {
        Context context = context();
        // This is null when external storage is not available; getFilesDir always gives a folder,
        // so the returned path is never null.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root.getAbsolutePath();
    }

    /**
     * Free bytes on the file system holding path; 0 when the path cannot be read.
     */
    public static long getAvailableSpace(String path) {
        try {
            File file = new File(path);
            // Missing folders are created first so that StatFs gets an existing path. The result
            // of mkdirs is ignored, so both an existing folder and a failed creation go on to
            // StatFs.
            file.mkdirs();
            StatFs stat = new StatFs(file.getAbsolutePath());
            long available = stat.getAvailableBytes();
            // StatFs can report nothing where the file system is not a real one; the free space
            // of the folder itself is asked then.
            return available > 0 ? available : file.getUsableSpace();
        } catch (IllegalArgumentException e) {
            // StatFs throws IllegalArgumentException for a path it cannot stat; getUsableSpace
            // then returns 0 for a path that does not exist, which gives the documented 0.
            return new File(path).getUsableSpace();
        }
    }

    /**
     * Whether the app may write under getRootDirectory(). From Android 10 on, the app's own
     * folders need no storage permission (and WRITE_EXTERNAL_STORAGE is no longer granted).
     */
    public static boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        // Below Android 10 the grant is checked at run time against the manifest permission name
        // the caller passes.
        return ContextCompat.checkSelfPermission(context(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
