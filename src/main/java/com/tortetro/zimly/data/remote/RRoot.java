/*
 * The top-level remote folder, typed 1 like RFile folders and keyed by the bare "PC" prefix.
 */
package com.tortetro.zimly.data.remote;

import com.tortetro.zimly.data.File;

public class RRoot implements File {
    
    @Override
    public String getTitle() {
        return "PC";
    }

    @Override
    public String getKey() {
        return "PC";
    }

    @Override
    public int getType() {
        return 1;
    }

}
