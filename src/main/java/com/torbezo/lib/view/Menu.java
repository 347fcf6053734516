/*
 * Mutable holder pairing a menu type, initially android.view.Menu.NONE, with an empty list of
 * entries.
 */
package com.torbezo.lib.view;

import java.util.ArrayList;

public class Menu {
    public int menuType;
    public ArrayList<MenuItem> items;

    public Menu() {
        menuType = android.view.Menu.NONE;
        items = new ArrayList<com.torbezo.lib.view.MenuItem>();
    }
}
