/*
 * Mutable holder for one entry's icon resource, display name and id.
 */
package com.torbezo.lib.view;

public class MenuItem {
    public int iconResource;
    public String name;
    public int id;

    public MenuItem(int iconR, String n, int resourceID) {
        iconResource = iconR;
        name = n;
        id = resourceID;
    }
}
