/*
 * Classifies the active network as Wi-Fi, mobile or not connected through ConnectivityManager.
 * getNetworkStatus calls getConnectivityStatus and maps its TYPE_ code to the matching
 * NETWORK_STATUS_ code. Both sets share the values 0, 1 and 2, so the status equals the type.
 * getConnectivityStatus also opens the InternetConnection screen whenever there is no active
 * network.
 */
package com.galderel.scribefinder;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_MOBILE = 2;
    private static final int TYPE_NOT_CONNECTED = 0;
    public static final int NETWORK_STATUS_NOT_CONNECTED = 0;
    private static final int NETWORK_STATUS_WIFI = 1;
    private static final int NETWORK_STATUS_MOBILE = 2;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        if (activeNetwork == null) {
            // NEW_TASK is needed because the context may belong to a broadcast receiver rather
            // than an activity.
            context.startActivity(new Intent(context,InternetConnection.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        //Above command is responsible to show the Internet Screen if there no internet connection is detected.
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkUtil.TYPE_WIFI;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkUtil.TYPE_MOBILE;
            }
        }
        // Also reached for active networks other than Wi-Fi or mobile, such as Ethernet, which
        // therefore count as not connected.
        return NetworkUtil.TYPE_NOT_CONNECTED;
    }

    public static int getNetworkStatus(Context context) {
        int conn = NetworkUtil.getConnectivityStatus(context);
        int status = 0;
        if (conn == NetworkUtil.TYPE_WIFI) {
            status = NetworkUtil.NETWORK_STATUS_WIFI;
        } else if (conn == TYPE_MOBILE) {
            status = NetworkUtil.NETWORK_STATUS_MOBILE;
        } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
            status = NetworkUtil.NETWORK_STATUS_NOT_CONNECTED;
        }
        return status;
    }
}
