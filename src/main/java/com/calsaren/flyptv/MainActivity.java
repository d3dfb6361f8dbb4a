/*
 * Launch step with no screen of its own. It closes any open floating windows, then shows a fresh
 * one directly if "chk_dont" is set, or opens the help screen otherwise. It finishes itself in
 * both cases.
 */
package com.calsaren.flyptv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import wei.mark.standout.StandOutWindow;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StandOutWindow.closeAll(this, FloatWindow.class);	
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("chk_dont",false)){
			StandOutWindow.show(this, FloatWindow.class, StandOutWindow.DEFAULT_ID);
		}
		else {
			Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}
}
