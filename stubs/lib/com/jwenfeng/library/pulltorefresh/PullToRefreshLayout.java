// Stand-in for jwenfeng PullToRefresh (com.jwenfeng.library.pulltorefresh): pull down at the top refreshes, pull up at the bottom loads more.
package com.jwenfeng.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
    private final int slop;
    private BaseRefreshListener listener;
    private boolean canLoadMore = true, busy;
    private float downY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCanLoadMore(boolean canLoadMore) { this.canLoadMore = canLoadMore; }
    public void setRefreshListener(BaseRefreshListener listener) { this.listener = listener; }
    public void finishRefresh() { busy = false; }
    public void finishLoadMore() { busy = false; }

    public void autoRefresh() {
        busy = true;
        listener.refresh();
    }

    /** How far the content is pulled: >0 down at its top, <0 up at its bottom (when more can load), else 0. */
    private float pull(MotionEvent e) {
        float dy = e.getY() - downY;
        boolean down = dy > slop && !getChildAt(0).canScrollVertically(-1);
        boolean up = dy < -slop && canLoadMore && !getChildAt(0).canScrollVertically(1);
        return down || up ? dy : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
            downY = e.getY();
        return !busy && e.getActionMasked() == MotionEvent.ACTION_MOVE && pull(e) != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float dy = busy ? 0 : pull(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // This stub only moves the content by half the pull and shows no header or footer,
                // unlike the library, which draws a refresh head and a load-more foot that
                // finishRefresh and finishLoadMore hide again.
                getChildAt(0).setTranslationY(dy / 2);
                break;
            case MotionEvent.ACTION_UP:
                getChildAt(0).setTranslationY(0);
                if (dy != 0) {
                    busy = true;
                    if (dy > 0) listener.refresh();
                    else listener.loadMore();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                getChildAt(0).setTranslationY(0);
                break;
        }
        return true;
    }
}
