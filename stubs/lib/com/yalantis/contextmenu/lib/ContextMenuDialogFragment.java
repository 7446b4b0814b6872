// Stand-in for Yalantis Context-Menu.Android (com.yalantis.contextmenu.lib): the menu as a plain dialog of icon + title rows.
package com.yalantis.contextmenu.lib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemLongClickListener;

public class ContextMenuDialogFragment extends DialogFragment {
    public static final String TAG = ContextMenuDialogFragment.class.getSimpleName();
    private OnMenuItemClickListener clickListener;
    private OnMenuItemLongClickListener longClickListener;

    public static ContextMenuDialogFragment newInstance(MenuParams params) {
        ContextMenuDialogFragment f = new ContextMenuDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("params", params);
        f.setArguments(args);
        f.setStyle(STYLE_NO_TITLE, 0);
        return f;
    }

    public void setItemClickListener(OnMenuItemClickListener listener) { clickListener = listener; }
    public void setItemLongClickListener(OnMenuItemLongClickListener listener) { longClickListener = listener; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MenuParams params = (MenuParams) getArguments().getSerializable("params");
        getDialog().setCanceledOnTouchOutside(params.closableOutside);
        Context ctx = getActivity();
        int size = params.actionBarSize;
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        // Rows show at once, with no enter or exit animation, unlike the library, which animates
        // the menu items in turn.
        for (int i = 0; i < params.menuObjects.size(); i++) {
            final int position = i;
            MenuObject item = params.menuObjects.get(i);
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(item.bgResource);
            ImageView icon = new ImageView(ctx);
            icon.setImageResource(item.resource);
            row.addView(icon, size, size);
            TextView title = new TextView(ctx);
            title.setText(item.title);
            title.setPadding(size / 4, 0, size / 2, 0);
            row.addView(title);
            row.setOnClickListener(v -> {
                clickListener.onMenuItemClick(v, position);
                dismiss();
            });
            row.setOnLongClickListener(v -> {
                longClickListener.onMenuItemLongClick(v, position);
                dismiss();
                return true;
            });
            list.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, size);
        }
        return list;
    }
}
