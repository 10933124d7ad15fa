package com.belreno.alertstar.Utils;

/**
 * Progress of a DownloadTask, delivered on the main thread.
 */
public interface OnTaskResult {
    void onTaskStarted();

    /** values[0] is the percentage done, when the size is known. */
    void onTaskUpdated(Integer... values);

    void onTaskCompleted();

    void onTaskError(String error);
}
