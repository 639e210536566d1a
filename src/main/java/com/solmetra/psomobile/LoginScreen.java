/*
 * Login activity that either resumes a stored session or checks typed credentials, then routes to
 * the sync or main screen. onResume first looks up the remembered username in the local login
 * database and, if both its user and server ids are positive, signs in without showing the form.
 * Online logins chain server callbacks: authenticate, then load the user, then fetch the version
 * end date, whose result decides between continuing, offering an upgrade and requiring one.
 * Offline logins match the credentials against the local database. Every successful path ends in
 * persistSessionAndSync, which saves the session on a background thread unless it is an
 * auto-login.
 */
package com.solmetra.psomobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

import com.solmetra.psomobile.animation.FlipAnimationHelper;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.LoginDatabase;
import com.solmetra.psomobile.server.AuthenticateRequest;
import com.solmetra.psomobile.server.JobHistoryRequest;
import com.solmetra.psomobile.server.LoginCallback;
import com.solmetra.psomobile.server.ServerLicenseTypesRequest;
import com.solmetra.psomobile.server.ServiceNotesRequest;
import com.solmetra.psomobile.server.UserCallback;
import com.solmetra.psomobile.server.UserRequest;
import com.solmetra.psomobile.server.VersionDateCallback;
import com.solmetra.psomobile.server.VersionEndDateRequest;
import com.solmetra.psomobile.server.WebServiceTask;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.sync.SyncScreen;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class LoginScreen extends Activity implements LoginCallback,
		UserCallback, VersionDateCallback {

	/**
	 * Whether the username is written to shared preferences under LOGIN_USERNAME on the next
	 * online login; toggled by the checkbox drawable and forced false when the field is emptied.
	 */
	private boolean rememberUsername = false;
	/**
	 * Together with hintShown, makes the remember-username tooltip appear at most once per
	 * activity instance, after the first edit made while unchecked.
	 */
	private boolean usernameEdited = false;
	/**
	 * Limits the flip-in animation to the first onResume of this instance.
	 */
	private boolean firstLaunch = true;
	/**
	 * True only for a session restored in onResume; it skips saving the login and turns on the
	 * main screen's flip animation.
	 */
	private boolean autoLogin = false;
	private EditText userNameField;
	private EditText passwordField;
	private String username;
	/**
	 * Typed password, kept so saveLogin can store it with the session.
	 */
	private String password;
	private SharedPreferences preferences;
	private ToolTipRelativeLayout tooltipLayout;
	private ToolTip hintTooltip;
	private boolean hintShown;
	private LoginDatabase loginDatabase;
	private Animation shakeAnimation;
	private ProgressDialog progressDialog;
	/**
	 * Set in onResume and cleared in onPause; showError uses it to drop error dialogs that arrive
	 * while the activity is paused.
	 */
	private WeakReference<LoginScreen> activityRef;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginDatabase = new LoginDatabase(this);
	}

	@Override
	public void onPause() {
		dismissProgress();

		activityRef.clear();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		activityRef = new WeakReference<>(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String username = preferences.getString("LOGIN_USERNAME", "");
		LoginDatabase.LoginSession login = loginDatabase.findLoginByUserName(username);
		if (login.userId > 0 && login.serverId > 0) {
			AppPreferences appPreferences = new AppPreferences(LoginScreen.this);
			appPreferences.setLoginName(username);
			appPreferences.setUserId(login.userId);
			appPreferences.setServerId(login.serverId);
			appPreferences.setFirstName(login.firstName);
			autoLogin = true;
			persistSessionAndSync();
			// Returns before setContentView, so on this path the form fields and listeners are
			// never set up.
			return;
		}

		if (username != null) {
			// The checkbox starts checked whenever a username was remembered.
			rememberUsername = !username.isEmpty();
		}

		setContentView(R.layout.loginscreen);

		tooltipLayout = findViewById(R.id.tooltipframelayout);

		Button loginBtn = findViewById(R.id.btnLogin);

		prepareShakeAnimation();

		overridePendingTransition(0, 0);
		if (firstLaunch) {
			firstLaunch = false;
			FlipAnimationHelper.flipIn(findViewById(R.id.container),
					getWindowManager());
		}

		userNameField = findViewById(R.id.edUserName);
		passwordField = findViewById(R.id.edPassword);
		if (!username.isEmpty()) {
			Drawable checkbox = ResourcesCompat.getDrawable(getResources(),
					android.R.drawable.checkbox_on_background, null);
			userNameField.setCompoundDrawablesWithIntrinsicBounds(null, null,
					checkbox, null);
			userNameField.setText(username);
		}

		final DrawableTouchListener touchListener = new DrawableTouchListener(
				userNameField) {
			@Override
			public boolean onDrawableTouched(final MotionEvent event) {
				rememberUsername = !rememberUsername;
				Drawable checkbox = rememberUsername ? ResourcesCompat.getDrawable(
						getResources(),
						android.R.drawable.checkbox_on_background, null) : ResourcesCompat.getDrawable(
						getResources(),
						android.R.drawable.checkbox_off_background, null);
				userNameField.setCompoundDrawablesWithIntrinsicBounds(null,
						null, checkbox, null);

				// Touching the checkbox also clicks the hint tooltip, and the reference is dropped
				// so it is not clicked twice.
				if (hintTooltip != null) {
					hintTooltip.performClick();
					hintTooltip = null;
				}
				return false;
			}
		};
		userNameField.setOnTouchListener(touchListener);

		userNameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Drawable checkbox = null;
				// Non-empty text shows the icon for the current state, and editing while unchecked
				// marks the field as edited for the hint; empty text leaves checkbox null, which
				// removes the icon, and clears rememberUsername.
				if (userNameField.getText().length() > 0) {
					if (rememberUsername)
						checkbox = ResourcesCompat.getDrawable(getResources(),
								android.R.drawable.checkbox_on_background, null);
					else {
						usernameEdited = true;
						checkbox = ResourcesCompat.getDrawable(getResources(),
								android.R.drawable.checkbox_off_background,
								null);
					}
				} else {
					rememberUsername = false;
				}
				userNameField.setCompoundDrawablesWithIntrinsicBounds(null,
						null, checkbox, null);
				// The touch listener receives the same drawable the field shows, null included.
				touchListener.setDrawable(checkbox);

				// Example: the user types while unchecked, so usernameEdited becomes true and the
				// tooltip is added once; hintShown blocks any later one, even after hintTooltip is
				// nulled.
				if (hintTooltip == null && usernameEdited && !hintShown) {
					ToolTipSpec toolTipSpec = new ToolTipSpec();
					toolTipSpec.setText("Check to remember username");
					toolTipSpec.setTextColor(getResources().getColor(R.color.gray_text_color));
					toolTipSpec.setBackgroundColor(getResources().getColor(
							R.color.holo_orange));
					hintTooltip = tooltipLayout.addToolTip(toolTipSpec,
							findViewById(R.id.btnHidden));
					hintShown = true;
				}
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
	}

	private void prepareShakeAnimation() {
		shakeAnimation = AnimationUtils.loadAnimation(this,
				R.anim.shake_animation);
		if (shakeAnimation == null)
			return;

		shakeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Show the keyboard once the shake animation ends
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = getCurrentFocus();
				if (view != null)
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	private void attemptLogin() {

		// Both fields are trimmed, so spaces-only input counts as empty; the username is checked
		// first and only the first empty field is focused and shaken.
		username = userNameField.getText().toString().trim();
		password = passwordField.getText().toString().trim();

		if (username.isEmpty()) {
			userNameField.requestFocus();
			userNameField.startAnimation(shakeAnimation);
			return;
		}

		if (password.isEmpty()) {
			passwordField.requestFocus();
			passwordField.startAnimation(shakeAnimation);
			return;
		}

		// Hide the keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		if (AppUtils.isNetworkConnected(this)) {
			// The remember choice is written only on the online path, before the request goes out.
			if (rememberUsername) // Save username
				preferences.edit().putString("LOGIN_USERNAME", username)
						.apply();
			else
				preferences.edit().remove("LOGIN_USERNAME").apply();

			progressDialog = new ProgressDialog(this,
					ProgressDialog.THEME_HOLO_LIGHT);
			progressDialog.setMessage("Logging in ...");
			progressDialog.setIndeterminate(true);
			// The dialog cannot be cancelled by the user and stays until dismissProgress runs from
			// onPause or showError.
			progressDialog.setCancelable(false);
			progressDialog.show();
			WebServiceTask.resetFailure();
			// The result returns through onResult, which reports failures through runOnUiThread.
			new AuthenticateRequest(username, password, this).execute(this, null);
		} else {
			LoginDatabase.LoginSession login = loginDatabase.findLoginByCredentials(username,
					password);
			// Offline login succeeds only for credentials an earlier saveLogin stored with both
			// ids positive; autoLogin stays false so the session is saved again.
			if (login.userId > 0 && login.serverId > 0) {
				AppPreferences appPreferences = new AppPreferences(
						LoginScreen.this);
				appPreferences.setUserId(login.userId);
				appPreferences.setServerId(login.serverId);
				appPreferences.setLoginName(username);
				appPreferences.setFirstName(login.firstName);
				autoLogin = false;
				persistSessionAndSync();
			} else {
				// User not found on local database, show a dialog to indicate
				// that login is impossible without network
				AppUtils.showInfoDialog(LoginScreen.this, "Cannot login",
						"No network connection");
			}
		}
	}

	@Override
	public void onResult(boolean success, String message) {
		// Second step of the online chain: records the login name, requests service notes for the
		// known job states, and loads the user, which answers through onUserLoaded.
		if (success) {
			AppPreferences appPreferences = new AppPreferences(LoginScreen.this);
			appPreferences.setLoginName(username);
			AddressDatabase database = appPreferences.getJobDatabase();
			new ServiceNotesRequest(database.getKnownStates(), null).execute(this, null);
			new UserRequest(username, this).execute(this, null);
		} else {
			showErrorOnUiThread(message);
		}
	}

	private void showErrorOnUiThread(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showError(message);
			}
		});
	}

	private void showError(String message) {
		// A cleared reference means the activity is paused, so the error is dropped without a
		// dialog.
		LoginScreen activity = activityRef.get();
		if (activity == null)
			return;

		dismissProgress();
		AppUtils.showInfoDialog(LoginScreen.this, "Error", message);
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Nulling the field makes repeated calls do nothing.
			progressDialog = null;
		}
	}

	/**
	 * Posts to the UI thread, so callers on any thread can use it.
	 */
	public void completeLogin(final boolean skipSyncIfPossible) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				runNextScreen(skipSyncIfPossible);
			}
		});
	}

	private void runNextScreen(boolean skipSyncIfPossible) {

		openNextScreen(skipSyncIfPossible);
	}

	@Override
	public void onUserLoaded(UserCallback.UserInfo userInfo) {

		Resources resources = getResources();
		AppPreferences preferences = new AppPreferences(LoginScreen.this);
		preferences.setUserId(userInfo.userId);
		preferences.setServerId(userInfo.serverId);
		preferences.setFirstName(userInfo.firstName);
		// E-signature is enabled when the user's roles contain the ESIGNATURE_ROLE string; the
		// asked flag is reset on every online login.
		preferences.setESignatureEnabled(userInfo.roles
				.contains(resources.getString(R.string.ESIGNATURE_ROLE)));
		preferences.setESignatureOnServer(userInfo.eSignSetup);
		preferences.setESignatureAsked(false);
		autoLogin = false;

		// Job history is requested for every stored job id, but only when the session setting asks
		// for it at login.
		if (SessionState.historyAtLogin) {
			AddressDatabase db = preferences.getJobDatabase();
			List<Integer> allJobIds = db.getAllJobIds();
			new JobHistoryRequest(allJobIds, null).execute(this, null);
		}

		new ServerLicenseTypesRequest().execute(this, null);
		// The end-date request finishes the chain through onDateReceived or one of the onError
		// methods.
		new VersionEndDateRequest(this).execute(this, null);
	}

	@Override
	public void onError() {
		// The no-argument error path marks the version expired and resets sync state before asking
		// for a required upgrade; onDateReceived also takes it for a past end date.
		AppPreferences appPreferences = new AppPreferences(LoginScreen.this);
		appPreferences.setExpired(true);
		AppUtils.resetSyncState(LoginScreen.this);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showRequiredUpgradeDialog();
			}
		});
	}

	@Override
	public void onError(String message) {
		showErrorOnUiThread(message);
	}

	@Override
	public void onDateReceived(final Date endDate) {
		AppPreferences appPreferences = new AppPreferences(LoginScreen.this);
		// Expiry is cleared first and set again by onError if the end date has already passed.
		appPreferences.setExpired(false);

		// No end date means no upgrade is pending, so sync state is cleared and login continues; a
		// past date forces the required upgrade, a future one offers an optional upgrade.
		if (endDate == null) {
			AppUtils.clearSyncState(this);
			persistSessionAndSync();
		} else {
			Date now = new Date();
			if (endDate.before(now)) {
				onError();
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showOptionalUpgradeOnUi(endDate);
					}
				});
			}
		}
	}

	private void showOptionalUpgradeOnUi(Date endDate) {
		showOptionalUpgradeDialog(endDate);
	}

	private void showRequiredUpgradeDialog() {
		// Yes opens the store and finishes the activity; No still continues the login through
		// onSkipUpdate.
		new AlertDialog.Builder(this, ProgressDialog.THEME_HOLO_LIGHT)
				.setMessage(
						"You must\u00A0update to the latest version of PSO Mobile\u00A0in order to sync with the server.\u00A0Upgrade now?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openMarketForRequiredUpdate(dialog, which);
					}

				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onSkipUpdate(dialog, which);
					}

				}).show();
	}

	private void onSkipUpdate(DialogInterface dialog, int which) {
		persistSessionAndSync();
	}

	private void showOptionalUpgradeDialog(final Date endDate) {
		// Declining the optional upgrade shows the deadline, and login continues only after that
		// notice is dismissed.
		new AlertDialog.Builder(this, ProgressDialog.THEME_HOLO_LIGHT)
				.setMessage(
						"There is a newer version of PSO Mobile available for installation. Upgrade now?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openMarketForOptionalUpdate(dialog, which);
					}

				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDeferUpdate(endDate, dialog, which);
					}

				}).show();
	}

	private void onRequiredUpdateDismissed(DialogInterface dialog) {
		persistSessionAndSync();
	}

	private void showUpdateRequiredDialog(Date endDate) {
		// Formats the deadline as two-digit month and day and four-digit year, fixed to the US
		// locale so the order does not follow device settings.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

		AlertDialog alertDialog = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT).create();
		alertDialog.setMessage("You must update by " + sdf.format(endDate));
		// OK has no listener of its own; the dismiss listener continues the login however the
		// dialog closes.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				(DialogInterface.OnClickListener) null);
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				onRequiredUpdateDismissed(dialog);
			}

		});
		alertDialog.show();
	}

	private void persistSessionAndSync() {
		AppPreferences preferences = new AppPreferences(LoginScreen.this);
		// Tags crash reports with the login name before either path runs.
		com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(preferences.getLoginName());
		// A restored session goes straight to the next screen without saving; any other login
		// saves on a new thread, off the UI thread.
		if (autoLogin) {
			completeLogin(false);
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					saveLogin(preferences);
				}
			}).start();
		}
	}

	private void onDeferUpdate(final Date endDate, DialogInterface dialog,
			int which) {
		showUpdateRequiredDialog(endDate);
	}

	private void openMarketForRequiredUpdate(DialogInterface dialog, int which) {
		final String appPackageName = getPackageName();
		// The market scheme needs a store app; if none handles it, the ActivityNotFoundException
		// falls back to the store's web page, and the activity finishes either way.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ appPackageName)));
		}
		dialog.dismiss();
		finish();
	}

	private void openMarketForOptionalUpdate(DialogInterface dialog, int which) {
		final String appPackageName = getPackageName();
		// Same store launch as the required path, also closing the dialog and finishing this
		// activity.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ appPackageName)));
		}
		dialog.dismiss();
		finish();
	}

	private void saveLogin(AppPreferences appPreferences) {
		// Builds the record from preferences set by onUserLoaded or the offline path plus the
		// stored password, and runs on the thread started by persistSessionAndSync.
		LoginDatabase.LoginSession login = new LoginDatabase.LoginSession();
		login.userId = appPreferences.getUserId();
		login.serverId = appPreferences.getServerId();
		login.userName = appPreferences.getLoginName();
		login.password = password;
		login.firstName = appPreferences.getFirstName();
		login.expiryPolicy = SessionState.getExpiryInterval();
		loginDatabase.saveLogin(login, LoginScreen.this);
	}

	private void openNextScreen(boolean skipSynchronization) {
		Intent intent;
		// Sync runs when requested or configured at login, unless sync is Wi-Fi only and
		// AppUtils.isSyncAllowed refuses. Example: skip false, sync at login true, Wi-Fi only true
		// and not allowed opens MainScreen, with the flip animation only for an auto-login.
		if (skipSynchronization || SessionState.isSyncAtLogin()) {
			if (SessionState.isSyncWifiOnly() && !AppUtils.isSyncAllowed(this)) {
				if (autoLogin)
					MainScreen.flipAnimation = true;
				intent = new Intent(getApplicationContext(), MainScreen.class);
			} else {
				intent = new Intent(getApplicationContext(), SyncScreen.class);
				// CompleteSync carries the skip flag, which persistSessionAndSync always passes as
				// false.
				intent.putExtra("CompleteSync", skipSynchronization);
			}
		} else {
			if (autoLogin)
				MainScreen.flipAnimation = true;
			intent = new Intent(getApplicationContext(), MainScreen.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
	}
}
