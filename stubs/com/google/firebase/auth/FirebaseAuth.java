// Stands in for Firebase Authentication (a plain in-memory email and password sign-in) in this build.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Map<String, FirebaseUser> users = new HashMap<>();
    private static FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates an unverified account and signs it in; fails when the email already has one. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, password);
        users.put(email, user);
        return signedIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(email);
        if (user == null) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (!user.password.equals(password)) {
            return fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
        return signedIn(user);
    }

    public void signOut() {
        currentUser = null;
    }

    private static Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.<AuthResult>forResult(() -> user);
    }

    private static Task<AuthResult> fail(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }

    /** For tests only: the user clicks the link in the verification mail sent to this address. */
    public static void verifyEmailForTest(String email) {
        FirebaseUser user = users.get(email);
        if (user == null || user.mailsSent == 0) throw new IllegalStateException("No verification mail was sent to " + email);
        user.verified = true;
    }

    /** For tests only: how many verification mails were sent to this address. */
    public static int verificationMailsSentForTest(String email) {
        FirebaseUser user = users.get(email);
        return user == null ? 0 : user.mailsSent;
    }

    /** For tests only: forgets every account and signs out. */
    public static void resetForTest() {
        users.clear();
        currentUser = null;
    }
}
