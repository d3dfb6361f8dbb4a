/*
 * Runs a second floating video window on top of other apps that plays IPTV channels stored in a
 * local SQLite database. createAndAttachView builds the player view and two drawers: the left
 * lists channels filtered by a group spinner and a favourites toggle, and the right lists the
 * program guide for the current channel. It then restores the group, the favourites toggle and the
 * channel position from static fields of FloatWindow and clicks that channel, which starts
 * playback through stopVideo and playVideo. The static thisWindow, set in onShow, is shared by
 * getWinState and toggleWinState, which switch between a resizable window and full screen. Focus
 * changes mute whichever of the two windows' players is not focused.
 */
package com.calsaren.flyptv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.calsaren.flyptv.util.ChannelsAdapter;
import com.calsaren.flyptv.util.DBHelper;
import com.calsaren.flyptv.util.FloatPlayer;
import com.calsaren.flyptv.util.FloatRendererBuilder;
import com.calsaren.flyptv.util.FloatUtil;
import com.calsaren.flyptv.util.PopupTVDialog;
import com.calsaren.flyptv.util.TVProgAdapter;
import com.calsaren.flyptv.util.VideoSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Acts as the click listener for the close button, the touch listener for the video surface and
 * the generic-motion listener for mouse-wheel resizing of the window.
 */
public class SecondWindow extends StandOutWindow  implements   View.OnClickListener,View.OnTouchListener , View.OnGenericMotionListener {
	TVProgAdapter tvprogAdapter;
	ChannelsAdapter userAdapter;
	/**
	 * cur and progcur always point at the cursors currently shown by the channel and program
	 * adapters, so onDestroy closes the latest ones.
	 */
	Cursor cur,progcur;
	Spinner grSpinner;
	/**
	 * Set when this window gains focus less than 500 ms after FloatWindow lost it, so the tap that
	 * moved focus here does not also show the panel.
	 */
	boolean justFocused = false;
	DBHelper dbh;
	SQLiteDatabase db;
	VideoSurfaceView surfaceView;
	/**
	 * Static, so onFocusChange and the other window can reach it; a new instance is made by each
	 * playVideo and it is nulled by stopVideo.
	 */
	public static FloatPlayer player;
	private DrawerLayout mDrawerLayout;
	private ListView mChannelList,mTVProgList;
	private TextView nameChannel;
	private ImageButton pictChannel;
	private ToggleButton butAllFav;
	/**
	 * Copied from columns 5 and 6 of the clicked channel row; refreshTVProg uses them as the
	 * guide's tvid and as a shift in hours.
	 */
	public static int lastId,timeShift;

	View view;
	private RelativeLayout ttPanel;
	/**
	 * Filled in getParams as the longer and the shorter side of the physical display, so width is
	 * at least height in either orientation.
	 */
	private int displayWidth,displayHeight;
	/**
	 * Width divided by height of the video; it starts at 4:3, is updated when the video size is
	 * known, and sizes both the window and the wheel steps.
	 */
	public float displayRatio;
	SharedPreferences settings;
	/**
	 * Pixels per mouse-wheel notch or page key, read from the string preference wheel_step.
	 */
	int wheel_step = 20;
	/**
	 * Windowed geometry saved on entering full screen, restored on leaving it, and the one onClick
	 * persists while full screen is on.
	 */
	private StandOutLayoutParams winLayoutParams;
	/**
	 * Static handle to the shown window: set in onShow and cleared in onDestroy, so getWinState
	 * reports false when there is no window.
	 */
	static Window thisWindow;
	AdView mAdView21;
	AdView mAdView22;
	AdRequest adRequest;

	@Override
	public String getAppName() {
		return "FlyIPTV";
	}

	@Override
	public int getAppIcon() {
		return android.R.drawable.ic_menu_close_clear_cancel;
	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		// The notification's action closes every window of this service and stops it.
		return StandOutWindow.getCloseAllAndStopIntent(this, getClass());
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return getString(R.string.not_close);
	}

	@Override
	public String getPersistentNotificationTitle(int id) {
		return getString(R.string.not_run_2);
	}

	@Override
	public boolean onCloseAll() {
		// The player is released before the windows are torn down.
		stopVideo();
		return super.onCloseAll();
	}

	@Override
	public boolean onClose(int id, Window window) {
		stopVideo();
		return super.onClose(id, window);
	}

	@Override
	public void onDestroy() {
		if (mAdView21 !=null) 		mAdView21.destroy();
		if (mAdView22 !=null) 		mAdView22.destroy();
		if (cur !=null) 		cur.close();
		if (progcur !=null) 		progcur.close();
		if (dbh !=null) 		dbh.close();
		// From here on getWinState returns false and the static window is no longer reachable.
		thisWindow=null;
		FloatWindow.setFocus();
		super.onDestroy();
	}
	
	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		// create a new layout
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns the frame itself, so view is the frame and every
		// findViewById searches the inflated layout inside it.
		view = inflater.inflate(R.layout.addwin, frame, true);
		// The screen is kept on only once playback is ready or full screen is entered.
		view.setKeepScreenOn(false);
		mAdView21 = (AdView) view.findViewById(R.id.adView21);
		mAdView22 = (AdView) view.findViewById(R.id.adView22);
		 AdRequest.Builder  adbuilder = new AdRequest.Builder();
		 // Start loading the ad in the background.
		 adRequest = adbuilder.build();
		 mAdView21.loadAd(adRequest);
		 mAdView22.loadAd(adRequest);

		nameChannel = ((TextView) view.findViewById(R.id.nameChannel));
		pictChannel = ((ImageButton) view.findViewById(R.id.pictChannel));
		pictChannel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
				
			}
		});
		
		butAllFav = ((ToggleButton) view.findViewById(R.id.butAllFav));
		dbh = new DBHelper(this);
		dbh.create_db();
		dbh.open();
		db = dbh.database;

		// Builds the spinner entries: the All entry at position 0, then each distinct non-empty
		// group sorted by name. With no groups, moveToFirst leaves the cursor after the end, so
		// the loop is skipped and only All remains.
		Cursor grCursor = db.rawQuery("select distinct grup from channels where grup !='' order by grup", null);
		List<String> sl=new ArrayList<String>();
		sl.add(getString(R.string.all));
		grCursor.moveToFirst();
		while(!grCursor.isAfterLast()) {
			sl.add(grCursor.getString(0));
			grCursor.moveToNext();
		}
		grCursor.close();
		grSpinner = ((Spinner) view.findViewById(R.id.grSpinner));
		ArrayAdapter sa = new ArrayAdapter(this,android.R.layout.simple_spinner_item,sl);
		grSpinner.setAdapter(sa);
		grSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				refreshChannels();	
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		butAllFav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshChannels();	
			}
		});
		ImageButton butClose = ((ImageButton) view.findViewById(R.id.butClose));
		butClose.setOnClickListener(this);
		mDrawerLayout =  (DrawerLayout) view.findViewById(R.id.drawer_layout);
		// widen the edge area that opens the left drawer
		try{
			// Widens the drag edge of the left drawer by writing its ViewDragHelper's private
			// mEdgeSize to 40 pixels through reflection. If those fields do not exist, the
			// exception is only logged and the default edge stays; the right drawer is never
			// changed.
			Field mDragger = mDrawerLayout.getClass().getDeclaredField(
					"mLeftDragger"); 
			mDragger.setAccessible(true);
			ViewDragHelper draggerObj = (ViewDragHelper) mDragger
					.get(mDrawerLayout);
			Field mEdgeSize = draggerObj.getClass().getDeclaredField(
					"mEdgeSize");
			mEdgeSize.setAccessible(true);
			mEdgeSize.setInt(draggerObj, 40);
		}catch (Exception e1) {
			Log.d("DRAG WIDTH",e1.toString());	
		}	
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			// True while the right drawer is closed, so the guide is re-queried once per opening,
			// on the first slide event, rather than on every slide frame.
			boolean rightDrawerClosed=true;
			@Override
			public void onDrawerStateChanged(int newState) {
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				Log.e("Drawer", "off "+slideOffset+" "+rightDrawerClosed);
				if ((drawerView.getId()== R.id.rrPanel) && rightDrawerClosed) {
					rightDrawerClosed = false;
					refreshTVProg();
				}
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				AdView mAdView;
				// Picks the ad of the drawer being opened, llPanel for the left one; the ad is
				// shown and reloaded only when the drawer is taller than 360 pixels.
				if (drawerView.getId()== R.id.llPanel) mAdView=mAdView21;
				else mAdView=mAdView22;
				if (drawerView.getHeight() > 360) 
				{
					mAdView.setVisibility(View.VISIBLE);
					mAdView.loadAd(adRequest);
				}
				else 
					mAdView.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				if (drawerView.getId()== R.id.rrPanel)
					rightDrawerClosed = true;
			}
		});
		ttPanel = ((RelativeLayout) view.findViewById(R.id.ttPanel));
		
		// The preference is stored as a string and must hold an integer, or parseInt throws.
		wheel_step = Integer.parseInt(settings.getString("wheel_step", "20"));
		// The top panel is shown at start and fades out after DELAY_MS.
		delayedPanHide(DELAY_MS);				
		mChannelList=(ListView)view.findViewById(R.id.left_drawer);
		mTVProgList=(ListView)view.findViewById(R.id.right_drawer);
		surfaceView = (VideoSurfaceView) view.findViewById(R.id.surface_view);
	    surfaceView.setOnTouchListener(this);	
		// Cursor over every channel, replaced by the filtered one from refreshChannels a few lines
		// below.
		cur=db.rawQuery("select * from "+"channels", null);
		userAdapter = new ChannelsAdapter(this,R.id.chan_item,
				cur, new String[]{"title", "addr", "pict","fav","guide","shift"}, new int[]{1,2,3,4,5,6});
		mChannelList.setAdapter(userAdapter);
		mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				mDrawerLayout.closeDrawers();
				// Columns read from the clicked row: 1 is the name shown, 2 the stream address
				// played, 3 the logo blob, 5 the id kept in lastId and 6 the shift kept in
				// timeShift.
				Cursor ob=(Cursor) parent.getItemAtPosition(pos);
				lastId=ob.getInt(5);
				timeShift=ob.getInt(6);
				nameChannel.setText(ob.getString(1));
				byte [] pict=ob.getBlob(3);
				// A row without a logo blob shows the chan_empty drawable.
				if (pict==null) {					
					pictChannel.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chan_empty));
				} else {
					pictChannel.setImageBitmap(BitmapFactory.decodeByteArray(pict, 0, pict.length));
				}	
				// The previous player is released before a new one is built, so only one stream
				// plays in this window.
				stopVideo();	
				playVideo(ob.getString(2)); 
			}
		});
		// Restores the group and the favourites toggle from FloatWindow, then refreshes once more
		// so the list reflects both even when the listeners do not fire.
		grSpinner.setSelection(FloatWindow.lastGroup);
		butAllFav.setChecked(FloatWindow.lastFav);
		refreshChannels();	
		
		int lcp=FloatWindow.lastChannel;
		// Clamps the restored position into the list: 12 with five channels gives 4 and -3 gives
		// 0. With no channels the result is -1, so the click below is skipped.
		lcp=(Math.min(Math.max(lcp, 0),mChannelList.getCount()-1)); //limit lastChannel
			// performItemClick runs the channel click listener above, which sets the title and
			// logo and starts playback.
			if (mChannelList.getCount() > 0) mChannelList.performItemClick(mChannelList, lcp, mChannelList.getItemIdAtPosition(1));

		// Placeholder guide for tvid 1; refreshTVProg swaps in the current channel's guide when
		// the right drawer starts to slide open.
		progcur=db.rawQuery("select * from tvprogram where tvid=1  order by tvstart", null);
		String[] progheaders = new String[]{"tvid","title","tvstart","tvend","categ","descr"};
		tvprogAdapter = new TVProgAdapter(this,R.id.tvprog_item,
				progcur, progheaders, new int[]{1,2,3,4,5,6});
		mTVProgList.setAdapter(tvprogAdapter);
		mTVProgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
									long id) {
				// The description is read from the row's tvDescr view; a popup is anchored below
				// the row only when the text is not blank.
				String descr=((TextView)v.findViewById(R.id.tvDescr)).getText().toString();
				if (!descr.trim().equals(""))
				{
					PopupTVDialog tvDialog=new PopupTVDialog(thisWindow.getContext());
					tvDialog.setText(descr);
					tvDialog.showAsDropDown(v);
				}
		}
		});

	}

	/**
	 * Delay in milliseconds before the panel hides; it is also passed to the volume and brightness
	 * bars.
	 */
	private static int DELAY_MS = 2000;
	Handler mHidePanHandler = new Handler();
	/**
	 * Fades the panel out over 300 ms, and disablePanel then sets it GONE so it takes no touches.
	 */
	Runnable mHidePanRunnable = new Runnable() {
		@Override
		public void run() {
			ttPanel.animate().alpha(0f).setDuration(300).withEndAction(disablePanel);
		}
	};

	Runnable disablePanel = new Runnable() {
		@Override
		public void run() {
			ttPanel.setVisibility(View.GONE);
		}
	};

	private void delayedPanHide(int delayMillis) {
		// Dropping the pending hide first means each call restarts the countdown, so repeated taps
		// keep the panel up instead of stacking hides.
		mHidePanHandler.removeCallbacks(mHidePanRunnable);
		ttPanel.setVisibility(View.VISIBLE);
		ttPanel.animate().alpha(1f).setDuration(300);
		mHidePanHandler.postDelayed(mHidePanRunnable, delayMillis);
	}
	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		// Size and position come from the win2_* preferences that onClick saves, with 480x360
		// centred as the default.
		settings = PreferenceManager.getDefaultSharedPreferences(SecondWindow.this);
		StandOutLayoutParams sl = new StandOutLayoutParams(id, settings.getInt("win2_width", 480), settings.getInt("win2_height", 360), settings.getInt("win2_x", StandOutLayoutParams.CENTER), settings.getInt("win2_y", StandOutLayoutParams.CENTER));

		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// On API 16 the raw display size is read through the getRawWidth and getRawHeight methods
		// by reflection; if that fails, the previous dimensions are kept. Later versions use
		// getRealSize.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			//for android 4.1.x
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				Method mGetRawW = Display.class.getMethod("getRawWidth");

				int rawWidth = (Integer) mGetRawW.invoke(display);
				int rawHeight = (Integer) mGetRawH.invoke(display);
				// Orders the sides so a portrait 1080x1920 display gives a displayWidth of 1920
				// and a displayHeight of 1080.
				displayWidth = Math.max(rawWidth, rawHeight);
				displayHeight = Math.min(rawWidth, rawHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Point size = new Point();
			display.getRealSize(size);
			displayWidth = Math.max(size.x,size.y);
			displayHeight = Math.min(size.y,size.x);
		}

		displayRatio = (float) 4 / 3; // default ratio
		window_border = R.drawable.border_wb;
		window.setBackgroundResource(window_border);
		// The minimum size is a tenth of each display side, and the width is capped at the shorter
		// side, 1080 on a 1920x1080 screen.
		sl.minHeight = displayHeight/10;
		sl.minWidth = displayWidth/10;
		sl.maxWidth=displayHeight;
		// Each time the params are built, the stored position is shifted by 20 pixels on each
		// axis.
		sl.x += 20;
		sl.y += 20;
		return sl;
	}

	int window_border;
	@Override
	public boolean onFocusChange(int id, final Window window, boolean focus) {
		// The focused window's player is unmuted and FloatWindow's is muted; in full screen the
		// immersive system UI flags are applied again.
		if (focus) {
			if (player!=null) player.setMute(false);
			if (FloatWindow.player!=null) FloatWindow.player.setMute(true);
			if (SecondWindow.getWinState()) 
				thisWindow.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			if (System.currentTimeMillis()-FloatWindow.timeLostFocus<500) justFocused=true;	
		} else {
			// Public and static, so the other window can compare its focus time with this
			// window's.
			timeLostFocus=System.currentTimeMillis();
		}
		return super.onFocusChange(id, window, focus); // you must call this
	}

	public static long timeLostFocus;
	@Override
	public int getFlags(int id) {
		// The pinch-resize flag also marks the window state: toggleWinState clears it for full
		// screen, and getWinState tests it.
		return super.getFlags(id) |StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
				| StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
				| StandOutFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE
				| StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
				| StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE;
	}
	private void refreshChannels() {
		// The database is reopened if it was closed.
		if (!db.isOpen()) db=dbh.getReadableDatabase();
		// All maps to the LIKE wildcard % that matches every group; any other entry must match its
		// group name. With News chosen and favourites on, the query becomes "where (grup like
		// ?)and (fav=1)" with News as the argument.
		String grup=grSpinner.getSelectedItem().equals(getString(R.string.all))?"%":String.valueOf(grSpinner.getSelectedItem());
		String que="select * from channels where (grup like ?)"+
				(butAllFav.isChecked()?"and (fav=1)":"");			
		Cursor newcur=db.rawQuery(que, new String[]{grup});
		userAdapter.changeCursor(newcur);
		cur=newcur;

		userAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// The window geometry is saved before any button is handled; in full screen the saved
		// windowed params are written, so the full-screen size is never persisted.
		StandOutLayoutParams sl;
		if (SecondWindow.getWinState())
				sl = winLayoutParams;
		else sl = thisWindow.getLayoutParams();
		SharedPreferences.Editor sed = settings.edit();
		sed.putInt("win2_x", sl.x);
		sed.putInt("win2_y", sl.y);
		sed.putInt("win2_width", sl.width);
		sed.putInt("win2_height", sl.height);
		sed.commit();

		switch (v.getId()) {	
		case R.id.butClose:
			// The close button closes every window and stops the service.
			mAdView21.destroy();
			closeAll();
			stopSelf();
			break;
		}	
	}
    
	private void playVideo(String path) {
		try {
			// Builds a renderer for the stream URI with the app's user agent and a new player
			// around it; the plain border shows until playback is ready.
			final Uri contentUri = Uri.parse(path);
			FloatRendererBuilder rb=new FloatRendererBuilder(view.getContext(), FloatUtil.getUserAgent(this), contentUri.toString(),null);
			player = new FloatPlayer(rb);
			window_border = R.drawable.border_wb;
			if (thisWindow!=null) thisWindow.setBackgroundResource(window_border);
			player.addListener(new FloatPlayer.Listener() {
				@Override
				public void onStateChanged(boolean playWhenReady, int playbackState) {
					if (playWhenReady) {
						switch (playbackState) {
							case ExoPlayer.STATE_READY:
								// When playback is ready and a video codec exists, the playing
								// border is set and the screen kept on. Otherwise the ratio falls
								// back to 4:3 and the height is recomputed: a width of 480 gives
								// 360, capped at displayHeight.
								if (SecondWindow.thisWindow!=null &&
										((MediaCodecVideoTrackRenderer) player.videoRenderer).codec != null ) {

									window_border = R.drawable.border;
									thisWindow.setBackgroundResource(window_border);
									thisWindow.setKeepScreenOn(true);
								} else {
									displayRatio = (float) 4 / 3;
									StandOutLayoutParams sl = thisWindow.getLayoutParams();
									sl.height = Math.min((int) (sl.width / displayRatio), displayHeight);
									thisWindow.setKeepScreenOn(false);
									updateViewLayout(thisWindow.id, sl);
									thisWindow.updateRatio(displayRatio);
									thisWindow.setKeepScreenOn(false);
								}
								break;
						}
					}
				}
				@Override
				public void onError(Exception e) {
					Log.d("PlayerError", e.getLocalizedMessage());
					Toast.makeText(getApplicationContext(),e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
				@Override
				public void onVideoSizeChanged(int width, int height,
											   float pixelWidthHeightRatio) {
					// Aspect ratio with pixel shape applied: 1920x1080 with square pixels gives
					// 1.78. When windowed, a window 480 wide becomes 270 high, capped at the
					// display height, and the window keeps that ratio.
					displayRatio=width*pixelWidthHeightRatio/height;
					surfaceView.setVideoWidthHeightRatio(displayRatio);
					if (!SecondWindow.getWinState()) 
					{
						StandOutLayoutParams sl = thisWindow.getLayoutParams();
						sl.height=Math.min((int)(sl.width/displayRatio),displayHeight);
						updateViewLayout(thisWindow.id, sl);
						thisWindow.updateRatio(displayRatio);
					}
				}
			});
			player.prepare();
			// The surface is attached after prepare and starts at 4:3 until onVideoSizeChanged
			// reports the real ratio.
			player.setSurface(surfaceView.getHolder().getSurface());
			surfaceView.setVideoWidthHeightRatio(1.33333f);
			player.setPlayWhenReady(true);
		} catch (Exception e1) {
			// Any exception while building or starting the player only shows a generic toast.
			Toast.makeText(getApplicationContext(),"Error playing" , Toast.LENGTH_LONG).show();
		}
	}
	
	private void stopVideo() {
		if (player != null) {
			SurfaceHolder sh = surfaceView.getHolder();
			sh.setFormat(PixelFormat.TRANSPARENT);
			  sh.setFormat(PixelFormat.OPAQUE);
			// Nulling the field lets the next stopVideo call, and the focus handling, skip the
			// player.
			player.release();
			player = null;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// Down and move events drag the window only when it is windowed; in full screen they are
		// ignored.
		case MotionEvent.ACTION_DOWN:
			if (!SecondWindow.getWinState()) {
				onTouchHandleMove(thisWindow.id, thisWindow, v, event);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A release within 200 ms of the press counts as a tap. If the previous tap was less
			// than 500 ms before, the state toggles: taps at 700 and 1000 toggle, and the time is
			// reset to 0 so a third tap starts a new pair.
			if ((event.getEventTime() - event.getDownTime()) < 200) {
				if ((event.getEventTime()- doubleClickTime)<500 ) {
					toggleWinState();
					doubleClickTime=0;
				} else
				{
					doubleClickTime=event.getEventTime();
				}
				// A tap right after the focus change skips the panel once and clears the mark.
				if(!justFocused)  delayedPanHide(DELAY_MS); else justFocused=false;
				onTouchHandleMove(thisWindow.id, thisWindow, v, event);
			} 
			break;

		case MotionEvent.ACTION_MOVE:
			if (!SecondWindow.getWinState()) {
				onTouchHandleMove(thisWindow.id, thisWindow, v, event);
			}
			
			break;
		}
		// Every touch on the surface is consumed.
		return true;
	}
	private long doubleClickTime;
	

	/**
	 * Full screen is reported while the window exists and its pinch-resize flag is cleared.
	 */
	public static boolean getWinState() {
		return ((thisWindow != null) && ((thisWindow.flags &
				StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE) == 0));
	}

	public void toggleWinState() {
		// On entering full screen, a copy of the windowed params is kept, with the min and max
		// limits copied explicitly. The window then covers the whole display, locks to sensor
		// landscape and hides the system bars.
		if (!SecondWindow.getWinState()) {
			StandOutLayoutParams sl = thisWindow.getLayoutParams();
			view.setKeepScreenOn(true);
			this.winLayoutParams = new StandOutLayoutParams( thisWindow.id);
			this.winLayoutParams.copyFrom(sl);
			this.winLayoutParams.minWidth = sl.minWidth;
			this.winLayoutParams.minHeight = sl.minHeight;
			this.winLayoutParams.maxWidth = sl.maxWidth;
			this.winLayoutParams.maxHeight = sl.maxHeight;
			sl.y = 0;
			sl.x = 0;
			sl.width = displayWidth;
			sl.height = displayHeight;
			thisWindow.clearFlag(StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE);
			sl.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			thisWindow.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
			updateViewLayout(thisWindow.id, sl);
		}
		else {
			view.setKeepScreenOn(false);
			thisWindow.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			thisWindow.setFlag(StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE);
			// On leaving full screen, the height is recomputed from the saved width and the
			// current ratio: 640 wide at 16:9 gives 360, so a stream whose ratio changed in full
			// screen still fits.
			winLayoutParams.height=(int) (winLayoutParams.width / displayRatio);
			updateViewLayout(thisWindow.id, winLayoutParams);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The window recomputes its display size only if the default window id is still open.
		if (isExistingId(DEFAULT_ID)) 	thisWindow.updateDisplaySize();
}
	@Override
	public boolean onShow(int id, Window window) {
		boolean supRes= super.onShow(id, window);
		// The window is stored for the static helpers and the wheel listener is attached to it.
		thisWindow = window;
		thisWindow.setOnGenericMotionListener(this);
		return supRes;
	}
	@Override
	public boolean onGenericMotion(View v, MotionEvent event) {
		// mouse wheel resizes the window
		if (!SecondWindow.getWinState() && ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) !=0 ) && (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) && (!mDrawerLayout.isDrawerOpen(Gravity.RIGHT))) 
		switch (event.getAction()) {
			case MotionEvent.ACTION_SCROLL:
				MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, event.getRawX(), event.getRawY(), 0);
				onTouchHandleResize(thisWindow.id, thisWindow, v, ev);
				int direction=(event.getAxisValue(MotionEvent.AXIS_VSCROLL)<0) ? -1 : 1;
				ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, event.getRawX()+wheel_step*direction*displayRatio, event.getRawY()+wheel_step*direction, 0);
				onTouchHandleResize(thisWindow.id, thisWindow, v, ev);
				return true;
			}
		return false;
		}
	@Override
	public boolean onKeyEvent(int id, Window window, KeyEvent event) {
		boolean res=false;
		// Up and down change the volume bar by a fifteenth of its maximum, at least 1, so a
		// maximum of 100 moves 6; left and right do the same for brightness without that floor, so
		// 255 moves 17. Values are clamped to the 0 to maximum range.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_UP:
					FloatWindow.seekVol.delayedHide(DELAY_MS);
					FloatWindow.seekVol.setProgress(Math.min(FloatWindow.seekVol.getProgress()+Math.max(FloatWindow.seekVol.getMax()/15, 1), FloatWindow.seekVol.getMax()));
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					FloatWindow.seekVol.delayedHide(DELAY_MS);
					FloatWindow.seekVol.setProgress(Math.max(FloatWindow.seekVol.getProgress()-Math.max(FloatWindow.seekVol.getMax()/15, 1), 0));
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					FloatWindow.seekBright.delayedHide(DELAY_MS);
					FloatWindow.seekBright.setProgress(Math.max(FloatWindow.seekBright.getProgress()-FloatWindow.seekBright.getMax()/15, 0));
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					FloatWindow.seekBright.delayedHide(DELAY_MS);
					FloatWindow.seekBright.setProgress(Math.min(FloatWindow.seekBright.getProgress()+FloatWindow.seekBright.getMax()/15, FloatWindow.seekBright.getMax()));
					break;
				// Page up and page down resize by one wheel step from a synthetic down at 0,0.
				case KeyEvent.KEYCODE_PAGE_UP:
					MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
					onTouchHandleResize(thisWindow.id, thisWindow, view, ev);
					ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, wheel_step*displayRatio, wheel_step, 0);
					onTouchHandleResize(thisWindow.id, thisWindow, view, ev);
					break;
				case KeyEvent.KEYCODE_PAGE_DOWN:
					ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
					onTouchHandleResize(thisWindow.id, thisWindow, view, ev);
					ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -wheel_step*displayRatio, -wheel_step, 0);
					onTouchHandleResize(thisWindow.id, thisWindow, view, ev);
					break;
			}
			// Every key-down event is consumed, even keys not handled above; other key actions go
			// to the base class.
			res=true;
		} else res=super.onKeyEvent(id, window, event);			
		return res;
	}

	private void refreshTVProg() {
		// Loads the guide of channel lastId with entries ending after now minus timeShift hours; a
		// shift of 2 moves the cutoff back 7,200,000 ms. Entries are ordered by start time and the
		// list scrolls to the top.
		if (!db.isOpen()) db=dbh.getReadableDatabase();
		Time now = new Time();
		now.setToNow();
		String que="select * from tvprogram where (tvid= "+String.valueOf(lastId)+") "
				+"and (tvend>"+(now.toMillis(false)-timeShift*3600*1000)+")"
				+" order by tvstart";
		Cursor newcur=db.rawQuery(que, null);
		tvprogAdapter.changeCursor(newcur);
		progcur=newcur;

		tvprogAdapter.notifyDataSetChanged();
		mTVProgList.setSelection(0);
	}

}
