/*
 * Device-stored entries, adding a path to the file contract.
 */
package com.tortetro.zimly.data.local;

import com.tortetro.zimly.data.File;

public interface LFile extends File {
    String PREFIX = "Storage";

    String getPath();
}
