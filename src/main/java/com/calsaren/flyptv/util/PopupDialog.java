/*
 * Popup dialog built from the fragment_timer layout, with an optional title, an optional icon and
 * up to two text buttons. Each setter looks up its view in the inflated layout and applies only
 * when that view exists. Both buttons are driven by one shared touch listener, which calls the
 * matching OnClickListener with 1 or 2 and then dismisses the popup.
 */
package com.calsaren.flyptv.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calsaren.flyptv.R;

public class PopupDialog extends PopupWindow{

    private int mIconId;
    private CharSequence mTitleText;
    private CharSequence mMessageText;
    private CharSequence mButton1Text;
    private CharSequence mButton2Text;
    
    private TextView mTitleView;
    private TextView mMessageView;
    private ImageView mIconView;
    private TextView mButton1View;
    private TextView mButton2View;
    
    private View mView;
     
    public PopupDialog (Context context){
    	super(context);
        mView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_timer, null);
        // The popup is 300 pixels wide, and its height follows the content.
        this.setWidth(300);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_wb));
        this.setContentView(mView);
        // Focusable, so the popup takes input while it is shown.
        this.setFocusable(true);
    }

    public void setTitle(CharSequence title) {
        mTitleText = title;
        mTitleView = (TextView) mView.findViewById(R.id.title);
        if (mTitleView != null) {
            mTitleView.setText(mTitleText);
        }
    }
 
    public void setIcon(int iconId) {
        mIconId = iconId;
        mIconView = (ImageView) mView.findViewById(R.id.icon);
        if (mIconView != null) {
            mIconView.setImageResource(mIconId);
        }
    }
 
 	public void setButton1(CharSequence text, OnClickListener listener) {
 		mButton1Text = text;
        mButton1View = (TextView) mView.findViewById(R.id.button1);
        if (mButton1View != null) {
            // The listener is kept only when the button view exists, so a missing button never
            // fires.
            mListener1 = listener;
            mButton1View.setText(mButton1Text);
            // l is already set here, because field initializers run before the constructor body.
            mButton1View.setOnTouchListener(l);
         }
    }
 	
 	public void setButton2(CharSequence text, OnClickListener listener) {
        mButton2Text = text;
        mButton2View = (TextView) mView.findViewById(R.id.button2);
        if (mButton2View != null) {
            mListener2 = listener;
            mButton2View.setText(mButton2Text);
            mButton2View.setOnTouchListener(l);
         }
    }
    
    public interface OnClickListener {
        /**
         * which is 1 for the first button and 2 for the second.
         */
        void onClick(PopupDialog dialog, int which);
    }
     
    public OnClickListener mListener1=null;
    public OnClickListener mListener2=null;
    
    // fires the button's listener and closes the popup when the touch is released inside the button
    private View.OnTouchListener l = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_UP) {
		        Rect bounds = new Rect();
		        // getDrawingRect and getX/getY both use the view's own coordinates, so a release
		        // dragged outside the button cancels the click.
		        v.getDrawingRect(bounds);
		        if (bounds.contains((int)event.getX(),(int)event.getY())){
		        	if (v == mButton1View){
		        		if (mListener1!=null) mListener1.onClick(PopupDialog.this, 1);
		        		PopupDialog.this.dismiss();
			        }
		        	if (v == mButton2View){
		        		if (mListener2!=null) mListener2.onClick(PopupDialog.this, 2);
		        		PopupDialog.this.dismiss();
		           	}
		        }
			}
			// Consuming every event keeps the TextView's own touch handling from running, so these
			// listeners are the only click path.
			return true;
	    }
	};

}
