/*
 * Wraps one scrolling child plus a spinner it adds itself. Touches are intercepted only when the
 * child is at its top and no refresh is running; a downward drag then moves the child and spinner
 * together through setOffset. On release, an offset at or past trigger switches to refreshing and
 * notifies the listener, otherwise moveTo animates back to 0. setRefreshing lets callers show or
 * hide the spinner with the same animation.
 */
package com.velvono.newsmart.utils.pullrefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Holds one scrolling child. Dragging down while the child is at its top pulls it down and shows a
 * spinner; letting go past the trigger distance keeps the spinner and calls onRefresh.
 */
public class PullToRefreshView extends ViewGroup {
	private final ProgressBar spinner;
	/**
	 * 64 dp in pixels: the pull distance that starts a refresh and where the spinner rests while
	 * refreshing.
	 */
	private final int trigger;
	private final int slop;
	private View target = null;
	private OnRefreshListener listener = null;
	private boolean refreshing = false;
	private boolean dragging = false;
	private float downY = 0;
	private float offset = 0;
	private ValueAnimator anim = null;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trigger = (int) (64 * getResources().getDisplayMetrics().density);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		spinner = new ProgressBar(context);
		spinner.setVisibility(GONE);
		addView(spinner);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/** @return whether the spinner was showing before this call */
	public boolean setRefreshing(boolean refreshing) {
		// Callers showing the spinner this way do not trigger onRefresh.
		boolean was = this.refreshing;
		setRefreshing(refreshing, false);
		return was;
	}

	public void setRefreshing(boolean refreshing, boolean notify) {
		this.refreshing = refreshing;
		moveTo(refreshing ? trigger : 0);
		if (refreshing && notify && listener != null) {
			listener.onRefresh();
		}
	}

	public void cancelAnim() {
		if (anim != null) {
			anim.cancel();
			anim = null;
		}
	}

	/**
	 * Cached on first use; the last child that is not the spinner wins.
	 */
	private View getTarget() {
		if (target == null) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) != spinner) {
					target = getChildAt(i);
				}
			}
		}
		return target;
	}

	private void setOffset(float y) {
		offset = y;
		getTarget().setTranslationY(y);
		// Moves the spinner so it sits centred in the gap above the child: y 128 and height 48
		// give 40.
		spinner.setTranslationY((y - spinner.getMeasuredHeight()) / 2);
		// Fades in over the first trigger pixels and stays opaque beyond.
		spinner.setAlpha(Math.min(1f, y / trigger));
		spinner.setVisibility(y > 0 ? VISIBLE : GONE);
	}

	private void moveTo(float y) {
		cancelAnim();
		// No animation when already at the target, so anim stays null.
		if (offset == y) {
			return;
		}
		anim = ValueAnimator.ofFloat(offset, y);
		anim.setDuration(300);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				setOffset((Float) a.getAnimatedValue());
			}
		});
		anim.start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never steals touches while disabled, refreshing, or while the child can still scroll up.
		if (!isEnabled() || refreshing || getTarget().canScrollVertically(-1)) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a downward move beyond the touch slop starts a pull.
				if (ev.getY() - downY > slop) {
					dragging = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				// Claiming the down event only when a pull is allowed makes the rest of the
				// gesture arrive here.
				return isEnabled() && !refreshing;
			case MotionEvent.ACTION_MOVE:
				// Once set, dragging stays on for the rest of the gesture.
				dragging |= ev.getY() - downY > slop;
				if (dragging) {
					// Offset is half the drag past the slop, kept in 0..2*trigger: with slop 16
					// and trigger 128, a 200 px drag gives 92 and a 600 px drag is held at 256.
					setOffset(Math.max(0, Math.min(2 * trigger, (ev.getY() - downY - slop) / 2)));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					// An offset of 192 with trigger 128 refreshes; 92 springs back to 0.
					setRefreshing(offset >= trigger, true);
				}
				return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		// The child is forced to fill the padded area exactly.
		getTarget().measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		measureChild(spinner, widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		getTarget().layout(left, top, r - l - getPaddingRight(), b - t - getPaddingBottom());
		int sw = spinner.getMeasuredWidth();
		int cx = (r - l) / 2;
		// The spinner is laid out centred at the top; setOffset moves it down with translation.
		spinner.layout(cx - sw / 2, top, cx + sw / 2, top + spinner.getMeasuredHeight());
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
