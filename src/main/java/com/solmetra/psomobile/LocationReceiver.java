/*
 * Turns location broadcasts into calls on a LocationUpdateListener given at construction. The
 * intent's extras are checked in a fixed order: location, provider enabled, provider disabled,
 * provider status. Only the first key present is handled.
 */
package com.solmetra.psomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;

public class LocationReceiver extends BroadcastReceiver {
    private final LocationUpdateListener locationListener;

    interface LocationUpdateListener {
        void onStatusChanged(String provider, int status, Bundle extras);
        void onProviderEnabled(String provider);
        void onProviderDisabled(String provider);
        void onLocationChanged(Location location);
    }

    public LocationReceiver(LocationUpdateListener locationListener) {
        this.locationListener = locationListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only one callback runs per intent, even if it carries several keys.
        if (intent.hasExtra("LOCATION")) {
            Parcelable parcelableLocation = intent.getParcelableExtra("LOCATION");
            if (parcelableLocation != null) {
                // A LOCATION extra that is null produces no callback.
                locationListener.onLocationChanged((Location) parcelableLocation);
            }
        } else if (intent.hasExtra("PROVIDER_ENABLED")) {
            String provider = intent.getStringExtra("PROVIDER_ENABLED");
            locationListener.onProviderEnabled(provider);
        } else if (intent.hasExtra("PROVIDER_DISABLED")) {
            String provider = intent.getStringExtra("PROVIDER_DISABLED");
            locationListener.onProviderDisabled(provider);
        } else if (intent.hasExtra("NEWSTATUS_PROVIDER")) {
            String provider = intent.getStringExtra("NEWSTATUS_PROVIDER");
            // A missing status int arrives as -1.
            int status = intent.getIntExtra("NEWSTATUS_STATUS", -1);
            Bundle extras = intent.getBundleExtra("NEWSTATUS_EXTRAS");
            locationListener.onStatusChanged(provider, status, extras);
        }
    }
}
