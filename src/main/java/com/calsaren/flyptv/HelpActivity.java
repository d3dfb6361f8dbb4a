/*
 * Shows two help images, of the main screen and the channel screen, picked by the device language.
 * A checkbox is saved as "chk_dont" in the default shared preferences when the user leaves.
 * MainActivity reads that value to skip this screen. Leaving also shows the floating window again.
 */
package com.calsaren.flyptv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Locale;

import wei.mark.standout.StandOutWindow;

public class HelpActivity extends Activity {
	CheckBox chkDont;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		String lang = Locale.getDefault().getLanguage();
		int resMain, resSett;
		// The Russian images are used for language codes "ru" and "us"; any other language gets
		// the English images.
		if (lang.equals("ru") || lang.equals("us")) { //RUSSIAN
			resMain = R.drawable.main_ru;
			resSett = R.drawable.channels_ru;
		} else { //ENGLISH
			resMain = R.drawable.main_en;
			resSett = R.drawable.channels_en;
		}
		ImageView imMain = (ImageView) findViewById(R.id.imMain);
		ImageView imSett = (ImageView) findViewById(R.id.imSett);
		Bitmap bmpMain = BitmapFactory.decodeResource(getResources(), resMain);
		Bitmap bmpSett = BitmapFactory.decodeResource(getResources(), resSett);
		imMain.setImageBitmap(bmpMain);
		imSett.setImageBitmap(bmpSett);
		
		chkDont = (CheckBox)findViewById(R.id.chkDont);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		chkDont.setChecked(prefs.getBoolean("chk_dont", false));
		
		ImageButton butClose = (ImageButton)findViewById(R.id.butClose);
		// The close button goes through onBackPressed, so it saves the checkbox and reopens the
		// window the same way Back does.
		butClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Runs after super.onBackPressed; finishing the activity does not stop the rest of this
	    // method.
	    prefs.edit().putBoolean("chk_dont", chkDont.isChecked()).commit();
	    
	    StandOutWindow.show(this, FloatWindow.class, StandOutWindow.DEFAULT_ID);
	}
}
