/*
 * A ScrollView whose touch handling can be taken over by a TouchListener. Every event is first
 * passed to the listener's onTouch. While interrupt() returns true, the view both intercepts
 * events from its children and consumes them without scrolling. With no listener it behaves as a
 * plain ScrollView.
 */
package com.velvono.newsmart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.velvono.newsmart.utils.TouchListener;

public class MyScrollView extends ScrollView {
	
	private TouchListener touch = null;
	
	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (touch!=null) {
			if (touch.interrupt())
				return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touch!=null) {
			if (touch.interrupt()) 
				return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touch!=null) {
			touch.onTouch(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public void setListener(TouchListener touch) { this.touch=touch; }
}
