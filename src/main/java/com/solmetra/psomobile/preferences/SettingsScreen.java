/*
 * Hosts the settings headers from XML and plays slide transitions when the screen is paused or
 * comes back. It also offers static helpers that read and write boolean values in the default
 * shared preferences. Only fragments whose names start with this class's package prefix may be
 * opened from the headers.
 */
package com.solmetra.psomobile.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.solmetra.psomobile.MainScreen;
import com.solmetra.psomobile.R;
import com.solmetra.psomobile.AppUtils;

import java.util.List;

public class SettingsScreen extends PreferenceActivity
{
    /**
     * The flag is static and reset in onCreate. The reverse slide is therefore played only on a
     * resume that follows a pause, not on the first resume after creation.
     */
    private static boolean wasPaused;

    public static boolean getBooleanSetting(Context context, String key)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A key that was never stored reads as true.
        return prefs.getBoolean(key, true);
    }

    @Override
    public void onBuildHeaders(List<Header> target)
    {
        loadHeadersFromResource(R.xml.preferences, target);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.setupActionBar(getActionBar());


        wasPaused = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.settingsscreen_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The home arrow and the save button both leave the screen the same way, asking the main
        // screen to animate with a slide.
        if (id == android.R.id.home || id == R.id.btnSavePreferences)
        {
            MainScreen.slideAnimation = true;
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        wasPaused = true;
        overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (wasPaused)
        {
            overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
        }
    }

    public static void setBooleanSetting(Context context, String key, boolean value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, value);
        // apply writes in the background, but the in-memory value is visible to getBooleanSetting
        // at once.
        editor.apply();
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        String className = SettingsScreen.class.getName();
        // Only fragments in this class's own package, "com.solmetra.psomobile.preferences.", are
        // accepted. A null name is rejected.
        String packagePrefix = className.substring(0, className.lastIndexOf('.') + 1);

        // startsWith also accepts names in subpackages below this one, since they share the
        // prefix.
        return fragmentName != null && fragmentName.startsWith(packagePrefix);
    }
}
