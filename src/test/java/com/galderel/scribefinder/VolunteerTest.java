/*
 * Signs in a volunteer and drives the volunteer screens under Robolectric: main page navigation
 * and logout, the privacy switches of the settings screen, the availability checkboxes, the
 * identity list's back icon and feedback submission. Checks read started intents, toasts, input
 * errors and the realtime database paths under Volunteer/<uid> and Feedback. The settings helpers
 * reach the PreferenceFragmentCompat in R.id.settings and tap its rows by position, and update()
 * captures what the availability button prints to standard output.
 */
package com.galderel.scribefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.galderel.scribefinder.feedback.FeedbackHome;
import com.galderel.scribefinder.volunteer.NeedyIdentityActivity;
import com.galderel.scribefinder.volunteer.NeedyRequestActivity;
import com.galderel.scribefinder.volunteer.UpdateAvailability;
import com.galderel.scribefinder.volunteer.VolunteerMainPage;
import com.galderel.scribefinder.volunteer.VolunteerSettingsActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class VolunteerTest extends AppTestBase {

    /**
     * Set by volunteer(); tests that never call it leave it null.
     */
    private String uid;

    private void volunteer(Map<String, Object> extra) {
        // Copied into a HashMap because Map.of is immutable; keys in extra replace the base
        // values, so a test can add privacy fields or override one.
        Map<String, Object> rec = new HashMap<>(Map.of("name", "Vee", "email", "v@x.in", "mobileNumber", "9876543210",
                "pincode", "560001", "qualification", "BA", "deviceToken", "tok"));
        rec.putAll(extra);
        uid = signIn("Volunteer", "v@x.in", rec);
    }

    /**
     * Consumes one started intent and returns its target class, or null when nothing was started.
     */
    private static Class<?> next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : shadowOf(i).getIntentClass();
    }

    @Test // each home button opens its screen; logout blanks the token and opens Login
    public void mainPageOpensScreensAndLogsOut() {
        volunteer(Map.of());
        Activity a = Robolectric.buildActivity(VolunteerMainPage.class).setup().get();
        a.findViewById(R.id.myAreaRequests_volunteerMainPage_button).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(NeedyRequestActivity.class, shadowOf(i).getIntentClass());
        // The default is true, so false proves the my-area button sets isNearBy false; the nearby
        // button below is checked the opposite way.
        assertFalse(i.getBooleanExtra("isNearBy", true));
        a.findViewById(R.id.nearByRequests_volunteerMainPage_button).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("isNearBy", false));
        a.findViewById(R.id.updateAvailability_volunteerMainPage_button).performClick();
        assertEquals(UpdateAvailability.class, next(a));
        a.findViewById(R.id.needyIdentity_volunteerMainPage_button).performClick();
        assertEquals(NeedyIdentityActivity.class, next(a));
        a.findViewById(R.id.settings_volunteerMainPage_button).performClick();
        assertEquals(VolunteerSettingsActivity.class, next(a));
        a.findViewById(R.id.feedback_volunteerMainPage_button).performClick();
        assertEquals(FeedbackHome.class, next(a));
        a.findViewById(R.id.logout_volunteerMainPage_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The token is blanked to an empty string, not removed, so read returns "" rather than
        // null.
        assertEquals("", read("Volunteer/" + uid + "/deviceToken"));
        assertFalse(context.getSharedPreferences("Login", 0).getBoolean("logStatus", true));
        // Each earlier button's intent was consumed by its own check, so Login is the next intent
        // in the queue.
        assertEquals(Login.class, next(a));
        assertTrue(a.isFinishing());
    }

    private static PreferenceFragmentCompat settings(Activity a) {
        return (PreferenceFragmentCompat) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static SwitchPreferenceCompat pref(Activity a, String key) {
        return settings(a).findPreference(key);
    }

    private static void tapRow(Activity a, int row) {
        // Position is the child index among the list's laid-out rows; as the tests use it, row 0
        // is mobile_number, row 1 email_id and row 2 account.
        settings(a).getListView().getChildAt(row).performClick();
        idle();
    }

    @Test // a record without privacy gets show/show/enable written and shown
    public void settingsWriteDefaultsWhenAbsent() {
        volunteer(Map.of());
        Activity a = Robolectric.buildActivity(VolunteerSettingsActivity.class).setup().get();
        idle();
        assertEquals("show", read("Volunteer/" + uid + "/mobileNumberPrivacy"));
        assertEquals("show", read("Volunteer/" + uid + "/emailIdPrivacy"));
        assertEquals("enable", read("Volunteer/" + uid + "/accountPrivacy"));
        assertTrue(pref(a, "mobile_number").isChecked());
        assertTrue(pref(a, "email_id").isChecked());
        // The account switch is checked when accountPrivacy is disable, so the default enable
        // leaves it unchecked.
        assertFalse(pref(a, "account").isChecked());
    }

    @Test // stored switches shown; hiding both refused on back; a change is saved on back
    public void settingsLoadRefuseBothHiddenAndSave() {
        volunteer(Map.of("mobileNumberPrivacy", "hide", "emailIdPrivacy", "show", "accountPrivacy", "disable"));
        Activity a = Robolectric.buildActivity(VolunteerSettingsActivity.class).setup().get();
        idle();
        assertFalse(pref(a, "mobile_number").isChecked());
        assertTrue(pref(a, "email_id").isChecked());
        assertTrue(pref(a, "account").isChecked());
        // Row 1 turns email_id off while mobile_number is already hidden, so the back press below
        // is refused with a toast, the screen stays and emailIdPrivacy keeps show.
        tapRow(a, 1);
        a.onBackPressed();
        idle();
        assertEquals("You cannot hide both mobile number and email id. please allow any of the one.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals("show", read("Volunteer/" + uid + "/emailIdPrivacy"));
        // Row 0 shows the mobile number again and row 2 unchecks account, so the back icon saves
        // mobile show, email hide and account enable.
        tapRow(a, 0);
        tapRow(a, 2);
        a.findViewById(R.id.settings_backButton_ImageView).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals("show", read("Volunteer/" + uid + "/mobileNumberPrivacy"));
        assertEquals("hide", read("Volunteer/" + uid + "/emailIdPrivacy"));
        assertEquals("enable", read("Volunteer/" + uid + "/accountPrivacy"));
    }

    @Test // missing privacy fields show their defaults and back fills them in; with no record back writes nothing
    public void settingsPartialOrMissingRecord() {
        volunteer(Map.of("mobileNumberPrivacy", "hide"));
        Activity a = Robolectric.buildActivity(VolunteerSettingsActivity.class).setup().get();
        idle();
        assertFalse(pref(a, "mobile_number").isChecked());
        assertTrue(pref(a, "email_id").isChecked());
        assertFalse(pref(a, "account").isChecked());
        // Back keeps the stored hide and fills the two absent fields with their defaults show and
        // enable.
        a.onBackPressed();
        idle();
        assertEquals("hide", read("Volunteer/" + uid + "/mobileNumberPrivacy"));
        assertEquals("show", read("Volunteer/" + uid + "/emailIdPrivacy"));
        assertEquals("enable", read("Volunteer/" + uid + "/accountPrivacy"));
        // With the whole record deleted, back still closes the screen and must not recreate
        // Volunteer/<uid>.
        FirebaseDatabase.getInstance().getReference("Volunteer").child(uid).removeValue();
        a = Robolectric.buildActivity(VolunteerSettingsActivity.class).setup().get();
        idle();
        a.onBackPressed();
        idle();
        assertTrue(a.isFinishing());
        assertNull(read("Volunteer/" + uid));
    }

    private static String update(Activity a, int... boxes) {
        // Boxes are clicked in the given order, so a later click can undo an earlier one.
        for (int b : boxes) a.findViewById(b).performClick();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An autoflushing stream over a buffer catches every line the Update click prints; the
        // finally restores System.out even if the click throws.
        System.setOut(new PrintStream(out, true));
        try {
            a.findViewById(R.id.btnUpdateAvailability).performClick();
        } finally {
            System.setOut(old);
        }
        // println ends lines with the platform separator, so carriage returns are dropped to
        // compare against plain newlines.
        return out.toString().replace("\r", "");
    }

    @Test // All days ticks every box; Update prints the checked days
    public void availabilityPrintsCheckedDays() {
        Activity a = Robolectric.buildActivity(UpdateAvailability.class).setup().get();
        // All days ticks all seven boxes, then the Wednesday click unticks only Wednesday, leaving
        // the Data header and six days in week order.
        assertEquals("Data\nMonday\nTuesday\nThursday\nFriday\nSaturday\nSunday\n",
                update(a, R.id.all_days_checkbox, R.id.wednesday_checkbox));
    }

    @Test // Monday, All days on, All days off leaves no day
    public void availabilityAllDaysOffAfterMondayPrintsNoDay() {
        Activity a = Robolectric.buildActivity(UpdateAvailability.class).setup().get();
        // Monday is ticked, All days ticks all, and the second All days click unticks all of them
        // including Monday, leaving only the header.
        assertEquals("Data\n", update(a, R.id.monday_checkbox, R.id.all_days_checkbox, R.id.all_days_checkbox));
    }

    @Test // NeedyIdentityActivity opens and its back icon closes it
    public void needyIdentityBackCloses() {
        Activity a = Robolectric.buildActivity(NeedyIdentityActivity.class).setup().get();
        a.findViewById(R.id.needyIdentityList_back_imageView).performClick();
        assertTrue(a.isFinishing());
    }

    @Test // blank or non-contact recipient refused; a phone or an email is written to Feedback/<uid_millis>
    public void feedbackChecksRecipientAndWrites() throws Exception {
        volunteer(Map.of());
        Activity a = Robolectric.buildActivity(FeedbackHome.class).setup().get();
        EditText to = a.findViewById(R.id.feedBackHome_feedBackTo_editText);
        TextInputLayout layout = a.findViewById(R.id.feedBackHome_feedBackTo_textInputLayout);
        a.findViewById(R.id.feedbackHome_submit_button).performClick();
        assertEquals("This field cannot be empty", layout.getError().toString());
        to.setText("not a contact");
        a.findViewById(R.id.feedbackHome_submit_button).performClick();
        idle();
        assertEquals("Enter valid details", layout.getError().toString());
        // A refused recipient writes nothing, so the Feedback node is still absent.
        assertNull(read("Feedback"));
        to.setText("9876543210");
        ((EditText) a.findViewById(R.id.feedBackHome_comments_editText)).setText("Kind");
        a.findViewById(R.id.feedbackHome_submit_button).performClick();
        idle();
        assertEquals("Feedback submitted...", ShadowToast.getTextOfLatestToast());
        // Keys are uid_<millis>; waiting 3 ms keeps the second key from matching the first, which
        // would overwrite it and leave one entry instead of two.
        Thread.sleep(3);
        to.setText("w@x.in");
        a.findViewById(R.id.feedbackHome_submit_button).performClick();
        idle();
        Map<?, ?> all = (Map<?, ?>) read("Feedback");
        assertEquals(2, all.size());
        for (Map.Entry<?, ?> e : all.entrySet()) {
            assertTrue(((String) e.getKey()).matches(uid + "_\\d+"));
            Map<?, ?> f = (Map<?, ?>) e.getValue();
            assertEquals(uid, f.get("feedbackFrom"));
            assertEquals("Kind", f.get("comments"));
            // validFeedback is stored as a Boolean false, so it compares equal to false here.
            assertEquals(false, f.get("validFeedback"));
        }
        // Map order is not fixed, so each recipient is found with anyMatch rather than by
        // position.
        assertTrue(all.values().stream().anyMatch(f -> "w@x.in".equals(((Map<?, ?>) f).get("feedbackTo"))));
        assertTrue(all.values().stream().anyMatch(f -> "9876543210".equals(((Map<?, ?>) f).get("feedbackTo"))));
    }
}
