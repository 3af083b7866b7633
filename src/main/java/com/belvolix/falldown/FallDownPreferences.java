package com.belvolix.falldown;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings read by FallDownGame in onCreate: enable_vibrations, ball_control and show_background.
 */
public class FallDownPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
