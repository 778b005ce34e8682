/*
 * Keeps a lock-guarded list of in-flight upload tasks, adding each task at most once by equals and
 * removing it when done.
 */
package com.ralrotia.eggplant.upload;

import java.util.ArrayList;

public class TaskQueue {

    private Object lock = new Object();
    private ArrayList<UploadTask> tasks = new ArrayList<>();

    public void add(UploadTask task) {
        synchronized (lock) {
            if (!tasks.contains(task)) {
                tasks.add(task);
            }
        }
    }

    public void remove(UploadTask task) {
        synchronized (lock) {
            tasks.remove(task);
        }
    }

}
