// Stand-in for Firebase Storage's StorageReference: a path; uploads read the Uri through the
// application's ContentResolver and hand the bytes to the local backend, which serves them at
// {backend}/storage/<path>.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import backend.LocalBackend;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        // The file is read and stored on the main thread in one step, whereas Firebase uploads on
        // its own background threads.
        new Handler(Looper.getMainLooper()).post(() -> {
            ContentResolver resolver = ActivityThread.currentApplication().getContentResolver();
            try (InputStream in = "file".equals(uri.getScheme())
                    ? new FileInputStream(uri.getPath()) : resolver.openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException("Can't open " + uri);
                byte[] data = in.readAllBytes();
                String contentType = metadata != null && metadata.getContentType() != null
                        ? metadata.getContentType() : resolver.getType(uri);
                LocalBackend.storeFile(path, data, contentType != null ? contentType : "application/octet-stream");
                source.setResult(new UploadTask.TaskSnapshot());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return new UploadTask(source.getTask());
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (LocalBackend.hasFile(path)) {
                // The URL points at the local backend and carries no access token, unlike Firebase
                // download URLs.
                source.setResult(Uri.parse(LocalBackend.baseUrl() + "/storage/" + path));
            } else {
                source.setException(new FileNotFoundException("Object does not exist at location " + path));
            }
        });
        return source.getTask();
    }
}
