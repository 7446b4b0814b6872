/*
 * A menu item view that inflates menu_view into itself and sets its icon and label from two
 * resource attributes given in XML.
 */
package com.velvono.newsmart.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvono.newsmart.R;

public class MenuView extends RelativeLayout {

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.menu_view, this, true);
        ImageView menu_ico = (ImageView)view.findViewById(R.id.menu_ico);
        TextView menu_name = (TextView)view.findViewById(R.id.menu_name);

        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.menu);
        // Index 0 is the icon and index 1 the label of the menu styleable. A value of 0 means the
        // attribute was not set, so that part keeps its layout default.
        int picid = t.getResourceId(0, 0);
        int strid = t.getResourceId(1, 0);

        if (picid>0)
            menu_ico.setImageResource(picid);
        if (strid>0)
            menu_name.setText(strid);

        // Returns the TypedArray to the system once both ids are read.
        t.recycle();

    }
}
