/*
 * Draws an on/off switch whose state lives in checked. A tap goes through performClick, which
 * flips the state, redraws, tells the listener and then runs the normal click handling. initCheck
 * sets the state and redraws without telling the listener, so showing a stored value fires no
 * change.
 */
package com.velvono.newsmart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round thumb. A tap toggles it and tells the
 * listener; initCheck sets it silently.
 */
public class SwitchButton extends View {
	private static final int COLOR_ON = 0xFF8BC34A;
	private static final int COLOR_OFF = 0xFFCCCCCC;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private OnCheckedChangeListener listener = null;
	private boolean checked = false;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void initCheck(boolean check) {
		checked = check;
		invalidate();
	}

	public boolean isChecked() {
		return checked;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		checked = !checked;
		invalidate();
		if (listener != null) {
			listener.onCheckedChanged(this, checked);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		// Asks for 48 by 28 dp and lets the parent's spec override that through resolveSize.
		setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		// The track fills the padded area, and a corner radius of half its height makes both ends
		// round.
		rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getPaddingTop() + h);
		paint.setColor(checked ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(rect, h / 2, h / 2, paint);
		paint.setColor(0xFFFFFFFF);
		// The thumb's radius is 40% of the track height, 11.2 px on a 28 px track, which leaves a
		// rim. Its centre sits half a height in from the left end when off and from the right end
		// when on.
		float r = h / 2 - h / 10;
		float cx = checked ? rect.right - h / 2 : rect.left + h / 2;
		canvas.drawCircle(cx, rect.centerY(), r, paint);
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(SwitchButton view, boolean isChecked);
	}
}
