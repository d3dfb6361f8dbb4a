/*
 * Binds cursor rows that have the tvprogram columns to tvprog_item views. Each view shows the
 * start time and title, the category, a day header, and a title colour that marks whether a
 * description exists. Stored times are read as epoch milliseconds and moved by
 * FloatWindow.timeShift hours before formatting.
 */
package com.calsaren.flyptv.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calsaren.flyptv.FloatWindow;
import com.calsaren.flyptv.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TVProgAdapter extends SimpleCursorAdapter{
	 Context ctx;
	 LayoutInflater lInflater;
	 int prog_layout;
	    
	  public TVProgAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	     super(context, layout, c, from, to);
	     ctx=context;
	     prog_layout=layout;
	     lInflater = (LayoutInflater) ctx
	         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  }
	    
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		 SimpleDateFormat timeformatter=new SimpleDateFormat("HH:mm");
		 SimpleDateFormat dayformatter=new SimpleDateFormat("EEEE, dd MMMM");
		 Calendar calstart=Calendar.getInstance(); 
		 Calendar calend=Calendar.getInstance(); 
	     Cursor tvprogs=this.getCursor();
	     tvprogs.moveToPosition(position);
	     View view = convertView;
	     if (view == null) {
	        view = lInflater.inflate(R.layout.tvprog_item, parent, false);
	     }
	     TextView tvDay=(TextView) view.findViewById(R.id.tvNewDay);
	     // Recycled views keep their old visibility and text, so each field is reset here before
	     // being set for this row.
	     tvDay.setVisibility(View.GONE);

	     TextView tvDescr=(TextView) view.findViewById(R.id.tvDescr);
	     tvDescr.setVisibility(View.GONE);
	     tvDescr.setText("");
		 String descr=tvprogs.getString(tvprogs.getColumnIndex("descr"));
	     // timeShift is in hours: a value of 2 adds 2*3600*1000 = 7,200,000 ms to the stored time.
	     calstart.setTimeInMillis(tvprogs.getLong(tvprogs.getColumnIndex("tvstart"))+FloatWindow.timeShift*3600*1000);
	     calend.setTimeInMillis(tvprogs.getLong(tvprogs.getColumnIndex("tvend"))+FloatWindow.timeShift*3600*1000);
	     // show a day header when the programme runs past midnight
	     if (calstart.get(Calendar.DAY_OF_MONTH)!=calend.get(Calendar.DAY_OF_MONTH)){
		     // The header shows the end time's date; for example, a programme from 23:30 to 00:30
		     // shows the following day.
		     tvDay.setText(dayformatter.format(calend.getTime()));
		     tvDay.setVisibility(View.VISIBLE);	     
	     }
	     TextView tvNazv=(TextView) view.findViewById(R.id.tvNazv);
	     tvNazv.setText(timeformatter.format(calstart.getTime())+" "+tvprogs.getString(tvprogs.getColumnIndex("title")));
	     TextView tvCateg=(TextView) view.findViewById(R.id.tvCateg);
	     tvCateg.setText(tvprogs.getString(tvprogs.getColumnIndex("categ")));
	     // A null category hides the field, while an empty string still shows it.
	     if (tvprogs.getString(tvprogs.getColumnIndex("categ"))==null)
	    	 tvCateg.setVisibility(View.GONE);
	     else tvCateg.setVisibility(View.VISIBLE);
	     // The description is stored in tvDescr, but that view stays hidden. Only the title colour
	     // signals it: white when a description is present, and grey (200,200,200) when it is
	     // blank or only spaces.
	     if (descr!=null && !descr.trim().equals("")){
	    	 tvDescr.setText(descr);
	    	 tvNazv.setTextColor(Color.argb(255, 255, 255, 255));
	     } else {
	    	 tvNazv.setTextColor(Color.argb(255, 200, 200, 200));
	     }
	     return view;
	  }
}
