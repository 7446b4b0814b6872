// Stand-in for Yalantis Context-Menu.Android (com.yalantis.contextmenu.lib): item long-click callback.
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemLongClickListener {
    void onMenuItemLongClick(View clickedView, int position);
}
