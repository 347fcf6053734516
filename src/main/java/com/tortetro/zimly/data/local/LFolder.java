/*
 * Represents a device folder keyed by its absolute path, which also serves as its path. The
 * children list is package-visible so code in this package can fill it.
 */
package com.tortetro.zimly.data.local;

import com.tortetro.zimly.data.File;

import java.util.ArrayList;

public class LFolder implements LFile {
    private final String key;
    private final int type;
    ArrayList<File> children = new ArrayList<>();

    public LFolder(String absolutePath, int type) {
        this.key = absolutePath;
        this.type = type;
    }

    @Override
    public String getTitle() {
        // The title is the text after the last slash; "/sdcard/Music" gives "Music", and a key
        // with no slash is returned whole.
        int start = key.lastIndexOf("/") + 1;
        return start >= 0 ? key.substring(start) : key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getPath() {
        return key;
    }

    @Override
    public int getType() {
        return type;
    }
}
