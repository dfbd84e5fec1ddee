package net.dorlavia.activity;

import android.os.Bundle;

import net.dorlavia.cutoutcamPro.R;

/**
 * The settings screen, R.xml.preferences; BaseCameraActivity reads the values again in onStart.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
