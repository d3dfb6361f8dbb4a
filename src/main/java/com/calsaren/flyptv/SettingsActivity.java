package com.calsaren.flyptv;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import wei.mark.standout.StandOutWindow;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onBackPressed() {
		// FloatWindow closed itself to open this screen, so it is shown again on the way out.
		super.onBackPressed();
		StandOutWindow.show(this, FloatWindow.class, StandOutWindow.DEFAULT_ID);
	}
}
