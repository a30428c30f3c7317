/*
 * Shows a settings screen inflated from an XML preference resource, choosing the phone layout with
 * a portrait lock on small screens and the tablet layout otherwise.
 */
package com.raltalio.photowipe.activity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.raltalio.photowipe.R;

public class PreferencesFromXml extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Before Honeycomb the phone layout is always used. From Honeycomb up to HONEYCOMB_MR2 the
        // tablet layout is used without checking size, because smallestScreenWidthDp only exists
        // from HONEYCOMB_MR2.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            addPreferencesFromResource(R.xml.infofrom);
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            addPreferencesFromResource(R.xml.infofrom_pad);
        } else if(getResources().getConfiguration().smallestScreenWidthDp<600)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            addPreferencesFromResource(R.xml.infofrom);
        } else
        {
            addPreferencesFromResource(R.xml.infofrom_pad);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
