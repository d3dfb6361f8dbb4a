/*
 * Provides the app's SQLite database. On first run, create_db copies a database bundled in the
 * assets to the app's database path, may swap its channel rows for a built-in list, then makes
 * sure the tvprogram table exists and runs a one-time time-shift migration. The public database
 * field is set by open and used throughout, so create_db must run before other code reads it.
 * close releases that field together with the helper's own connection.
 */
package com.calsaren.flyptv.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class DBHelper extends SQLiteOpenHelper {

	 final String LOG_TAG = "myLogs";
	 public static String DB_NAME = "FlyDB";
	 private static final int DB_VERSION = 2;
	 public static final String CHAN_TABLE = "channels";

	 /**
	  * Column names of the channels table.
	  */
	 public final static String COLUMN_ID = "_id";
	 public final static String COLUMN_TITLE = "title";
	 public final static String COLUMN_ADDR = "addr";
	 public final static String COLUMN_FAV = "fav";	 
	 public final static String COLUMN_PICT = "pict";
	 public final static String COLUMN_GUIDE = "guide";

	 public SQLiteDatabase database;
	 public static String db_Path;
	 private Context myContext;
	 
	 public DBHelper(Context context) {
	    // конструктор суперкласса
	    super(context, DB_NAME, null, DB_VERSION);
	    // Absolute file path used by create_db and open, which bypass the helper and open the file
	    // directly.
	    db_Path=context.getDatabasePath(DB_NAME).getAbsolutePath();
		myContext = context;
	 }

	 @Override
	 public void onCreate(SQLiteDatabase db) {
	 }
	 
	 @Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	 }
	 private View parent;
	 
	 String[] titles = { "ALEX BERLIN", "CNN", "Eurosport News", "MBC MAX","MOTORS TV", "Radio Phil", "Radio Monte Carlo", "101-ROCK", "ABC-Mix"};
	 String[] addrs = {"http://alex-stream.rosebud-media.de:1935/live/alexlivetv.smil/hasbahca.m3u8?bitrate=800"
			 			,"http://wpc.c1a9.edgecastcdn.net/hls-live/20C1A9/cnn/ls_satlink/b_828.m3u8"
			 			,"http://hlsstr04.svc.iptv.rt.ru/hls/CH_EUROSPORTNEWS/variant.m3u8"
			 			,"http://63.237.48.23/ios/MBC_MAX/MBC_MAX.m3u8","http://bit.do/22qV"
			 			,"http://listen.radionomy.com/--Radio--Phil--"
			 			,"http://listen.radionomy.com/-Radio-Monte-Carlo-"
			 			,"http://listen.radionomy.com/101-ROCK"
			 			,"http://listen.radionomy.com/ABC-Mix"};

	 String[] grups = { "TV", "News","News", "TV", "TV", "Radio", "Radio", "Radio", "Radio" };


	 
	 public void create_db(){ 
		try {
			File dbFile = new File(db_Path);
			if (!dbFile.exists()) {
		          // Opening through the helper first creates the database directory and file,
		          // which gives the stream below a path to write to; the asset then overwrites
		          // that file.
		          this.getReadableDatabase();
		          InputStream myInput = myContext.getAssets().open(DB_NAME);
		          String outFileName = db_Path;
		          OutputStream myOutput = new FileOutputStream(outFileName);
		          byte[] buffer = new byte[1024];
		          int length;
		          while ((length = myInput.read(buffer))>0){
		        	  myOutput.write(buffer, 0, length);
		          }
		          myOutput.flush();
		          myOutput.close();
		          myInput.close();
		          // outside the ex-USSR locales the bundled channel list is replaced with the default one
		          if (!(Arrays.asList(ComUtils.exUSSR).contains(Locale.getDefault().getLanguage()))){
		        	  open();
		        	  database.execSQL("delete from "+CHAN_TABLE);
		        	  // titles, addrs and grups are matched by index, so all three arrays must
		        	  // keep the same length (nine entries each).
		        	  for (int n=0;n<titles.length;n++){
		        		  ContentValues cv = new ContentValues();
		        		  cv.put(COLUMN_TITLE, titles[n]);
		        		  cv.put(COLUMN_ADDR, addrs[n]);
		        		  cv.put("grup", grups[n]);
		        		  database.insert(CHAN_TABLE, COLUMN_PICT, cv);        	  
		        	  }
		          }
	        }
        } catch (IOException e) {
			// A partial copy is removed, so the next start copies the asset again.
			new File(db_Path).delete();
        }
		// When the file already existed, nothing above opened it, so the handle is opened here.
		if (database == null) open();
		database.execSQL("create table IF NOT EXISTS tvprogram (" +
				"    _id integer PRIMARY KEY AUTOINCREMENT,\n"+
				" tvid integer NOT NULL,\n" +
				"    title text NOT NULL,\n"+
				" tvstart int NOT NULL,\n"+
				" tvend int NOT NULL,\n"+
				" categ text,\n"+
				"    descr text"+
				")");
		// The migration is keyed on the stored schema version, and setting it to DB_VERSION
		// afterwards makes it run only once.
		if (database.getVersion()==1){
			// shift channel times from Moscow time (UTC+3) to the local zone
			TimeZone tz = TimeZone.getDefault();
			// Integer division truncates: UTC+1 gives (3600000-10800000)/3600000 = -2, and
			// UTC+5:30 gives 2.
			long tzdiff=(tz.getRawOffset()-10800000)/(3600*1000);
			// Any zone that observes daylight time gets one more hour, whatever the current date,
			// so UTC+1 with daylight time ends at -1.
			if (tz.useDaylightTime()) 
				tzdiff+=1; 
			database.execSQL("update channels set shift=shift+"+String.valueOf(tzdiff));
			database.setVersion(DB_VERSION);
		}
	 }

	 public void open() throws SQLException {
		    // Opens a new read-write connection, separate from the helper's own, and stores it in
		    // database.
		    database = SQLiteDatabase.openDatabase(db_Path,null,SQLiteDatabase.OPEN_READWRITE);
	 }

	 @Override
	 public synchronized void close() {
	    if (database != null) database.close();
	    super.close();
	 }
}
