/*
 * Static helpers that set the app locale, import an M3U playlist into a ChannelsEditAdapter,
 * download a playlist or a compressed XMLTV guide to fixed files on external storage, rebuild the
 * guide tables from that XML and scan storage for icons and playlists. loadAndUnzipTVProg writes
 * //sdcard/tvprog.xml, parseTVProg reads it into tvs and tvprogram through FloatWindow.db, and
 * FindIconsForChannels then looks channels up by name in tvs, so it finds nothing before the guide
 * is parsed. The scan tasks walk directories in the background and publish each directory and
 * match to the UI thread.
 */
package com.calsaren.flyptv.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.util.Xml;
import android.widget.ArrayAdapter;

import com.calsaren.flyptv.FloatWindow;
import com.calsaren.flyptv.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ComUtils {

	public static String LOG_TAG = "Parse:";
	/**
	 * Captured on the first setAppLocale call, before the default is changed, so an empty lang
	 * later always goes back to the system locale.
	 */
	public static Locale baseLocale;
	public static String[] exUSSR = new String[]{"ru", "uk", "be", "uz", "kk", "ka", "az", "am", "lt", "lv", "et", "tg", "tu", "tk", "ky", "mo", "hy"};

	public static void setAppLocale (String lang, Context context) {
		if (baseLocale == null) baseLocale = Locale.getDefault();
		Locale locale;
		// Examples with empty lang: system language kk gives ru, while uk or en keeps the system
		// locale. A nonempty lang such as de is used as given.
		if (lang.equals("")) {
			locale = baseLocale;
			// Without an explicit language, ex-USSR locales except Ukrainian fall back to Russian
			boolean isUSSR = Arrays.asList(exUSSR).contains(baseLocale.getLanguage());
			if (!baseLocale.getLanguage().equals("uk")
					&& isUSSR)
				locale = new Locale("ru");
		} else {
			locale = new Locale(lang);
		}
		// Both the JVM default and the resources configuration are set, so formatting and resource
		// lookups through context use the new locale.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	public static int parseFile(String fileName, ChannelsEditAdapter ad, boolean prependchannls) {
		M3U_Parser mpt = new M3U_Parser();
		int res = mpt.parseFile (fileName, ad, prependchannls);
		// A result of -1 or less skips the guide matching and the redraw; the result is returned
		// either way.
		if (res > -1) {
			FindIconsForChannels(ad);
			ad.notifyDataSetChanged();
			}
		return res;
	}


	public static void loadM3U(String addr) throws IOException {
		String fileName="//sdcard/playlist.m3u";
		// permitAll lets network and file access run on the calling thread; the old policy is put
		// back after success and in the IOException path.
		StrictMode.ThreadPolicy oldpolicy = StrictMode.getThreadPolicy();
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		try {
			URL url = new URL(addr);
			File file = new File(fileName);
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// The whole response is held in memory and the file opened only afterwards, so a
			// download that fails partway leaves an earlier playlist file as it was.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();

			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Log.d("Load file from URL", "Error: " + e);
			StrictMode.setThreadPolicy(oldpolicy);
			throw e;
		}
		StrictMode.setThreadPolicy(oldpolicy);
	}

	public static void loadAndUnzipTVProg(String addr) throws IOException {
		InflaterInputStream is;
		try {
			Log.e("addr:", addr);
			URL url = new URL(addr);
			String fileName="//sdcard/tvprog.xml";
			File file = new File(fileName);
			URLConnection ucon = url.openConnection();
			InputStream iis =  ucon.getInputStream();
			// The last two characters of the trimmed address choose the format: one ending in gz
			// is read as gzip, anything else, such as .zip, as a ZIP archive of which only the
			// first entry is read.
			if (addr.trim().substring(addr.trim().length()-2).equals("gz")) {
				is = new GZIPInputStream(iis);
			} else {
				ZipInputStream zis = new ZipInputStream(iis);
				// Position on the first entry, otherwise nothing can be read
				zis.getNextEntry();
				is = zis;
			}
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();

			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Log.d("Load file from URL", "Error: " + e);
			throw e;
		}
	}


	/**
	 * Rebuilds tvs and tvprogram from the XMLTV file. empty names a placeholder channel with _id
	 * -1. cv collects values from start tags and is inserted and cleared at each closing channel
	 * or programme tag. A file that can't be read or parsed throws IOException, and the old guide
	 * stays.
	 */
	public static void parseTVProg(String empty) throws IOException {
		SQLiteDatabase db = FloatWindow.db;
		InputStream fis = null;
		try {
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			String fileName="//sdcard/tvprog.xml";
			fis = new FileInputStream(fileName);
			// Reads the first 14 digits of an XMLTV stamp; parse ignores what follows, so a
			// trailing zone offset is not applied and times are taken in the device's zone.
			SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar calend = Calendar.getInstance();
			xpp.setInput(fis, null);
			// The deletes and the placeholder insert are in the transaction, so a failure keeps
			// the old guide.
			db.beginTransaction();
			db.execSQL("delete from tvs");
			db.execSQL("delete from tvprogram");
			ContentValues cv= new ContentValues();
			// The placeholder row stays in tvs; cv is not cleared here, but the next channel
			// overwrites _id and name.
			cv.put("_id", -1);
			cv.put("name", empty);
			db.insert("tvs", "pict", cv);
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT){
				String tmp;
				switch (xpp.getEventType()){
					case XmlPullParser.START_DOCUMENT:
						Log.d(LOG_TAG, "START_DOCUMENT");
						break;
					case XmlPullParser.START_TAG:
						tmp = xpp.getName();
						if (tmp.equals("channel")) {
							tmp = xpp.getAttributeValue(null, "id");
							// Only digits are kept: an id such as ch-12.tv becomes 12, so ids
							// differing only in letters map to the same _id.
							tmp = tmp.replaceAll("\\D+", "");
							cv.put("_id", tmp);
						} else if (tmp.equals("display-name")) {
							// next moves onto the text node so getText returns the element's
							// content.
							xpp.next();
							cv.put("name", xpp.getText().trim());
						} else if (tmp.equals("icon") && !cv.containsKey("tvid")) {
							// A channel's icon; a programme's (it has tvid) is not taken.
							InputStream is = null;
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							try {
								// Any failure fetching or decoding, including a null bitmap from a
								// source that isn't an image, is swallowed, and the channel is
								// stored without pict.
								tmp = xpp.getAttributeValue(null, "src");
								is = (InputStream) new URL(tmp).getContent();
								Bitmap pict = BitmapFactory.decodeStream(is);
								pict.compress(Bitmap.CompressFormat.PNG, 100, bos); 
								cv.put("pict", bos.toByteArray());
							} catch (Exception  e) {}
							if (is != null) is.close();
							bos.close();
						} else if (tmp.equals("programme")) {
							// The digits of the channel id, as for the channel's _id.
							tmp = xpp.getAttributeValue(null, "channel");
							cv.put("tvid", tmp.replaceAll("\\D+", ""));
							tmp = xpp.getAttributeValue(null, "start");
							calend.setTime(simpledateformat.parse(tmp));
							cv.put("tvstart", calend.getTimeInMillis());
							tmp = xpp.getAttributeValue(null, "stop");
							calend.setTime(simpledateformat.parse(tmp));
							cv.put("tvend", calend.getTimeInMillis());
						} else if (tmp.equals("title")) {
							xpp.next();
							cv.put("title", xpp.getText());
						} else if (tmp.equals("desc")) {
							xpp.next();
							cv.put("descr", xpp.getText());
						} else if (tmp.equals("category")) {
							xpp.next();
							cv.put("categ", xpp.getText());
						} 
						break;

					case XmlPullParser.END_TAG:
						tmp = xpp.getName();
						if (tmp.equals("channel")) {
							// Closing tags write the collected values; clearing cv keeps one
							// channel's or programme's values from carrying into the next.
							db.insert("tvs", "pict", cv);
							cv.clear();
						}
						if (tmp.equals("programme")) {
							db.insert("tvprogram", "descr", cv);
							cv.clear();
						}
						break;
				}
				xpp.next();
			}
			db.setTransactionSuccessful ();
			Log.d(LOG_TAG, "END_DOCUMENT");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// Parser and date errors are rethrown as IOException, the one checked type callers
			// see.
			throw new IOException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (ParseException e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			// Ends the transaction on every path; it commits only when the whole file was read.
			if (db.inTransaction()) db.endTransaction();
			if (fis != null) fis.close();
		}
	}

	public static void getIcons (IconItemAdapter arad, Dialog dlg) {
		IconTask astask = new IconTask (arad, dlg);
		astask.execute();
	}

	/**
	 * Each directory is published before its contents are walked; .png files are published only
	 * when strictly smaller than maxsize bytes, so with 100000 a 99999-byte file is listed and a
	 * 100000-byte one is not.
	 */
	public static void getIconFiles (File dir, int maxsize, IconTask tsk) {
		File listFile[] = dir.listFiles();
		if (listFile != null && listFile.length > 0) {
			for (int i = 0; i < listFile.length; i++) {

				if (listFile[i].isDirectory()) {
					tsk.doProgress(listFile[i]); 
					getIconFiles(listFile[i], maxsize, tsk);
				} else {
					if (listFile[i].getName().endsWith(".png") &&
							listFile[i].length() < maxsize) tsk.doProgress(listFile[i]);

				}
			}
		}
	} 

	/**
	 * doInBackground walks external storage off the UI thread; each published File reaches
	 * onProgressUpdate on the UI thread, where a directory becomes the dialog title and a PNG file
	 * becomes an IconItem.
	 */
	static class IconTask extends AsyncTask<Void, File, Void> {
		IconItemAdapter ad;
		Dialog dlg;

		public IconTask (IconItemAdapter iia, Dialog dialog) {
			this.ad = iia;
			this.dlg = dialog;
		}	
		@Override
		protected void onPostExecute (Void v) {
			super.onPostExecute (v);
			dlg.setTitle(R.string.select_icon);
		}
		@Override
		protected void onProgressUpdate  (File... values) {
			super.onProgressUpdate  (values);
			if (values[0].isDirectory()) 
				dlg.setTitle(values[0].getAbsolutePath());
			else {
				ad.add(new IconItem(values[0]));
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			getIconFiles(new File(Environment.getExternalStorageDirectory().getAbsolutePath()), 100000, this);
			return null;
		}

		/**
		 * publishProgress is protected in AsyncTask, so the static walker reaches it through this
		 * method.
		 */
		public void doProgress(File fl) {
			publishProgress(fl);
		}
	}

	public static void getPlayLists (AlertDialog dialog, ArrayAdapter aad) {
		PLTask plt = new PLTask (dialog, aad);
		plt.execute();
	}

	/**
	 * Files ending with any entry of ext and smaller than maxsize are published once, thanks to
	 * the break; directories are published and walked in listFiles order.
	 */
	public static void getFiles (File dir, String[] ext, int maxsize, PLTask pl) {
		File listFile[] = dir.listFiles();
		if (listFile != null && listFile.length > 0) {
			for (int i = 0; i < listFile.length; i++) {

				if (!listFile[i].isDirectory()) {
					for (int j = 0; j < ext.length; j++) {
						if (listFile[i].getName().endsWith(ext[j]) &&
								listFile[i].length() < maxsize) {
							pl.doProgress(listFile[i]);
							break;
						}
					}
				}else {
					pl.doProgress(listFile[i]); 
					getFiles(listFile[i], ext, maxsize, pl);
				}
			}
		}
	} 

    /**
     * For each channel with guide 0, the first tvs row whose name contains the title sets guide
     * from column 0 and, if the channel has no icon, pict from the column 2 blob. Example: title
     * News matches a row named World News HD. Channels already matched are skipped.
     */
    public static void FindIconsForChannels (ChannelsEditAdapter ad) {
		String[] lc = new String[] {"*"};
        Channel chan;
        DBHelper dbh = new DBHelper (ad.ctx);
        dbh.close();
		SQLiteDatabase db = dbh.getReadableDatabase();
		for (int i=0; i<ad.getCount(); i++) {
            chan = ad.getItem(i);
            if (chan.guide == 0) {
				// The title is a bound argument, but % or _ in it still act as LIKE wildcards; an
				// empty title gives %% and matches any row.
				lc[0] = "%" + chan.title + "%";
				Cursor cur = db.rawQuery("select * from tvs where name like ?",lc);
				cur.moveToFirst();
				if (cur.getCount() > 0) {
					chan.guide = cur.getInt(0);
					byte[] buf = cur.getBlob(2);
					if (buf!=null && chan.pict == null) {
						chan.pict = BitmapFactory.decodeByteArray(buf, 0, buf.length);
					}
				}
                cur.close();
            }
        }
		db.close();
		dbh.close();
	}

	/**
	 * Lists .m3u8 and .m3u files under 5,000,000 bytes in aad, showing each directory in the
	 * dialog title while scanning and restoring the prompt at the end.
	 */
	static class PLTask extends AsyncTask<Void, File, Void> {
		AlertDialog ad;
		ArrayAdapter<String> aad;
		public PLTask (AlertDialog ad, ArrayAdapter<String> aad) {
			this.ad = ad;
			this.aad = aad;
		}	

		@Override
		protected Void doInBackground(Void... params) {
			File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			getFiles(root, new String[]{".m3u8",".m3u"}, 5000000, this);
			return null;
		}

		@Override
		protected void onProgressUpdate  (File... values) {
			super.onProgressUpdate  (values);
			File fl = values[0];
			if (fl.isDirectory()) 
				ad.setTitle(fl.getAbsolutePath());
			else {
				aad.add(fl.getAbsolutePath());
				aad.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute (Void v) {
			super.onPostExecute (v);
			ad.setTitle(R.string.select_file);
		}

		public void doProgress(File fl) {
			publishProgress(fl);
		}
	}

}
