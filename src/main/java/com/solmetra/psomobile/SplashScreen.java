package com.solmetra.psomobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.solmetra.psomobile.animation.FlipAnimationHelper;
import com.solmetra.psomobile.data.LoginDatabase;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.sync.SyncScreen;

import java.lang.ref.WeakReference;

/**
 * Application's splash screen activity
 * 
 */
public class SplashScreen extends Activity
{
	private Intent nextIntent;
	private boolean loggedIn;
	private boolean syncNeeded;

	private WeakReference<SplashScreen> activityRef;

	/**
	 * Priority order: pending sync, then a stored login, then the login screen.
	 */
	private void chooseNextScreen()
	{
		// Advance to the next screen replacing splash screen
		if (syncNeeded)
		{
			// Advance to main screen and start synchronization
			SyncScreen.pendingRestart = true;
			nextIntent = new Intent(getApplicationContext(), SyncScreen.class);
		}
		else if (loggedIn)
		{
			// This is the start of the application. We go to main screen.
			MainScreen.flipAnimation = true;
			nextIntent = new Intent(getApplicationContext(), MainScreen.class);
		}
		else
		{
			// Log in before anything else
			nextIntent = new Intent(getApplicationContext(), LoginScreen.class);
		}

		// The launch animation is turned off because the flip-out already animates. The next
		// screen starts when the flip ends.
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		FlipAnimationHelper.flipOut(findViewById(R.id.container), getWindowManager(), new FlipAnimationHelper.FlipListener()
		{
			@Override
			public void onFlipEnd()
			{
				launchNextScreen();
			}
		});
	}

	private void launchNextScreen()
	{
		startActivity(nextIntent);
		finish();
	}

	// Called when the splash delay elapsed
	private void onDelayElapsed()
	{
		// The delayed post can fire after onDestroy has cleared the reference. Navigation is
		// skipped in that case.
		SplashScreen activity = activityRef.get();
		if (null == activity)
		{
			return;
		}

		chooseNextScreen();
	}

	private void scheduleNavigation()
	{
		final Handler handler = new Handler();
		// Navigates 700 ms after the session state has been loaded.
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				onDelayElapsed();
			}
		}, 700);
	}

	/**
	 * Runs on a worker thread started in onCreate. The delay is scheduled back on the UI thread
	 * because Handler() binds to the current thread's looper.
	 */
	private void loadSessionState()
	{
		String account = PreferenceManager.getDefaultSharedPreferences(this).getString("LOGIN_USERNAME", "");
		LoginDatabase db = new LoginDatabase(this);
		LoginDatabase.LoginSession su = db.findLoginByUserName(account);
		// A stored login counts only if both the user id and the server id are positive. Otherwise
		// the login screen follows.
		if (su.userId > 0 && su.serverId > 0)
		{
			AppPreferences preferences = new AppPreferences(this);
			preferences.setLoginName(account);
			preferences.setUserId(su.userId);
			preferences.setServerId(su.serverId);
			preferences.setFirstName(su.firstName);

			// Jump direct to main screen
			loggedIn = true;

			// Prepare the sync screen to be loaded
			syncNeeded = SessionState.isSyncAtLogin();
			if (syncNeeded)
			{
				// With WiFi-only sync, sync is skipped when AppUtils does not allow it.
				if (SessionState.isSyncWifiOnly() && !AppUtils.isSyncAllowed(this))
				{
					syncNeeded = false;
				}
			}
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Wait for some time before moving to next activity
				scheduleNavigation();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splashscreen);
		activityRef = new WeakReference<SplashScreen>(this);

		new Thread(new Runnable() {
			@Override
			public void run()
			{
				loadSessionState();
			}
		}).start();
	}

	@Override
	protected void onDestroy()
	{
		activityRef.clear();

		super.onDestroy();
	}
}
