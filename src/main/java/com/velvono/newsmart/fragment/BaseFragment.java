/*
 * Base fragment that configures a shared title bar. setTitle must be called before onCreate;
 * otherwise onCreate only stores the activity and every title field stays null. MainFragment shows
 * the add button, logo and home text, and other fragments hide them, while back and dlna always
 * start hidden.
 */
package com.velvono.newsmart.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

public class BaseFragment extends Fragment {

    private View title = null;
    protected TextView txtHome = null;
    protected TextView titleText = null;
    protected View back = null;
    protected View dlna = null;

    /**
     * Assigned in onCreate from getActivity, so it is null before that.
     */
    protected Activity context = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.v("BaseFragment onCreate==>title: " + title);
        context = getActivity();

        // With no title, titleText, txtHome, back and dlna stay null, so subclasses must check
        // them before use.
        if(title == null) return;
        titleText = (TextView) title.findViewById(R.id.titleText);
        View add = title.findViewById(R.id.addBtn);
        View logo = title.findViewById(R.id.app_title);
        txtHome = (TextView) title.findViewById(R.id.txt_home);

        back = title.findViewById(R.id.backBtn);
        dlna = title.findViewById(R.id.dlnaBtn);

        // Subclasses of MainFragment also take this branch.
        if(this instanceof  MainFragment){
            add.setVisibility(View.VISIBLE);
            logo.setVisibility(View.VISIBLE);
            txtHome.setVisibility(View.VISIBLE);
        } else {
            add.setVisibility(View.GONE);
            logo.setVisibility(View.GONE);
            txtHome.setVisibility(View.GONE);
        }
        back.setVisibility(View.GONE);
        dlna.setVisibility(View.GONE);
    }

    /**
     * Only stores the view; calling it after onCreate does not repeat the lookups or visibility
     * changes.
     */
    public void setTitle(View title){
        Logcat.v("BaseFragment setTitle==>title: " + title);
        this.title = title;
    }


}
