package com.quarenia.tiaflorita;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings of xml/preferencias, stored in the default shared preferences.
 */
public class ActividadPreferencias extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencias);
	}
}
