/*
 * Holds an editable list of Channel objects read from a channel cursor and shows each as a row
 * with title, address, group, shift, star and icon. archan is the working list behind getItem,
 * getCount, getView, the edits and the sorts; arorig keeps the rows in their loaded order, and
 * isChanged compares the two. Only the sort methods call notifyDataSetChanged; after insertItem,
 * addItem, removeItem or clear the caller has to notify for the list to redraw.
 */
package com.calsaren.flyptv.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsaren.flyptv.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChannelsEditAdapter extends ArrayAdapter implements Serializable {

	LayoutInflater lInflater;
	Context ctx;
	int chan_lay;
	String[] prob;
	/**
	 * Case-insensitive title order, used by sortByName.
	 */
	Comparator comparName = new Comparator<Channel>() {
			@Override
			public int compare (Channel ch1, Channel ch2) {
				return ch1.title.compareToIgnoreCase(ch2.title);
			}
		};
	Comparator comparGroup = new Comparator<Channel>() {
			@Override
			public int compare (Channel ch1, Channel ch2) {
				// The group decides first and the title only breaks ties.
				int grup = ch1.grup.compareToIgnoreCase(ch2.grup);
				return grup != 0 ? grup : ch1.title.compareToIgnoreCase(ch2.title);
			}
		};
	/**
	 * Both lists hold the same Channel objects and Channel does not override equals, so isChanged
	 * sees adding, removing and reordering but not edits to a channel's fields.
	 */
	ArrayList<Channel> archan = new ArrayList<Channel>();
	ArrayList<Channel> arorig = new ArrayList<Channel>();

	public ChannelsEditAdapter(Context context, int resource, Cursor c) {
		super(context,resource);
		archan.clear();
		// Fixed column positions: 1 title, 2 addr, 3 pict blob, 4 fav (only 1 is true), 5 guide, 6
		// shift, 7 grup. An empty cursor leaves both lists empty.
		if (c.moveToFirst()) 
			do {
				Bitmap bm = null;
				byte[] pict = c.getBlob(3);
				if (pict != null) {
					bm = BitmapFactory.decodeByteArray(pict, 0, pict.length);
				}
				Channel cn = new Channel(c.getString(1),
						c.getString(2),
						bm,
						c.getInt(4) == 1,
						c.getInt(5),
						c.getInt(6),
						c.getString(7));
				archan.add(cn);
				arorig.add(cn);
			} while (c.moveToNext());
		ctx = context;
		chan_lay = resource;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void insertItem (Channel chan, int position) {
		archan.add(position, chan);
	}
	public void addItem (Channel chan) {
		// contains compares by identity here, so only the same object counts as a duplicate.
		if (!archan.contains(chan))
			archan.add(chan);
	}
	public Channel removeItem (int position) {
		return archan.remove(position);
	}

	public boolean removeItem (Channel chan) {
		return archan.remove(chan);
	}

	/**
	 * Empties only archan; arorig is untouched, so isChanged turns true if any rows were loaded.
	 */
	public void clear() {
		archan.clear();
	}

	public boolean isChanged() {
		return !(archan.equals(arorig));
	}

	/**
	 * Returns trimmed, distinct groups in case-sensitive order; with groups " News", "News" and
	 * "", false gives [News] and true gives ["", News].
	 */
	public String[] getGroups(boolean withEmpty) {
		ArrayList<String> sl = new ArrayList<String>();
		String[] res = new String [0];
		for (int i=0; i<archan.size(); i++) {
			String str = archan.get(i).grup.trim();
			if (!sl.contains(str) && (withEmpty || !str.equals(""))) sl.add(str);
		}
		Collections.sort(sl);
		return sl.toArray(res);
	}
	
	@Override
	public Channel getItem(int position) {
		return archan.get(position);
	}

	@Override
	public int getCount() {
		return archan.size();
	}

	public void sortByName () {
		Collections.sort(archan, comparName);
		notifyDataSetChanged();
	}

	public void sortByGroup () {
		Collections.sort(archan, comparGroup);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Channel chan = getItem(position);
		if (view == null) {
			view = lInflater.inflate(chan_lay, parent, false);
		}
		view.setTag (Integer.valueOf(position));

		((TextView) view.findViewById(R.id.tvTitle)).setText(chan.title);
		((TextView) view.findViewById(R.id.tvAddr)).setText(chan.addr);
		((TextView) view.findViewById(R.id.tvGrup)).setText(chan.grup);
		((TextView) view.findViewById(R.id.tvShift)).setText(String.valueOf(chan.shift));

		Bitmap favall;
		if (chan.fav) {
			favall = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.star_gold_32);
		} else {
			favall = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.star_white_32);
		}
		((ImageView) view.findViewById(R.id.imFavAll)).setImageBitmap(favall);

		Bitmap bm;
		if (chan.pict == null) {
			bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.chan_empty);
		} else {
			bm = chan.pict;
		}
		((ImageView) view.findViewById(R.id.imPict)).setImageBitmap(bm);

		return view;
	}

}
