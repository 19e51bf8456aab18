/*
 * Turns each incoming Firebase message into a system notification that opens NeedyRequestActivity.
 * onMessageReceived reads the "title" and "body" data keys and falls back to fixed scribe-request
 * texts when either is absent. It builds a one-shot pending intent and a notification on the
 * "Default" channel, and makes sure that channel exists on Android O and later. It then posts the
 * notification under an id taken from the current time in seconds.
 */
package com.galderel.scribefinder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galderel.scribefinder.volunteer.NeedyRequestActivity;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService  {

    private static final String TAG = "MyFirebaseMessagingServ";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is the epoch time in whole seconds, wrapped by Integer.MAX_VALUE so it fits an
        // int: 5,000,000,000 s gives 5,000,000,000 − 2 × 2,147,483,647 = 705,032,706. Two messages
        // that arrive in the same second get the same id, so the second replaces the first.
        final int NOTIFY_ID = (int) ((new Date().getTime() / 1000L % Integer.MAX_VALUE));
        NotificationCompat.Builder builder = null;
        String notificationTitle = remoteMessage.getData().get("title");
        String notificationBody = remoteMessage.getData().get("body");
        if(notificationBody == null)
            notificationBody ="Needy has Uploaded a new Request for scribe near you";
        if(notificationTitle == null)
            notificationTitle ="You have a new Scribe Request in your area";
        // The activity opens with isNearBy and isEdit both false. CLEAR_TOP reuses an instance
        // already on the back stack by closing the activities above it.
        Intent intent =  new Intent(this,NeedyRequestActivity.class);
        intent.putExtra("isNearBy",false);
        intent.putExtra("isEdit",false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, so each notification gets its own
        // pending intent instead of sharing one. FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFY_ID, intent, PendingIntent.FLAG_ONE_SHOT);
        // This must match the channel id created below, or on Android O and later the notification
        // is not shown.
        String NOTIFY_CHANNEL_ID = "Default";
        builder = new NotificationCompat.Builder(this, NOTIFY_CHANNEL_ID)
                .setSmallIcon(R.drawable.app_logo1)
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Context.getColor(int) needs API 23, hence the check; older devices keep the default
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setColor(getColor(R.color.colorAccent));
        }
        //If on Oreo then notification required a notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Default channel";
            NotificationChannel mChannel = new NotificationChannel("Default", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // Creating the channel again with the same id adds no duplicate, so this is safe to
            // run on every message.
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(NOTIFY_ID, builder.build());
    }


}
