/*
 * Cursor adapter for a spinner that shows each row's name and optional picture, and lets callers
 * find a row's position by id. Drop-down rows reuse the same view as the selected item.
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

import java.io.Serializable;

public class TVSpinnerAdapter extends SimpleCursorAdapter implements Serializable{
	
	 Context ctx;
	 LayoutInflater lInflater;
	 int layout;
	 Cursor cur;
	    
	  @Override
	  public View getDropDownView(int position, View convertView, ViewGroup parent) {
		  return getView(position, convertView, parent);
	  }

	  // returns the position of the item with the given id, or -1 if there is none
	  public final int getPositionById(long id) {
			// Linear scan comparing getItemId, which reads the cursor's _id column; when ids are
			// duplicated, the first match wins.
			final int count = getCount();
			int i = 0;
	
			while (true) {
				if (i >= count) {
					i = -1;
					break;
				}
				if (id == getItemId(i)) {
					break;
				}
				i++;
			}
	
			return i;
	  }
	  
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	     View view = convertView;
	     if (view == null) {
	        view = lInflater.inflate(layout, parent, false);
	     }
	     ImageView spin_pict=(ImageView)view.findViewById(R.id.tv_spin_pict);
	     TextView spin_name=(TextView)view.findViewById(R.id.tv_spin_name);
	     // Columns are read by position (0 is the id, 1 the name, 2 the picture blob), so the
	     // cursor's projection must keep that order. The adapter reads cur, the cursor given to
	     // the constructor, and the id also becomes the view's tag.
	     cur.moveToPosition(position);
	     spin_name.setText(cur.getString(1));
	     byte[] pict=cur.getBlob(2);
	     // Rows without a picture clear the image, so a recycled view does not keep another row's
	     // bitmap.
	     if (pict==null){
	    	 spin_pict.setImageBitmap(null);
	 	     view.setTag(cur.getInt(0));
	    	 return view;
	     }
	     Bitmap bmp = BitmapFactory.decodeByteArray(pict, 0, pict.length);
	     spin_pict.setImageBitmap(bmp);
	     view.setTag(cur.getInt(0));
	     return view;
	  }

	  public TVSpinnerAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
	     super(context, layout, c, from, to, flags);
	     cur=c;
	     ctx=context;
	     this.layout=layout;
	     lInflater = (LayoutInflater) ctx
	         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  }
}
