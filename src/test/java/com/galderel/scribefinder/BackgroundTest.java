/*
 * Tests two background paths: a push message becoming a notification that opens
 * NeedyRequestActivity, and reactions to network changes. push delivers a message to a freshly
 * created MyFirebaseMessagingService and returns the single notification it posted. network sets
 * or clears the active network on the shadow ConnectivityManager; the receiver and the screens
 * read that state. The network test sets the connection before each receiver call or activity
 * lifecycle step, then checks toasts, started activities and the InternetConnection screen's
 * Retry.
 */
package com.galderel.scribefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galderel.scribefinder.needy.UploadNeedyDocumentExistingUsers;
import com.galderel.scribefinder.volunteer.NeedyRequestActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class BackgroundTest extends AppTestBase {

    private Notification push(RemoteMessage message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so the count of one refers only to this message.
        nm.cancelAll();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test // a push shows its title/body (or the defaults) and opens NeedyRequestActivity
    public void pushShowsNotificationOpeningRequests() {
        Notification n = push(new RemoteMessage.Builder("x").addData("title", "New request").addData("body", "Exam at 10").build());
        assertEquals("New request", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Exam at 10", n.extras.getString(Notification.EXTRA_TEXT));
        // Reads the intent the notification's PendingIntent wraps, to check that it opens
        // NeedyRequestActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivity());
        assertEquals(NeedyRequestActivity.class.getName(), open.getComponent().getClassName());
        // The default passed is true, so false proves the extra was set to false, not merely
        // absent.
        assertFalse(open.getBooleanExtra("isNearBy", true));
        // A message with no data must fall back to the default title and body.
        n = push(new RemoteMessage.Builder("x").build());
        assertEquals("You have a new Scribe Request in your area", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Needy has Uploaded a new Request for scribe near you", n.extras.getString(Notification.EXTRA_TEXT));
    }

    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection; otherwise it is a connected Wi-Fi
        // network.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test // the receiver toasts Connected / No Internet; no network opens InternetConnection, Retry returns, resume checks again
    public void networkChangeAndRetry() {
        Application app = (Application) context;
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        network(true);
        new NetworkChangeReceiver().onReceive(app, change);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        // While connected, the receiver only toasts and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        network(false);
        new NetworkChangeReceiver().onReceive(app, change);
        assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
        assertEquals(InternetConnection.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The network is still off from the step above, so setting up this screen starts
        // InternetConnection at once.
        ActivityController<UploadNeedyDocumentExistingUsers> below = Robolectric.buildActivity(UploadNeedyDocumentExistingUsers.class).setup();
        assertEquals(InternetConnection.class.getName(), shadowOf(below.get()).getNextStartedActivity().getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(InternetConnection.class).setup().get();
        screen.findViewById(R.id.internetConnection_retry_button).performClick();
        // Retry closes the InternetConnection screen, returning to the one below it.
        assertTrue(screen.isFinishing());
        // Resuming checks the network again; still offline, so InternetConnection is started anew.
        below.pause().resume();
        assertEquals(InternetConnection.class.getName(), shadowOf(below.get()).getNextStartedActivity().getComponent().getClassName());
        network(true);
        below.pause().resume();
        // Back online, resuming starts nothing.
        assertNull(shadowOf(below.get()).getNextStartedActivity());
    }
}
