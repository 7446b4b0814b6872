/*
 * Intercepts horizontal drags before the list sees them and slides the touched row's content and
 * menu left together, which reveals buttons laid out past the row's right edge. setAdapter wraps
 * the caller's adapter in MenuAdapter, whose getView places each item view inside a recycled or
 * new SwipeRow and binds it. A row rebuilds its buttons only when the list's creator has changed
 * since it last built them. dispatchTouchEvent shares touchRow, openRow, swiping, downX/downY and
 * start across the events of one gesture: DOWN picks the row and closes any other open row, MOVE
 * decides whether the gesture is a swipe, and UP or CANCEL snaps the row open or shut.
 */
package com.velvono.newsmart.utils.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left under the finger to show the menu the creator builds for them.
 * A row opens when let go past half its menu; one row is open at a time.
 */
public class SwipeMenuListView extends ListView {
	/**
	 * Touch slop in pixels for this device; a horizontal move must exceed it before a swipe
	 * starts, so taps and small jitters still reach the list.
	 */
	private final int slop;
	private SwipeMenuCreator creator = null;
	private OnMenuItemClickListener menuListener = null;
	/**
	 * Row under the finger at ACTION_DOWN, or null when the touch is not on a SwipeRow; the rest
	 * of the gesture moves only this row.
	 */
	private SwipeRow touchRow = null;
	/**
	 * The row left fully open after the last swipe; a DOWN on any other row closes it first.
	 */
	private SwipeRow openRow = null;
	private boolean swiping = false;
	private float downX = 0;
	private float downY = 0;
	/**
	 * Row offset when the swipe began; each MOVE sets start - dx, so a row open at 200 px that is
	 * dragged right by 50 px goes to 150.
	 */
	private int start = 0;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Wrapping makes every row a SwipeRow; null clears the adapter without wrapping.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	/** Rows rebuild their menus with the new creator (none when null). */
	public void setMenuCreator(SwipeMenuCreator creator) {
		this.creator = creator;
		// Forgets the open row; invalidateViews makes the list ask the adapter for every row
		// again, and bind then sees the changed creator and rebuilds each menu.
		openRow = null;
		invalidateViews();
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		menuListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				swiping = false;
				// Off any row pointToPosition gives -1, so the index falls outside the children,
				// getChildAt returns null and touchRow becomes null.
				View v = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
				touchRow = v instanceof SwipeRow ? (SwipeRow) v : null;
				// A touch anywhere else, including off the rows, shuts the open row at once; a
				// touch on the open row itself leaves it open so it can be dragged shut.
				if (openRow != null && openRow != touchRow) {
					openRow.setOffset(0);
					openRow = null;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - downX;
				// A swipe starts at most once per gesture. It needs a row with a non-empty menu
				// and a horizontal distance larger than both the slop and the vertical distance;
				// for example slop 16, dx -30 and dy 10 start it.
				if (!swiping && touchRow != null && touchRow.menuWidth > 0
						&& Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
					swiping = true;
					start = touchRow.offset;
					// The list has already seen DOWN and some MOVEs, so a copy turned into CANCEL
					// clears its pressed state and any pending click or scroll before the row
					// takes over; recycle returns the copy to the pool.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
				if (swiping) {
					// Dragging left makes dx negative and the offset grow, and setOffset clamps it
					// to 0..menuWidth. Returning true keeps these moves from the list so it does
					// not scroll.
					touchRow.setOffset((int) (start - dx));
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (swiping) {
					swiping = false;
					// Snaps at the halfway point: with a 300 px menu, letting go at 151 opens the
					// row fully to 300, and letting go at 150 closes it to 0.
					boolean open = touchRow.offset > touchRow.menuWidth / 2;
					touchRow.setOffset(open ? touchRow.menuWidth : 0);
					// Only a row left open is remembered, so the next DOWN elsewhere knows what to
					// close.
					openRow = open ? touchRow : null;
					return true;
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** index is the order in which the creator added the item; returning false closes the row. */
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/** A row: the adapter's view, with the menu laid out just past its right edge. */
	private class SwipeRow extends ViewGroup {
		private final LinearLayout menuView;
		private View content = null;
		/**
		 * The creator the current buttons were built from; bind compares it with the list's
		 * creator to decide whether to rebuild.
		 */
		private SwipeMenuCreator made = null;
		private int position = 0;
		/**
		 * How far the row is slid left, kept within 0..menuWidth; 0 is closed.
		 */
		private int offset = 0;
		private int menuWidth = 0;

		SwipeRow(Context context) {
			super(context);
			menuView = new LinearLayout(context);
			addView(menuView);
		}

		/**
		 * The inner adapter may return the view passed to it as convertView or a new one; only a
		 * different view is swapped in, at index 0 so the menu stays after it.
		 */
		void bind(int pos, View view) {
			position = pos;
			if (view != content) {
				if (content != null) {
					removeView(content);
				}
				content = view;
				addView(view, 0);
			}
			if (made != creator) {
				made = creator;
				buildMenu();
			}
			// A bound row always starts closed, whatever it showed before it was recycled.
			setOffset(0);
		}

		private void buildMenu() {
			menuView.removeAllViews();
			menuWidth = 0;
			// No creator leaves an empty menu of width 0, which the swipe test in
			// dispatchTouchEvent rejects.
			if (made == null) {
				return;
			}
			// A fresh SwipeMenu per build; each click listener captures it and its item index, and
			// reads the row's position field at click time, so the position is the one the row is
			// bound to then.
			final SwipeMenu menu = new SwipeMenu();
			made.create(menu);
			for (int i = 0; i < menu.items.size(); i++) {
				SwipeMenuItem item = menu.items.get(i);
				ImageView iv = new ImageView(getContext());
				iv.setBackground(item.background);
				iv.setImageDrawable(item.icon);
				iv.setScaleType(ImageView.ScaleType.CENTER);
				final int index = i;
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no listener, or when it returns false, the row slides shut; true
						// leaves it open.
						if (menuListener == null || !menuListener.onMenuItemClick(position, menu, index)) {
							setOffset(0);
						}
					}
				});
				menuView.addView(iv, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
				// The menu width is the sum of the item widths, so two items of 120 px give 240,
				// the farthest the row can slide.
				menuWidth += item.width;
			}
		}

		void setOffset(int x) {
			// Content and menu move by the same amount, so the menu follows the content's right
			// edge into view.
			offset = Math.max(0, Math.min(menuWidth, x));
			content.setTranslationX(-offset);
			menuView.setTranslationX(-offset);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			// The content is measured at the full row width and by its own height rule, wrap
			// content when it has no layout params; the menu then gets exactly that height and its
			// summed width.
			LayoutParams lp = content.getLayoutParams();
			content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
			int h = content.getMeasuredHeight();
			menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			setMeasuredDimension(w, h);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			content.layout(0, 0, r - l, b - t);
			// The menu is laid out beyond the row's right edge, outside its bounds, so it shows
			// only once the translation pulls it left.
			menuView.layout(r - l, 0, r - l + menuWidth, b - t);
		}
	}

	/** Wraps the caller's adapter so each of its views sits in a SwipeRow. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter inner;

		MenuAdapter(ListAdapter inner) {
			this.inner = inner;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row hands its current content view to the inner adapter as convertView,
			// so the inner adapter's own view reuse still works.
			SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : new SwipeRow(getContext());
			row.bind(position, inner.getView(position, row.content, parent));
			return row;
		}

		/**
		 * The remaining methods forward to the inner adapter, so counts, ids, view types, enabled
		 * states and change notifications are the caller's.
		 */
		@Override public ListAdapter getWrappedAdapter() { return inner; }
		@Override public boolean areAllItemsEnabled() { return inner.areAllItemsEnabled(); }
		@Override public boolean isEnabled(int position) { return inner.isEnabled(position); }
		@Override public void registerDataSetObserver(DataSetObserver observer) { inner.registerDataSetObserver(observer); }
		@Override public void unregisterDataSetObserver(DataSetObserver observer) { inner.unregisterDataSetObserver(observer); }
		@Override public int getCount() { return inner.getCount(); }
		@Override public Object getItem(int position) { return inner.getItem(position); }
		@Override public long getItemId(int position) { return inner.getItemId(position); }
		@Override public boolean hasStableIds() { return inner.hasStableIds(); }
		@Override public int getItemViewType(int position) { return inner.getItemViewType(position); }
		@Override public int getViewTypeCount() { return inner.getViewTypeCount(); }
		@Override public boolean isEmpty() { return inner.isEmpty(); }
	}
}
