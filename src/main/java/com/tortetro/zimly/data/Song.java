/*
 * Adds artist, album and a fingerprint string to the media contract for audio tracks.
 */
package com.tortetro.zimly.data;

public interface Song extends Media {

    String getArtist();

    String getAlbum();

    String getFingerprint();
}
