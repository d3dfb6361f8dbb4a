/*
 * Lets the user edit the channel list shown in a grid: add, edit, delete, drag to reorder, sort,
 * clear, and import from a playlist file or a URL. All edits stay in userAdapter, plus a
 * one-element chanEdited flag array handed to the ChanEditFragment, so a change it makes to that
 * element is seen here. The channels table is rewritten only when the user confirms saving on
 * Back. Every exit closes the tvs cursor, shows the floating window again and finishes the
 * activity. The adapter and the flag are kept across recreation through the saved instance state.
 */
package com.calsaren.flyptv;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calsaren.flyptv.util.Channel;
import com.calsaren.flyptv.util.ChannelsEditAdapter;
import com.calsaren.flyptv.util.ComUtils;
import com.calsaren.flyptv.util.DBHelper;
import com.calsaren.flyptv.util.TVSpinnerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import wei.mark.standout.StandOutWindow;

/**
 * Acts as its own listener for the yes/no buttons of the save-changes dialog built in
 * onBackPressed; see onClick at the end.
 */
public class ChanSetActivity extends Activity implements
		DialogInterface.OnClickListener {

	FloatWindow fv;
	Cursor tvs;
	TVSpinnerAdapter tvAdapter;
	CheckBox checkBoxPrepend;
	/**
	 * Holds this activity for the anonymous listeners below, where a bare this would mean the
	 * listener.
	 */
	ChanSetActivity thisAct;
	GridView grid;
	ChanEditFragment ce;
	ChannelsEditAdapter userAdapter;
	SQLiteDatabase db;
	/**
	 * Grid index where the long-press drag began; the drop handler reads it to know which item to
	 * move.
	 */
	int startDragPosition;
	final String LOG_TAG = "myLogs";
	final int DIALOG = 1;
	ToggleButton btDel;
	/**
	 * An array rather than a boolean, so the same element can be shared with the edit fragment and
	 * saved in the Bundle.
	 */
	boolean[] chanEdited = { false };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation, restores the unsaved list and the edit flag; a non-null userAdapter then
		// skips the database load further down.
		if (savedInstanceState != null) {
			chanEdited = savedInstanceState.getBooleanArray("chanEdited");
			userAdapter = (ChannelsEditAdapter) savedInstanceState
					.getSerializable("userAdapter");
		}
		// Inflate your custom layout
		final View actionBarLayout = ((LayoutInflater) getActionBar()
				.getThemedContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.actionbar_custom, null);

		final ActionBar actionBar = getActionBar();

		// Disable the default and enable the custom
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_SHOW_TITLE);

		actionBar.setCustomView(actionBarLayout, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		ImageButton btAdd = (ImageButton) actionBarLayout
				.findViewById(R.id.btAdd);
		btAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the edit dialog on a blank channel, which the fragment then works on
				// against the same adapter and flag.
				Channel chan = new Channel("", "", null, false, 0, 0, "TV");
				ce.show(getFragmentManager(), chan, userAdapter, tvAdapter,
						chanEdited);
			}
		});

		// Delete mode: while this toggle is checked, tapping a grid cell removes that channel
		// instead of opening the editor.
		btDel = (ToggleButton) actionBarLayout.findViewById(R.id.btDel);
		btDel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Toast.makeText(thisAct, getText(R.string.del_warning),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		setContentView(R.layout.chan_set);
		thisAct = this;
		grid = (GridView) findViewById(R.id.gridView);
		ce = new ChanEditFragment();

		// The database handle is kept in a field and closed in onDestroy.
		DBHelper dbh = new DBHelper(this);
		dbh.open();
		db = dbh.database;
		// Stays open for tvAdapter and is closed when the activity is left or destroyed.
		tvs = db.rawQuery("select * from tvs order by name", null);
		String[] headers = new String[] { "name" };
		tvAdapter = new TVSpinnerAdapter(this, R.layout.tv_spin_item, tvs,
				headers, new int[] { R.id.tv_spin_name }, 0);

		// The grid is loaded from the channels table only on first creation, and the cursor is
		// closed as soon as the adapter is built.
		if (userAdapter == null) {
			Cursor cur = db.rawQuery("select * from channels", null);
			userAdapter = new ChannelsEditAdapter(this, R.layout.chanedit_item,
					cur);
			cur.close();
		}
		grid.setAdapter(userAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Channel chan = userAdapter.getItem(position);
				if (btDel.isChecked()) {
					userAdapter.removeItem(position);
					userAdapter.notifyDataSetChanged();
				
					// Keeps the selection inside the shrunken list, e.g. removing position 4 of 5
					// items leaves 4 items and selects min(4, 3) = 3.
					parent.setSelection(Math.min(position,userAdapter.getCount()-1));
				} else {
					ce.show(getFragmentManager(), chan, userAdapter,
							tvAdapter, chanEdited);
				}
			}
		});
		// A long press starts the drag and hides the pressed cell, so it looks lifted out of the
		// grid.
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Create a new ClipData.
				ClipData data = ClipData.newPlainText("", "");

				// Instantiates the drag shadow builder.
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
						view);

				// Starts the drag
				startDragPosition = position;

				// The cell is passed as local state so ACTION_DRAG_ENDED can make it visible
				// again.
				view.startDrag(data, // data to be dragged
						shadowBuilder, // drag shadow
						view, // local data about the drag and drop operation
						0 // no needed flags
				);

				view.setVisibility(View.INVISIBLE);
				return true;
			}
		});
		grid.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				switch (event.getAction()) {
				case DragEvent.ACTION_DROP:
					Log.d(LOG_TAG, "Droped");
					// p is the cell under the drop point, or -1 when there is none; then nothing
					// moves. Dragging from 2 to 5 removes index 2 and inserts at 5 in the shorter
					// list.
					int p = grid.pointToPosition((int) event.getX(),
							(int) event.getY());
					if (p >= 0) {
						Channel chan = userAdapter
								.removeItem(startDragPosition);
						userAdapter.insertItem(chan, p);
						userAdapter.notifyDataSetChanged();
					}
					break;
				// Arrives after every drop or cancelled drag and restores the hidden cell; falling
				// into default only breaks.
				case DragEvent.ACTION_DRAG_ENDED:
					Log.d(LOG_TAG, "Ended");
					((View) event.getLocalState()).setVisibility(View.VISIBLE);
				default:
					break;
				}
				return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Asks before leaving only when the adapter reports changes or the fragment set the flag;
		// the answer is handled in onClick below.
		if (userAdapter.isChanged() || chanEdited[0]) {
			AlertDialog.Builder dd = new AlertDialog.Builder(thisAct);
			dd.setTitle(getString(R.string.data_changed));
			dd.setMessage(getString(R.string.save_changes));
			dd.setPositiveButton(R.string.yes, this);
			dd.setCancelable(true);
			dd.setNegativeButton(R.string.no, this);

			AlertDialog ad = dd.create();
			ad.show();
		} else {
			// Same exit as in onClick: close the cursor, show the floating window, finish.
			tvs.close();
			StandOutWindow.show(this, FloatWindow.class, StandOutWindow.DEFAULT_ID);
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_chan_set, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id) {
		case R.id.action_LoadFile:
			// File picker: the list is filled after showing, and the checkbox state is passed to
			// parseFile as its third argument.
			final AlertDialog.Builder adb = new AlertDialog.Builder(this);
			final ArrayAdapter<String> aad = new ArrayAdapter<String>(
					thisAct, android.R.layout.simple_dropdown_item_1line);

			adb.setAdapter(aad, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int res = ComUtils.parseFile(
							aad.getItem(which),
							userAdapter, checkBoxPrepend.isChecked());
					// parseFile returns the number of channels added, or a negative value on
					// failure; in that case no toast is shown.
					if (res > -1) {
						Toast.makeText(
								ChanSetActivity.this,
								String.valueOf(res) + " "
										+ getString(R.string.channels_added),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			adb.setCancelable(true);
			adb.setTitle(R.string.select_file);
			adb.setNegativeButton(android.R.string.cancel, null);
			View checkBoxView = View.inflate(ChanSetActivity.this,
					R.layout.file_select, null);
			checkBoxPrepend = (CheckBox) checkBoxView
					.findViewById(R.id.checkbox);
			adb.setView(checkBoxView);

			AlertDialog ad = adb.create();
			ad.show();
			// Fills the list after the dialog is shown; checkBoxPrepend is set by then.
			ComUtils.getPlayLists(ad, aad);
			return true;
		case R.id.action_LoadURL:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText edittext = new EditText(this);
			alert.setTitle(getString(R.string.enter_url));
			edittext.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			String lastURL = FloatWindow.settings.getString("last_URL", "http://");
			edittext.setText(lastURL);
			if (lastURL.length() >= 7)
				edittext.setSelection(7, lastURL.length());
			else
				edittext.setSelection(0, lastURL.length());
			alert.setView(edittext);

			alert.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The URL is saved before loading, so it is kept even when the load
							// fails.
							String textURL = edittext.getText().toString();
							FloatWindow.settings.edit()
									.putString("last_URL", textURL).commit();
							try {
								// Downloads the playlist, then parses the file at a fixed path
								// without prepending. A failed parse is turned into an
								// IOException, so it is reported by the same toast.
								ComUtils.loadM3U(textURL);
								int res = ComUtils.parseFile(
										"//sdcard/playlist.m3u", userAdapter,
										false);
								if (res > -1)
									Toast.makeText(
											ChanSetActivity.this,
											String.valueOf(res)
													+ " "
													+ getString(R.string.channels_added),
											Toast.LENGTH_SHORT).show();
								else
									throw new IOException("Unsuccessful");
							} catch (IOException e) {
								e.printStackTrace();
								Toast.makeText(ChanSetActivity.this,
										e.toString(), Toast.LENGTH_SHORT)
										.show();
							}
						}
					});

			alert.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});

			alert.show();

			return true;
		case R.id.action_SortByName:
			userAdapter.sortByName();
			break;
		case R.id.action_SortByGroup:
			userAdapter.sortByGroup();
			break;
		case R.id.action_ClearAll:
			userAdapter.clear();
			userAdapter.notifyDataSetChanged();
			break;
		case R.id.action_ClearNotFav:
			// ii advances only past kept favourites; after a removal the next item moves into ii.
			// With [fav, no, no, fav]: keep, remove, remove, keep, and the loop stops at ii = 2.
			int ii = 0;
			while (ii < userAdapter.getCount()) {
				if (userAdapter.getItem(ii).fav)
					ii++;
				else
					userAdapter.removeItem(ii);
			}
			userAdapter.notifyDataSetChanged();
			break;
		case R.id.action_DeleteGroup:
			AlertDialog.Builder addb = new AlertDialog.Builder(this);
			// The picker lists the group names returned by getGroups(true); choosing one removes
			// every channel in that group.
			String[] gr = userAdapter.getGroups(true);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, gr);

			addb.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String grr = adapter.getItem(which);
					int ii = 0;
					// Uses the same remove-or-advance step as the favourites loop, matching on
					// grup.
					do {
						if (userAdapter.getItem(ii).grup.equals(grr))
							userAdapter.removeItem(ii);
						else
							ii++;
					} while (ii < userAdapter.getCount());
					userAdapter.notifyDataSetChanged();
				}
			});
			addb.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});

			addb.show();
		}
		// Sort, clear and delete-group cases fall through to here. The result is true for the
		// settings item, otherwise whatever the superclass returns.
		return id == R.id.action_settings || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Releases the cursor and database opened in onCreate.
		tvs.close();
		db.close();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The adapter goes into the Bundle as a Serializable, along with the flag, for onCreate to
		// restore.
		outState.putBooleanArray("chanEdited", chanEdited);
		outState.putSerializable("userAdapter", userAdapter);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// The table is rewritten in grid order.
		case DialogInterface.BUTTON_POSITIVE:
			// Empties the table and re-inserts every channel in grid order. One ContentValues is
			// reused, and every column is put again each row, so no values carry over.
			db.execSQL("delete from channels");
			ContentValues cv = new ContentValues();
			for (int i = 0; i < userAdapter.getCount(); i++) {
				Channel chan = userAdapter.getItem(i);
				cv.put("title", chan.title);
				cv.put("addr", chan.addr);
				cv.put("guide", chan.guide);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				if (chan.pict == null)
					cv.put("pict", (byte[]) null);
				else {
					// The bitmap is stored as PNG bytes; PNG is lossless, so the quality argument
					// has no effect. A missing picture is stored as null.
					chan.pict.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					cv.put("pict", byteArray);
				}
				cv.put("fav", chan.fav);
				cv.put("shift", chan.shift);
				cv.put("grup", chan.grup);
				db.insert("channels", null, cv);
			}
			// Resets the remembered channel, group and favourites flag to their starting values
			// after the list has been rewritten.
			SharedPreferences.Editor sed = FloatWindow.settings.edit();
			sed.putInt("LastChannel", 0);
			sed.putInt("LastGroup", 0);
			sed.putBoolean("LastFav", false);
			sed.commit();
			// after saving, fall through and close like "no"
		case DialogInterface.BUTTON_NEGATIVE:
			// Both answers end here. Calling super.onBackPressed directly skips this class's
			// override, which would otherwise ask again.
			tvs.close();
			StandOutWindow.show(this, FloatWindow.class, StandOutWindow.DEFAULT_ID);
			super.onBackPressed();
			break;
		}
	}
}
