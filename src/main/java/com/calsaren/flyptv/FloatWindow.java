/*
 * Runs a floating, resizable video window for streams listed in a local SQLite channel table, with
 * a channel list in the left drawer and a programme guide in the right drawer. Picking a channel
 * stores its position, guide id and time shift in static fields and restarts FloatPlayer; player
 * callbacks then fit the window to the video's aspect ratio. Touch, mouse wheel and keys move or
 * resize the window, and a double tap switches between windowed and full-screen mode, tracked only
 * by whether the pinch-resize flag is set. A wake-up timer stops playback, hides the window and
 * sets a one-time alarm; showing the window again replays the last channel. Static fields such as
 * player, thisWindow, settings and db are shared with the other handlers, and this window mutes
 * SecondWindow's player when it gains focus.
 */
package com.calsaren.flyptv;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.calsaren.flyptv.util.AlarmManagerBroadcastReceiver;
import com.calsaren.flyptv.util.ChannelsAdapter;
import com.calsaren.flyptv.util.ComUtils;
import com.calsaren.flyptv.util.DBHelper;
import com.calsaren.flyptv.util.FloatPlayer;
import com.calsaren.flyptv.util.FloatRendererBuilder;
import com.calsaren.flyptv.util.FloatUtil;
import com.calsaren.flyptv.util.PhonecallReceiver;
import com.calsaren.flyptv.util.PopupDialog;
import com.calsaren.flyptv.util.PopupTVDialog;
import com.calsaren.flyptv.util.TVProgAdapter;
import com.calsaren.flyptv.util.VerticalSeekBar;
import com.calsaren.flyptv.util.VideoSurfaceView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Service-side window that also serves as the listener for its own buttons, video surface, touch,
 * seek bars, long clicks, phone calls and generic motion events, so each callback switches on the
 * view id or event type it receives.
 */
public class FloatWindow extends StandOutWindow
        implements View.OnClickListener, SurfaceHolder.Callback, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener, PhonecallReceiver.OnCallListener, View.OnGenericMotionListener {

    /**
     * Position, group index and favourites state of the last picked channel, plus its guide id;
     * timeShift is that channel's shift in hours, used by refreshTVProg. All are written by the
     * channel list click handler, and the first three are saved to preferences on every button
     * click.
     */
    public static int lastChannel, lastGroup, lastId, timeShift;
    /**
     * playRing tells timerRepeat whether raizeOrRing should play the ringtone; it is set when the
     * timer task finishes.
     */
    public static boolean lastFav, playRing;
    public static SharedPreferences settings;
    /**
     * A null progUpdTask means no guide download is running; the task clears the field itself when
     * it finishes or is cancelled.
     */
    public static AsyncTask<Void, Void, Void> progUpdTask, wakeATask;
    private static AudioManager audio;
    /**
     * Set in onShow, so it stays null until the window is first shown; getWinState treats null as
     * windowed mode.
     */
    static Window thisWindow;
    /**
     * Null whenever nothing is playing: stopVideo releases and clears it, and playVideo replaces
     * it with a new player.
     */
    public static FloatPlayer player;
    /**
     * Visibility of the window captured in onCallStarted, before the window is hidden for the
     * call.
     */
    static int lastState;
    public static VerticalSeekBar seekBright, seekVol;
    public static SQLiteDatabase db;
    /**
     * Time in milliseconds at which this window last lost focus, set in onFocusChange.
     */
    public static long timeLostFocus;
    public static Handler timerHandler = new Handler();
    /**
     * Remaining repeats of timerRepeat; setting it to 0 from a touch or from onDestroy ends the
     * repeat chain at its next run.
     */
    public static int timerCount;
    /**
     * Delay in milliseconds before the top panel and the seek bars hide themselves after being
     * shown.
     */
    private static int DELAY_MS = 2000;
    /**
     * Music volume that the wake-up timer sets directly or ramps towards; loaded from the
     * "wake_vol" preference when the timer dialog opens.
     */
    static int wakeVol = 10;
    AdView mAdView11, mAdView12;
    AdRequest adRequest;
    View view;
    Cursor cur, progcur;
    ChannelsAdapter channelsAdapter;
    TVProgAdapter tvprogAdapter;
    Spinner grSpinner;
    PopupMenu menuset;
    DBHelper dbh;
    VideoSurfaceView surfaceView;
    /**
     * window_border holds the drawable id of the current border; wheel_step is the height change
     * in pixels for each wheel notch or page key, read from the "wheel_step" preference.
     */
    int window_border, wheel_step = 20;
    /**
     * Width divided by height of the current video; 4/3 is used until the player reports a video
     * size.
     */
    public float displayRatio;
    private DrawerLayout mDrawerLayout;
    private ListView mChannelList, mTVProgList;
    private TextView nameChannel;
    private ImageButton pictChannel, butSettings, butProgUpd;
    private ToggleButton butAllFav;
    private boolean showBright, showVol;
    /**
     * justFocused makes the next tap skip showing the panel; hidePaused is true while the window
     * is hidden by the wake-up timer; wakeRaize selects ramping the volume up instead of setting
     * it at once.
     */
    boolean justFocused, hidePaused = false, wakeRaize = false;
    /**
     * Event time of the last short tap, reset to 0 after a double tap so that a third tap does not
     * toggle again.
     */
    private long doubleClickTime;
    private AlarmManagerBroadcastReceiver alarm;
    public String timerRington = "";
    private RelativeLayout ttPanel;
    /**
     * System brightness mode read before manual mode is forced, so onDestroy can put it back.
     */
    int screenBrightnessMode;
    /**
     * Copy of the windowed layout, taken when entering full screen and applied again when leaving
     * it.
     */
    private StandOutLayoutParams winLayoutParams;
    /**
     * Longer and shorter side of the real display in pixels, whatever the current orientation;
     * computed in getParams.
     */
    private int displayWidth, displayHeight;
    /**
     * Moment at which the wake-up timer fires; shown in the hidden notification while hidePaused
     * is true.
     */
    Calendar when;

    public String getAppName() {
        return "FlyIPTV";
    }

    @Override
    public int getAppIcon() {
        return android.R.drawable.ic_menu_close_clear_cancel;
    }

    public Intent getPersistentNotificationIntent(int id) {
        // Tapping the persistent notification closes all windows of this class and stops the
        // service.
        return StandOutWindow.getCloseAllAndStopIntent(this, getClass());
    }

    @Override
    public Intent getHiddenNotificationIntent(int id) {
        // Tapping the hidden notification shows this window again under the same id.
        return StandOutWindow.getShowIntent(this, FloatWindow.class, id);
    }

    @Override
    public String getHiddenNotificationMessage(int id) {
        String s;
        // When the window was hidden by the timer, the message shows the wake time; the timer
        // dialog sets when before setting hidePaused, so when is filled in here.
        if (hidePaused) {
            DateFormat df = SimpleDateFormat.getDateTimeInstance();
            s = getString(R.string.on_time) + " " + df.format(when.getTime());
        } else
            s = getString(R.string.hidden_message);
        return s;
    }

    @Override
    public int getHiddenIcon() {
        // The alarm clock icon marks a window hidden by the wake-up timer; otherwise the usual
        // icon is used.
        return hidePaused ? R.drawable.alarmclock : R.mipmap.znak;
    }

    @Override
    public String getHiddenNotificationTitle(int id) {
        // The hidden notification is titled with the name of the channel currently selected.
        return nameChannel.getText().toString();
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return getString(R.string.not_close);
    }

    @Override
    public String getPersistentNotificationTitle(int id) {
        return getString(R.string.not_run);
    }

    @Override
    public boolean onCloseAll() {
        // Playback is stopped and the second window closed before the base class closes this
        // window's windows.
        stopVideo();
        StandOutWindow.closeAll(this, SecondWindow.class);
        return super.onCloseAll();
    }

    @Override
    public boolean onClose(int id, Window window) {
        // Same teardown as onCloseAll, so closing just this window also releases the player and
        // closes the second window.
        stopVideo();
        StandOutWindow.closeAll(this, SecondWindow.class);
        return super.onClose(id, window);
    }

    @Override
    public void onDestroy() {
        // Zeroing the count makes any pending timerRepeat run do nothing and stop reposting
        // itself.
        timerCount = 0;
        if (mAdView11 != null) {
            mAdView11.destroy();
        }
        if (mAdView12 != null) {
            mAdView12.destroy();
        }
        // Removing the call listener keeps call events from reaching this service after it is
        // destroyed.
        PhonecallReceiver.setOnCallListener(null);
        if (alarm != null) {
            alarm.CancelAlarm(this);
            alarm = null;
        }
        if (wakeATask != null) {
            wakeATask.cancel(true);
            wakeATask = null;
        }
        // screenBrightnessMode was read under the same two conditions in createAndAttachView, so
        // it holds the mode saved there.
        if (showBright && settings.getBoolean("disable_autobrightness", false)) { // вернуть сохранённый режим автояркости, если включена настройка
            android.provider.Settings.System.putInt(view.getContext().getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                    screenBrightnessMode);
        }
        super.onDestroy();
    }

    @Override
    public void createAndAttachView(final int id, FrameLayout frame) {
        // settings is static and is read by all later handlers, so it is loaded before anything
        // else here.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = settings.getString("language_list", "");
        // The locale is applied before the layout is inflated so the inflated views pick up
        // strings in the chosen language.
        ComUtils.setAppLocale(lang, getApplicationContext());
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = mLayoutInflater.inflate(R.layout.floatwin, frame, true);
        // The screen stays on only in full screen or once real video is playing; both cases turn
        // this flag on elsewhere.
        view.setKeepScreenOn(false);
        mAdView11 = (AdView) view.findViewById(R.id.adView11);
        mAdView12 = (AdView) view.findViewById(R.id.adView12);
        AdRequest.Builder adbuilder = new AdRequest.Builder();
        adRequest = adbuilder.build();
        mAdView11.loadAd(adRequest);
        // Both drawers' ad views load the same request; each is loaded again when its drawer
        // opens.
        mAdView12.loadAd(adRequest);
        // Следим за звонками
        PhonecallReceiver.setOnCallListener(this);
        nameChannel = (TextView) view.findViewById(R.id.nameChannel);
        pictChannel = (ImageButton) view.findViewById(R.id.pictChannel);
        pictChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        butAllFav = (ToggleButton) view.findViewById(R.id.butAllFav);
        butSettings = (ImageButton) view.findViewById(R.id.butSettings);
        butSettings.setOnClickListener(this);
        butProgUpd = (ImageButton) view.findViewById(R.id.butProgUpd);
        butProgUpd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one guide download may run at a time: a second press while progUpdTask is
                // set just shows a toast.
                if (progUpdTask == null) {
                    progUpdTask = new AsyncTask<Void, Void, Void>() {
                        String emptyTV;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // The placeholder text is read on the UI thread before doInBackground
                            // and passed to the parser there.
                            emptyTV = getString(R.string.empty_tv);
                            mDrawerLayout.closeDrawer(Gravity.RIGHT);
                            Toast.makeText(thisWindow.getContext(), getString(R.string.prog_upd_start), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Downloads and unpacks the guide from the address in preferences,
                                // with a built-in default address, then parses it into the
                                // database.
                                ComUtils.loadAndUnzipTVProg(settings.getString("tvprog_addr", "http://www.teleguide.info/download/new3/xmltv.xml.gz"));
                                ComUtils.parseTVProg(emptyTV);
                            } catch (IOException e) {
                                // Publishing progress is used only as a failure signal, so the
                                // toast and cancel run on the UI thread.
                                publishProgress();
                            }
                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Void... values) {
                            super.onProgressUpdate(values);
                            Toast.makeText(thisWindow.getContext(), getString(R.string.prog_upd_failed), Toast.LENGTH_LONG).show();
                            // After cancel, AsyncTask calls onCancelled instead of onPostExecute,
                            // so the field is still cleared but the success toast is not shown.
                            progUpdTask.cancel(true);
                        }

                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                            progUpdTask = null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // Reloads the guide for the current channel from the newly parsed data
                            // and opens the guide drawer to show it.
                            refreshTVProg();
                            mDrawerLayout.openDrawer(Gravity.RIGHT);
                            Toast.makeText(thisWindow.getContext(), getString(R.string.prog_upd_end), Toast.LENGTH_LONG).show();
                            progUpdTask = null;
                        }
                    };
                    progUpdTask.execute();
                } else
                    Toast.makeText(thisWindow.getContext(), getString(R.string.prog_upd_already), Toast.LENGTH_SHORT).show();
            }
        });
        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // корректируем ширину перетаскивания левой шторки внутренним свойством
        try {
            // Reflection on the drawer's internal left drag helper sets its edge zone to 40
            // pixels; if the fields are missing the error is only logged and the default edge size
            // stays.
            Field mDragger = mDrawerLayout.getClass().getDeclaredField("mLeftDragger");
            mDragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(mDrawerLayout);
            Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
            mEdgeSize.setAccessible(true);
            mEdgeSize.setInt(draggerObj, 40);
        } catch (Exception e) {
            Log.d("DRAG WIDTH", e.toString());
        }

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            // Lets the guide refresh once at the start of each opening slide of the right drawer
            // instead of on every slide step.
            boolean rightDrawerClosed = true;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if ((drawerView.getId() == R.id.rrPanel) && rightDrawerClosed) {
                    rightDrawerClosed = false;
                    refreshTVProg();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Each drawer has its own ad view, which is shown and reloaded only when the
                // drawer is taller than 360 pixels and hidden otherwise.
                AdView mAdView = drawerView.getId() == R.id.llPanel ? mAdView11 : mAdView12;
                if (drawerView.getHeight() > 360) {
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView.loadAd(adRequest);
                } else
                    mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView.getId() == R.id.rrPanel) {
                    rightDrawerClosed = true;
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        ttPanel = (RelativeLayout) view.findViewById(R.id.ttPanel);
        // The database file is checked before create_db runs, so a missing file means a first
        // start and the channel drawer is opened.
        File file = getDatabasePath(DBHelper.DB_NAME);
        if (!file.exists()) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
        // прячем верхнюю панель с задержкой
        delayedPanHide(DELAY_MS);
        // сдвиг часового пояса относительно UTC+3, в часах
        if (!settings.contains("time_shift")) {
            TimeZone tz = TimeZone.getDefault();
            // Raw offset minus three hours, in whole hours, plus one when the zone uses daylight
            // time: UTC+5 gives 2, or 3 with daylight time; UTC+5:30 also gives 2 because integer
            // division truncates. The value is stored only when the key is absent, so a user's
            // setting is kept.
            int tzdiff = (tz.getRawOffset() - 3*3600*1000) / (3600 * 1000);
            if(tz.useDaylightTime())
                tzdiff++;
            settings.edit().putString("time_shift", String.valueOf(tzdiff)).commit();
        }
        seekBright = (VerticalSeekBar) view.findViewById(R.id.seekBright);
        seekVol = (VerticalSeekBar) view.findViewById(R.id.seekVol);
        showBright = settings.getBoolean("control_brightness", true);
        showVol = settings.getBoolean("control_volume", true);
        if (showBright && settings.getBoolean("disable_autobrightness", false)) { // убрать используемый по умолчанию режим автояркости, если включена настройка
            try {
                // The current mode is saved for onDestroy before the system mode is switched to
                // manual.
                screenBrightnessMode = android.provider.Settings.System.getInt(view.getContext().getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
                android.provider.Settings.System.putInt(view.getContext().getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                        android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (showBright) {
            // 0 to 255 is the range of the system SCREEN_BRIGHTNESS setting, so progress values
            // are written back unchanged.
            seekBright.setMax(255);
            try {
                seekBright.setProgress(android.provider.Settings.System.getInt(getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS));
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            seekBright.setOnSeekBarChangeListener(this);
            seekBright.delayedHide(DELAY_MS);
        } else {
            seekBright.setVisibility(View.GONE);
        }
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (showVol) {
            // The volume bar's range is the music stream's own maximum index, so its progress maps
            // directly onto setStreamVolume.
            seekVol.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            seekVol.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            seekVol.setOnSeekBarChangeListener(this);
            seekVol.delayedHide(DELAY_MS);
        } else
            seekVol.setVisibility(View.GONE);
        // create_db runs before open, and the opened database is kept in the static db field for
        // every later query.
        dbh = new DBHelper(this);
        dbh.create_db();
        dbh.open();
        db = dbh.database;
        // The spinner lists "All" first, then the distinct non-empty groups in sorted order;
        // refreshChannels maps the "All" entry to the LIKE pattern "%".
        String new_table_sql = "select distinct grup from channels where grup !='' order by grup";
        Cursor grCursor = db.rawQuery(new_table_sql, null);
        List<String> sl = new ArrayList<String>();
        sl.add(getString(R.string.all));
        for (grCursor.moveToFirst(); !grCursor.isAfterLast(); grCursor.moveToNext()) {
            sl.add(grCursor.getString(0));
        }
        grCursor.close();
        grSpinner = (Spinner) view.findViewById(R.id.grSpinner);
        ArrayAdapter<String> sa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sl);
        grSpinner.setAdapter(sa);
        grSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshChannels();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        butAllFav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshChannels();
            }
        });
        // Кнопка выхода
        ImageButton butClose = (ImageButton) view.findViewById(R.id.butClose);
        butClose.setOnClickListener(this);
        // Only the window with DEFAULT_ID gets the long click on the close button, which hides the
        // window instead of closing it.
        if (id == DEFAULT_ID)
            butClose.setOnLongClickListener(this);
        // Кнока настроек
        menuset = new PopupMenu(this, butSettings);
        menuset.inflate(R.menu.menu_float_window);
        menuset.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Settings and help close all windows first; their intents need
                // FLAG_ACTIVITY_NEW_TASK because they are started from a service context.
                switch (item.getItemId()) {
                    case R.id.action_newwin:
                        StandOutWindow.show(getApplicationContext(), SecondWindow.class, DEFAULT_ID);
                        break;
                    case R.id.action_timer:
                        showTimerDialog();
                        break;
                    case R.id.action_settings:
                        closeAll();
                        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        FloatWindow.this.startActivity(intent);
                        break;
                    case R.id.action_help:
                        closeAll();
                        Intent hintent = new Intent(getApplicationContext(), HelpActivity.class);
                        hintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        FloatWindow.this.startActivity(hintent);
                        break;
                }
                return false;
            }
        });
        // Кнопка настройки каналов
        ImageButton butChanSet = (ImageButton) view.findViewById(R.id.butChanSet);
        butChanSet.setOnClickListener(this);
        // настраиваем окна просмотра
        wheel_step = Integer.parseInt(settings.getString("wheel_step", "20"));
        mChannelList = (ListView) view.findViewById(R.id.left_drawer);
        mTVProgList = (ListView) view.findViewById(R.id.right_drawer);
        surfaceView = (VideoSurfaceView) view.findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        surfaceView.setOnTouchListener(this);
        String que = "select * from " + "channels";
        // First cursor covers all channels; refreshChannels replaces it with the filtered one soon
        // after.
        cur = db.rawQuery(que, null);
        String[] colnames = new String[]{"title", "addr", "pict", "fav", "guide", "shift"};
        // The click handler below reads this cursor's columns by index: 1 title, 2 address, 3
        // picture blob, 5 guide id and 6 shift.
        channelsAdapter = new ChannelsAdapter(this, R.id.chan_item, cur, colnames, new int[]{1, 2, 3, 4, 5, 6});
        mChannelList.setAdapter(channelsAdapter);
        mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawers();
                // The handler records the selection in the static last fields that the guide and
                // the saved settings rely on, then restarts playback.
                Cursor ob = (Cursor) parent.getItemAtPosition(position);
                lastChannel = position;
                lastGroup = grSpinner.getSelectedItemPosition();
                lastFav = butAllFav.isChecked();
                lastId = ob.getInt(5);
                timeShift = ob.getInt(6);
                nameChannel.setText(ob.getString(1));
                byte[] pict = ob.getBlob(3);
                // A channel without a stored picture gets the empty channel image; otherwise the
                // blob is decoded as a bitmap.
                if (pict == null) {
                    pictChannel.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chan_empty));
                } else
                    pictChannel.setImageBitmap(BitmapFactory.decodeByteArray(pict, 0, pict.length));
                // The old player is released before the new one is built, since player is a single
                // static reference.
                stopVideo();
                playVideo(ob.getString(2));
            }
        });
        // Восстанавливаем и запускаем последний канал
        lastFav = settings.getBoolean("LastFav", false);
        lastGroup = settings.getInt("LastGroup", 0);
        grSpinner.setSelection(lastGroup);
        butAllFav.setChecked(lastFav);
        refreshChannels();
        int lcp = settings.getInt("LastChannel", 0);
        // Clamps the saved position into the list: with 10 channels a saved 15 becomes 9. An empty
        // list gives -1, but then no click is made.
        lcp = Math.min(Math.max(lcp, 0), mChannelList.getCount() - 1);
        if (mChannelList.getCount() > 0)
            mChannelList.performItemClick(mChannelList, lcp, mChannelList.getItemIdAtPosition(1));
        // Список по телепрограмме
        que = "select * from " + "tvprogram" + " where tvid=1 " + " order by tvstart";
        // Placeholder guide cursor ordered by start time; refreshTVProg swaps in the real rows for
        // the current channel.
        progcur = db.rawQuery(que, null);
        colnames = new String[]{"tvid", "title", "tvstart", "tvend", "categ", "descr"};
        tvprogAdapter = new TVProgAdapter(this, R.id.tvprog_item, progcur, colnames, new int[]{1, 2, 3, 4, 5, 6});
        mTVProgList.setAdapter(tvprogAdapter);
        mTVProgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String descr = ((TextView) view.findViewById(R.id.tvDescr)).getText().toString();
                // The popup opens only when the entry has a non-blank description.
                if (!descr.trim().equals("")) {
                    PopupTVDialog tvDialog = new PopupTVDialog(thisWindow.getContext());
                    tvDialog.setText(descr);
                    tvDialog.showAsDropDown(view);// показываем
                }
            }
        });
    }

    Handler mHidePanHandler = new Handler();
    /**
     * Fades the top panel out over 300 ms, then disablePanel removes it from layout.
     */
    Runnable mHidePanRunnable = new Runnable() {
        @Override
        public void run() {
            ttPanel.animate().alpha(0).setDuration(300).withEndAction(disablePanel);
        }
    };
    Runnable disablePanel = new Runnable() {
        @Override
        public void run() {
            ttPanel.setVisibility(View.GONE);
        }
    };

    /**
     * Cancels any pending hide, shows the panel with a 300 ms fade-in and schedules the hide
     * again, so each call restarts the countdown.
     */
    private void delayedPanHide(int delayMillis) {
        mHidePanHandler.removeCallbacks(mHidePanRunnable);
        ttPanel.setVisibility(View.VISIBLE);
        ttPanel.animate().alpha(1).setDuration(300);
        mHidePanHandler.postDelayed(mHidePanRunnable, delayMillis);
    }

    @Override
    public void onResize(int id, Window window, View view, MotionEvent event) {
        // Keeps the seek bars at two thirds of the new window height during pinch or drag resizes.
        setSeekbarsSize(window.getWidth(), window.getHeight());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public StandOutLayoutParams getParams(final int id, Window window) {
        // Window size and position come from preferences, defaulting to 480 by 360 and to
        // Integer.MIN_VALUE for a position that was never saved.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        StandOutLayoutParams sl = new StandOutLayoutParams(id,
                settings.getInt("win1_width", 480), settings.getInt("win1_height", 360),
                settings.getInt("win1_x", Integer.MIN_VALUE),
                settings.getInt("win1_y", Integer.MIN_VALUE));
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // On API 16 the real size is read through reflection on getRawWidth and getRawHeight;
        // newer versions use getRealSize. On failure the previous values stay.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            try {

                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                int rawWidth = (Integer) mGetRawW.invoke(display);
                int rawHeight = (Integer) mGetRawH.invoke(display);
                // Width takes the longer side and height the shorter, so full screen always uses
                // landscape dimensions.
                displayWidth = Math.max(rawWidth, rawHeight);
                displayHeight = Math.min(rawWidth, rawHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Point size = new Point();
            display.getRealSize(size);

            displayWidth = Math.max(size.x, size.y);
            displayHeight = Math.min(size.y, size.x);
        }
        // Every rebuild of the params starts again from the 4:3 ratio until the player reports a
        // video size.
        displayRatio = (float) 4 / 3;
        // Ставим границу по умолчанию
        window_border = R.drawable.border_wb;
        window.setBackgroundResource(window_border);
        // Minimum size
        sl.minHeight = displayHeight / 10;
        sl.minWidth = displayWidth / 10;
        // Maximum size
        sl.maxWidth = displayHeight;

        return sl;
    }

    public static void setFocus() {
        // Needs thisWindow, so it only works after the window has been shown.
        thisWindow.onFocus(true);
    }

    @Override
    public boolean onFocusChange(final int id, Window window, boolean focus) {
        if (focus) {
            // Включаем звук этого окна, если оно активно
            if (player != null)
                player.setMute(false);
            // Отключаем звук другого окна
            if (SecondWindow.player != null) {
                SecondWindow.player.setMute(true);
            }
            // In full screen the immersive flags are applied again on each focus gain.
            if (getWinState())
                thisWindow.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Focus arriving within 500 ms of SecondWindow losing it means a tap just moved focus
            // here, so that tap should not show the panel.
            if ((System.currentTimeMillis() - SecondWindow.timeLostFocus) < 500)
                justFocused = true;
        } else
            timeLostFocus = System.currentTimeMillis();
        return super.onFocusChange(id, window, focus);
    }

    @Override
    public int getFlags(int id) {
        // Adds moving by the body, edge limits, hiding, fixed aspect ratio, pinch resizing and no
        // focus indicator to the base flags; clearing pinch resize later marks full screen.
        return super.getFlags(id)
                | StandOutFlags.FLAG_BODY_MOVE_ENABLE
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
                | StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
                | StandOutFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE
                | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
                | StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE;
    }

    private void refreshChannels() {
        // The database may have been closed elsewhere, so it is reopened for reading if needed.
        if (!db.isOpen())
            db = dbh.getReadableDatabase();
        // The group goes in as a LIKE argument, and the favourites filter is appended only when
        // the toggle is on.
        String que = "select * from channels where (grup like ?)"
                + (butAllFav.isChecked() ? "and (fav=1)" : "");
        // "%" makes LIKE match every group when "All" is selected.
        String group = grSpinner.getSelectedItem().equals(getString(R.string.all)) ? "%" : String.valueOf(grSpinner.getSelectedItem());
        Cursor newcur = db.rawQuery(que, new String[]{group});
        channelsAdapter.changeCursor(newcur);
        cur = newcur;
        channelsAdapter.notifyDataSetChanged();
    }

    private void refreshTVProg() {
        if (!db.isOpen())
            db = dbh.getReadableDatabase();
        Time now = new Time();
        now.setToNow();
        // Keeps entries ending after now minus the channel's shift: with timeShift 2, 7,200,000 ms
        // are subtracted, so shows that ended up to two hours before now still appear.
        String que = "select * from " + "tvprogram" + " where (tvid= " + String.valueOf(lastId) + ") and " +
                "(tvend>" + String.valueOf(now.toMillis(false) - 3600 * timeShift * 1000) + ")" + " order by tvstart";
        Cursor newcur = db.rawQuery(que, null);
        tvprogAdapter.changeCursor(newcur);
        progcur = newcur;
        tvprogAdapter.notifyDataSetChanged();
        // Scrolls the guide back to its first entry, which is the earliest one still relevant.
        mTVProgList.setSelection(0);
    }


    @Override
    public void onClick(View v) {
        StandOutLayoutParams sl;
        // In full screen the saved windowed layout is stored, so the next start opens at the
        // windowed size rather than full screen.
        if (getWinState())
            sl = winLayoutParams;
        else
            sl = thisWindow.getLayoutParams();
        // Channel and window state are saved on any button click before the button's own action
        // runs.
        SharedPreferences.Editor sed = settings.edit();
        sed.putInt("LastChannel", lastChannel);
        sed.putInt("LastGroup", lastGroup);
        sed.putBoolean("LastFav", lastFav);
        sed.putInt("win1_x", sl.x);
        sed.putInt("win1_y", sl.y);
        sed.putInt("win1_width", sl.width);
        sed.putInt("win1_height", sl.height);
        sed.commit();
        switch (v.getId()) {
            case R.id.butClose:
                closeAll();
                // Closes all windows, stops the service and unregisters the call listener.
                stopSelf();
                PhonecallReceiver.setOnCallListener(null);
                break;
            case R.id.butChanSet:
                closeAll();
                Intent intent = new Intent(this, ChanSetActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.butSettings:
                // Opening the menu resets the panel hide timer so the panel stays visible while
                // the menu is up.
                delayedPanHide(DELAY_MS);
                menuset.show();
                break;
        }
    }

    private void playVideo(String videoPath) {
        try {
// Build the video renderers.
            Uri contentUri = Uri.parse(videoPath);
            // The renderer builder gets the stream address from the channel row and the user agent
            // from FloatUtil.
            FloatRendererBuilder rb = new FloatRendererBuilder(view.getContext(), FloatUtil.getUserAgent(this), contentUri.toString(), null);
            player = new FloatPlayer(rb);

            // The neutral border stays until the player is ready with a video track (existing
            // note).
            window_border = R.drawable.border_wb; //не менять на зеленый пока не начнется реальное воспроизведение
            if (thisWindow != null)
                thisWindow.setBackgroundResource(window_border);
            player.addListener(
                    new FloatPlayer.Listener() {
                        @Override
                        public void onStateChanged(boolean playWhenReady, int playbackState) {
                            // Only reacts while playback is requested; STATE_READY is the only
                            // state handled.
                            if (playWhenReady) {
                                // Колбек изменения состояния плеера
                                switch (playbackState) {

                                    case ExoPlayer.STATE_READY:
                                        //если будет видео, то показываем зеленый фон
                                        if ((thisWindow != null) && (((MediaCodecVideoTrackRenderer) player.videoRenderer).codec != null)) {
                                            window_border = R.drawable.border;
                                            thisWindow.setBackgroundResource(window_border);
                                            thisWindow.setKeepScreenOn(true);
                                        } else {
                                            // если видео отсутствует, ставим соотношение по умолчанию
                                            displayRatio = (float) 4 / 3;
                                            StandOutLayoutParams sl = thisWindow.getLayoutParams();
                                            sl.height = Math.min((int) (sl.width / displayRatio), displayHeight);
                                            thisWindow.setKeepScreenOn(false);
                                            thisWindow.updateRatio(displayRatio);
                                            updateViewLayout(thisWindow.id, sl);
                                            thisWindow.setKeepScreenOn(false);
                                        }
                                        break;
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.d("PlayerError", e.getLocalizedMessage());
                            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
                            // Ratio is width times pixel aspect over height: 720 by 576 with pixel
                            // ratio 1.0667 gives 768 / 576, about 1.333.
                            displayRatio = width * pixelWidthHeightRatio / height;
                            surfaceView.setVideoWidthHeightRatio(displayRatio);
                            // In windowed mode the height follows the new ratio from the current
                            // width, capped at display height, and the seek bars follow; full
                            // screen keeps its size.
                            if (!getWinState()) {
                                StandOutLayoutParams sl = thisWindow.getLayoutParams();
                                sl.height = Math.min((int) (sl.width / displayRatio), displayHeight);
                                updateViewLayout(thisWindow.id, sl);
                                thisWindow.updateRatio(displayRatio);
                                setSeekbarsSize(sl.width, sl.height);
                            }

                        }
                    }
            );
            // The surface is set after prepare and the view starts at 4:3 until onVideoSizeChanged
            // reports the real size.
            player.prepare();
            player.setSurface(surfaceView.getHolder().getSurface());
            surfaceView.setVideoWidthHeightRatio(1.33333f);
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            // Any failure while building or starting the player only shows a toast, and player may
            // then be left set.
            Toast.makeText(getApplicationContext(), "Error playing", Toast.LENGTH_LONG).show();
        }
    }

    private void stopVideo() {
        // Does nothing when no player exists; otherwise releases it and clears the reference so
        // later callbacks see no player.
        if (player != null) {
            SurfaceHolder sh = surfaceView.getHolder();
            sh.setFormat(PixelFormat.TRANSPARENT);
            sh.setFormat(PixelFormat.OPAQUE);
            player.release();
            player = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the surface is created again, for example after the window is shown again, the
        // current player is bound to it.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Clears the surface and waits, so the player stops drawing before the surface goes
            // away.
            player.blockingClearSurface();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the video cancels a pending alarm and stops the wake-up repeats.
        if (alarm != null) {
            alarm.CancelAlarm(this);
            alarm = null;
        }
        timerCount = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Если нет полноэкранного режима
                if (!getWinState())
                    onTouchHandleMove(thisWindow.id, thisWindow, v, event);
                break;
            case MotionEvent.ACTION_DOWN:
                if (!getWinState())
                    onTouchHandleMove(thisWindow.id, thisWindow, v, event);
                break;
            case MotionEvent.ACTION_UP:
                // A release within 200 ms of the press counts as a tap; a second tap within 600 ms
                // of the first toggles full screen. Taps at 1000 and 1400 ms toggle.
                if (event.getEventTime() - event.getDownTime() < 200) {
                    if ((event.getEventTime() - doubleClickTime) < 600) {
                        toggleWinState();
                        doubleClickTime = 0;
                    } else
                        doubleClickTime = event.getEventTime();
                    // A tap that only moved focus from the second window is consumed without
                    // showing the controls.
                    if (justFocused)
                        justFocused = false;
                    else {
                        // показываем панель
                        // сбрасываем таймер скрытия панели
                        delayedPanHide(DELAY_MS);
                        // показываем регуляторы яркости и громкости
                        if (showBright) {
                            try {
                                // The brightness bar is refreshed from the system value first,
                                // since brightness may have changed outside this window.
                                FloatWindow.seekBright.setProgress(android.provider.Settings.System.getInt(getContentResolver(),
                                        android.provider.Settings.System.SCREEN_BRIGHTNESS));
                            } catch (Settings.SettingNotFoundException e) {
                                e.printStackTrace();
                            }
                            FloatWindow.seekBright.delayedHide(DELAY_MS);
                        }
                        if (showVol) {
                            FloatWindow.seekVol.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                            FloatWindow.seekVol.delayedHide(DELAY_MS);
                        }
                    }
                    // Only tap releases reach the move handler here; a longer press's release is
                    // not forwarded.
                    onTouchHandleMove(thisWindow.id, thisWindow, v, event);
                }
                break;
        }
        return true;
    }

    public static boolean getWinState() {
        // Full screen is represented only by the pinch-resize flag being cleared on a shown
        // window.
        return ((thisWindow != null) && (thisWindow.flags & StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE) == 0);
    }

    public void toggleWinState() {

        if (!getWinState()) {

            // Entering full screen: the windowed layout is copied, with min and max sizes copied
            // separately, before the live params are resized.
            StandOutLayoutParams sl = thisWindow.getLayoutParams();
            view.setKeepScreenOn(true);
            winLayoutParams = new StandOutLayoutParams(thisWindow.id);
            winLayoutParams.copyFrom(sl);
            winLayoutParams.minWidth = sl.minWidth;
            winLayoutParams.minHeight = sl.minHeight;
            winLayoutParams.maxWidth = sl.maxWidth;
            winLayoutParams.maxHeight = sl.maxHeight;
            sl.y = 0;
            sl.x = 0;
            // Fills the whole display in sensor landscape with navigation and status bars hidden.
            sl.width = displayWidth;
            sl.height = displayHeight;
            thisWindow.clearFlag(StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE);
            sl.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            thisWindow.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
            updateViewLayout(thisWindow.id, sl);
            setSeekbarsSize(sl.width, sl.height);
        } else {
            view.setKeepScreenOn(false);
            thisWindow.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            thisWindow.setFlag(StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE);
            // Leaving full screen recomputes height from the saved width and the current ratio:
            // width 480 with ratio 16/9 gives 270.
            winLayoutParams.height = (int) (winLayoutParams.width / displayRatio);
            updateViewLayout(thisWindow.id, winLayoutParams);
            setSeekbarsSize(winLayoutParams.width, winLayoutParams.height);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by the user restart the bar's hide countdown; the fromUser field of
        // VerticalSeekBar is used instead of the callback parameter.
        if (((VerticalSeekBar) seekBar).fromUser) {
            ((VerticalSeekBar) seekBar).delayedHide(DELAY_MS);
        }
        switch (seekBar.getId()) {
            case R.id.seekBright:
                // Progress is written straight into the system brightness setting, 0 to 255.
                android.provider.Settings.System.putInt(view.getContext().getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS,
                        progress);
                break;
            case R.id.seekVol:
                // Flag 0 changes the volume without showing the system volume UI.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setSeekbarsSize(int width, int height) {
        ViewGroup.LayoutParams brs = seekBright.getLayoutParams();
        ViewGroup.LayoutParams vls = seekVol.getLayoutParams();
        // Both bars take two thirds of the given height: a 360 pixel window gives 240 pixel bars.
        int wh = (int) (height / 1.5);
        brs.height = wh;
        vls.height = wh;
    }


    @Override
    public boolean onLongClick(View v) {
        // A long click hides the window without the timer, so hidePaused is cleared and the normal
        // hidden message is shown.
        hidePaused = false;
        hide(DEFAULT_ID);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display size is updated only when the default window exists.
        if (isExistingId(DEFAULT_ID))
            thisWindow.updateDisplaySize();
    }

    @Override
    public void onCallStarted() {
        // Начался звонок - прячем окно
        if (getWindow(DEFAULT_ID) != null) {
            // The music stream is muted and the window's visibility recorded before hiding, so
            // onCallEnded can decide whether to show it again.
            AudioManager teleaudio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            teleaudio.setStreamMute(
                    AudioManager.STREAM_MUSIC, true);
            lastState = getWindow(DEFAULT_ID).visibility;
            hide(DEFAULT_ID);
        }
    }

    @Override
    public void onCallEnded() {
        // The music stream muted at the call's start is unmuted; the window is shown again only
        // when the stored visibility is 1.
        if (getWindow(DEFAULT_ID) != null) {
            // Uses the same music stream that onCallStarted muted.
            AudioManager teleaudio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            teleaudio.setStreamMute(
                    AudioManager.STREAM_MUSIC, false);
            if (lastState == 1) {
                show(DEFAULT_ID);
                cancelHiddenNotification(DEFAULT_ID);
            }
        }
    }

    @Override
    public boolean onShow(int id, Window window) {
        boolean supRes = super.onShow(id, window);
        // thisWindow is set on every show, and the generic motion listener that handles wheel
        // resizing is attached here.
        thisWindow = window;
        thisWindow.setOnGenericMotionListener(this);
        // The window is being shown after a timer hide: the last channel is replayed, the alarm
        // and hidden notification are cancelled, the keyguard is disabled and the screen is
        // briefly woken.
        if (hidePaused) {
            hidePaused = false;
            // запускаем последний известный канал
            mChannelList.performItemClick(mChannelList, lastChannel, mChannelList.getItemIdAtPosition(1));
            if (alarm != null) {
                alarm.CancelAlarm(this);
                alarm = null;
            }
            cancelHiddenNotification(DEFAULT_ID);
            KeyguardManager.KeyguardLock myLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("IN");
            myLock.disableKeyguard();
            PowerManager.WakeLock screenLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on; the lock is released at
            // once.
            screenLock.acquire();
            screenLock.release();
        }
        return supRes;
    }

    @Override
    public boolean onHide(int id, Window window) {
        // Hiding this window also closes the second window.
        StandOutWindow.closeAll(this, SecondWindow.class);
        return super.onHide(id, window);
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        // попадаем сюда при прокрутке колесиком мыши или тачпада
        if (!getWinState() && ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) && (
                !mDrawerLayout.isDrawerOpen(Gravity.LEFT) && !mDrawerLayout.isDrawerOpen(Gravity.RIGHT))) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    // The scroll is turned into a fake resize drag: a press at the pointer, then a
                    // move of wheel_step times the ratio across and wheel_step down. With
                    // wheel_step 20 and ratio 4/3, one notch moves by about 26.7 and 20 pixels.
                    MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, event.getRawX(), event.getRawY(), 0);
                    onTouchHandleResize(thisWindow.id, thisWindow, v, ev);
                    // Negative vertical scroll shrinks the window; any other value grows it.
                    final int direction = (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) ? -1 : 1;
                    ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                            event.getRawX() + wheel_step * direction * displayRatio, event.getRawY() + wheel_step * direction, 0);
                    onTouchHandleResize(thisWindow.id, thisWindow, v, ev);
                    setSeekbarsSize(thisWindow.getWidth(), thisWindow.getHeight());
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
        boolean res;
        // Every key press is consumed, including keys not listed; releases go to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            res = true;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    seekBright.delayedHide(DELAY_MS);
                    // Brightness changes by one fifteenth of the range: 255 / 15 = 17 per press,
                    // clamped to 0 and 255.
                    seekBright.setProgress(Math.max(seekBright.getProgress() - seekBright.getMax() / 15, 0));
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    seekBright.delayedHide(DELAY_MS);
                    seekBright.setProgress(Math.min(seekBright.getProgress() + seekBright.getMax() / 15, seekBright.getMax()));
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    seekVol.delayedHide(DELAY_MS);
                    // The volume step is at least 1: a maximum of 15 gives 1, and a maximum of 7
                    // gives 7 / 15 = 0, raised to 1.
                    seekVol.setProgress(Math.min(seekVol.getProgress() + Math.max(seekVol.getMax() / 15, 1), seekVol.getMax()));
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    seekVol.delayedHide(DELAY_MS);
                    seekVol.setProgress(Math.max(seekVol.getProgress() - Math.max(seekVol.getMax() / 15, 1), 0));
                    break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    // Page up grows the window by the same fake drag as the wheel, starting from
                    // the origin; page down mirrors it with negative offsets.
                    MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
                    onTouchHandleResize(thisWindow.id, thisWindow, view, ev);
                    ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                            wheel_step * displayRatio,
                            wheel_step,
                            0);
                    onTouchHandleResize(thisWindow.id, thisWindow, view, ev);
                    setSeekbarsSize(thisWindow.getWidth(), thisWindow.getHeight());
                    break;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    MotionEvent ev2 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
                    onTouchHandleResize(thisWindow.id, thisWindow, view, ev2);
                    ev2 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                            -wheel_step * displayRatio,
                            -wheel_step,
                            0);
                    onTouchHandleResize(thisWindow.id, thisWindow, view, ev2);
                    setSeekbarsSize(thisWindow.getWidth(), thisWindow.getHeight());
                    break;
                default:
                    break;
            }

        } else
            res = super.onKeyEvent(id, window, event);
        return res;
    }

    //-------------------------------------------------------------------------------------
    // Запускает подповтор функции будильника
    public Runnable timerRepeat = new Runnable() {
        // Each run uses up one count and calls raizeOrRing, which posts this runnable again, so
        // starting from 20 it makes 20 wake-up steps 5 s apart before stopping.
        @Override
        public void run() {
            if (timerCount > 0) {
                --timerCount;
                raizeOrRing(playRing);
            }
        }
    };
    //-------------------------------------------------------------------------------------

    public void raizeOrRing(boolean playring) {
        // Повторяем таймер, как пищик, так и шевеление яркости
        timerHandler.postDelayed(timerRepeat, 5000);
        // Volume rises by one step per repeat until it reaches wakeVol; with wakeRaize it starts
        // from 0.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) < wakeVol)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
        // если нужно проиграть звук проигрываем
        if (playring) {
            // Each ring creates its own MediaPlayer, which is reset and released when playback
            // completes.
            MediaPlayer mp = MediaPlayer.create(getApplicationContext(), Uri.parse(timerRington));
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    mp.release();
                }
            });
            mp.start();
        }
    }

    private void showTimerDialog() {
        // The picker starts at the last saved hour and minute, and the volume slider uses the same
        // range as the volume bar.
        PopupDialog dialog = new PopupDialog(thisWindow.getContext());
        dialog.setIcon(R.drawable.alarmclock);
        dialog.setTitle(getString(R.string.action_timer));

        View root = dialog.getContentView();
        final TimePicker tp = (TimePicker) root.findViewById(R.id.timePicker);
        tp.setIs24HourView(true);
        tp.setCurrentHour(settings.getInt("cur_hour", tp.getCurrentHour()));
        tp.setCurrentMinute(settings.getInt("cur_minute", tp.getCurrentMinute()));

        final SeekBar volView = (SeekBar) root.findViewById(R.id.seekVolTimer);
        volView.setMax(seekVol.getMax());
        wakeVol = settings.getInt("wake_vol", seekVol.getProgress());
        volView.setProgress(wakeVol);

        dialog.setButton1(getString(android.R.string.ok), new PopupDialog.OnClickListener() {

            @Override
            public void onClick(PopupDialog dialog, int which) {
                // Only the OK button, reported as 1, sets the timer; cancel has no listener.
                if (which == 1) {
                    wakeVol = volView.getProgress();
                    // The chosen volume and time are saved so the next dialog opens with them.
                    settings.edit().putInt("wake_vol", wakeVol).putInt("cur_hour", tp.getCurrentHour()).putInt("cur_minute", tp.getCurrentMinute()).commit();
                    wakeRaize = settings.getBoolean("timer_raize", false);
                    wakeATask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            SystemClock.sleep(10000);
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Before the wait the volume is set to 0 when ramping, otherwise
                            // straight to wakeVol, and the window is shown.
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, wakeRaize ? 0 : wakeVol, 0);
                            FloatWindow.this.show(DEFAULT_ID);
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // After the 10 s wait the ringtone is used only if the stream is not
                            // ready and ringing is enabled in settings.
                            playRing = (player.getPlaybackState() != ExoPlayer.STATE_READY) && settings.getBoolean("timer_play", false);
                            if (playRing || wakeRaize) {
                                alarm = new AlarmManagerBroadcastReceiver();
                                timerRington = playRing ? settings.getString("timer_ringtone", "") : "";
                                // 20 repeats 5 s apart give about 100 s of ringing or volume
                                // ramping unless a touch stops them.
                                timerCount = 20;
                                timerHandler.postDelayed(timerRepeat, 5000);
                                wakeATask.cancel(true);
                                wakeATask = null;
                            }
                            super.onPostExecute(aVoid);
                        }
                    };
                    Calendar cc = Calendar.getInstance();
                    when = Calendar.getInstance();
                    // The alarm is set for today at the chosen time; if that moment has passed it
                    // moves to tomorrow, so at 23:00 a chosen 07:00 fires the next morning.
                    when.set(cc.get(Calendar.YEAR), cc.get(Calendar.MONTH), cc.get(Calendar.DAY_OF_MONTH), tp.getCurrentHour(), tp.getCurrentMinute(), 0);
                    if (cc.after(when)) {
                        when.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    stopVideo();
                    // hidePaused is set before hide so the hidden notification shows the wake time
                    // and alarm icon, and onShow knows to replay the channel.
                    hidePaused = true;

                    FloatWindow.this.hide(DEFAULT_ID);
                    alarm = new AlarmManagerBroadcastReceiver();
                    // A one-time alarm is scheduled for the computed moment.
                    alarm.setOnetimeTimer(FloatWindow.this, when.getTimeInMillis());
                }
            }
        });
        dialog.setButton2(getString(android.R.string.cancel), null);

        dialog.showAtLocation(thisWindow, Gravity.NO_GRAVITY, 0, 0);
    }

}
