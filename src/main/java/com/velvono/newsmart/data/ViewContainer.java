/*
 * Tracks views, each tagged with a mutable integer position. addOne first drops entries whose view
 * is VISIBLE but not shown, then updates or appends the given view. getLoc and visOne return the
 * first entry matching the position, skipping views that are VISIBLE yet not shown, with null
 * meaning no match.
 */
package com.velvono.newsmart.data;

import android.view.View;

import com.velvono.newsmart.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

public class ViewContainer {
    private class Item{
        public View view;
        public int pos;
        public Item(View view, int pos) {
            this.view = view;
            this.pos = pos;
        }

    }
    private List<Item> views = new ArrayList<Item>();

    public ViewContainer(){
    }

    public void addOne(View v, int pos){
        Logcat.v("addOne pos=" + pos);
        // drop views that are set visible but no longer on screen
        for (int i = 0; i < views.size();){
            Item item = views.get(i);

            boolean visible = item.view.getVisibility() == View.VISIBLE;
            boolean show = item.view.isShown();
            if ( visible && ! show) {
                views.remove(i);
                Logcat.w("remove old one pos=" + item.pos
                        + " visible=" + visible
                        + " show=" + show);
            } else {
                i++;
            }
        }

        // Matches the view by identity, so re-adding view A at 7 after 3 changes its one entry to
        // 7 and leaves the size the same.
        for (int i = 0; i < views.size(); i++) {
            Item item = views.get(i);
            if (v == item.view) {
                item.pos = pos;
                Logcat.e("update position=" + pos + " view.size==" + views.size());
                return;
            }
        }
        views.add(new Item(v, pos));
        Logcat.i("add position==" + pos + " view.size==" + views.size());
    }

    public int[] getLoc(int pos){
        for (int i = 0; i < views.size(); i++) {
            Item item = views.get(i);
            // A GONE or INVISIBLE view still matches, so a hidden view can be found again and
            // shown.
            if(pos == item.pos && (item.view.isShown() || item.view.getVisibility() != View.VISIBLE) ) {
                int[] loc = {0, 0};
                // Fills loc with the view's x and y on screen in pixels.
                item.view.getLocationOnScreen(loc);
                return loc;
            }
        }
        return null;
    }

    /**
     * If two entries share the position, the earlier one in the list is changed and returned.
     */
    public View visOne(int pos, int visibility){
        for (int i = 0; i < views.size(); i++) {
            Item item = views.get(i);
            if(pos == item.pos && (item.view.isShown() || item.view.getVisibility() != View.VISIBLE) ){
                item.view.setVisibility(visibility);
                return item.view;
            }
        }
        Logcat.e("visOne null==>pos:" + pos + " v:" + visibility );

        return null;
    }
}
