/*
 * Callback pair: onTouch takes a MotionEvent, interrupt returns a flag.
 */
package com.velvono.newsmart.utils;

import android.view.MotionEvent;

public interface TouchListener {
    void onTouch(MotionEvent event);

    boolean interrupt();
}
