// Stand-in for the Firebase SDK class DatabaseReference, working in-process: reads and writes the
// in-memory tree of FirebaseDatabase; writes apply at once and return completed Tasks.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference extends Query {

    private static long lastPushId;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, this.path + "/" + path);
    }

    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        List<String> segments = FirebaseDatabase.segments(path);
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public Task<Void> setValue(Object value) {
        db.write(path, Mapper.toTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        db.write(path, null);
        FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    /** Unique and in time order: milliseconds and a counter in base 36, fixed width so strings sort alike. */
    private static synchronized String nextPushKey() {
        lastPushId = Math.max(System.currentTimeMillis() << 12, lastPushId + 1);
        String digits = Long.toString(lastPushId, 36);
        return "-" + "000000000000".substring(digits.length()) + digits;
    }
}
