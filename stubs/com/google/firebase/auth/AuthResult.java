// Stands in for Firebase Authentication (the result of a sign-in) in this build.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
