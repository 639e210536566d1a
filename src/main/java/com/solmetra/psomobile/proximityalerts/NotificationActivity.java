package com.solmetra.psomobile.proximityalerts;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a tap on the proximity notification. The notification's task stack puts the parent
 * screen beneath it, so finishing brings that screen up; PsoApplication.onActivityResumed then
 * shows the proximity dialog while proximityActive is set.
 */
public class NotificationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
