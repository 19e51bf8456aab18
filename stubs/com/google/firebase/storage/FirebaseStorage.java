// Stands in for Firebase Storage (a bucket kept in a local temporary folder) in this build.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    static File folder = newFolder();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** For tests only: starts over with an empty bucket. */
    public static void resetForTest() {
        folder = newFolder();
    }

    private static File newFolder() {
        try {
            return Files.createTempDirectory("firebase-storage").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
