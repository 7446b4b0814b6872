/*
 * A one-second accelerating animation that shrinks and rotates a view around its center, then
 * slides it vertically while fading it out.
 */
package com.velvono.newsmart.view;

import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.velvono.newsmart.utils.Logcat;

public class NextAnim extends Animation {
	private float mCenterX = 0.0F;  
	private float mCenterY = 0.0F;  
	private final float threshold = 0.1f;
	private float mRotate = 0;
	private float mFrom = 0;
	private float mTo = 0;

	public NextAnim(float rotate, float from, float to) {  

		mRotate = rotate;
		mFrom = from;
		mTo = to;
		Logcat.v("NextAnim from="+from+" to="+to);
		setDuration( 1000 );  
		setFillAfter( false );  
		setInterpolator(new AccelerateInterpolator());
		
	}   	

	@Override  
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final Matrix matrix = t.getMatrix();
		// During the first tenth of the time the scale goes from 1 toward 0.9. After that the
		// scale stays at 0.9, the view moves by a share of mTo - mFrom and fades; e.g. from 0 to
		// 200 at time 0.55 gives (0.45/0.9)·200 = 100 and alpha 0.5.
		if (interpolatedTime<threshold) {
			float scale = (1-interpolatedTime);
			matrix.preScale(scale, scale);
			matrix.preRotate(mRotate);
			// Wrapping scale and rotation in these two translations makes them act about the
			// center set in initialize.
			matrix.preTranslate(-mCenterX, -mCenterY); 
			matrix.postTranslate(mCenterX, mCenterY);
		} else {
			matrix.preScale((1-threshold), (1-threshold)); 
			matrix.preRotate(mRotate);
			matrix.preTranslate(-mCenterX, -mCenterY); 
			matrix.postTranslate(mCenterX, mCenterY);
			matrix.postTranslate(0, (mTo-mFrom)*(interpolatedTime-threshold)/(1-threshold));
			t.setAlpha((1-interpolatedTime)/(1-threshold));
		}
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The center comes from the animated view's own size.
		mCenterX = width/2.0f;		
		mCenterY = height/2.0f;
	}
}
