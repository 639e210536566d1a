/*
 * Tests the proximity alert service under Robolectric. ShadowFences stands in for the proximity
 * part of LocationManager, recording each fence by its PendingIntent; cross fires an entry or exit
 * by sending that intent with KEY_PROXIMITY_ENTERING. loginWithAlerts turns continuous alerts on,
 * grants location permission, logs in and stores coordinates for three addresses. startService
 * then builds the service from the start request the app made. stopMonitoring runs after each test
 * and resets static state so that it does not carry into the next one.
 */
package com.solmetra.psomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.preferences.ProgramSettingsFragment;
import com.solmetra.psomobile.proximityalerts.NotificationActivity;
import com.solmetra.psomobile.proximityalerts.ProximityService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric uses ShadowFences in place of the usual LocationManager shadow, for this test class
 * only.
 */
@Config(shadows = ProximityJobTest.ShadowFences.class)
public class ProximityJobTest extends JobTest {
    /** The location service's side of proximity alerts, which Robolectric lacks: the fences asked for. */
    @Implements(LocationManager.class)
    public static class ShadowFences extends ShadowLocationManager {
        /**
         * Static and concurrent because the service's worker thread adds and removes fences while
         * the test thread reads them. Each value holds latitude, longitude and radius.
         */
        static final Map<PendingIntent, double[]> fences = new ConcurrentHashMap<>();

        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
            // The expiration is dropped. Because fences are keyed by PendingIntent, adding one
            // with an equal intent replaces the earlier entry.
            fences.put(intent, new double[] {latitude, longitude, radius});
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            fences.remove(intent);
        }
    }

    private static PendingIntent fenceOf(int addressId) {
        for (PendingIntent fence : ShadowFences.fences.keySet())
            if (shadowOf(fence).getSavedIntent().getIntExtra("ADDRESS_ID_KEY", -1) == addressId) return fence;
        return null;
    }

    /** What the location service sends when the device enters or leaves the fence of this address. */
    private void cross(int addressId, boolean entering) throws Exception {
        // The entering flag is sent as an extra with the fence's PendingIntent. If no fence exists
        // for the address, fenceOf returns null and this call fails.
        fenceOf(addressId).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
    }

    private static AlertDialog shownAlert() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Every proximity dialog carries this title, so a dialog of any other kind fails here.
        assertEquals("Proximity Alert", shadowOf(alert).getTitle().toString());
        return alert;
    }

    /** Continuous proximity alerts on and location allowed, then the first login; the addresses were geocoded before. */
    private MainScreen loginWithAlerts() {
        // Cleared because the map is static and would otherwise outlive each test.
        ShadowFences.fences.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.KEY_CONTINUOUS_PROXIMITY_ALERTS), true).commit();
        // Called after the commit, so the setting just written is present when the keys are
        // loaded.
        ProgramSettingsFragment.loadPreferenceKeys(app);
        MainScreen main = loginAndSync();
        AddressDatabase db = AddressDatabase.getInstance(app);
        // The coordinates are stored after the sync and before the service starts, so the service
        // finds all three addresses geocoded.
        db.saveAddressCoordinates(501, 34.0537, -118.2428);
        db.saveAddressCoordinates(502, 32.7157, -117.1611);
        db.saveAddressCoordinates(503, 40.7306, -73.9866);
        return main;
    }

    /** Creates and starts the service the app asked for, as Android would; its worker thread runs onHandleIntent. */
    private ProximityService startService() {
        // Robolectric only records the start request and does not run the service, so the test
        // waits for the request and builds the service itself.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ProximityService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(ProximityService.class, start).create().startCommand(0, 1).get();
    }

    @After
    public void stopMonitoring() throws Exception {
        // Monitoring is stopped and a short sleep lets the worker end. Two private static fields
        // are then nulled by reflection and proximityActive is reset.
        PsoApplication.stopProximityMonitoring();
        Thread.sleep(300);
        for (String[] s : new String[][] {{"com.solmetra.psomobile.PsoApplication", "proximityIntent"},
                {"com.solmetra.psomobile.proximityalerts.ProximityAlertDialog", "dialog"}}) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        PsoApplication.proximityActive = false;
    }

    @Test
    public void enteringAZoneOnAnOpenScreenAsksToWorkThatAddress() throws Exception {
        loginWithAlerts();
        startService();
        waitUntil(() -> ShadowFences.fences.size() == 3);
        // The fence is set at the stored coordinates with a radius of 100.
        assertTrue(Arrays.equals(new double[] {34.0537, -118.2428, 100}, ShadowFences.fences.get(fenceOf(501))));

        cross(501, true);
        AlertDialog alert = shownAlert();
        assertTrue(shadowOf(alert).getMessage().toString().contains("123 Main St"));
        // Back leaves the question unanswered; the next zone reuses the dialog.
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(alert.isShowing());
        assertFalse(PsoApplication.proximityActive);

        cross(502, true);
        alert = shownAlert();
        assertTrue(shadowOf(alert).getMessage().toString().contains("456 Oak Ave"));
        // The positive answer removes that address's fence and opens ActivateScreenActivity for
        // it, with no history.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> fenceOf(502) == null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivateScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(502, open.getIntExtra("ADDRESS_ID", 0));
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, open.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);

        cross(503, true);
        // The negative answer also removes the fence. The loop drains every started activity and
        // checks that none is ActivateScreenActivity.
        shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> fenceOf(503) == null);
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            assertNotEquals(ActivateScreenActivity.class.getName(), started.getComponent().getClassName());
        // Address 501 was only cancelled with Back, so its fence remains.
        assertNotNull(fenceOf(501));
    }

    @Test
    public void enteringAZoneInTheBackgroundNotifiesLeavingRemovesItAndLogoutStops() throws Exception {
        MainScreen main = loginWithAlerts();
        ProximityService service = startService();
        waitUntil(() -> ShadowFences.fences.size() == 3);
        // Pausing main puts the app in the background, so entering a zone posts a notification
        // instead of a dialog.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);

        cross(501, true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(notifications).getNotification(123) != null);
        Notification note = shadowOf(notifications).getNotification(123);
        assertEquals("Proximity Alert", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("123 Main St"));

        // Tapping the notification starts NotificationActivity, which finishes at once. Resuming
        // main then shows the dialog, and the notification is cancelled.
        note.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(501, tapped.getIntExtra("ADDRESS_ID", 0));
        assertTrue(Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get().isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AlertDialog alert = shownAlert();
        assertTrue(shadowOf(alert).getMessage().toString().contains("123 Main St"));
        assertNull(shadowOf(notifications).getNotification(123));

        // Leaving the zone closes the open dialog and drops that fence, leaving 2 of the 3.
        cross(501, false);
        waitUntil(() -> !alert.isShowing());
        assertNull(fenceOf(501));
        assertEquals(2, ShadowFences.fences.size());
        assertFalse(PsoApplication.proximityActive);

        // Logout, once confirmed, makes the service stop itself, and every fence is removed.
        shadowOf(main).clickMenuItem(R.id.btnLogout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowFences.fences.isEmpty());
    }

    @Test
    public void aStopWhileMonitoringStartsStillEndsTheService() throws Exception {
        loginWithAlerts();
        ProximityService service = startService();
        // Sent while the worker is still registering the addresses (200 ms each), before it waits.
        PsoApplication.stopProximityMonitoring();
        // Even when the stop comes during registration, the service still stops itself and no
        // fence is left behind.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowFences.fences.isEmpty());
    }

    @Test
    public void monitoringFollowsTheSpeedOfTheDevice() throws Exception {
        loginWithAlerts();
        ProximityService service = startService();
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        waitUntil(() -> !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Driving at 4 m/s: 100 m every 25 s, so the next fixes are asked for every 25 s.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.05);
        fix.setLongitude(-118.25);
        fix.setSpeed(4);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        // Exactly one GPS request remains after the fix, and its interval is 25000 ms.
        waitUntil(() -> gps.getLocationRequests(LocationManager.GPS_PROVIDER).size() == 1
                && gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis() == 25000);
        // Ended here, so its worker does not outlive the test.
        PsoApplication.stopProximityMonitoring();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSecondStartWhileMonitoringLeavesNothingAfterTheStop() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a duration of 150 ms. Each MediaPlayer shadow is recorded as
        // it is created, so new players can be counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        loginWithAlerts();
        ProximityService service = startService();
        waitUntil(() -> ShadowFences.fences.size() == 3);
        // A second start, with no addresses of its own, while the first one monitors.
        service.onStartCommand(new Intent(app, ProximityService.class), 0, 2);
        // Only one player exists after the second start, so that start created no new one.
        assertEquals(1, players.size());
        PsoApplication.stopProximityMonitoring();
        // After the stop, no fence is left and no receiver for PROVIDERS_CHANGED_ACTION is still
        // registered.
        waitUntil(() -> ShadowFences.fences.isEmpty() && shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(LocationManager.PROVIDERS_CHANGED_ACTION)));
    }

    @Test
    public void aStartWithoutAddressesLeavesNoLocationUpdates() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The service is built directly, with no login and an intent that names no addresses.
        ProximityService service = Robolectric.buildService(ProximityService.class, new Intent(app, ProximityService.class)).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        // It stops itself without leaving any location listener registered.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }
}
