/*
 * Runs the splash activity under Robolectric in each starting state: logged out, signed in as each
 * account type, a ScribeFinderStatus node set to "no", a newer published app version, and repeated
 * back presses. Each test seeds the realtime database, remote config or the Login shared
 * preferences first, then checks buttons, dialogs, toasts, started intents and whether the
 * activity is finishing. Several tests sleep past the splash's 2 s timer and then expect no
 * started intent, so a delayed forward after logout, a held message or an exit fails them.
 */
package com.galderel.scribefinder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galderel.scribefinder.needy.NeedyMainPageNew;
import com.galderel.scribefinder.room.database.StatesRoomDatabase;
import com.galderel.scribefinder.volunteer.VolunteerMainPage;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class SplashTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume before idle() runs, so checks
     * see the screen after its startup work.
     */
    private SplashScreenNew splash() {
        SplashScreenNew a = Robolectric.buildActivity(SplashScreenNew.class).setup().get();
        idle();
        return a;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent nextStarted(SplashScreenNew a) throws InterruptedException {
        // peek leaves the intent queued so the wait can poll; getNextStartedActivity then removes
        // it, so the next call sees a later intent.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void loggedOutShowsButtonsThatOpenLoginAndRegister() {
        SplashScreenNew a = splash();
        View login = a.findViewById(R.id.btn_login), register = a.findViewById(R.id.btn_register);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, register.getVisibility());
        login.performClick();
        assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        register.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intro.class.getName(), i.getComponent().getClassName());
        assertEquals("register", i.getStringExtra("flow"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void loggedInOpensHomeOfAccountTypeAndLoadsStates() throws Exception {
        // One active state row, so the splash has a record to copy into the local StatesEntity
        // table.
        FirebaseDatabase.getInstance().getReference("States").child("s1")
                .setValue(Map.of("stateId", "s1", "stateName", "Kerala", "isActive", "true"));
        signIn("Needy", "n@x.in", Map.of("name", "N", "mobileNumber", "9876543210"));
        SplashScreenNew a = splash();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_login).getVisibility());
        assertEquals(NeedyMainPageNew.class.getName(), nextStarted(a).getComponent().getClassName());
        // Blocks on an empty task on the Room write executor so a state insert queued on it
        // earlier gets its turn before the table is read.
        StatesRoomDatabase.databaseWriteExecutor.submit(() -> { }).get();
        try (Cursor c = StatesRoomDatabase.getDatabase(context).getOpenHelper().getReadableDatabase()
                .query("SELECT state_name FROM StatesEntity")) {
            assertTrue(c.moveToFirst());
            assertEquals("Kerala", c.getString(0));
        }
        // commit() writes synchronously, so the second splash, still signed in, reads Volunteer
        // and forwards to VolunteerMainPage.
        context.getSharedPreferences("Login", 0).edit().putString("accType", "Volunteer").commit();
        assertEquals(VolunteerMainPage.class.getName(), nextStarted(splash()).getComponent().getClassName());
    }

    @Test // a logged-in user is held on the message past the splash timer
    public void killSwitchShowsMessageAndClosesApp() throws Exception {
        FirebaseDatabase.getInstance().getReference("ScribeFinderStatus")
                .setValue(Map.of("status", "no", "message", "Down for maintenance"));
        signIn("Needy", "n@x.in", Map.of("name", "N", "mobileNumber", "9876543210"));
        SplashScreenNew a = splash();
        AlertDialog d = dialog();
        assertEquals("Down for maintenance", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // Real time past the 2 s splash timer; no intent and no finish afterwards show the message
        // dialog keeps the user on the splash until its negative button.
        Thread.sleep(2500);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test // Update Now within the splash's 2 s logs out, and no home page opens after it
    public void newerVersionShowsUpdateDialog() throws Exception {
        // Version 2 is above the installed one, which sameVersionShowsNoDialog shows to be 1, so
        // the update dialog appears.
        FirebaseRemoteConfig.publishForTest("latest_app_version", 2);
        signIn("Needy", "n@x.in", Map.of("name", "N", "mobileNumber", "9876543210"));
        SplashScreenNew a = splash();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // getBoolean defaults to true here, so false proves Update Now wrote logStatus false; the
        // uid entry is removed too.
        assertFalse(context.getSharedPreferences("Login", 0).getBoolean("logStatus", true));
        assertNull(context.getSharedPreferences("Login", 0).getString("uid", null));
        // The store page intent is started before the Login intent; the two reads below depend on
        // that order.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.galderel.scribefinder", store.getDataString());
        assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(2500);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A second splash still sees version 2; its negative button closes the app instead.
        a = splash();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test // the installed version shows no dialog
    public void sameVersionShowsNoDialog() {
        FirebaseRemoteConfig.publishForTest("latest_app_version", 1);
        // No signIn here, so this runs logged out.
        splash();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test // the splash timer forwards no one after the exit
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        signIn("Needy", "n@x.in", Map.of("name", "N", "mobileNumber", "9876543210"));
        SplashScreenNew a = splash();
        a.onBackPressed();
        assertEquals("Please click BACK again to exit.", ShadowToast.getTextOfLatestToast());
        // idleFor moves looper time 3 s, past the 2 s back window, so the next press counts as a
        // first press again and only the third finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        Thread.sleep(2500);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
