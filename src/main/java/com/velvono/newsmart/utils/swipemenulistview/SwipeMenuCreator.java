package com.velvono.newsmart.utils.swipemenulistview;

/** Fills the menu of a row as the row is shown. */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
