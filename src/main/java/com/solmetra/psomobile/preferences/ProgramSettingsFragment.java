/*
 * Mirrors the program settings from the default shared preferences into static SessionState fields
 * and runs side effects when individual settings change. loadPreferenceKeys reads the preference
 * key strings from resources and then applies every stored value; it runs on each resume and can
 * be called from other code. The fragment listens for changes while it exists. Each change
 * re-applies everything before acting on the changed key. Turning on proximity alerts or local
 * photo keeping clears the matching SessionState flag and asks for a permission. Only a grant
 * reported to onRequestPermissionsResult sets that flag again.
 */
package com.solmetra.psomobile.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmetra.psomobile.PsoApplication;
import com.solmetra.psomobile.R;
import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.LoginDatabase;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.settings.SessionState;

/**
 * Mirrors shared preferences into the static SessionState fields and reacts to individual
 * setting changes.
 */
public class ProgramSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * These static key strings are null until loadPreferenceKeys has run, so applyPreferences and
     * every findPreference lookup here depend on that call having happened first.
     */
    private static String remainLoginKey;
    private static String syncWifiKey;
    private static String autoSyncIntervalKey;
    private static String syncAtLoginKey;
    private static String syncAddrJobsKey;
    private static String onlyActivatedKey;
    private static String wifiUploadKey;
    private static String flashModeKey;
    private static String keepLocalKey;
    private static String continuousProximityAlertsKey;
    private static String fingerAuthKey;
    private static String getHistoryOnLoginKey;

    /**
     * The keys are loaded before applyPreferences is called, because applying reads each value by
     * these keys. Being synchronized keeps two callers from interleaving key loading and applying.
     */
    public static synchronized void loadPreferenceKeys(Context context)
    {
        Resources resource = context.getResources();
        remainLoginKey = resource.getString(R.string.KEY_REMAINLOGIN);
        syncWifiKey = resource.getString(R.string.KEY_SYNC_WIFI);
        autoSyncIntervalKey = resource.getString(R.string.KEY_AUTOSYNC_INTERVAL);
        syncAtLoginKey = resource.getString(R.string.KEY_SYNC_AT_LOGIN);
        syncAddrJobsKey = resource.getString(R.string.KEY_SYNC_ADDR_JOBS);
        onlyActivatedKey = resource.getString(R.string.KEY_ONLY_ACTIVATED);
        wifiUploadKey = resource.getString(R.string.KEY_WIFIUPLOAD);
        flashModeKey = resource.getString(R.string.KEY_FLASHMODE);
        keepLocalKey = resource.getString(R.string.KEY_KEEPLOCAL);
        continuousProximityAlertsKey = resource.getString(R.string.KEY_CONTINUOUS_PROXIMITY_ALERTS);
        fingerAuthKey = resource.getString(R.string.KEY_FINGER_AUTH);
        getHistoryOnLoginKey = resource.getString(R.string.KEY_GET_HISTORY_ON_LOGIN);

        applyPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private static void applyPreferences(SharedPreferences sharedPreferences)
    {
        // Numeric settings are stored as strings; a missing value falls back to 24 hours of login
        // expiry and an auto-sync interval of 5.
        SessionState.expiryHours = Integer.parseInt(sharedPreferences.getString(remainLoginKey, "24"));
        SessionState.syncWifiOnly = sharedPreferences.getBoolean(syncWifiKey, false);
        SessionState.autoSyncInterval = Integer.parseInt(sharedPreferences.getString(autoSyncIntervalKey, "5"));
        SessionState.syncAtLogin = sharedPreferences.getBoolean(syncAtLoginKey, false);
        SessionState.syncAfterActivating = sharedPreferences.getBoolean(syncAddrJobsKey, false);
        SessionState.onlyActivated = sharedPreferences.getBoolean(onlyActivatedKey, false);
        SessionState.uploadPhotosWifiOnly = sharedPreferences.getBoolean(wifiUploadKey, false);
        SessionState.keepPhotosInGallery = sharedPreferences.getBoolean(keepLocalKey, false);
        SessionState.continuousProximityAlerts = sharedPreferences.getBoolean(continuousProximityAlertsKey, false);
        SessionState.historyAtLogin = sharedPreferences.getBoolean(getHistoryOnLoginKey, false);

        // Stored "0" or any unknown number maps to automatic flash, "1" to flash on, and "2" to
        // flash off; a missing value reads as "0".
        switch (Integer.parseInt(sharedPreferences.getString(flashModeKey, "0")))
        {
        case 0:
            SessionState.flashMode = SessionState.FlashMode.FLASH_MODE_AUTO;
            break;
        case 1:
            SessionState.flashMode = SessionState.FlashMode.FLASH_MODE_ON;
            break;
        case 2:
            SessionState.flashMode = SessionState.FlashMode.FLASH_MODE_OFF;
            break;
        default:
            SessionState.flashMode = SessionState.FlashMode.FLASH_MODE_AUTO;
            break;
        }
    }

    private static void updateProximityMonitoring(Context context)
    {
        // Proximity monitoring is started over every address, unfiltered and unsorted, when the
        // flag is on; otherwise it is stopped.
        if (SessionState.continuousProximityAlerts)
        {
            // Monitor proximity to all addresses
            AddressDatabase db = AddressDatabase.getInstance(context);

            PsoApplication.startProximityMonitoring(
                    db.getAddresses(null, AddressDatabase.FilterType.FILTER_ALL, AddressDatabase.SortOrder.SORT_NONE),
                    false);
        }
        else
        {
            PsoApplication.stopProximityMonitoring();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        addPreferencesFromResource(R.xml.program_settings);

        // With no external storage mounted, keep-local is forced off and greyed out. The false
        // value is stored, and SessionState picks it up when onResume reapplies the settings.
        if (!AppUtils.isExternalStorageMounted())
        {
            CheckBoxPreference keepLocalPref = (CheckBoxPreference) findPreference(keepLocalKey);

            if (keepLocalPref != null)
            {
                keepLocalPref.setChecked(false);
                keepLocalPref.setEnabled(false);
            }
        }

        // The fingerprint option is unchecked and disabled every time this view is built, whatever
        // value was stored.
        CheckBoxPreference fingerAuthPref = (CheckBoxPreference) findPreference(fingerAuthKey);

        if (fingerAuthPref != null)
        {
            fingerAuthPref.setChecked(false);
            fingerAuthPref.setEnabled(false);
        }

        // The listener is registered only after the forced changes above, so those changes do not
        // reach onSharedPreferenceChanged. The matching unregister is in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array is ignored, so a flag cleared when its request was made stays off.
        if (grantResults.length > 0)
        {
            switch (requestCode)
            {
                case 1:
                    // The flag was cleared when the request was made, and only a grant turns it
                    // back on and starts monitoring. A refusal unchecks the box, so the stored
                    // setting does not turn the flag on again.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        SessionState.continuousProximityAlerts = true;
                        updateProximityMonitoring(getActivity());
                    }
                    else
                    {
                        CheckBoxPreference proximityPref = (CheckBoxPreference) findPreference(continuousProximityAlertsKey);
                        if (proximityPref != null)
                        {
                            proximityPref.setChecked(false);
                        }
                    }

                    break;

                // This case handles the storage request made by the keep-local branch. A refusal
                // unchecks the box, which stores false and calls onSharedPreferenceChanged with
                // false, so no new request is made. A grant turns local keeping on.
                case 0:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        CheckBoxPreference keepLocalPref = (CheckBoxPreference) findPreference(keepLocalKey);
                        if (keepLocalPref != null)
                        {
                            keepLocalPref.setChecked(false);
                        }
                    }
                    else
                    {
                        SessionState.keepPhotosInGallery = true;
                    }

                    break;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Keys and values are re-read on every resume, so SessionState reflects changes made while
        // the screen was away, including the values forced in onCreateView.
        loadPreferenceKeys(getActivity());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            // Changes can arrive while the fragment is detached, and then there is no context to
            // apply them with.
            return;
        }

        // Every change re-applies all settings first, so the branches below see current
        // SessionState values.
        applyPreferences(PreferenceManager.getDefaultSharedPreferences(activity));

        // A new login expiry is written to the stored logged-until time for the current user. The
        // interval is derived from the expiryHours value that was just re-applied.
        if (key.equals(remainLoginKey))
        {
            LoginDatabase ldb = new LoginDatabase(activity);
            AppPreferences loginPreferences = new AppPreferences(getActivity());
            ldb.updateLoggedUntil(loginPreferences.getUserId(), SessionState.getExpiryInterval());
        }
        else if (key.equals(continuousProximityAlertsKey))
        {
            // applyPreferences has just copied the checked value into SessionState, so turning the
            // option on must be undone until a grant arrives for request code 1. Turning it off
            // only needs monitoring stopped.
            if (sharedPreferences.getBoolean(continuousProximityAlertsKey, false))
            {
                // Disable this until we have location permission
                SessionState.continuousProximityAlerts = false;

                // Request the permission
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
            }
            else
            {
                updateProximityMonitoring(getActivity());
            }
        }
        else if (key.equals(onlyActivatedKey))
        {
            // Restart or stop proximity monitoring
            updateProximityMonitoring(getActivity());
        }
        else if (key.equals(autoSyncIntervalKey))
        {
            // The interval has been changed - reschedule the automatic sync
            PsoApplication.scheduleSyncTask(getActivity());
        }
        else if (key.equals(keepLocalKey))
        {
           // Permission is requested only when the option is turned on. Turning it off needs
           // nothing more, because applyPreferences has already cleared the flag.
           if (sharedPreferences.getBoolean(keepLocalKey, false))
           {
               // Disable this so we don't write to local storage until we have permission
               SessionState.keepPhotosInGallery = false;

               // Request the permission
               requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
           }
        }
    }
}
