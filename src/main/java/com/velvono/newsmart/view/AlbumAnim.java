/*
 * Rotates its target about the target's own centre, one full turn every 11 seconds, repeating
 * without end. It can freeze and later resume from the same angle instead of jumping ahead.
 */
package com.velvono.newsmart.view;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class AlbumAnim extends Animation {
    private float mCenterX = 0;
    private float mCenterY = 0;
    private boolean pause = false;
    /**
     * last is the current rotation as a fraction of a turn, kept in [0,1]; dvalue is the lag
     * between animation time and that fraction, which grows while paused.
     */
    private float last = 0;
    private float dvalue = 0;

    public AlbumAnim() {
        setDuration(11000);
        setFillAfter(false);
        setRepeatCount(Animation.INFINITE);
        setInterpolator(new LinearInterpolator());
    }

    /**
     * Current angle in degrees.
     */
    public float getR() { return last*360; }
    public void onPause() {pause = true;}
    public void onResume() {pause = false;}
    public void onClear() {
        pause = false;
        last = dvalue = 0;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        Matrix matrix = transformation.getMatrix();
        matrix.preTranslate(-mCenterX, -mCenterY);
        // While paused, only dvalue moves, so the angle holds. Paused at last 0.3 when time
        // reaches 0.8 gives dvalue 0.5; after resume, time 0.85 yields last 0.35, and time 0.1
        // gives -0.4, which wraps to 0.6.
        if (pause) {
            dvalue = interpolatedTime - last;
        }else {
            last = interpolatedTime - dvalue;
            if (last < 0) last += 1;
            if (last > 1) last -= 1;
        }
        matrix.postRotate(last*360);
        matrix.postTranslate(mCenterX, mCenterY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot comes from the view's own size and is moved to the origin before rotating and
        // back after.
        mCenterX = width / 2f;
        mCenterY = height / 2f;
    }
}
