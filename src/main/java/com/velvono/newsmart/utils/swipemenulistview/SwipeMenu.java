package com.velvono.newsmart.utils.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The items revealed by swiping a row left, in the order they were added. */
public class SwipeMenu {
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
