// Stands in for Firebase Authentication (an account of the in-memory sign-in) in this build.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid, email;
    String password;
    boolean verified;
    int mailsSent;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** False until a test calls FirebaseAuth.verifyEmailForTest for this address. */
    public boolean isEmailVerified() {
        return verified;
    }

    /** The account state is read live here, so there is nothing to reload. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    /** Counts the mail; tests read the count with FirebaseAuth.verificationMailsSentForTest. */
    public Task<Void> sendEmailVerification() {
        mailsSent++;
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String password) {
        this.password = password;
        return Tasks.forResult(null);
    }
}
