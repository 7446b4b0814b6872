/*
 * Callbacks an adapter uses to tell its owner about drag start, removal, renaming and position
 * clicks.
 */
package com.velvono.newsmart.utils;

import android.view.View;

public interface AdapterListener {
	public void onDragStart(View v, int position);
	public void onRemove(Object obj);
	public void onRename(Object obj, String newName);
	public void onClickPos(int tag, int index);
}
