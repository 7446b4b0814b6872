// Stand-in for Yalantis Context-Menu.Android (com.yalantis.contextmenu.lib): one menu row (title, icon, background).
package com.yalantis.contextmenu.lib;

import java.io.Serializable;

public class MenuObject implements Serializable {
    final String title;
    int resource, bgResource;

    public MenuObject(String title) { this.title = title; }

    public void setResource(int drawable) { resource = drawable; }
    public void setBgResource(int res) { bgResource = res; }
}
