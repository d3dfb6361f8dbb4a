/*
 * Fills chan_item rows from a channel cursor: title and address text, a white or gold star from
 * the fav column, and the pict blob decoded as the icon, with a blank placeholder when the blob is
 * null. Bitmaps are decoded again every time a row is shown.
 */
package com.calsaren.flyptv.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calsaren.flyptv.R;

public class ChannelsAdapter extends SimpleCursorAdapter {

	LayoutInflater lInflater;
	Context ctx;
	int chan_layout;
	public ChannelsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		ctx = context;
		chan_layout = layout;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Cursor channels = getCursor();
		// Every column read below comes from this row, so the cursor has to be moved before any
		// read.
		channels.moveToPosition(position);
		if (view == null) {
			// A recycled view is reused as it is; every field in it is overwritten below, so no
			// earlier row's data stays.
			view = lInflater.inflate(R.layout.chan_item, parent, false);
		}

		TextView tvTitle = ((TextView) view.findViewById(R.id.tvTitle));

		tvTitle.setText(channels.getString(channels.getColumnIndex("title")));
		((TextView) view.findViewById(R.id.tvAddr)).setText(channels.getString(channels.getColumnIndex("addr")));
		Bitmap favall;
		// 0 gives the white star; any other value, such as 1, gives the gold one.
		if (channels.getShort(channels.getColumnIndex("fav")) == 0) {
			favall = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.star_white_32);
		} else {
			favall = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.star_gold_32);
		}
		((ImageView) view.findViewById(R.id.imFavAll)).setImageBitmap(favall);

		byte[] bt = channels.getBlob(channels.getColumnIndex("pict"));
		Bitmap bm;
		if (bt == null) {
			bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.chan_empty);
		} else {
			bm = BitmapFactory.decodeByteArray(bt, 0, bt.length);
		}
		((ImageView) view.findViewById(R.id.imPict)).setImageBitmap(bm);

		return view;
	}

}
