// Stands in for Firebase Realtime Database (its mapping error) in this build.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
