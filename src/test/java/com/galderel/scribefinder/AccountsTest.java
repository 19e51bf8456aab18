/*
 * Drives the registration, login and login-trouble screens through their views under Robolectric.
 * It then checks the database, shared preferences, toasts, dialogs, started activities and
 * received mail. Small helpers type into fields, click and idle, read a TextInputLayout error and
 * press buttons on the latest AlertDialog, so each assertion sees the state after the click's
 * queued work. snapshot, signIn, idle, await and context come from AppTestBase.
 */
package com.galderel.scribefinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galderel.scribefinder.needy.NeedyMainPageNew;
import com.galderel.scribefinder.volunteer.VolunteerMainPage;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import javax.mail.internet.MimeMessage;

public class AccountsTest extends AppTestBase {

    /**
     * Text goes into an EditText found on an Activity, or on a Dialog for anything else; an owner
     * that is neither fails the cast.
     */
    private static void type(Object owner, int id, String text) {
        EditText e = owner instanceof Activity ? ((Activity) owner).findViewById(id) : ((Dialog) owner).findViewById(id);
        e.setText(text);
    }

    /**
     * Idles after the click, so the caller asserts on what the click caused, including posted
     * work.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static CharSequence error(Activity a, int id) {
        return ((TextInputLayout) a.findViewById(id)).getError();
    }

    /**
     * Whatever dialog was shown last, cast to AlertDialog; a dialog of another type would fail the
     * cast.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Builds Intro with the "register" flow and valid values in all five fields, without pressing
     * any button.
     */
    private ActivityController<Intro> fillIntro(String email) {
        ActivityController<Intro> c = Robolectric.buildActivity(Intro.class, new Intent().putExtra("flow", "register")).setup();
        Intro a = c.get();
        type(a, R.id.etName, "Asha");
        type(a, R.id.etEmail, email);
        type(a, R.id.etMobileNumber, "9876543210");
        type(a, R.id.etPincode, "560001");
        type(a, R.id.etPassword, "secret1");
        return c;
    }

    @Test
    public void registerNeedyAfterWelcomeThenVolunteerWithQualification() {
        Intro a = fillIntro("asha@x.in").get();
        // The first Intro opens on the welcome layout, and btnNext must be pressed before Register
        // can be reached.
        assertEquals(View.VISIBLE, a.findViewById(R.id.welcomeLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.registerLayout).getVisibility());
        click(a, R.id.btnNext);
        click(a, R.id.btnRegister);
        DataSnapshot needy = snapshot("Needy").getChildren().iterator().next();
        // The Needy record must hold exactly these six keys, with an empty documentUrl and
        // validUser false.
        assertEquals(Map.of("name", "Asha", "email", "asha@x.in", "mobileNumber", "9876543210", "pincode", "560001",
                "documentUrl", "", "validUser", false), needy.getValue());
        assertEquals(1, FirebaseAuth.verificationMailsSentForTest("asha@x.in"));
        assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ActivityController<Intro> vc = fillIntro("ravi@x.in");
        Intro v = vc.get();
        // The second Intro, built in the same test, opens straight on the register layout.
        assertEquals(View.VISIBLE, v.findViewById(R.id.registerLayout).getVisibility());
        click(v, R.id.rbVolunteer);
        click(v, R.id.btnRegister);
        Dialog q = ShadowDialog.getLatestDialog();
        // An empty qualification is refused with a toast, and no Volunteer record is created.
        q.findViewById(R.id.btnVolunteerQualification).performClick();
        assertEquals("Please enter Qualification", ShadowToast.getTextOfLatestToast());
        assertNull(snapshot("Volunteer").getValue());
        // The dialog, re-created with the screen (a rotation), still creates the account.
        v = vc.recreate().get();
        idle();
        q = ShadowDialog.getLatestDialog();
        // The spaces around the qualification are trimmed before saving, giving "B.A.".
        type(q, R.id.etQualification, " B.A. ");
        q.findViewById(R.id.btnVolunteerQualification).performClick();
        idle();
        assertEquals("B.A.", snapshot("Volunteer").getChildren().iterator().next().child("qualification").getValue());
        assertEquals(1, FirebaseAuth.verificationMailsSentForTest("ravi@x.in"));
        assertEquals(Login.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // each field is checked, in order, and nothing is created before all pass
    public void registerChecksEachFieldInOrder() {
        // First launch is marked done, and no flow extra is passed, before Intro is built.
        new PreferenceManager(context).setFirstTimeLaunch(false);
        Intro a = Robolectric.buildActivity(Intro.class).setup().get();
        // Each row holds the field, a bad value, its layout, the expected error and a good value.
        // For example, "asha" in the email field must show "Please enter valid email address" once
        // the name is valid.
        Object[][] steps = {{R.id.etName, "", R.id.etNameLayout, "Please enter valid name", "Asha"},
                {R.id.etEmail, "asha", R.id.etEmailLayout, "Please enter valid email address", "asha@x.in"},
                {R.id.etMobileNumber, "98765", R.id.etMobileNumberLayout, "Please enter valid mobile number", "9876543210"},
                {R.id.etPincode, "5600", R.id.etPincodeLayout, "Please enter Valid Pincode", "560001"},
                {R.id.etPassword, "12345", R.id.etPasswordLayout, "Password must have at least 6 characters", "secret1"}};
        for (Object[] s : steps) {
            type(a, (int) s[0], (String) s[1]);
            click(a, R.id.btnRegister);
            assertEquals(s[3], error(a, (int) s[2]));
            // The good value is put back so the next press reaches the next field's check.
            type(a, (int) s[0], (String) s[4]);
        }
        // Register is never pressed with all five fields valid, so no Needy record may exist.
        assertNull(snapshot("Needy").getValue());
    }

    private Login login(String email, String password) {
        Login a = Robolectric.buildActivity(Login.class).setup().get();
        type(a, R.id.etEmail, email);
        type(a, R.id.etPassword, password);
        click(a, R.id.btnLogin);
        return a;
    }

    private static String opened(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loginStoresPreferencesAndOpensHomeOfAccountType() {
        // signIn returns the uid of the account it creates, and the stored preferences must then
        // hold that uid.
        String uid = signIn("Volunteer", "ravi@x.in", Map.of("name", "Ravi", "mobileNumber", "9876543210"));
        signIn("Needy", "asha@x.in", Map.of("name", "Asha", "mobileNumber", "9123456789"));
        SharedPreferences sp = context.getSharedPreferences("Login", 0);
        // Cleared so the comparison below sees only what login writes.
        sp.edit().clear().commit();
        assertEquals(VolunteerMainPage.class.getName(), opened(login("ravi@x.in", "secret1")));
        // A successful login stores exactly these seven keys, including the password and logStatus
        // true.
        assertEquals(Map.of("uid", uid, "name", "Ravi", "email", "ravi@x.in", "password", "secret1",
                "mobileNumber", "9876543210", "accType", "Volunteer", "logStatus", true), sp.getAll());
        assertEquals(NeedyMainPageNew.class.getName(), opened(login("asha@x.in", "secret1")));
        assertEquals("Needy", sp.getString("accType", null));
    }

    @Test // refusals and the trouble link
    public void loginRefusesWrongPasswordAndUnverifiedEmail() {
        signIn("Needy", "asha@x.in", Map.of("name", "Asha", "mobileNumber", "9123456789"));
        // This account is created, but its email is never verified.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("new@x.in", "secret1");
        idle();
        context.getSharedPreferences("Login", 0).edit().clear().commit();
        Login a = login("asha@x.in", "wrong1");
        assertEquals("Check your email and password and try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        a = login("new@x.in", "secret1");
        assertEquals("Please verify your email id by clicking the link in the verification mail", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Neither refusal leaves anything in the Login preferences.
        assertTrue(context.getSharedPreferences("Login", 0).getAll().isEmpty());
        click(a, R.id.tvTroubleLogin);
        assertEquals(ReportIssueInLogin.class.getName(), opened(a));
    }

    /**
     * Picks the reason at this index in the dialog shown on start and confirms it. The tests use 0
     * to re-send the verification mail and 1 for "Other".
     */
    private ReportIssueInLogin report(int reason) {
        ReportIssueInLogin a = Robolectric.buildActivity(ReportIssueInLogin.class).setup().get();
        AlertDialog d = dialog();
        ListView list = d.getListView();
        // The click needs a row view, so the adapter is asked to make one.
        list.performItemClick(list.getAdapter().getView(reason, null, list), reason, reason);
        press(d, DialogInterface.BUTTON_POSITIVE);
        return a;
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test // verification mail re-sent, or already verified
    public void reportResendsVerificationMail() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("new@x.in", "secret1");
        idle();
        // Signed out, so the report screen must sign in with the entered email and password
        // itself.
        FirebaseAuth.getInstance().signOut();
        ReportIssueInLogin a = report(0);
        // For this reason the issue field is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.etIssueLayout).getVisibility());
        click(a, R.id.submit_button_report_issue);
        // A missing email is reported first, then a missing password, and only then is the mail
        // sent.
        assertEquals("Please enter email address", error(a, R.id.etEmailLayout));
        type(a, R.id.etEmail, "new@x.in");
        click(a, R.id.submit_button_report_issue);
        assertEquals("Please enter the password", error(a, R.id.etPasswordLayout));
        type(a, R.id.etPassword, "secret1");
        click(a, R.id.submit_button_report_issue);
        assertEquals(1, FirebaseAuth.verificationMailsSentForTest("new@x.in"));
        assertEquals("Verification mail sent", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        FirebaseAuth.verifyEmailForTest("new@x.in");
        // Once the email is verified, a second submit sends no mail and says the account is
        // already verified.
        click(a, R.id.submit_button_report_issue);
        assertEquals(1, FirebaseAuth.verificationMailsSentForTest("new@x.in"));
        assertEquals("You have already verified your account. please check again by logging in.", message(dialog()));
    }

    @Test // "Other" checks each field and mails the issue to the admin address
    public void reportOtherMailsAdmin() throws Exception {
        // The Admin record gives the address the issue is mailed to and the credentials used to
        // send it.
        FirebaseDatabase.getInstance().getReference("Admin").setValue(Map.of("emailId", "admin@x.in", "password", "adminpw"));
        // Starts a local SMTP server on a free port; the two system properties point the mail code
        // at it.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        mail.start();
        mail.setUser("admin@x.in", "admin@x.in", "adminpw");
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        try {
            ReportIssueInLogin a = report(1);
            assertEquals(View.GONE, a.findViewById(R.id.etPasswordLayout).getVisibility());
            Object[][] steps = {{R.id.etName, "", R.id.etNameLayout, "Please enter valid name", "Asha"},
                    {R.id.etEmail, "asha", R.id.etEmailLayout, "Please enter valid email address", "asha@x.in"},
                    {R.id.etMobileNumber, "98765", R.id.etMobileNumberLayout, "Please enter valid mobile number", "9876543210"},
                    {R.id.etIssue, "", R.id.etIssueLayout, "Please enter the issue you are facing", "No login"}};
            for (Object[] s : steps) {
                type(a, (int) s[0], (String) s[1]);
                click(a, R.id.submit_button_report_issue);
                assertEquals(s[3], error(a, (int) s[2]));
                type(a, (int) s[0], (String) s[4]);
            }
            // No mail is sent while any field fails its check.
            assertEquals(0, mail.getReceivedMessages().length);
            click(a, R.id.submit_button_report_issue);
            // Waits for the result dialog, because the send finishes after the click returns.
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            MimeMessage m = mail.getReceivedMessages()[0];
            assertEquals("admin@x.in", m.getAllRecipients()[0].toString());
            assertEquals("Facing issue during logging in to the app", m.getSubject());
            String body = String.valueOf(m.getContent());
            for (String t : new String[]{"Name : Asha", "Email : asha@x.in", "Mobile Number : 9876543210", "Issue : No login"})
                assertTrue(body, body.contains(t));
            assertEquals("Issue Registered", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
            // A mail server that holds the mail does not hold the screen, and its failure is told.
            silentMailServer();
            long start = System.nanoTime();
            click(a, R.id.submit_button_report_issue);
            // The click must return within two seconds even though the server never answers.
            assertTrue(System.nanoTime() - start < 2_000_000_000L);
            // The dialog stays showing while the send is pending, and it closes once the failure
            // toast appears.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            String failed = "There is some technical error, please try again after some time";
            await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Cleared and stopped in finally, so later tests do not send to this server.
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            mail.stop();
        }
    }
}
