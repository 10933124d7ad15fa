// Test helper: the database as its rules answer a user who may not read. Each one-shot read under this
// reference is cancelled with "Permission denied"; writes go through. Filters are dropped, so swap it in
// only for the step under test.
package com.google.firebase.database;

public class DeniedReads extends DatabaseReference {

    public DeniedReads(DatabaseReference root) {
        super(root.db, root.path);
    }

    @Override
    public DatabaseReference child(String path) {
        return new DeniedReads(super.child(path));
    }

    @Override
    public Query orderByChild(String key) {
        return this;
    }

    @Override
    public Query equalTo(String value) {
        return this;
    }

    @Override
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.post(() -> listener.onCancelled(DatabaseError.fromException(new DatabaseException("Permission denied"))));
    }
}
