// Stand-in for the Firebase SDK interface ValueEventListener, working in-process (called on the main looper).
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
