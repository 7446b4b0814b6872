// Stand-in for Yalantis Context-Menu.Android (com.yalantis.contextmenu.lib): the menu's rows and row size.
package com.yalantis.contextmenu.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuParams implements Serializable {
    int actionBarSize;
    ArrayList<MenuObject> menuObjects = new ArrayList<>();
    boolean closableOutside;

    public void setActionBarSize(int size) { actionBarSize = size; }
    public void setMenuObjects(List<MenuObject> objects) { menuObjects = new ArrayList<>(objects); }
    public void setClosableOutside(boolean closable) { closableOutside = closable; }
    public void setAnimationDuration(int ms) {} // no animation here
}
