/*
 * Home screen for a signed-in volunteer. Two buttons open the same request list with a different
 * isNearBy flag, and four open other screens. Logout runs a confirmation, then a database write,
 * then local cleanup, in that order. The user id is read from the "Login" preferences once, in
 * onCreate, and only logout uses it.
 */
package com.galderel.scribefinder.volunteer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.FirebaseDatabase;
import com.galderel.scribefinder.Login;
import com.galderel.scribefinder.R;
import com.galderel.scribefinder.feedback.FeedbackHome;

/**
 * Home screen of a volunteer. Each button opens a feature screen, and logout clears the stored
 * session.
 */
public class VolunteerMainPage extends AppCompatActivity {

    private Context mContext;
    private ProgressDialog progressDialog;
    private String currentUserId;
    Button myAreaRequestsButton, nearByRequestsButton, updateAvailabilityButton, needyIdentityButton, settingsButton, feedbackButton, logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volunteer_main_page);

        mContext = this;
        progressDialog = new ProgressDialog(mContext);
        // Read once when the screen is created; logout uses it to find the record whose token it
        // blanks.
        currentUserId = getSharedPreferences("Login", MODE_PRIVATE).getString("uid", "");

        myAreaRequestsButton = findViewById(R.id.myAreaRequests_volunteerMainPage_button);
        nearByRequestsButton = findViewById(R.id.nearByRequests_volunteerMainPage_button);
        updateAvailabilityButton = findViewById(R.id.updateAvailability_volunteerMainPage_button);
        needyIdentityButton = findViewById(R.id.needyIdentity_volunteerMainPage_button);
        settingsButton = findViewById(R.id.settings_volunteerMainPage_button);
        feedbackButton = findViewById(R.id.feedback_volunteerMainPage_button);
        logoutButton = findViewById(R.id.logout_volunteerMainPage_button);

        // Both request buttons share openRequests and differ only in the flag they pass.
        myAreaRequestsButton.setOnClickListener(view -> openRequests(false));
        nearByRequestsButton.setOnClickListener(view -> openRequests(true));
        // These start screens without finishing this one, so back returns here.
        updateAvailabilityButton.setOnClickListener(view -> startActivity(new Intent(mContext, UpdateAvailability.class)));
        needyIdentityButton.setOnClickListener(view -> startActivity(new Intent(mContext, NeedyIdentityActivity.class)));
        settingsButton.setOnClickListener(view -> startActivity(new Intent(mContext, VolunteerSettingsActivity.class)));
        feedbackButton.setOnClickListener(view -> startActivity(new Intent(mContext, FeedbackHome.class)));
        logoutButton.setOnClickListener(view -> logout());
    }

    /**
     * isNearBy false lists the requests of the profile pincode, true those of the current position.
     */
    private void openRequests(boolean isNearBy) {
        Intent requestsIntent = new Intent(mContext, NeedyRequestActivity.class);
        requestsIntent.putExtra("isNearBy", isNearBy);
        startActivity(requestsIntent);
    }

    private void logout() {
        // A new dialog is built on each tap of logout.
        AlertDialog.Builder alertLogout = new AlertDialog.Builder(mContext);
        alertLogout.setTitle("Logout from the device ?");
        alertLogout.setMessage("Are you sure you want to logout from this device ?");
        alertLogout.setIcon(R.drawable.ic_action_warning);

        alertLogout.setPositiveButton("Logout", (dialog, which) -> {
            progressDialog.setMessage("Logging out from the app...");
            // The progress dialog stays up until the token write succeeds.
            progressDialog.show();
            // Local login data is cleared only after the device token is blanked.
            FirebaseDatabase.getInstance().getReference()
                    .child(getString(R.string.database_volunteer_parent_reference))
                    .child(currentUserId).child("deviceToken")
                    .setValue("")
                    .addOnSuccessListener(aVoid -> {
                        // Only the session keys are removed and logStatus is set false. Other
                        // stored values, such as name and mobileNumber written at login, stay.
                        SharedPreferences.Editor editor = getSharedPreferences("Login", MODE_PRIVATE).edit();
                        editor.remove("uid");
                        editor.remove("email");
                        editor.remove("password");
                        editor.remove("accType");
                        editor.putBoolean("logStatus", false);
                        // apply updates the in-memory preferences at once and writes the file in
                        // the background.
                        editor.apply();

                        progressDialog.dismiss();
                        startActivity(new Intent(mContext, Login.class));
                        // Finishing here keeps back from returning to the home screen after
                        // logout.
                        finish();
                    });
        });

        // Cancel closes the dialog and changes nothing.
        alertLogout.setNegativeButton("Cancel", (dialog, i) -> dialog.cancel());

        alertLogout.create().show();
    }
}
