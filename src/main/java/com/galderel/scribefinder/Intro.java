/*
 * register reads the form into fields and validates it. A volunteer then goes through the
 * qualification dialog, whose onQualificationEntered callback starts createAccount; a needy user
 * goes straight to createAccount. createAccount chains three asynchronous steps, each started only
 * when the previous one succeeds: create the Firebase user, write the user's record, then send the
 * verification mail. Every path ends signed out, either in fail or after the mail step, and only a
 * completed chain opens Login and closes this screen.
 */
package com.galderel.scribefinder;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.galderel.scribefinder.fragments.QualificationDailogFragment;

import java.util.HashMap;

/**
 * Registration, opened by the splash with flow=register. A welcome page is shown first on the
 * first launch; the form creates the account, its Needy/ or Volunteer/ record and sends the
 * verification mail.
 */
public class Intro extends AppCompatActivity implements QualificationListener {
    private View welcomeLayout, registerLayout;
    private RadioButton rbVolunteer;
    private EditText etName, etEmail, etMobileNumber, etPincode, etPassword;
    private TextInputLayout etNameLayout, etEmailLayout, etMobileNumberLayout, etPincodeLayout, etPasswordLayout;
    /**
     * register sets these and createAccount reads them later, possibly after the dialog and a
     * re-creation of the activity. That is why onSaveInstanceState stores them and onCreate
     * restores them.
     */
    private String name, email, mobileNumber, pincode, password;
    private ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        welcomeLayout = findViewById(R.id.welcomeLayout);
        registerLayout = findViewById(R.id.registerLayout);
        rbVolunteer = findViewById(R.id.rbVolunteer);
        etName = findViewById(R.id.etName);
        etNameLayout = findViewById(R.id.etNameLayout);
        etEmail = findViewById(R.id.etEmail);
        etEmailLayout = findViewById(R.id.etEmailLayout);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etMobileNumberLayout = findViewById(R.id.etMobileNumberLayout);
        etPincode = findViewById(R.id.etPincode);
        etPincodeLayout = findViewById(R.id.etPincodeLayout);
        etPassword = findViewById(R.id.etPassword);
        etPasswordLayout = findViewById(R.id.etPasswordLayout);
        progressDialog = new ProgressDialog(this);
        firebaseAuth = FirebaseAuth.getInstance();
        // A re-created screen gets back what register() read, for a qualification dialog still open.
        String[] fields = savedInstanceState == null ? null : savedInstanceState.getStringArray("fields");
        // These indexes follow the array order written in onSaveInstanceState, so the two must
        // change together.
        if (fields != null) {
            name = fields[0];
            email = fields[1];
            mobileNumber = fields[2];
            pincode = fields[3];
            password = fields[4];
        }

        PreferenceManager preferenceManager = new PreferenceManager(this);
        if (!preferenceManager.isFirstTimeLaunch()) {
            showRegisterForm();
        }
        findViewById(R.id.btnNext).setOnClickListener(v -> {
            preferenceManager.setFirstTimeLaunch(false);
            showRegisterForm();
        });
        findViewById(R.id.btnRegister).setOnClickListener(v -> register());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("fields", new String[]{name, email, mobileNumber, pincode, password});
    }

    /**
     * The qualification dialog hands its text here, also when the system re-created both.
     */
    @Override
    public void onQualificationEntered(String qualification) {
        createAccount(qualification);
    }

    private void showRegisterForm() {
        welcomeLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.VISIBLE);
    }

    private void register() {
        name = etName.getText().toString().trim();
        email = etEmail.getText().toString().trim();
        mobileNumber = etMobileNumber.getText().toString().trim();
        pincode = etPincode.getText().toString().trim();
        password = etPassword.getText().toString();
        // The || chain stops at the first failing field, so only that field gets its error and
        // focus. Later fields keep any error left from an earlier attempt. For example, mobile
        // 98765 fails the ten-digit rule and pincode 56001 fails the six-digit rule. The password
        // is not trimmed, so spaces count toward its six characters.
        if (!Login.check(etNameLayout, name.isEmpty() ? "Please enter valid name" : null)
                || !Login.check(etEmailLayout, email.isEmpty() ? "Please enter email address"
                : !Patterns.EMAIL_ADDRESS.matcher(email).matches() ? "Please enter valid email address" : null)
                || !Login.check(etMobileNumberLayout, mobileNumber.isEmpty() ? "Please enter mobile number"
                : !mobileNumber.matches("[0-9]{10}") ? "Please enter valid mobile number" : null)
                || !Login.check(etPincodeLayout, pincode.isEmpty() ? "Please enter Pincode"
                : !pincode.matches("[0-9]{6}") ? "Please enter Valid Pincode" : null)
                || !Login.check(etPasswordLayout, password.isEmpty() ? "Please enter the password"
                : password.length() < 6 ? "Password must have at least 6 characters" : null)) {
            return;
        }
        if (rbVolunteer.isChecked()) {
            // Nothing is created here. The account waits until the dialog calls
            // onQualificationEntered with the entered text.
            QualificationDailogFragment.newInstance(this).show(getSupportFragmentManager(), "qualification");
        } else {
            createAccount(null);
        }
    }

    /**
     * A null qualification makes a Needy account, any other a Volunteer account.
     */
    private void createAccount(String qualification) {
        progressDialog.setMessage("Creating your account, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        firebaseAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            // Either case goes to fail, which shows the task's exception message when there is
            // one.
            if (!task.isSuccessful() || user == null) {
                fail(task.getException());
                return;
            }
            HashMap<String, Object> record = new HashMap<>();
            record.put("name", name);
            record.put("email", email);
            record.put("mobileNumber", mobileNumber);
            record.put("pincode", pincode);
            // Needy records start with an empty documentUrl and validUser set to false. Volunteer
            // records carry the qualification instead and have neither of those keys.
            if (qualification == null) {
                record.put("documentUrl", "");
                record.put("validUser", false);
            } else {
                record.put("qualification", qualification);
            }
            // The parent node follows the same null test as the record contents. The record is
            // keyed by the new user's uid, which is the key Login looks up at sign-in.
            FirebaseDatabase.getInstance().getReference()
                    .child(getString(qualification == null ? R.string.database_needy_parent_reference : R.string.database_volunteer_parent_reference))
                    .child(user.getUid()).setValue(record).addOnCompleteListener(task1 -> {
                // If this write fails, the Firebase user created above remains without a record,
                // and fail only signs out.
                if (!task1.isSuccessful()) {
                    fail(task1.getException());
                    return;
                }
                user.sendEmailVerification().addOnCompleteListener(task2 -> {
                    // Signing out happens whether or not the mail was sent, so the user must log
                    // in again. Login turns away accounts whose email is not yet verified.
                    firebaseAuth.signOut();
                    progressDialog.dismiss();
                    Toast.makeText(this, task2.isSuccessful()
                            ? "Verification mail has been sent to " + email + ", please verify your email id and login"
                            : "Unable to send verification mail, use Trouble logging in to get it again", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, Login.class));
                    finish();
                });
            });
        });
    }

    private void fail(Exception e) {
        firebaseAuth.signOut();
        progressDialog.dismiss();
        // A fixed message is used when the task gave no exception.
        Toast.makeText(this, e != null ? e.getMessage() : "Unable to create the account, please try again", Toast.LENGTH_LONG).show();
    }
}
