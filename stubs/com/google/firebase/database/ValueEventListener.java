/*
 * Stand-in for Firebase's Realtime Database client: the callback of a value listener.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
