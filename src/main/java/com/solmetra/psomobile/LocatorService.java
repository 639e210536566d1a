/*
 * Polls the enabled GPS and network location providers for single fixes every five seconds, and
 * sends each fix and each provider event as a local broadcast with action
 * com.solmetra.psomobile.LOCATOR_MSG. onHandleIntent runs on the IntentService worker thread. It
 * starts one timer per enabled provider, then blocks on a shared lock until onDestroy sets the
 * stop flag, and only then cancels the timers and location updates. Fixes arrive on the main
 * looper through onLocationChanged, where the first GPS fix cancels the network timer under the
 * same instance monitor that stopLocating holds.
 */
package com.solmetra.psomobile;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocatorService extends IntentService implements LocationListener {

	private static final String TAG = "LocatorService";
	/**
	 * Static monitor shared by the wait in onHandleIntent and the notify in onDestroy;
	 * stopRequested is written and tested only while holding it.
	 */
	private static final Object sLock = new Object();
	private volatile boolean stopRequested;
	
	private LocationManager locationManager;
	private Timer networkTimer;
	private Timer gpsTimer;
	
	public LocatorService() {
		super("PsoMobileLocatorService");
	}

	private void startLocating() {
		
		if(locationManager == null)
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// getProviders(true) returns only enabled providers, so a provider that is disabled when
		// locating starts gets no timer.
		List<String> providers = locationManager.getProviders(true);
		
		if(providers.contains(LocationManager.GPS_PROVIDER)) {
			gpsTimer = new Timer();
			scheduleLocationRequests(gpsTimer, LocationManager.GPS_PROVIDER);
		}
		if(providers.contains(LocationManager.NETWORK_PROVIDER)) {
			networkTimer = new Timer();
			scheduleLocationRequests(networkTimer, LocationManager.NETWORK_PROVIDER);
		}
	}

	private void scheduleLocationRequests(Timer timer, final String provider) {
		// Initial delay 0 and period 5L * 1000 = 5000 ms: the first request fires at once, then
		// one every five seconds, each delivered on the main looper rather than the timer thread.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// Fine and coarse permission must both be granted; if either is missing the tick
				// only logs an error and the timer keeps running.
				if(ContextCompat.checkSelfPermission(LocatorService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(LocatorService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					locationManager.requestSingleUpdate(provider, LocatorService.this, Looper.getMainLooper());
				else
					Log.e(TAG, "No location permissions");
			}
			
		}, 0, 5L * 1000);
	}

	private synchronized void stopLocating() {
		if (gpsTimer != null)
			gpsTimer.cancel();
		
		if (networkTimer != null)
			networkTimer.cancel();
		
		// removeUpdates drops any single-update request still pending for this listener.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onDestroy() {
		synchronized(sLock) {
			stopRequested = true;
			sLock.notify();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		startLocating();
		
		try {
			synchronized(sLock) {
				// The flag is tested before waiting, so a notify sent before the wait begins is
				// not lost, and the loop waits again after a spurious wakeup.
				while (!stopRequested)
					sLock.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Reached after a stop request or after an interrupt, so cleanup runs in both cases.
		stopLocating();
	}

	@Override
	public void onLocationChanged(Location location) {
		// A GPS fix makes the network provider polling unnecessary
		synchronized(this) {
			// Cancelling and nulling networkTimer makes later GPS fixes skip this block and lets
			// stopLocating skip that timer.
			if(location.getProvider().compareTo(LocationManager.GPS_PROVIDER) == 0 && networkTimer != null) {
				networkTimer.cancel();
				networkTimer = null;
			}
		}

		Log.d(TAG, String.format("New %s location: %s", location.getProvider(), location.toString()));
		
		Intent intent = new Intent("com.solmetra.psomobile.LOCATOR_MSG");
		intent.putExtra("LOCATION", location);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Intent intent = new Intent("com.solmetra.psomobile.LOCATOR_MSG");
		intent.putExtra("PROVIDER_DISABLED", provider);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Intent intent = new Intent("com.solmetra.psomobile.LOCATOR_MSG");
		intent.putExtra("PROVIDER_ENABLED", provider);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Intent intent = new Intent("com.solmetra.psomobile.LOCATOR_MSG");
		intent.putExtra("NEWSTATUS_PROVIDER", provider);
		intent.putExtra("NEWSTATUS_STATUS", status);
		intent.putExtra("NEWSTATUS_EXTRAS", extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
