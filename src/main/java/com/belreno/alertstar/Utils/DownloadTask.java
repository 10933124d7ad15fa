package com.belreno.alertstar.Utils;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a URL into a file. onTaskStarted runs inside execute(); the transfer runs on a worker
 * thread and progress, completion and errors are delivered on the main thread.
 */
public class DownloadTask {
    private final String outputFilePath;
    private final OnTaskResult listener;

    public DownloadTask(Context context, String outputFilePath, OnTaskResult listener) {
        this.outputFilePath = outputFilePath;
        this.listener = listener;
    }

    public void execute(String url) {
        listener.onTaskStarted();
        MyUtils.worker.execute(() -> {
            try {
                download(url);
                MyUtils.main.post(listener::onTaskCompleted);
            } catch (Exception e) {
                e.printStackTrace();
                String error = e.getMessage() != null ? e.getMessage() : e.toString();
                MyUtils.main.post(() -> listener.onTaskError(error));
            }
        });
    }

    private void download(String url) throws Exception {
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new Exception("Server returned HTTP " + response.code() + " " + response.message());
        }
        File file = new File(outputFilePath);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();

        long total = response.body().contentLength();
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = -1;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                int percent = total > 0 ? (int) (done * 100 / total) : -1;
                if (percent != lastPercent && percent >= 0) {
                    lastPercent = percent;
                    MyUtils.main.post(() -> listener.onTaskUpdated(percent));
                }
            }
        }
    }
}
