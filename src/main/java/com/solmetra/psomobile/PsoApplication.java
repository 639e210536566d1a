package com.solmetra.psomobile;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.preferences.ProgramSettingsFragment;
import com.solmetra.psomobile.proximityalerts.ProximityAlertDialog;
import com.solmetra.psomobile.proximityalerts.ProximityService;
import com.solmetra.psomobile.sync.SyncManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers read instance, so they rely on onCreate having run. A non-null proximityIntent
 * marks that monitoring was started.
 */
public class PsoApplication extends Application {
	public static boolean routingMapOpen;
	public static boolean proximityActive;

	private static Intent proximityIntent;
	private static boolean sessionExpired;
	private static PsoApplication instance;

	private static ScheduledExecutorService scheduler;

	public static void sendReloadNotification() {
		if (proximityIntent == null) return;
		new Thread(() -> {
			Intent intent = new Intent("com.solmetra.psomobile.PROXIMITY_MSG");
			intent.putExtra("RELOAD_NOTIFICATION", true);
			LocalBroadcastManager.getInstance(instance).sendBroadcastSync(intent);
		}).start();
	}

	public static void stopMonitorForAddress(int addressId) {
		// proximityActive is cleared even when no service is running.
		proximityActive = false;
		if (proximityIntent == null) return;
		new Thread(() -> {
			Context context = instance.getApplicationContext();
			Intent intent = new Intent("com.solmetra.psomobile.PROXIMITY_MSG");
			intent.putExtra("STOP_MONITOR_FOR_ADDRESS", addressId);
			LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
		}).start();
	}

	/**
	 * Returns the first launcher activity whose package matches this app's package, ignoring case,
	 * or null if none is found.
	 */
	private static String findLauncherActivityName() {
		Context context = instance.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo info : resolveInfoList) {
			if (info.activityInfo.applicationInfo.packageName
					.equalsIgnoreCase(context.getPackageName())) {
				return info.activityInfo.name;
			}
		}
		return null;
	}

	public static void updateBadgeCount(int unreadCount) {
		String className = findLauncherActivityName();
		// If no launcher activity is found, no badge broadcast is sent.
		if (className == null) return;
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", unreadCount);
		intent.putExtra("badge_count_package_name", instance.getPackageName());
		intent.putExtra("badge_count_class_name", className);
		instance.sendBroadcast(intent);
	}

	public static void scheduleSyncTask(final Context context) {
		// The value is a sync interval in minutes. Any earlier schedule is cancelled first, so at
		// most one exists, and 0 disables syncing. The first run is immediate: for example, 15
		// runs at 0, 15 and 30 minutes. A negative value makes scheduleAtFixedRate throw
		// IllegalArgumentException.
		int minutes = SessionState.getAutoSyncInterval();
		cancelScheduler();
		if (minutes == 0) return;
		if (scheduler == null) {
			scheduler = Executors.newScheduledThreadPool(1);
		}
		Runnable syncTask = () -> {
			// A tick is skipped while a previous sync is still running.
			if (SyncManager.isRunning()) return;
			SyncManager syncManager = new SyncManager();
			syncManager.start(context);
		};
		scheduler.scheduleAtFixedRate(syncTask, 0, minutes, TimeUnit.MINUTES);
	}

	public static synchronized void startProximityMonitoring(final List<ServiceAddress> addresses,
												final boolean routingModeActive) {
		// Only the first call starts the service. Later calls are ignored until
		// stopProximityMonitoring clears proximityIntent.
		if (proximityIntent != null) return;
		final Intent intent = new Intent(instance.getApplicationContext(), ProximityService.class);
		proximityIntent = intent;
		new Thread(() -> {
			ArrayList<Integer> monitoredAddressIds = new ArrayList<>();
			for (ServiceAddress addr : addresses) {
				// The service receives each address's id as the monitored ID.
				monitoredAddressIds.add(addr.id);
			}
			Context context = instance.getApplicationContext();
			intent.putExtra("ROUTING_MODE", routingModeActive);
			intent.putIntegerArrayListExtra("MONITORED_ADDRESSES", monitoredAddressIds);
			context.startService(intent);
		}).start();
	}

	static void cancelScheduler() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

	public static synchronized void stopProximityMonitoring() {
		if (proximityIntent == null) return;
		// Cleared at once, which lets a later start create a new service.
		proximityIntent = null;
		new Thread(() -> {
			Context context = instance.getApplicationContext();
			Intent intent = new Intent("com.solmetra.psomobile.PROXIMITY_MSG");
			intent.putExtra("STOP_MONITOR", true);
			LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
		}).start();
	}

	private final ActivityLifecycleCallbacks lifecycleCallbacks =
			new ActivityLifecycleCallbacks() {
		AppMessage outdatedBanner;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

		@Override
		public void onActivityStarted(Activity activity) {}

		@Override
		public void onActivityResumed(Activity activity) {
			AppPreferences.setActiveActivity(activity);
			// Every activity is forced to portrait unless it asked for landscape.
			if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
					PsoApplication.this);
			// Session ends after the configured hours of inactivity (plus a 10 second margin)
			long sessionPeriod = (SessionState.expiryHours * 60 * 60 * 1000) + 10*1000;
			long timeNow = new Date().getTime();
			// A missing LTIME counts as "now", so the first resume after it is removed never
			// expires.
			long lastTime = prefs.getLong("LTIME", timeNow);
			if (timeNow - lastTime > sessionPeriod) {
				// LoginScreen and SplashScreen, which opens it once the logout has cleared the
				// stored login, are exempt from expiry and clear the flag.
				if (LoginScreen.class.getSimpleName().equalsIgnoreCase(activity.getClass().getSimpleName())
						|| SplashScreen.class.getSimpleName().equalsIgnoreCase(activity.getClass().getSimpleName())) {
					sessionExpired = false;
					return;
				}
				// While this is set, onActivityPaused stops refreshing LTIME, so the old timestamp
				// stays.
				sessionExpired = true;
				SyncHelper.logout(activity);
				return;
			}
			// A pending proximity alert moves from the notification to a dialog on whichever
			// activity resumes.
			if (proximityActive) {
				Intent intent = new Intent("com.solmetra.psomobile.PROXIMITY_MSG");
				intent.putExtra("REMOVE_NOTIFICATION", true);
				LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
				ProximityAlertDialog.showDialog(activity, ProximityService.currentAddressId);
			}
			AppPreferences preferences = new AppPreferences(activity);
			boolean outdatedVersion = preferences.isExpired();
			// The out-of-date banner appears on every screen except settings, splash and login.
			if (!outdatedVersion) return;
			String className = activity.getClass().getSimpleName();
			if (className.equals("SettingsScreen")) return;
			if (className.equals("SplashScreen")) return;
			if (className.equals("LoginScreen")) return;
			outdatedBanner = AppMessage.create(activity, "Application is out of date: Syncing disabled",
					new AppMessage.MessageStyle(Color.WHITE, R.color.sticky));
			View messageView = outdatedBanner.getView().findViewById(android.R.id.message);
			messageView.setOnClickListener(v -> openMarketListing(activity,v));
			outdatedBanner.getView().findViewById(R.id.remove_btn)
					.setOnClickListener(v -> dismissOutdatedBanner(v));
			outdatedBanner.show();
		}

		private void openMarketListing(Activity activity, View view) {
			final String appPackageName = getPackageName();
			// Falls back to the web store page when no app handles market links.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + appPackageName));
				activity.startActivity(intent);
			}
			catch (ActivityNotFoundException anfe) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
				activity.startActivity(intent);
			}
		}

		private void dismissOutdatedBanner(View view) {
			outdatedBanner.hide();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Inactivity is measured from the last pause to the next resume.
			if (!sessionExpired) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
						PsoApplication.this);
				long timeNow = new Date().getTime();
				prefs.edit().putLong("LTIME", timeNow).apply();
			}
			ProximityAlertDialog.dismissDialog();
			if (outdatedBanner != null) {
				outdatedBanner.hide();
			}
			AppPreferences.setActiveActivity(null);
			SyncHelper.onSyncFinished();
		}

		@Override
		public void onActivityStopped(Activity activity) {}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

		@Override
		public void onActivityDestroyed(Activity activity) {}
	};

	private void clearSessionState() {
		ProgramSettingsFragment.loadPreferenceKeys(PsoApplication.this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PsoApplication.this);
		// LTIME is removed at each process start, so a fresh process starts a fresh session.
		prefs.edit().remove("LTIME").apply();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		clearSessionState();
		registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	public static void logDebug(String message) {}
}
