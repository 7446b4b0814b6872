package com.velvono.newsmart.utils.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/** One button of a swipe menu: a background, a width in px and an icon. */
public class SwipeMenuItem {
	private final Context context;
	Drawable background = null;
	Drawable icon = null;
	int width = 0;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIcon(int resId) {
		icon = ContextCompat.getDrawable(context, resId);
	}
}
