/*
 * Stand-in for Firebase's Realtime Database client. The in-memory stand-in never cancels a
 * listener, so nothing creates one here.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    /**
     * Plain Exception here; Firebase returns DatabaseException.
     */
    public Exception toException() {
        return new Exception(message);
    }
}
