/*
 * Common contract for browsable entries, each giving a key, a title and one of three type codes.
 */
package com.tortetro.zimly.data;

public interface File {
    String ROOT = "Zimly";

    int TYPE_DIRECTORY = 1;
    int TYPE_SONG = 2;
    int TYPE_VIDEO = 3;

    String getKey();

    int getType();

    String getTitle();
}
