/*
 * The position is read once, in the constructor, from the providers' cached fixes, and no fresh
 * updates are ever requested. A position can therefore be as old as the provider's last fix. Check
 * canGetLocation first, because getLatitude and getLongitude dereference the stored location and
 * throw when it is null.
 */
package com.galderel.scribefinder;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the last known position from the enabled providers, GPS first, then network.
 */
public class GPSTrackerNew {

    private Location location;

    public GPSTrackerNew(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // The null check keeps a GPS fix from being replaced by the network one. Network
                // is read only when GPS is disabled or had no fix, and a SecurityException leaves
                // the location null.
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            // NeedyRequestActivity's nearby Yes asks without checking the permission.
            e.printStackTrace();
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
