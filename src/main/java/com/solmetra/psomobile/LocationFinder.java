package com.solmetra.psomobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;

import java.util.List;

/**
 * Takes one location fix, then stores the distance from it to every address, so the address list
 * can be sorted by distance.
 */
public class LocationFinder {

    /**
     * Called from the worker thread: the number of addresses, then the count done after each one,
     * then onComplete. Nothing is called after a cancel.
     */
    public interface DistanceCallback {
        void onTotalCount(int count);
        void onDistanceProgress(int progress);
        void onComplete();
    }

    /**
     * Waits for a single update, then computes the distances on its own thread.
     */
    public static class LocatorTask implements LocationListener {
        private final Context context;
        private final DistanceCallback callback;
        private final LocationManager locationMgr;
        private volatile boolean cancelled;

        LocatorTask(Context context, LocationManager locationMgr, DistanceCallback callback) {
            this.context = context;
            this.locationMgr = locationMgr;
            this.callback = callback;
        }

        void cancel() {
            cancelled = true;
            locationMgr.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            locationMgr.removeUpdates(this);
            if (cancelled) {
                return;
            }
            new Thread(() -> computeDistances(location)).start();
        }

        private void computeDistances(Location here) {
            AddressDatabase db = AddressDatabase.getInstance(context);
            List<ServiceAddress> addresses = db.getAddresses(null,
                    AddressDatabase.FilterType.FILTER_ALL, AddressDatabase.SortOrder.SORT_NONE);
            callback.onTotalCount(addresses.size());
            Location there = new Location(LocationManager.GPS_PROVIDER);
            int done = 0;
            for (ServiceAddress address : addresses) {
                if (cancelled) {
                    return;
                }
                // An address without coordinates keeps its stored distance.
                double[] coords = AppUtils.resolveCoordinates(context, address);
                if (null != coords) {
                    there.setLatitude(coords[0]);
                    there.setLongitude(coords[1]);
                    db.saveAddressDistance(address.id, here.distanceTo(there));
                }
                callback.onDistanceProgress(++done);
            }
            if (!cancelled) {
                callback.onComplete();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Returns null when locating cannot start: no fine location permission or no enabled
     * provider. GPS is preferred over the network provider.
     */
    public static LocatorTask startLocationFinder(Activity activity, DistanceCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationMgr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationMgr) {
            return null;
        }
        String provider;
        if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            return null;
        }
        LocatorTask task = new LocatorTask(activity.getApplicationContext(), locationMgr, callback);
        locationMgr.requestSingleUpdate(provider, task, Looper.getMainLooper());
        return task;
    }

    public static void cancelLocationFinder(LocatorTask task) {
        if (null != task) {
            task.cancel();
        }
    }
}
