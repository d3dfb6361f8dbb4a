/*
 * Fills a grid with IconItem entries: each cell view comes from the layout resource passed to the
 * constructor and gets the item's bitmap and caption.
 */
package com.calsaren.flyptv.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsaren.flyptv.R;

/**
 * Icon grid adapter: each IconItem is shown with the given layout, its picture and file name.
 */
public class IconItemAdapter extends ArrayAdapter<IconItem> {
	LayoutInflater lInflater;
	int icon_lay;

	public IconItemAdapter(Context context, int resource) {
		super(context, resource);
		icon_lay = resource;
		lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only a null convertView is inflated; a recycled view still shows its old item until both
		// views below are set again, so both must be set on every call.
		if (view == null) {
			view = lInflater.inflate(icon_lay, parent, false);
		}
		IconItem item = getItem(position);
		((ImageView) view.findViewById(R.id.iconPict)).setImageBitmap(item.bmp);
		((TextView) view.findViewById(R.id.iconCapt)).setText(item.capt);
		return view;
	}
}
