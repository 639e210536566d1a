/*
 * Wraps the platform proximity-alert service for a set of service addresses and reports entering
 * and leaving each one to a single listener. start clears earlier alerts, registers a
 * package-local broadcast receiver and arms a 100 m alert for each address whose coordinates
 * resolve. addNewAddresses arms alerts only for ids not yet monitored. A fair single-permit
 * semaphore runs those two calls one at a time, while the alerts list is guarded by its own
 * monitor so that removeAlert and stop can run from receivers. Each alert's PendingIntent carries
 * the address id back to AlertReceiver, which defers the transition to a handler and drops the
 * alert on exit.
 */
package com.solmetra.psomobile.proximityalerts;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.data.ServiceAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Manages system proximity alerts.
 * Registers and removes system proximity alerts.
 * Listens to system callbacks on entering/exiting proximity zone.
 * Stores list of monitored addresses and allows removal of alerts.
 */
class ProximityAlertManager
{
    public interface AlertListener
    {
        void onAddressEntered(int addressId);
        void onAddressExited(int addressId);
    }

    static class ProximityAlertEntry
    {
        final int addressId;
        final double latitude;
        final double longitude;
        final PendingIntent pendingIntent;

        ProximityAlertEntry(int addressId, double latitude, double longitude, PendingIntent pendingIntent)
        {
            this.addressId = addressId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.pendingIntent = pendingIntent;
        }
    }

    private class AlertReceiver extends BroadcastReceiver
    {
        private void handleTransition(boolean entering, int addressId)
        {
            if (entering)
            {
                if (null != listener)
                    listener.onAddressEntered(addressId);
            }
            else
            {
                // An exit removes the alert first, so the platform stops watching that address
                // before the listener hears of it. Entering keeps the alert armed.
                removeAlert(addressId);
                if (null != listener)
                    listener.onAddressExited(addressId);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts without an id are ignored, since -1 marks the extra as missing.
            final int addressId = intent.getIntExtra("ADDRESS_ID_KEY", -1);
            if (-1 == addressId)
                return;
            final boolean isEntered = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
            // The Handler binds to the receiving thread's looper, so the transition runs on a
            // later turn of that loop rather than inside onReceive.
            Handler handler = new Handler();
            if (isEntered)
            {
                handler.post(() -> handleTransition(true, addressId));
            }
            else
            {
                handler.post(() -> handleTransition(false, addressId));
            }
        }
    }

    private final List<ProximityAlertEntry> alerts = new ArrayList<>();
    private Context context;
    private LocationManager locationManager;

    private AlertReceiver alertReceiver;
    private AlertListener listener;

    /**
     * A fair single permit: start and addNewAddresses run one at a time, in arrival order.
     */
    private final Semaphore semaphore = new Semaphore(1, true);
    private final Object addressesLock = new Object();

    /**
     * Addresses queued for registration. start or addNewAddresses fills it, and registerAddresses
     * empties it at its end.
     */
    private List<ServiceAddress> pendingAddresses;
    /**
     * The request code for the next PendingIntent, reset to 0 by start after stop has removed
     * every alert.
     */
    private int requestCounter = 0;
    /**
     * Ids already handed to registration, including those without coordinates. It is null before
     * the first registration and again after stop.
     */
    private List<Integer> monitoredIds;

    ProximityAlertManager(Context context)
    {
        this.context = context;
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void addAlert(double latitude, double longitude, int addressId)
    {
        Intent intentProximity = new Intent("com.solmetra.psomobile.ProximityAlert");
        intentProximity.setPackage(context.getPackageName());
        intentProximity.putExtra("ADDRESS_ID_KEY", addressId);

        PendingIntent pendingIntent;
        // A fresh request code for each alert keeps the PendingIntents distinct. Intents that
        // differ only in extras would otherwise match, and FLAG_CANCEL_CURRENT would cancel the
        // earlier alert's intent.
        pendingIntent = PendingIntent.getBroadcast(this.context, this.requestCounter++, intentProximity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        final ProximityAlertEntry entry = new ProximityAlertEntry(addressId, latitude, longitude, pendingIntent);
        synchronized (alerts)
        {
            alerts.add(entry);
        }
    }

    private void registerAddresses(boolean adding)
    {
        // A full start drops earlier entries. Adding keeps them, so addProximityAlerts can arm
        // only the tail of the list.
        if (!adding)
        {
            synchronized (alerts)
            {
                alerts.clear();
            }
        }
        synchronized (addressesLock)
        {
            for (ServiceAddress address : pendingAddresses)
            {
                double[] coords = AppUtils.resolveCoordinates(context, address);
                if (null != coords)
                    addAlert(coords[0], coords[1], address.id);
                try
                {
                    // Pauses 200 ms after each address while holding addressesLock, so registering
                    // 10 addresses takes at least 2 s.
                    Thread.sleep(200);
                }
                catch (InterruptedException ignored)
                {
                }
            }
        }

        // Adding to the list of monitored ids
        if (null == monitoredIds)
            monitoredIds = new ArrayList<>();
        // Ids are recorded even when their coordinates could not be resolved, so addNewAddresses
        // will not queue them again.
        for (ServiceAddress address : pendingAddresses)
            if (null != address)
                monitoredIds.add(address.id);

        synchronized (addressesLock)
        {
            pendingAddresses.clear();
        }
    }

    private void addProximityAlerts(int pendingCount)
    {
        // Returns when neither fine nor coarse location is granted. The entries stay in the list
        // but are not armed.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        synchronized (alerts)
        {
            // Processing only the last N addresses that were added to the list
            for (int i = Math.max(0, alerts.size() - pendingCount); i < alerts.size(); ++i)
            {
                // With 5 entries and a pendingCount of 2, the loop reads indices 3 and 4. A
                // pendingCount larger than the list starts the loop at 0.
                ProximityAlertEntry entry = alerts.get(i);
                // The radius is 100 m, and an expiration of -1 means the alert never expires on
                // its own.
                locationManager.addProximityAlert(entry.latitude, entry.longitude, 100.0f, -1, entry.pendingIntent);
                Log.d("Proximity", String.format("Addr: %d, Lat = %f, Lon = %f", entry.addressId, entry.latitude, entry.longitude));
            }
            Log.d("Proximity", "Added alerts for " + (alerts.size() - Math.max(0, alerts.size() - pendingCount)) + " new addresses");
        }
    }

    void start(List<ServiceAddress> addresses, AlertListener alertListener)
    {
        try
        {
            semaphore.acquire();
        }
        catch (InterruptedException ignored)
        {
            return;
        }

        // stop runs while the permit is held, removing every armed alert and the old receiver
        // before new ones are set up.
        stop();
        listener = alertListener;
        requestCounter = 0;

        alertReceiver = new AlertReceiver();
        // RECEIVER_NOT_EXPORTED, together with setPackage on each alert intent, keeps the alert
        // broadcasts within this app.
        context.registerReceiver(alertReceiver, new IntentFilter("com.solmetra.psomobile.ProximityAlert"),
                Context.RECEIVER_NOT_EXPORTED);

        pendingAddresses = new ArrayList<>(addresses);
        registerAddresses(false);
        addProximityAlerts(addresses.size());
        semaphore.release();
    }

    void removeAlert(int addressId)
    {
        synchronized (alerts)
        {
            for (ProximityAlertEntry entry: alerts)
            {
                if (entry.addressId != addressId)
                    continue;

                // An IllegalArgumentException from the platform is swallowed so the list entry is
                // still removed. The loop breaks right after remove, so only the first entry with
                // this id goes and the iterator is not used again.
                try { locationManager.removeProximityAlert(entry.pendingIntent); } catch (IllegalArgumentException exc) { }
                alerts.remove(entry);
                break;
            }
        }
    }

    void stop()
    {
        // Cleared first, so a transition already posted to the handler finds no listener.
        listener = null;

        if (null == locationManager)
            return;

        try
        {
            if (null != alertReceiver)
                context.unregisterReceiver(alertReceiver);
        }
        catch (Exception ignored)
        {
        }
        alertReceiver = null;

        synchronized (alerts)
        {
            for (ProximityAlertEntry entry : alerts)
            {
                try { locationManager.removeProximityAlert(entry.pendingIntent); } catch (IllegalArgumentException exc) { }
            }

            alerts.clear();
        }

        monitoredIds = null;
    }

    void addNewAddresses(List<ServiceAddress> newAddresses)
    {
        try
        {
            semaphore.acquire();
        }
        catch (InterruptedException ignored)
        {
            return;
        }

        if (null == pendingAddresses)
            pendingAddresses = new ArrayList<>();

        if (null == monitoredIds)
            monitoredIds = new ArrayList<>();

        // Determining new addresses that are not in the list of currently registered
        for (ServiceAddress address : newAddresses)
        {
            boolean found = false;
            for (Integer id : monitoredIds)
            {
                if (id != address.id)
                    continue;
                found = true;
                break;
            }
            if (!found)
                pendingAddresses.add(address);
        }

        // Taken before registerAddresses empties the queue. It tells addProximityAlerts how many
        // trailing entries to arm.
        final int pendingCount = pendingAddresses.size();
        registerAddresses(true);
        addProximityAlerts(pendingCount);
        semaphore.release();
    }
}
