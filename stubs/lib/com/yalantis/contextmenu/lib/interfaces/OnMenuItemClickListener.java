// Stand-in for Yalantis Context-Menu.Android (com.yalantis.contextmenu.lib): item click callback.
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemClickListener {
    void onMenuItemClick(View clickedView, int position);
}
