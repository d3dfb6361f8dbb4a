/*
 * Shows a dialog for editing one channel's title, address, group, favourite flag, TV guide, time
 * shift and icon. The caller passes the channel, both adapters and a shared one-element flag array
 * to the custom show(), and the framework then builds the form in onCreateDialog. Pressing OK runs
 * onClick, which copies the form back into the channel, raises the flag and hands the channel to
 * the user adapter. Only the channel is saved across recreation; the adapters and flag come back
 * from ChanSetActivity.
 */
package com.calsaren.flyptv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.calsaren.flyptv.util.Channel;
import com.calsaren.flyptv.util.ChannelsEditAdapter;
import com.calsaren.flyptv.util.ComUtils;
import com.calsaren.flyptv.util.IconItemAdapter;
import com.calsaren.flyptv.util.TVSpinnerAdapter;

/**
 * The fragment is itself the OK button's listener; Cancel has no listener, so cancelling leaves
 * the channel as it was.
 */
public class ChanEditFragment extends DialogFragment implements
		DialogInterface.OnClickListener {
	private Channel channel;
	EditText edTitle, edAddr, edShift;
	AutoCompleteTextView edGrup;
	ImageButton imPict, imDrop;
	ToggleButton edFavAll;
	Spinner tv_spinner;
	TVSpinnerAdapter tvAdapter;
	private View form = null;
	/**
	 * The id of the guide row picked last: it starts as channel.guide, each spinner selection
	 * overwrites it, and OK writes it back.
	 */
	private int guide;
	ChannelsEditAdapter userAdapter;
	/**
	 * A one-element array shared with the caller, so setting element 0 here is seen by whoever
	 * passed it in.
	 */
	boolean[] chanChanged;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// After recreation the framework rebuilds this fragment without calling show(), so the
		// channel is read back from the state saved in onSaveInstanceState, and both adapters and
		// the changed flag are the recreated activity's own.
		if (savedInstanceState != null) {
			channel = (Channel) savedInstanceState.getSerializable("channel");
			ChanSetActivity act = (ChanSetActivity) getActivity();
			userAdapter = act.userAdapter;
			tvAdapter = act.tvAdapter;
			chanChanged = act.chanEdited;
		}
		// Inflated with no parent because the AlertDialog built at the end hosts it through
		// setView.
		form = (getActivity().getLayoutInflater().inflate(R.layout.edit_form,
				null));
		edTitle = (EditText) form.findViewById(R.id.edTitle);
		edTitle.setText(channel.title);
		edAddr = (EditText) form.findViewById(R.id.edAddr);
		edAddr.setText(channel.addr);
		edShift = (EditText) form.findViewById(R.id.edShift);
		edShift.setText(String.valueOf(channel.shift));
		edGrup = (AutoCompleteTextView) form.findViewById(R.id.edGrup);
		edGrup.setText(channel.grup);
		imPict = (ImageButton) form.findViewById(R.id.imPictEdit);
		imPict.setImageBitmap(channel.pict);
		imPict.requestFocus();
		imPict.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(
						getActivity());
				// The icon picker is a second dialog: Clear empties the picture button, Cancel
				// changes nothing, and tapping a grid cell picks that icon.
				View view = View.inflate(getActivity(), R.layout.iconlist,
						null);
				adb.setView(view);
				adb.setTitle(R.string.select_icon);
				adb.setNeutralButton(R.string.clear,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								imPict.setImageBitmap(null);
							}
						});
				adb.setNegativeButton(android.R.string.cancel, null);

				final AlertDialog dialog = adb.create();
				final IconItemAdapter arad = new IconItemAdapter(
						getActivity(), R.layout.iconitem);
				GridView gr = (GridView) view.findViewById(R.id.iconsView);
				gr.setAdapter(arad);

				gr.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						final Bitmap bmp = arad.getItem(position).bmp;
						// The chosen icon is scaled to 45 by 45 pixels, without filtering, before
						// it is shown.
						imPict.setImageBitmap(Bitmap.createScaledBitmap(bmp,
								45, 45, false));
						dialog.dismiss();
					}
				});
				dialog.show();
				ComUtils.getIcons(arad, dialog);
			}
		});

		edFavAll = (ToggleButton) form.findViewById(R.id.edFavAll);
		edFavAll.setChecked(channel.fav);
		tv_spinner = (Spinner) form.findViewById(R.id.tv_spinner);
		tv_spinner.setAdapter(tvAdapter);
		tv_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The id is stored before the view check, so a restored spinner still records
				// which guide is selected.
				guide = (int) id;
				// A spinner restored after a screen turn reports its row before it has a view.
				if (view == null)
					return;
				ImageView im = (ImageView) view
						.findViewById(R.id.tv_spin_pict);
				// Choosing a TV entry copies that row's icon onto the picture button, so the saved
				// picture follows the guide unless another icon is picked afterwards.
				Bitmap bp = ((BitmapDrawable) im.getDrawable()).getBitmap();
				if (bp != null)
					imPict.setImageBitmap(bp);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		guide = channel.guide;
		// The spinner is moved to the stored guide only when getPositionById finds it, that is,
		// returns a position above -1.
		int pos = tvAdapter.getPositionById(guide);
		if (pos > -1)
			tv_spinner.setSelection(pos);

		imDrop = (ImageButton) form.findViewById(R.id.imDrop);
		imDrop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edGrup.showDropDown();
			}
		});
		// The group names from the user adapter feed the autocomplete, and the drop button opens
		// the full list without typing.
		String[] gr = userAdapter.getGroups(true);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				getActivity(), android.R.layout.simple_dropdown_item_1line,
				gr);
		edGrup.setAdapter(adapter);
		View.OnClickListener butPlusMinusListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i;
				// For example, with "3" in the field, butPlus gives "4" and butMinus gives "2".
				if (v.getId() == R.id.butPlus)
					i = 1;
				else
					i = -1;
				// Each tap moves the shift by one, +1 for butPlus and -1 otherwise, starting from
				// the current text; an empty field or a lone minus sign counts as 0.
				int shift = 0;
				try {
					shift = Integer.parseInt(edShift.getText().toString());
				} catch (NumberFormatException e) {
				}
				edShift.setText(String.valueOf(shift + i));
			}
		};
		Button bPlus = (Button) form.findViewById(R.id.butPlus);
		bPlus.setOnClickListener(butPlusMinusListener);
		Button bMinus = (Button) form.findViewById(R.id.butMinus);
		bMinus.setOnClickListener(butPlusMinusListener);
		AlertDialog.Builder adb = new AlertDialog.Builder(
				getActivity());
		adb.setTitle(R.string.edit_title);
		adb.setView(form);
		adb.setPositiveButton(android.R.string.ok, this);
		adb.setNegativeButton(android.R.string.cancel, null);

		return adb.create();

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every field is read at the moment OK is pressed, so picks made earlier in the icon
		// dialog or the spinner are included.
		channel.title = edTitle.getText().toString();
		channel.addr = edAddr.getText().toString();
		channel.grup = edGrup.getText().toString();
		channel.fav = edFavAll.isChecked();
		channel.guide = guide;
		try {
			channel.shift = Integer.parseInt(edShift.getText().toString());
		} catch (NumberFormatException e) {
			// An empty field or a lone minus sign.
			channel.shift = 0;
		}
		// The saved picture is whatever bitmap the picture button holds now, whether it came from
		// the channel, the icon grid or the spinner.
		channel.pict = ((BitmapDrawable) imPict.getDrawable()).getBitmap();
		// The flag is raised before the channel is added, and notifyDataSetChanged then refreshes
		// the list that shows it.
		chanChanged[0] = true;
		userAdapter.addItem(channel);
		userAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDismiss(DialogInterface unused) {
		super.onDismiss(unused);
	}

	@Override
	public void onCancel(DialogInterface unused) {
		super.onCancel(unused);
	}

	/**
	 * Use this instead of plain show(): it stores the channel, adapters and flag before
	 * onCreateDialog reads them, and uses the channel title as the fragment tag.
	 */
	public void show(FragmentManager fragmentManager, Channel channel,
			ChannelsEditAdapter userAdapter, TVSpinnerAdapter tvAdapter,
			boolean[] chanChanged) {
		this.channel = channel;
		this.userAdapter = userAdapter;
		this.tvAdapter = tvAdapter;
		this.chanChanged = chanChanged;
		super.show(fragmentManager, channel.title);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the channel goes into the bundle; onCreateDialog takes the adapters and flag from
		// the activity when it restores.
		outState.putSerializable("channel", channel);
	}
}
