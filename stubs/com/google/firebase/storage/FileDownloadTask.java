/*
 * Stand-in for Firebase Storage's FileDownloadTask (served from Google's Maven only).
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Task<TaskSnapshot> task, TaskSnapshot snapshot) {
        super(task, snapshot);
    }

    public static class TaskSnapshot extends StorageTask.Progress {
        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            super(bytesTransferred, totalByteCount);
        }
    }
}
