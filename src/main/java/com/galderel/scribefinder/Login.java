/*
 * login validates the two fields, signs in and rejects unverified emails before findAccount reads
 * the record. The node where the record is found decides both the accType saved in the preferences
 * and the home page that opens. Every failure, including a database read error, goes through fail,
 * which signs out, so a rejected attempt leaves no Firebase user signed in. Intro reuses check for
 * its registration form.
 */
package com.galderel.scribefinder;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galderel.scribefinder.needy.NeedyMainPageNew;
import com.galderel.scribefinder.volunteer.VolunteerMainPage;

/**
 * Signs a user in, finds the account under Needy/ or Volunteer/, stores the "Login" preferences
 * and opens the home page of the account type.
 */
public class Login extends AppCompatActivity {
    private EditText etEmail, etPassword;
    private TextInputLayout etEmailLayout, etPasswordLayout;
    private ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etEmail = findViewById(R.id.etEmail);
        etEmailLayout = findViewById(R.id.etEmailLayout);
        etPassword = findViewById(R.id.etPassword);
        etPasswordLayout = findViewById(R.id.etPasswordLayout);
        progressDialog = new ProgressDialog(this);
        firebaseAuth = FirebaseAuth.getInstance();
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
        findViewById(R.id.tvTroubleLogin).setOnClickListener(v -> startActivity(new Intent(this, ReportIssueInLogin.class)));
    }

    private void login() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        // Only emptiness is checked for the password; its rules are left to Firebase. The first
        // failing field stops the chain.
        if (!check(etEmailLayout, email.isEmpty() ? "Please enter email address"
                : !Patterns.EMAIL_ADDRESS.matcher(email).matches() ? "Please enter valid email address" : null)
                || !check(etPasswordLayout, password.isEmpty() ? "Please enter the password" : null)) {
            return;
        }
        progressDialog.setMessage("Logging in, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (!task.isSuccessful() || user == null) {
                fail("Check your email and password and try again");
            } else if (!user.isEmailVerified()) {
                fail("Please verify your email id by clicking the link in the verification mail");
            } else {
                // Starting with needy true means a uid present under both nodes is treated as
                // Needy.
                findAccount(user.getUid(), email, password, true);
            }
        });
    }

    /**
     * Looks for the account under Needy/<uid> first, then under Volunteer/<uid>.
     */
    private void findAccount(String uid, String email, String password, boolean needy) {
        FirebaseDatabase.getInstance().getReference()
                .child(getString(needy ? R.string.database_needy_parent_reference : R.string.database_volunteer_parent_reference))
                .child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing record under Needy leads to one more lookup under Volunteer. A record
                // missing under both ends in fail. The recursion is at most two calls deep,
                // because the second call passes needy as false.
                if (!snapshot.exists()) {
                    if (needy) {
                        findAccount(uid, email, password, false);
                    } else {
                        fail("No account found, please register");
                    }
                    return;
                }
                // Other screens read these values: uid locates the record in NeedyProfileEdit and
                // ScribeSearchPage, and email and password are reused by NeedyPasswordChange. name
                // and mobileNumber come from the record and are null if it lacks them. apply
                // updates the in-memory preferences at once and writes to disk in the background.
                getSharedPreferences("Login", MODE_PRIVATE).edit()
                        .putString("uid", uid)
                        .putString("name", snapshot.child("name").getValue(String.class))
                        .putString("email", email)
                        .putString("password", password)
                        .putString("mobileNumber", snapshot.child("mobileNumber").getValue(String.class))
                        .putString("accType", needy ? "Needy" : "Volunteer")
                        .putBoolean("logStatus", true)
                        .apply();
                progressDialog.dismiss();
                startActivity(new Intent(Login.this, needy ? NeedyMainPageNew.class : VolunteerMainPage.class));
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A read error ends the same way as a missing account: sign out and show the
                // error's message.
                fail(error.getMessage());
            }
        });
    }

    private void fail(String message) {
        firebaseAuth.signOut();
        progressDialog.dismiss();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Shows the error on the field, or clears it when null; true when the field passed. */
    static boolean check(TextInputLayout layout, String error) {
        // Passing null both clears a shown error and reports the field as valid. Focus moves only
        // to a failing field.
        layout.setError(error);
        if (error != null) {
            layout.requestFocus();
        }
        return error == null;
    }
}
