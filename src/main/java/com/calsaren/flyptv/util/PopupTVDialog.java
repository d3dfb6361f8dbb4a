/*
 * Shows a description text in a popup that closes itself when touched.
 */
package com.calsaren.flyptv.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calsaren.flyptv.R;

/**
 * Popup from fragment_tvdescr sized to its content. It is not focusable, and touches outside it
 * or a release on it close it.
 */
public class PopupTVDialog extends PopupWindow{

    private CharSequence mMessageText;
    private TextView mMessageView;
    private View mView;
     
    public PopupTVDialog (Context context){
    	super(context);
        mView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_tvdescr, null);
        // Both dimensions wrap the content, so the popup grows with the text.
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_wb));
        this.setContentView(mView);
        mView.setOnTouchListener(l);
        this.setTouchable(true);
        // Outside touches reach the popup window because a background drawable is set above.
        this.setOutsideTouchable(true);
    }

    /**
     * Looks up tvDescr on each call and sets the text only if the layout has that view.
     */
    public void setText(CharSequence title) {
        mMessageText = title;
        mMessageView = (TextView) mView.findViewById(R.id.tvDescr);
        if (mMessageView != null) {
            mMessageView.setText(mMessageText);
        }
    }
 
    private View.OnTouchListener l = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_UP) {
		        PopupTVDialog.this.dismiss();
		    }
			// Returning false leaves the event unconsumed, so the view's own handling still sees
			// it after the dismiss check.
			return false;
	    }
	};

}
