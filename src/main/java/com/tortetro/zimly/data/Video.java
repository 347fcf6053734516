/*
 * Media that can be parceled and may carry caption bytes.
 */
package com.tortetro.zimly.data;

import android.os.Parcelable;

public interface Video extends Media, Parcelable {
    boolean hasCaption();

    byte[] getCaption();
}
