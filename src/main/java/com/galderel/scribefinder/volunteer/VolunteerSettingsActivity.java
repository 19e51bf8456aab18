/*
 * Lets a volunteer view and change three privacy switches (mobile number, email id and account)
 * stored under their record in Firebase Realtime Database. onCreate shows SettingsFragment, whose
 * preferences reach the activity through static fields, then reads the record once, sets the
 * switches from it and keeps the stored values in currentSettings. When the user goes back,
 * goBackToPreviousPage turns the switch states into "show"/"hide" and "enable"/"disable" strings.
 * If any of them differs from what was loaded, it writes all three through
 * pushSettingsDataToDatabase. The record's key is the uid saved in the "Login" preferences.
 */
package com.galderel.scribefinder.volunteer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galderel.scribefinder.R;

import java.util.HashMap;

public class VolunteerSettingsActivity extends AppCompatActivity {
    /**
     * These are static so the nested static SettingsFragment can assign them in
     * onCreatePreferences. The database callback in loadPreviousSettings calls methods on them, so
     * they must be set before that callback runs.
     */
    private static SwitchPreferenceCompat mobileNumberPrivacyPreference;
    private static SwitchPreferenceCompat emailIdPrivacyPreference;
    private static SwitchPreferenceCompat accountPrivacyPreference;
    private DatabaseReference mDatabaseReference;
    /**
     * This is the uid read in loadPreviousSettings; every read and write path is the volunteer
     * parent node, then currentUserId, then the field.
     */
    private String currentUserId = null;
    private  Context mContext;
    /**
     * Holds the values as loaded from the database. It stays empty until the load callback fills
     * it, and stays empty if the record is missing or the read is cancelled.
     */
    private HashMap<String, String> currentSettings = new HashMap<>();
    /**
     * This map is reused for each save. pushSettingsDataToDatabase reads its entries inside later
     * completion callbacks, so the entries must not change while a save is in progress.
     */
    private HashMap <String, String> newSettings  = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volunteer_settings_activity);
        // commit is asynchronous, so the fragment and its preferences are created when the
        // transaction runs, not on this line.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();

        mContext = this;

        ImageView backButton = findViewById(R.id.settings_backButton_ImageView);
        // The on-screen back arrow and the back key both go through goBackToPreviousPage, so both
        // pass the same hide-both check.
        backButton.setOnClickListener(v -> goBackToPreviousPage());

        // This is the root reference; each read and write builds its own child path from it.
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();

        // Called only after mContext and mDatabaseReference are set, because its callbacks and the
        // save use both.
        loadPreviousSettings();

    }

    private void loadPreviousSettings() {
        SharedPreferences prefs = getSharedPreferences("Login", MODE_PRIVATE);
        currentUserId = prefs.getString("uid", "");
        // This is a single read, not a lasting listener, so later changes in the database do not
        // update the switches while the screen is open.
        mDatabaseReference.child(getString(R.string.database_volunteer_parent_reference))
                .child(currentUserId)
                .addListenerForSingleValueEvent(
                new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // A missing record leaves currentSettings empty, so
                                // goBackToPreviousPage will then write nothing.
                                if(snapshot.exists()) {
                                    VolunteerData volunteerData = snapshot.getValue(VolunteerData.class);
                                    if (volunteerData == null) return;

                                    // A record with no privacy fields at all is given defaults
                                    // (show, show, enable), and those defaults are written to the
                                    // database right away. In the else branch a missing field shows
                                    // its default, as the scribe search reads it.
                                    if (volunteerData.getMobileNumberPrivacy() == null
                                            && volunteerData.getEmailIdPrivacy() == null
                                            && volunteerData.getAccountPrivacy() == null) {

                                        currentSettings.put("mobile_number", "show");
                                        currentSettings.put("email_id", "show");
                                        currentSettings.put("account", "enable");

                                        // currentSettings is both the map written here and the
                                        // baseline for goBackToPreviousPage, so leaving without
                                        // touching a switch causes no second write.
                                        pushSettingsDataToDatabase(currentSettings);

                                        mobileNumberPrivacyPreference.setChecked(true);
                                        emailIdPrivacyPreference.setChecked(true);
                                        accountPrivacyPreference.setChecked(false);

                                    } else {
                                        if (!"hide".equals(volunteerData.getMobileNumberPrivacy())) {
                                            // Only the switch text for the state being shown is
                                            // set on each branch; the text for the other state is
                                            // not touched here.
                                            mobileNumberPrivacyPreference.setSwitchTextOn(R.string.mobile_number_show_on);
                                            mobileNumberPrivacyPreference.setChecked(true);
                                        } else {
                                            mobileNumberPrivacyPreference.setSwitchTextOff(R.string.mobile_number_show_off);
                                            mobileNumberPrivacyPreference.setChecked(false);
                                        }

                                        if (!"hide".equals(volunteerData.getEmailIdPrivacy())) {
                                            emailIdPrivacyPreference.setSwitchTextOn(R.string.email_id_show_on);
                                            emailIdPrivacyPreference.setChecked(true);
                                        } else {
                                            emailIdPrivacyPreference.setSwitchTextOff(R.string.email_id_show_off);
                                            emailIdPrivacyPreference.setChecked(false);
                                        }

                                        // The account switch is checked when the account is disabled.
                                        if (!"disable".equals(volunteerData.getAccountPrivacy())) {
                                            // For a stored "enable" or a missing value the switch
                                            // is unchecked; for "disable" it is checked, matching
                                            // isAccountDisabled in goBackToPreviousPage.
                                            accountPrivacyPreference.setSwitchTextOn(R.string.account_enabled);
                                            accountPrivacyPreference.setChecked(false);
                                        } else {
                                            accountPrivacyPreference.setSwitchTextOff(R.string.account_disabled);
                                            accountPrivacyPreference.setChecked(true);
                                        }

                                        // currentSettings holds the stored values, so
                                        // goBackToPreviousPage can tell whether anything changed; a
                                        // missing one counts as changed there.
                                        currentSettings.put("mobile_number", volunteerData.getMobileNumberPrivacy());
                                        currentSettings.put("email_id", volunteerData.getEmailIdPrivacy());
                                        currentSettings.put("account", volunteerData.getAccountPrivacy());
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                                // The error is only logged, so currentSettings stays empty and no
                                // later save happens.
                                System.out.println(error.getMessage());
                            }
                        });
    }

    /**
     * The three fields are written one after another. Each write starts only after the previous
     * one succeeds, so a failed write leaves the later fields unchanged. A failed write is told in
     * a toast, as is a cancelled last write; the activity may have closed by then.
     */
    private void pushSettingsDataToDatabase(HashMap<String, String> settings) {
        // A single listener is shared by all three writes, so a failure at any step shows the same
        // message.
        OnFailureListener failed = e -> Toast.makeText(mContext, "Unable to save your settings, check your internet connection.", Toast.LENGTH_LONG).show();
        mDatabaseReference.child(getString(R.string.database_volunteer_parent_reference))
                .child(currentUserId)
                .child("mobileNumberPrivacy").setValue(settings.get("mobile_number"))
                .addOnFailureListener(failed)
                .addOnCompleteListener(mobileNumberTask -> {
                    // isSuccessful is false on failure or cancellation, and either one stops the
                    // chain here. settings.get for the next field is evaluated only at this point,
                    // not when the method was called.
                    if(mobileNumberTask.isSuccessful()) {
                        mDatabaseReference.child(getString(R.string.database_volunteer_parent_reference))
                                .child(currentUserId)
                                .child("emailIdPrivacy").setValue(settings.get("email_id"))
                                .addOnFailureListener(failed)
                                .addOnCompleteListener(emailIdTask -> {
                                    if(emailIdTask.isSuccessful()) {
                                        mDatabaseReference.child(getString(R.string.database_volunteer_parent_reference))
                                                .child(currentUserId)
                                                .child("accountPrivacy").setValue(settings.get("account"))
                                                .addOnFailureListener(failed)
                                                .addOnCompleteListener(accountTask -> {
                                                    // Failures of this last write already reach the
                                                    // shared failure listener; this check adds a message
                                                    // only for cancellation.
                                                    if(accountTask.isCanceled()) {
                                                        Toast.makeText(mContext, "Unable to load your settings, check your internet connection.", Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                    }
                                });
                    }
                });

    }

    /**
     * The fragment is static so the framework can recreate it without an activity instance. It
     * reaches the activity only through the static preference fields.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            // These keys are the same ones goBackToPreviousPage reads from the default shared
            // preferences.
            mobileNumberPrivacyPreference = findPreference("mobile_number");
            emailIdPrivacyPreference = findPreference("email_id");
            accountPrivacyPreference = findPreference("account");
        }
    }

    private void goBackToPreviousPage() {
        // Reads the switch states from the default shared preferences under the preferences' keys.
        // The fallbacks (show, show, not disabled) apply when a key has never been stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isShowMobileNumber = prefs.getBoolean("mobile_number", true);
        boolean isShowEmailId = prefs.getBoolean("email_id", true);
        boolean isAccountDisabled = prefs.getBoolean("account", false);

        String mobileNumberStats;
        String emailIdStats;
        String accountStats;

        if(isShowMobileNumber) mobileNumberStats = "show";
        else mobileNumberStats = "hide";

        if(isShowEmailId) emailIdStats = "show";
        else emailIdStats = "hide";

        // A checked account switch means disabled, the reverse sense of the two other switches.
        if(isAccountDisabled) accountStats = "disable";
        else accountStats = "enable";

        // For example, both switches off gives "hide" and "hide": the toast shows, finish is
        // skipped and the activity stays open, so the user must turn one back on before leaving.
        if(mobileNumberStats.contentEquals("hide")
                && emailIdStats.contentEquals("hide")) {
            Toast.makeText(mContext, "You cannot hide both mobile number and email id. please allow any of the one.", Toast.LENGTH_LONG).show();
        } else {
            // Each branch writes all three values. A push happens at most once, and only if one of
            // the values differs from what was loaded. Case is ignored when comparing. Before the
            // stored values have loaded (or with no record) nothing is known, so nothing is written.
            if(currentSettings.isEmpty()) {
                // Nothing to compare with.
            }
            else if(!mobileNumberStats.equalsIgnoreCase(currentSettings.get("mobile_number"))) {
                // For example, with loaded values show/show/enable and the mobile switch turned
                // off, "hide" differs from "show", so hide/show/enable is written.
                newSettings.put("mobile_number", mobileNumberStats);
                newSettings.put("email_id", emailIdStats);
                newSettings.put("account", accountStats);
                pushSettingsDataToDatabase(newSettings);
            }
            else if (!emailIdStats.equalsIgnoreCase(currentSettings.get("email_id")))
            {
                newSettings.put("mobile_number", mobileNumberStats);
                newSettings.put("email_id", emailIdStats);
                newSettings.put("account", accountStats);
                pushSettingsDataToDatabase(newSettings);
            }
            else if (!accountStats.equalsIgnoreCase(currentSettings.get("account")))
            {
                newSettings.put("mobile_number", mobileNumberStats);
                newSettings.put("email_id", emailIdStats);
                newSettings.put("account", accountStats);
                pushSettingsDataToDatabase(newSettings);
            }

            // Runs whether or not a save started. The writes carry on after the activity closes,
            // and their toasts still use mContext.
            finish();
            finishAndRemoveTask();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the activity directly; it closes only
        // through the finish calls in goBackToPreviousPage.
        goBackToPreviousPage();
    }
}
