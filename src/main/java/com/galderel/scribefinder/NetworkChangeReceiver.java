/*
 * Shows a long toast saying whether the device has a network each time a connectivity-change
 * broadcast arrives, using NetworkUtil to classify the active connection.
 */
package com.galderel.scribefinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The status is computed before the action is checked, so NetworkUtil opens the
        // no-connection screen on any broadcast received while offline.
        int status = NetworkUtil.getNetworkStatus(context);

        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            // Wi-Fi and mobile both count as connected.
            if (status == NetworkUtil.NETWORK_STATUS_NOT_CONNECTED) {
                Toast.makeText(context, "No Internet", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Connected", Toast.LENGTH_LONG).show();
            }
        }
    }
}
