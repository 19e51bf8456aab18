/*
 * Robolectric tests of the Needy home screen and the screens it opens: navigation buttons, a
 * scribe search gated on the user's document state, logout, double-back exit, profile edit,
 * password change, contact mail and the volunteer search with its privacy settings. home signs in
 * with a fixed profile before building the activity, so onCreate already sees the session. click
 * performs a click, runs pending work with idle, and returns the next recorded started intent, or
 * null when the click opened a dialog or toast instead. The search-gating test changes the
 * database between clicks, so each click has to read the current document state rather than a copy
 * cached at creation.
 */
package com.galderel.scribefinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galderel.scribefinder.needy.*;
import com.galderel.scribefinder.volunteer.NeedyRequestActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class NeedyHomeTest extends AppTestBase {
    /**
     * Set by home or signIn; used to build the Needy/<uid> paths the tests check.
     */
    private String uid;

    private NeedyMainPageNew home() {
        uid = signIn("Needy", "nina@example.com", needy());
        return Robolectric.buildActivity(NeedyMainPageNew.class).setup().get();
    }

    /**
     * The pincode matches three of the volunteers in the search test, and the non-empty
     * deviceToken lets the logout test see it blanked.
     */
    private static Map<String, Object> needy() {
        Map<String, Object> m = new HashMap<>();
        m.put("name", "Nina");
        m.put("mobileNumber", "9876543210");
        m.put("pincode", "560001");
        m.put("deviceToken", "tok");
        return m;
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so each call only sees what this click
     * started.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Each home button opens its screen or page. */
    @Test
    public void buttonsOpenTheirScreens() {
        NeedyMainPageNew a = home();
        assertEquals(NeedyProfileEdit.class.getName(), click(a, R.id.updateProfile_needyMainPage_button).getComponent().getClassName());
        assertEquals(NeedyPasswordChange.class.getName(), click(a, R.id.changePassword_needyMainPage_button).getComponent().getClassName());
        assertEquals(ScribeRequirementActivity.class.getName(), click(a, R.id.postScribeRequest_needyMainPage_button).getComponent().getClassName());
        Intent mine = click(a, R.id.myRequests_needyMainPage_button);
        assertEquals(NeedyRequestActivity.class.getName(), mine.getComponent().getClassName());
        // A false isNearBy makes the request list show the user's own requests rather than nearby
        // ones.
        assertFalse(mine.getBooleanExtra("isNearBy", true));
        assertEquals(ContactUs.class.getName(), click(a, R.id.contactUs_needyMainPage_button).getComponent().getClassName());
        // The rate button opens the store page for the app's own package id.
        assertEquals("market://details?id=com.galderel.scribefinder", click(a, R.id.rateScribeFinder_needyMainPage_button).getDataString());
        assertTrue(click(a, R.id.likeUsOnFacebook_needyMainPage_button).getDataString().startsWith("https://www.facebook.com/"));
        assertEquals(UploadNotes.class.getName(), click(a, R.id.btnSearchAudioNotes).getComponent().getClassName());
        Intent audio = click(a, R.id.btnMyAudioNotes);
        assertEquals(StudyMaterial.class.getName(), audio.getComponent().getClassName());
        // isMyAudio true asks the study material screen for the user's own notes.
        assertTrue(audio.getBooleanExtra("isMyAudio", false));
    }

    /** No document -> Upload Now, pending document -> dialog only, validated -> search page. */
    @Test
    public void searchForScribeFollowsDocumentState() {
        NeedyMainPageNew a = home();
        // Null means no screen opened: with no documentUrl the button only shows a dialog.
        assertNull(click(a, R.id.searchForScribe_needyMainPage_button));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("not uploaded any document"));
        // The dialog's positive button leads to the document upload screen.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(UploadNeedyDocumentExistingUsers.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        DatabaseReference me = FirebaseDatabase.getInstance().getReference("Needy").child(uid);
        me.child("documentUrl").setValue("https://files/doc.jpg");
        // A document that is present but not yet validated gives the pending dialog and still
        // opens nothing.
        me.child("validUser").setValue(false);
        assertNull(click(a, R.id.searchForScribe_needyMainPage_button));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("pending"));

        // Once validUser is true the same button opens the search page.
        me.child("validUser").setValue(true);
        assertEquals(ScribeSearchPage.class.getName(), click(a, R.id.searchForScribe_needyMainPage_button).getComponent().getClassName());

        me.removeValue(); // no record: the wait ends with a word
        assertNull(click(a, R.id.searchForScribe_needyMainPage_button));
        // The loading dialog must be dismissed when the record is missing, not left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your details were not found, please logout and login again", ShadowToast.getTextOfLatestToast());
    }

    /** Logout blanks the device token, clears the Login preferences and opens Login. */
    @Test
    public void logoutClearsSessionAndOpensLogin() {
        NeedyMainPageNew a = home();
        // Logout first asks for confirmation; the positive button below carries it out.
        click(a, R.id.logout_needyMainPage_button);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The token is written as an empty string, not removed, so read returns "" rather than
        // null.
        assertEquals("", read("Needy/" + uid + "/deviceToken"));
        SharedPreferences p = context.getSharedPreferences("Login", 0);
        // getBoolean defaults to true here, so this only passes if logStatus is present and false,
        // while uid and accType are removed.
        assertFalse(p.contains("uid") || p.contains("accType") || p.getBoolean("logStatus", true));
        assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Logout finishes the home screen as it opens Login.
        assertTrue(a.isFinishing());
    }

    /** On the Needy home, a second back within 2 s exits, a later one only warns again. */
    @Test
    public void backTwiceWithinTwoSecondsExits() {
        NeedyMainPageNew a = home();
        a.onBackPressed();
        assertEquals("Please click back again to exit", ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the 2 s window, so the next press counts as a first press again and only
        // warns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // This press comes within 2 s of the previous one, so the activity finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Lets callbacks queued by the last presses run before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    /** The profile form is loaded, a bad mobile number refused, and name and number saved. */
    @Test
    public void profileEditSavesNameAndMobile() {
        uid = signIn("Needy", "nina@example.com", needy());
        NeedyProfileEdit a = Robolectric.buildActivity(NeedyProfileEdit.class).setup().get();
        // Idle lets the profile load into the form before the fields are read.
        idle();
        TextView name = a.findViewById(R.id.needyProfileEdit_name_editText), mobile = a.findViewById(R.id.needyProfileEdit_mobileNumber_editText);
        assertEquals("Nina", name.getText().toString());
        name.setText("Nina Rao");
        // Five digits are refused, so the stored mobile number keeps its old value.
        mobile.setText("12345");
        click(a, R.id.needyProfileEdit_save_button);
        assertEquals("9876543210", read("Needy/" + uid + "/mobileNumber"));
        mobile.setText("9123456789");
        click(a, R.id.needyProfileEdit_save_button);
        assertEquals("Nina Rao", read("Needy/" + uid + "/name"));
        assertEquals("9123456789", read("Needy/" + uid + "/mobileNumber"));
        // The saved name is also copied into the Login preferences, and a successful save finishes
        // the screen.
        assertEquals("Nina Rao", context.getSharedPreferences("Login", 0).getString("name", ""));
        assertTrue(a.isFinishing());
    }

    /** A wrong current password is refused; the new password then signs in, the old one not. */
    @Test
    public void passwordChangeSignsInWithNewPassword() {
        signIn("Needy", "nina@example.com", needy());
        NeedyPasswordChange a = Robolectric.buildActivity(NeedyPasswordChange.class).setup().get();
        ((TextView) a.findViewById(R.id.needyPasswordChange_currentPassword_editText)).setText("wrong1");
        ((TextView) a.findViewById(R.id.needyPasswordChange_newPassword_editText)).setText("fresh22");
        ((TextView) a.findViewById(R.id.needyPasswordChange_repeatPassword_editText)).setText("fresh22");
        // A current password that does not match is refused and the screen stays open.
        click(a, R.id.needyPasswordChange_change_button);
        assertFalse(a.isFinishing());
        ((TextView) a.findViewById(R.id.needyPasswordChange_currentPassword_editText)).setText("secret1");
        click(a, R.id.needyPasswordChange_change_button);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        FirebaseAuth.getInstance().signOut();
        // After signing out, the old password must fail and the new one succeed.
        Task<?> old = FirebaseAuth.getInstance().signInWithEmailAndPassword("nina@example.com", "secret1");
        assertFalse(old.isSuccessful());
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("nina@example.com", "fresh22").isSuccessful());
    }

    /** Contact us opens a mail to the team. */
    @Test
    public void contactUsOpensMailToTeam() {
        ContactUs a = Robolectric.buildActivity(ContactUs.class).setup().get();
        Intent mail = click(a, R.id.contactUs_sendMail_button);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto address comes from the app's string resource rather than a fixed value in the
        // test.
        assertEquals("mailto:" + a.getString(R.string.contact_us_team_email), mail.getDataString());
    }

    /** The search lists the pincode's volunteers, hiding disabled accounts and hidden contacts. */
    @Test
    public void scribeSearchHonoursPrivacy() {
        uid = signIn("Needy", "nina@example.com", needy());
        // v1 shows everything, v2 hides mobile and email, v3 is disabled, v4 is in another
        // pincode.
        DatabaseReference vols = FirebaseDatabase.getInstance().getReference("Volunteer");
        vols.child("v1").setValue(volunteer("Open Olga", "560001", "show", "show", "enable"));
        vols.child("v2").setValue(volunteer("Quiet Quinn", "560001", "hide", "hide", "enable"));
        vols.child("v3").setValue(volunteer("Off Otto", "560001", "show", "show", "disable"));
        vols.child("v4").setValue(volunteer("Far Fred", "110001", "show", "show", "enable"));
        ScribeSearchPage a = Robolectric.buildActivity(ScribeSearchPage.class).setup().get();
        idle();
        ListView list = a.findViewById(R.id.scribeSearch_volunteers_listView);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) all.append(list.getAdapter().getItem(i)).append('|');
        // Each item is one string: v1 with all four lines, v2 only name and qualification, v3 and
        // v4 absent; the email keeps the space from name plus "@v".
        assertEquals("Open Olga\nQualification: BA\nMobile: 9000000000\nEmail: Open Olga@v|Quiet Quinn\nQualification: BA|", all.toString());
        ((TextView) a.findViewById(R.id.scribeSearch_pincode_editText)).setText("999999");
        click(a, R.id.scribeSearch_search_button);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.scribeSearch_noVolunteers_textView).getVisibility());
    }

    /**
     * All volunteers share mobile number and qualification, so only name, pincode and the three
     * privacy values tell them apart.
     */
    private static Map<String, Object> volunteer(String name, String pin, String mobile, String email, String account) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", name);
        m.put("email", name + "@v");
        m.put("mobileNumber", "9000000000");
        m.put("pincode", pin);
        m.put("qualification", "BA");
        m.put("mobileNumberPrivacy", mobile);
        m.put("emailIdPrivacy", email);
        m.put("accountPrivacy", account);
        return m;
    }
}
