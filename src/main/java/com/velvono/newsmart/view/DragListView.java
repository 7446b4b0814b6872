/*
 * A ListView that reports every touch event to an optional TouchListener before normal dispatch.
 * It swallows events while that listener's interrupt() returns true, so the list neither scrolls
 * nor passes them to its rows.
 */
package com.velvono.newsmart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.velvono.newsmart.utils.TouchListener;

public class DragListView extends ListView {

    private TouchListener touch = null;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touch != null
                && touch.interrupt()) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture away from the row views, so the events go to
        // onTouchEvent above, which consumes them.
        if (touch != null
                && touch.interrupt()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees each event, including ones that are then consumed, before any
        // interception decision is made.
        if (touch != null) touch.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Passing null restores plain ListView behaviour.
     */
    public void setListener(TouchListener touch) {
        this.touch = touch;
    }
}
