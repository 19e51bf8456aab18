/*
 * Activity that helps a user who is stuck at login, first asking through a single-choice dialog
 * which kind of trouble they have and then showing one of two forms. The chosen label is held in
 * selectedReason. It is set to the first option when the dialog opens and changed by taps, and
 * both the Proceed handler and the submit button switch on that same string. The verification path
 * signs in with Firebase Auth to check the email and password, then either reports that the
 * account is already verified or sends a new verification mail. The other path reads mail
 * credentials from the Realtime Database "Admin" node and sends the report through GMailSender on
 * a background thread. Validation helpers put error text on each TextInputLayout and move focus to
 * the field that failed.
 */
package com.galderel.scribefinder;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ReportIssueInLogin extends AppCompatActivity {
    private static final String TAG = ReportIssueInLogin.class.getSimpleName();
    private Context mContext;
    private ProgressDialog progressDialog;
    private DatabaseReference databaseReference;
    /**
     * Holds one of the two option labels exactly as written. The switches in
     * displayContentOfThePageBasedOnTypeOfTrouble and readValuesAndPerformButtonClickOperation
     * compare against these literal strings, so a label change must be made in all three places or
     * neither form nor submit will react.
     */
    private String selectedReason;
    private Button submitButton;
    private TextView issue_heading_textView;
    private ProgressBar report_issue_progressBar;
    private EditText etName, etEmail, etMobileNumber, etIssue, etPassword;
    private TextInputLayout etNameLayout, etEmailLayout, etMobileNumberLayout, etIssueLayout, etPasswordLayout;
    /**
     * Kept as fields rather than locals because the callbacks in the report and resend paths read
     * them later: email appears in the "mail sent" message, and all four go into the mail body.
     */
    private String name, email, mobileNumber, issue;
    private FirebaseAuth firebaseAuth;
    /**
     * Assigned only after a successful sign-in in resendVerificationMail.
     */
    private FirebaseUser firebaseUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_issue_in_login);
        // Dialogs and toasts created inside async callbacks use this reference to the activity.
        mContext = this;
        firebaseAuth = FirebaseAuth.getInstance();
        ImageView backButton = findViewById(R.id.back_button_imageView);
        issue_heading_textView = findViewById(R.id.issue_heading_textView);
        etName = findViewById(R.id.etName);
        etNameLayout = findViewById(R.id.etNameLayout);
        etEmail = findViewById(R.id.etEmail);
        etEmailLayout = findViewById(R.id.etEmailLayout);
        etPasswordLayout = findViewById(R.id.etPasswordLayout);
        etPassword = findViewById(R.id.etPassword);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etMobileNumberLayout = findViewById(R.id.etMobileNumberLayout);
        progressDialog = new ProgressDialog(this);
        // Root of the database; reportIssue reads only its "Admin" child.
        databaseReference = FirebaseDatabase.getInstance().getReference();
        etIssue = findViewById(R.id.etIssue);
        etIssueLayout = findViewById(R.id.etIssueLayout);
        submitButton = findViewById(R.id.submit_button_report_issue);
        report_issue_progressBar = findViewById(R.id.report_issue_progressBar);
        backButton.setOnClickListener(v -> goBackToPreviousActivity());
        submitButton.setOnClickListener(v -> readValuesAndPerformButtonClickOperation());
        // Runs every time onCreate runs. The form is laid out only after the user presses Proceed.
        displayTypeOfIssueSelectorDialog();
    }

    private void displayTypeOfIssueSelectorDialog() {
        final CharSequence[] reason;
        reason = new CharSequence[2];
        reason[0] = "Verification mail not received";
        reason[1] = "Other";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Type of trouble you are facing?");
        // Index 0 starts checked, which matches the default assigned after show(). Only indices 0
        // and 1 exist, so the switch needs no default case.
        builder.setSingleChoiceItems(reason, 0, (dialog, which) -> {
            switch (which) {
                case 0: {
                    selectedReason = "Verification mail not received";
                    break;
                }
                case 1: {
                    selectedReason = "Other";
                    break;
                }
            }
        });
        // Lays out the form for whatever selectedReason holds at the moment Proceed is pressed.
        builder.setPositiveButton("Proceed", (dialog, which) -> {
            dialog.cancel();
            displayContentOfThePageBasedOnTypeOfTrouble();
        });
        // Cancelling the choice closes the whole activity rather than leaving an empty form.
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.cancel();
            goBackToPreviousActivity();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // show() does not block, but the click callbacks run later on the main thread, so this
        // default is in place before any tap. Pressing Proceed without tapping an option therefore
        // selects the verification path, and the switches never see a null string.
        selectedReason = "Verification mail not received";
    }

    /**
     * Shows only the fields that the matching submit path reads. The verification path hides name,
     * mobile and issue and shows email and password. "Other" shows everything except password.
     */
    private void displayContentOfThePageBasedOnTypeOfTrouble() {
        System.out.println(selectedReason);
        switch (selectedReason) {
            case "Verification mail not received":
                issue_heading_textView.setVisibility(View.VISIBLE);
                issue_heading_textView.setText("Enter your credentials of the account, which you have used during creation of the account. We will verify and send you the verification mail again.");
                etNameLayout.setVisibility(View.GONE);
                etMobileNumberLayout.setVisibility(View.GONE);
                etIssueLayout.setVisibility(View.GONE);
                etEmailLayout.setVisibility(View.VISIBLE);
                etPasswordLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                report_issue_progressBar.setVisibility(View.GONE);
                break;
            case "Other":
                issue_heading_textView.setVisibility(View.VISIBLE);
                issue_heading_textView.setText("Let us know the details of you and the issue that you are facing, we will assist you at the earliest.");
                etNameLayout.setVisibility(View.VISIBLE);
                etMobileNumberLayout.setVisibility(View.VISIBLE);
                etIssueLayout.setVisibility(View.VISIBLE);
                etEmailLayout.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                etPasswordLayout.setVisibility(View.GONE);
                report_issue_progressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Routes the submit tap using the same label strings. A value other than the two labels does
     * nothing.
     */
    private void readValuesAndPerformButtonClickOperation() {
        switch (selectedReason) {
            case "Verification mail not received":
                resendVerificationMail();
                break;
            case "Other":
                reportIssue();
                break;
        }

    }

    /**
     * Checks email first and then password, and stops at the first failure. The password is not
     * trimmed, unlike the email, so spaces count toward its length.
     */
    private void resendVerificationMail() {
        email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (emailHasError(email)) {
            return;
        }
        if (!checkPassword(password)) {
            return;
        }
        // The dialog is made non-cancelable so the user cannot dismiss it while sign-in is in
        // progress. The failure toast and the result dialogs below dismiss it.
        progressDialog.setMessage("Verifying credentials...Wait a moment");
        progressDialog.show();
        progressDialog.setCancelable(false);
        // Signing in is how the credentials are checked. Any failed task, such as a wrong password
        // or an unknown account, leads to the same toast.
        firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    firebaseUser.reload();
                    // An already verified account gets no new mail. The user is signed out after
                    // the dialog is shown, so the login screen starts with no session.
                    if (firebaseUser.isEmailVerified()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Already Verified..!");
                        builder.setMessage("You have already verified your account. please check again by logging in.");
                        builder.setNegativeButton("Okay", (dialog, which) -> goBackToPreviousActivity());
                        progressDialog.dismiss();
                        builder.show();
                        firebaseAuth.signOut();
                    } else {
                        // The user is signed out only in the success branch. After a failed send
                        // the session stays signed in.
                        firebaseUser.sendEmailVerification().addOnCompleteListener(task1 -> {
                            if (task1.isSuccessful()) {
                                firebaseAuth.signOut();
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("Verification mail sent");
                                builder.setMessage("Verification mail has sent to " + email + " id, Please check your email and click on the link.");
                                builder.setPositiveButton("Open Email", (dialogInterface, i) -> {
                                    // ACTION_MAIN with CATEGORY_APP_EMAIL asks the system to open
                                    // an email app. startActivity throws ActivityNotFoundException
                                    // when none is installed, and that case is turned into a
                                    // toast.
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(mContext, "No email app found on this device", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                builder.setNegativeButton("Cancel", (dialog, which) -> goBackToPreviousActivity());
                                progressDialog.dismiss();
                                builder.show();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(mContext, "Unable to send Verification mail. some error occurred", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

            } else {
                progressDialog.dismiss();
                Toast.makeText(mContext, "Check your email and password and try again", Toast.LENGTH_SHORT).show();
            }

        });
    }


    /**
     * All four values are trimmed and then checked in on-screen order. The first check that fails
     * returns early and focuses its field, so at most one new error is shown per tap.
     */
    private void reportIssue() {
        name = etName.getText().toString().trim();
        email = etEmail.getText().toString().trim();
        mobileNumber = etMobileNumber.getText().toString().trim();
        issue = etIssue.getText().toString().trim();
        if (!checkName(name)) {
            return;
        }
        if (emailHasError(email)) {
            return;

        }
        if (!checkMobileNumber(mobileNumber)) {
            return;

        }
        if (!checkIssue(issue)) {
            return;
        }
        progressDialog.setMessage("Submitting your issue, please wait...");
        progressDialog.show();
        progressDialog.setCancelable(false);
        // Reads the Admin node once; the listener does not stay attached after it fires.
        databaseReference.child("Admin").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Expects the Admin node to have emailId and password children. Both values are
                // passed to the GMailSender constructor, and emailId is also passed as both of the
                // last two sendMail arguments.
                String emailId = snapshot.child("emailId").getValue().toString();
                String password = snapshot.child("password").getValue().toString();
                // The mail goes out on its own thread; what follows is shown on the main thread.
                new Thread(() -> {
                    // Any exception from creating the sender or sending the mail lands in the
                    // catch below. Its toast is posted to the UI thread because views cannot be
                    // touched from this worker thread.
                    try {
                        GMailSender sender = new GMailSender(emailId, password);
                        // The body uses the field values captured at submit time, for example
                        // "Name : " followed by the trimmed name.
                        sender.sendMail("Facing issue during logging in to the app",
                                "\n\nHi Team,\n\n" +
                                        "\tAn issue during login has been reported by one of the user, check and resolve it immediately.\n\n"
                                        + "Issue Details :\n" +
                                        "Name : " + name + "\n" +
                                        "Email : " + email + "\n" +
                                        "Mobile Number : " + mobileNumber + "\n\n" +
                                        "Issue : " + issue + "\n\nThanks & Regards,\n" +
                                        "Scribe Finder", emailId, emailId);
                        // The result dialog is built on the main thread, and the progress dialog
                        // is dismissed just before it appears.
                        runOnUiThread(() -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ReportIssueInLogin.this);
                            builder.setTitle("Issue Registered");
                            builder.setMessage("Your issue has been registered with us and our team will assist you at the earliest, thank you for your time.");
                            // "Okay" closes the activity the same way goBackToPreviousActivity
                            // does.
                            builder.setNegativeButton("Okay", (dialog, which) -> {
                                finish();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    finishAndRemoveTask();
                                }
                            });
                            progressDialog.dismiss();
                            builder.show();
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            progressDialog.dismiss();
                            Toast.makeText(ReportIssueInLogin.this, "There is some technical error, please try again after some time", Toast.LENGTH_LONG).show();
                        });
                        Log.e(TAG, e.getMessage());
                    }
                }).start();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(ReportIssueInLogin.this, "There is some technical error, please try again after some time", Toast.LENGTH_LONG).show();
                Log.e(TAG, error.getMessage());
            }
        });
    }


    /**
     * Rejects only an empty name. Turning the error off when the name is valid clears a message
     * left over from an earlier attempt.
     */
    private boolean checkName(String name) {
        if (name.isEmpty()) {
            etNameLayout.setErrorEnabled(true);
            etNameLayout.setError("Please enter valid name");
            requestFocus(etName);
            return false;
        } else {
            etNameLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Has the opposite sense to the other checks: true means the email is invalid. An empty field
     * gets its own message before the pattern check runs.
     */
    private boolean emailHasError(String email) {
        if (email.isEmpty()) {
            etEmailLayout.setErrorEnabled(true);
            etEmailLayout.setError("Please enter email address");
            requestFocus(etEmail);
            return true;

        } else if (!isValidEmail(email)) {
            etEmailLayout.setErrorEnabled(true);
            etEmailLayout.setError("Please enter valid email address");
            requestFocus(etEmail);
            return true;
        } else {
            etEmailLayout.setErrorEnabled(false);
            return false;
        }
    }

    /**
     * An empty password gets both a toast and a field error. Length under six is rejected, so
     * "abc12" fails while "abc123", exactly six characters, passes.
     */
    private boolean checkPassword(String password) {
        if (password.isEmpty()) {
            Toast.makeText(mContext, "Please enter the password", Toast.LENGTH_SHORT).show();
            etPasswordLayout.setErrorEnabled(true);
            etPasswordLayout.setError("Please enter the password");
            requestFocus(etPassword);
            return false;
        } else if (password.length() < 6) {
            etPasswordLayout.setErrorEnabled(true);
            etPasswordLayout.setError("Password must have more than 6 characters");
            requestFocus(etPassword);
            return false;
        } else {
            etPasswordLayout.setErrorEnabled(false);

        }
        return true;
    }

    /**
     * Matches the whole string against Android's Patterns.EMAIL_ADDRESS. The isEmpty guard also
     * makes an empty string return false.
     */
    private boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Only the length is checked here. "98765 4321" keeps its inner space after trimming, is ten
     * characters long, and passes.
     */
    private boolean checkMobileNumber(String mobileNumber) {
        if (mobileNumber.isEmpty()) {
            etMobileNumberLayout.setErrorEnabled(true);
            etMobileNumberLayout.setError("Please enter mobile number");
            requestFocus(etMobileNumber);
            return false;
        } else if (mobileNumber.length() != 10) {
            etMobileNumberLayout.setErrorEnabled(true);
            etMobileNumberLayout.setError("Please enter valid mobile number");
            requestFocus(etMobileNumber);
            return false;
        } else {
            etMobileNumberLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Rejects only an empty description; any non-blank text is accepted.
     */
    private boolean checkIssue(String issue) {
        if (issue.isEmpty()) {
            etIssueLayout.setErrorEnabled(true);
            etIssueLayout.setError("Please enter the issue you are facing");
            requestFocus(etIssue);
            return false;
        } else {
            etIssueLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The keyboard mode is changed only when requestFocus reports that the view actually took
     * focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * finish() closes this activity. On Lollipop and later, finishAndRemoveTask also removes the
     * task from recents. The method is public while every caller shown here is inside this class.
     */
    public void goBackToPreviousActivity() {
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
    }


}
