/*
 * Runs proximity monitoring as a long-lived IntentService job. onStartCommand prepares the sound,
 * the notification manager and the receivers on the main thread. onHandleIntent then, on the
 * worker thread, starts location updates, hands the requested address ids to ProximityAlertManager
 * and blocks until requestStop signals it. Entering an address shows the in-app dialog with a
 * sound when an activity is active, and otherwise a notification that opens NotificationActivity;
 * leaving clears both. Local PROXIMITY_MSG broadcasts drop single alerts, stop the job, clear the
 * notification or add newly available addresses, and location updates are re-requested when
 * providers change or when speed changes the interval.
 */
package com.solmetra.psomobile.proximityalerts;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solmetra.psomobile.PsoApplication;
import com.solmetra.psomobile.R;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.settings.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * This service handles system proximity alerts.
 * It registers a system callback for proximity alerts in order to be able to display a system notification
 * for service addresses when the application has been sent to the background.
 */
public class ProximityService extends IntentService implements LocationListener, ProximityAlertManager.AlertListener
{
    protected static class ProvidersChangedReceiver extends BroadcastReceiver
    {
        private final ProximityService service;

        public ProvidersChangedReceiver(ProximityService instance)
        {
            service = instance;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A provider change may switch between GPS and network, or stop updates when neither
            // is enabled.
            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION))
            {
                service.restartLocationUpdates();
            }
        }
    }

    protected static class StopMonitorReceiver extends BroadcastReceiver
    {
        private final ProximityService service;

        public StopMonitorReceiver(ProximityService instance)
        {
            service = instance;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // An address id in this extra is dropped from monitoring before any of the flags are
            // looked at.
            int addressIdToRemove = intent.getIntExtra("STOP_MONITOR_FOR_ADDRESS", -1);
            if (-1 != addressIdToRemove)
            {
                service.alertManager.removeAlert(addressIdToRemove);
            }

            boolean stopMonitoring = intent.getBooleanExtra("STOP_MONITOR", false);
            boolean removeNotification = intent.getBooleanExtra("REMOVE_NOTIFICATION", false);
            boolean reloadMonitored = intent.getBooleanExtra("RELOAD_NOTIFICATION", false);

            // Only one action runs per broadcast: stopping wins over removing the notification,
            // which wins over reloading.
            if (stopMonitoring)
            {
                ProximityService.requestStop();
            }
            else if (removeNotification)
            {
                service.removeNotification();
            }
            else if (reloadMonitored)
            {
                service.reloadMonitoredAddresses();
            }
        }
    }

    /**
     * The id of the latest address entered, set statically for the rest of the app to read.
     */
    public static int currentAddressId;
    private static final Object stopLock = new Object();
    /**
     * Set by signalStopWaiter and consumed by the worker. It stays true until a waiter reads it,
     * so a stop requested before the wait begins still ends that wait.
     */
    private static volatile boolean stopRequested;
    private static final Object receiverLock = new Object();

    private ProximityAlertManager alertManager;

    /**
     * Whether notification 123 is posted. It is static, so it outlives a service instance.
     */
    private static boolean alertShown;
    private NotificationManagerCompat notificationManager;

    /**
     * Set from each start intent. While it is true, reloads of new addresses are ignored.
     */
    private static boolean routingMode;
    private MediaPlayer alertPlayer;

    private LocationManager locationManager;
    /**
     * Static, so the interval last chosen from speed carries over to the next service instance.
     */
    private static int updateIntervalMs = 10000;
    private boolean locationUpdatesActive = false;
    private String currentProvider = "";

    private ProvidersChangedReceiver providersReceiver;
    private StopMonitorReceiver stopReceiver;
    private LocalBroadcastManager localBroadcastManager;

    public ProximityService()
    {
        super("PsoProximityAlertService");
    }

    @Override
    public void onAddressEntered(int addressId)
    {
        // The proximity flag and the current id are set before either branch, whether or not the
        // app is in the foreground.
        PsoApplication.proximityActive = true;
        currentAddressId = addressId;

        if (AppPreferences.getActiveActivity() != null)
        {
            if (null != alertPlayer)
                alertPlayer.start();
            ProximityAlertDialog.showDialog(this, addressId);
        }
        else
        {
            // The application is in the background - showing a notification.
            showProximityNotification(getApplicationContext(), addressId);
        }
    }

    @Override
    public void onAddressExited(int addressId)
    {
        PsoApplication.proximityActive = false;

        // A shown notification is removed even in the foreground branch below.
        if (alertShown)
            removeNotification();

        if (AppPreferences.getActiveActivity() != null)
            ProximityAlertDialog.dismissDialog();
        else
        {
            // The application is in the background - removing the notification, if it was displayed.
            removeNotification();
        }
    }

    static void requestStop()
    {
        signalStopWaiter();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(Context context)
    {
        // The notification builder below must use this same channel id for its notifications to
        // appear on Android O and later.
        String channelId = "132NOTDSAFKJK1";
        CharSequence name = "Numele canalului";
        String description = "Descrierea canalului";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists is allowed, so calling this before every
        // notification does not fail.
        notificationManager.createNotificationChannel(channel);
    }

    private void showProximityNotification(Context context, int addressId)
    {
        Spanned message = ProximityAlertDialog.buildMessage(context, addressId);
        // An address that is no longer in the database is dropped from monitoring instead of being
        // notified.
        if (null == message)
        {
            PsoApplication.stopMonitorForAddress(addressId);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "132NOTDSAFKJK1")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Proximity Alert")
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        notificationIntent.putExtra("ADDRESS_ID", addressId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(NotificationActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // The back stack built from NotificationActivity's declared parents lets Back from it
        // return into the app. FLAG_UPDATE_CURRENT refreshes the ADDRESS_ID extra of the existing
        // pending intent that uses request code 0.
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setContentIntent(notificationPendingIntent);
        // The fixed id 123 makes each new alert replace the previous notification, and
        // removeNotification cancels that same id.
        notificationManager.notify(123, builder.build());
        alertShown = true;
    }

    private void reloadMonitoredAddresses()
    {
        if (routingMode)
            return;

        // Requesting new address for monitoring
        List<ServiceAddress> addresses = AddressDatabase.getInstance(this).getAddresses(
                null,
                AddressDatabase.FilterType.FILTER_NEW,
                AddressDatabase.SortOrder.SORT_NONE);
        // Only addresses whose ids the manager has not already recorded are armed.
        alertManager.addNewAddresses(addresses);
    }

    private void removeNotification()
    {
        this.notificationManager.cancel(123);
        alertShown = false;
    }

    @Override
    public void onDestroy()
    {
        // unregisterReceivers checks each receiver for null, so calling it after the worker has
        // already done so is harmless.
        unregisterReceivers();
        if (null != alertPlayer)
        {
            alertPlayer.release();
            alertPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A fresh manager for each handled intent. StopMonitorReceiver reaches it through this
        // field.
        alertManager = new ProximityAlertManager(getApplicationContext());
        // Location updates start before the address list is checked.
        restartLocationUpdates();

        // Static, so a later reload from a receiver sees the mode of the latest job.
        routingMode = intent.getBooleanExtra("ROUTING_MODE", false);

        // Getting addresses to monitor
        List<ServiceAddress> currentAddresses = new ArrayList<>();
        ArrayList<Integer> remoteIds = intent.getIntegerArrayListExtra("MONITORED_ADDRESSES");
        // Without the extra, this returns before any alerts are started and without waiting for a
        // stop, removing the location updates requested above.
        if (null == remoteIds)
        {
            locationUpdatesActive = false;
            locationManager.removeUpdates(this);
            return;
        }
        AddressDatabase db = AddressDatabase.getInstance(this);
        for (Integer id : remoteIds)
        {
            // getAddress can return null for an unknown id, and that null goes into the list as
            // is.
            currentAddresses.add(db.getAddress(id));
        }
        alertManager.start(currentAddresses, this);

        try
        {
            synchronized (stopLock)
            {
                // Loops to wait out spurious wakeups. Only the stop flag, or an interrupt through
                // the catch below, ends the wait.
                while (!stopRequested)
                    stopLock.wait();
                // Reset so that the next job waits again.
                stopRequested = false;
            }
        }
        catch (InterruptedException ignored)
        {
        }

        // Teardown order: updates go off first so no late location callback acts, then the
        // receivers so no broadcast reaches the manager, then the alerts and their receiver.
        locationUpdatesActive = false;
        locationManager.removeUpdates(this);
        unregisterReceivers();
        alertManager.stop();
        alertManager = null;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (!locationUpdatesActive)
            return;

        Log.d("ProximityService", String.format("New %s location: %s", location.getProvider(), location.toString()));

        // Calculating the interval, given the current speed.
        // We will try to process each 100 meters, but no more often than every 5 seconds and no less often than every 5 minutes.
        float speed = location.getSpeed();
        // Gives the time to travel 100 m at the current speed. 10 m/s gives 10000 ms, 50 m/s gives
        // 2000 ms raised to 5000, and 0.2 m/s gives 500000 ms lowered to 300000. A speed of 0,
        // which is also what getSpeed reports with no speed data, uses 10 s.
        int newUpdateIntervalMs = (speed > 0) ? (int)(1000 * (100 / speed)) : 10000;
        newUpdateIntervalMs = Math.min(300000, Math.max(5000, newUpdateIntervalMs));
        if (updateIntervalMs != newUpdateIntervalMs)
        {
            Log.d("Location", String.format("New speed: %.2f m/s", speed));

            updateIntervalMs = newUpdateIntervalMs;
            // Clearing the provider defeats the same-provider shortcut in restartLocationUpdates,
            // so the request is renewed with the new interval.
            currentProvider = "";
            restartLocationUpdates();
        }
    }

    /**
     * Runs on the main thread before the intent is queued. The player, notification manager and
     * receivers therefore exist before onHandleIntent starts. A start while running keeps the
     * player and registers the receivers anew in place of the earlier ones.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("ProximityService", "Starting");
        try
        {
            Uri alertUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            // The player is created once and reused across starts. If creation fails it stays null
            // and alerts play no sound.
            if (null != alertUri && null == alertPlayer)
                alertPlayer = MediaPlayer.create(this, alertUri);
        }
        catch (NullPointerException exc)
        {
            alertPlayer = null;
        }

        notificationManager = NotificationManagerCompat.from(this);

        unregisterReceivers();
        stopReceiver = new StopMonitorReceiver(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(stopReceiver, new IntentFilter("com.solmetra.psomobile.PROXIMITY_MSG"));

        // Pairs registration with unregisterReceivers, which is called from the worker thread, from
        // onDestroy and above.
        synchronized (receiverLock)
        {
            providersReceiver = new ProvidersChangedReceiver(this);
            registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        // The superclass queues the intent, and the worker handles queued intents one at a time,
        // so a second start waits until the current job is stopped.
        return super.onStartCommand(intent,flags,startId);
    }

    private void unregisterReceivers()
    {
        synchronized (receiverLock)
        {
            if (null != providersReceiver)
            {
                // Null checks and the clearing below mean repeated calls from the worker,
                // onDestroy and onStartCommand never unregister the same receiver twice.
                unregisterReceiver(providersReceiver);
            }
            if (null != stopReceiver)
            {
                localBroadcastManager.unregisterReceiver(stopReceiver);
            }
            providersReceiver = null;
            stopReceiver = null;
        }
    }

    private void restartLocationUpdates()
    {
        // The service is looked up again on every call, so this works before onHandleIntent has
        // set anything up.
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // We'll prefer FINE location over COARSE one
        List<String> providers = locationManager.getProviders(true);
        String newProvider;
        // GPS wins when enabled, then network. With neither, the provider becomes empty and the
        // earlier updates are only removed.
        if (providers.contains(LocationManager.GPS_PROVIDER))
            newProvider = LocationManager.GPS_PROVIDER;
        else if (providers.contains(LocationManager.NETWORK_PROVIDER))
            newProvider = LocationManager.NETWORK_PROVIDER;
        else
            newProvider = "";

        // An unchanged provider keeps the current request and interval.
        if (newProvider.equalsIgnoreCase(currentProvider))
            return;

        if (locationUpdatesActive)
        {
            locationUpdatesActive = false;
            locationManager.removeUpdates(this);
        }
        currentProvider = newProvider;

        if (!currentProvider.isEmpty())
        {
            // Both fine and coarse permission must be granted. Otherwise nothing is requested and
            // locationUpdatesActive stays false.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                Log.e("ProximityService", "No location permissions");
                return;
            }

            Log.d("Location", String.format("Requesting location updates on every %d seconds", updateIntervalMs / 1000));
            // A minimum distance of 0 means updates are paced by time alone. They arrive on the main
            // looper, since the worker thread blocks while monitoring.
            locationManager.requestLocationUpdates(currentProvider, updateIntervalMs, 0, this, Looper.getMainLooper());
            locationUpdatesActive = true;
        }
    }

    private static void signalStopWaiter()
    {
        synchronized (stopLock)
        {
            stopRequested = true;
            // Wakes one waiter, which is enough because IntentService runs its jobs one by one.
            stopLock.notify();
        }
        Log.d("ProximityService", "Stop");
    }
}
