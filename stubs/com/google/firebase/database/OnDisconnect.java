// Stand-in for the Firebase SDK class OnDisconnect, working in-process: queues writes that run when
// FirebaseDatabase.goOffline() ends the connection.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {

    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public Task<Void> setValue(Object value) {
        Object tree = Mapper.toTree(value);
        ref.db.onDisconnect(() -> ref.db.write(ref.path, tree));
        return Tasks.forResult(null);
    }
}
