/*
 * Displays the app's version name, taken from AppUtils.getAppVersionName, as the summary; it is
 * set once when the preference is built from XML.
 */
package com.solmetra.psomobile.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solmetra.psomobile.AppUtils;

public class VersionPreference extends Preference
{
    public VersionPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setSummary(AppUtils.getAppVersionName(getContext()));
    }
}
