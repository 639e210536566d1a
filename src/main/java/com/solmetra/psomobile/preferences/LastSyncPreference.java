/*
 * Shows the last sync time as this preference's summary, formatted in the default locale's
 * date-time style, or N/A when no sync date is known.
 */
package com.solmetra.psomobile.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solmetra.psomobile.AppUtils;

import java.text.DateFormat;
import java.util.Date;

public class LastSyncPreference extends Preference {
    @SuppressWarnings("unused")
    public LastSyncPreference(Context context,
                 AttributeSet attrs) {
       super(context, attrs);
       // The summary is set once, here in the constructor. A later sync shows only after the
       // preference is built again.
       Date lastSyncDate = AppUtils.getLastSyncDate(context);
       if (null != lastSyncDate) {
           DateFormat dateFormat = DateFormat.getDateTimeInstance();
           String dateStr = dateFormat.format(lastSyncDate);
           setSummary(dateStr);
       } else {
           setSummary("N/A");
       }
    }
}
