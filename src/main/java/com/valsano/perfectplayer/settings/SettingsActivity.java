/*
 * Shows the preference screen built from R.xml.preferences through PreferenceActivity, whose
 * preference framework stores every change itself.
 */
package com.valsano.perfectplayer.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.firedie.md.R;

/**
 * The settings screen; the controls read its keys when the player shows again.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
