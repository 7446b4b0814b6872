/*
 * Turns a ListView into a picker wheel. onMeasure sizes it to the given height, or three rows, and
 * pads top and bottom so exactly one row fits the middle band. While the list scrolls, onScroll
 * tracks the row nearest the middle as current; when scrolling stops, onScrollStateChanged snaps
 * that row into the band. refreshStyle recolours and resizes the visible rows' text after layout,
 * scrolling and selection so the selected row stands out. setWheelAdapter has to come before
 * setWheelData, which hands the data to that adapter.
 */
package com.velvono.newsmart.utils.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.utils.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

/**
 * A list that snaps the row nearest its middle into the middle; that row is the selected position.
 * Padding above and below the middle row lets the first and last items reach it.
 */
public class WheelView extends ListView implements AbsListView.OnScrollListener {
	private static final int VISIBLE_ROWS = 3;
	private static final int TEXT_SIZE = 16;

	private final int itemH;
	private final Paint paint = new Paint();
	private ArrayWheelAdapter<String> adapter = null;
	private WheelViewStyle style = null;
	private Skin skin = null;
	private int current = 0;
	private int scrollState = SCROLL_STATE_IDLE;
	/**
	 * Set by setSelection so the next measure, once the padding is known, repeats the selection.
	 */
	private boolean pendingSelection = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemH = itemHeight(context);
		setDivider(null);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setVerticalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setClipToPadding(false);
		setOnScrollListener(this);
		paint.setColor(0xFFDDDDDD);
		paint.setStrokeWidth(2);
	}

	public static int itemHeight(Context context) {
		// 40 dp in pixels, for example 120 at density 3.0; ArrayWheelAdapter uses the same value,
		// so rows and the middle band have the same height.
		return (int) (40 * context.getResources().getDisplayMetrics().density);
	}

	public void setWheelAdapter(ArrayWheelAdapter<String> adapter) {
		this.adapter = adapter;
		setAdapter(adapter);
	}

	public void setSkin(Skin skin) {
		this.skin = skin;
		invalidate();
	}

	public void setWheelData(List<String> data) {
		adapter.setData(data);
	}

	public void setStyle(WheelViewStyle style) {
		this.style = style;
		refreshStyle();
	}

	public int getCurrentPosition() {
		return current;
	}

	/** Puts position in the middle; before the first measure the list padding is not known, so it is applied again then. */
	@Override
	public void setSelection(int position) {
		current = position;
		pendingSelection = true;
		super.setSelection(position);
		refreshStyle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without an exact height the wheel is three rows high. The padding centres one row: a
		// height of 120 with 40 px rows gives 40 above and 40 below, and a height of 125 gives 42
		// above and 43 below, the odd pixel going below.
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : itemH * VISIBLE_ROWS;
		int top = (h - itemH) / 2;
		// Padding is set only when it differs, since setting it asks for another layout.
		if (getPaddingTop() != top || getPaddingBottom() != h - itemH - top) {
			setPadding(getPaddingLeft(), top, getPaddingRight(), h - itemH - top);
		}
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		if (pendingSelection) {
			pendingSelection = false;
			// With the padding now in place, the row that setSelection puts at the top of the list
			// area lands in the middle band.
			super.setSelection(current);
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Layout can put different views on screen, so the styles are reapplied to the rows now
		// shown.
		refreshStyle();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The Holo skin draws two lines around the middle band, one at the top padding and one a
		// row height below it.
		if (skin == Skin.Holo) {
			int top = getPaddingTop();
			canvas.drawLine(0, top, getWidth(), top, paint);
			canvas.drawLine(0, top + itemH, getWidth(), top + itemH, paint);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		scrollState = state;
		// When a drag or fling ends, the row nearest the middle becomes current and is scrolled
		// until its top meets the band's top; a gap of 1 px or less is left as it is.
		if (state == SCROLL_STATE_IDLE && getChildCount() > 0) {
			current = centerPosition();
			// dy is positive when the row sits below the band, and a positive smoothScrollBy moves
			// the content up by that much.
			int dy = getChildAt(current - getFirstVisiblePosition()).getTop() - getPaddingTop();
			if (Math.abs(dy) > 1) {
				smoothScrollBy(dy, 100);
			}
			refreshStyle();
		}
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		// Callbacks while idle are ignored, so current changes here only while the list is being
		// dragged or flung.
		if (scrollState != SCROLL_STATE_IDLE && getChildCount() > 0) {
			current = centerPosition();
			refreshStyle();
		}
	}

	/** The visible row whose centre is nearest the middle of the wheel. */
	private int centerPosition() {
		// Starts from current, so a list with no children keeps it; on a tie the earlier row wins,
		// because only a strictly smaller distance replaces the best.
		int best = current;
		int dist = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// Distance from the row's centre to the view's middle, which with the symmetric
			// padding is the band's centre give or take a pixel.
			int d = Math.abs((c.getTop() + c.getBottom()) / 2 - getHeight() / 2);
			if (d < dist) {
				dist = d;
				best = getFirstVisiblePosition() + i;
			}
		}
		return best;
	}

	private void refreshStyle() {
		if (style == null) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			// The cast needs every child to be a TextView, as ArrayWheelAdapter supplies.
			TextView tv = (TextView) getChildAt(i);
			boolean sel = getFirstVisiblePosition() + i == current;
			tv.setTextColor(sel ? style.selectedTextColor : style.textColor);
			// Unselected rows use 16 sp and the selected row uses the style's size, also in sp.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sel ? style.selectedTextSize : TEXT_SIZE);
		}
	}

	public enum Skin {
		Holo
	}

	public static class WheelViewStyle {
		public int selectedTextColor;
		public int textColor;
		public int selectedTextSize;
	}
}
