package com.tortetro.zimly.data.local;

import android.os.Environment;

import com.tortetro.zimly.data.Song;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A song in the device media store; its key is KEY_PREFIX followed by the media store id.
 */
public class LSong implements Song, LFile {

    public static final String KEY_PREFIX = "local.song:";

    private String key;
    private String title;
    private String album;
    private String artist;
    private String playUri;
    private int duration;

    LSong(long id, String title, String album, String artist, String playUri, int duration) {
        key = KEY_PREFIX + id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.playUri = playUri;
        this.duration = duration;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getType() {
        return TYPE_SONG;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public String getFingerprint() {
        // Any read or digest failure returns null instead of throwing.
        String key = null;
        try {
            key = findOutFingerPrint(playUri);
        } catch (NoSuchAlgorithmException | IOException e) {
        }
        return key;
    }

    @Override
    public String getPlayUri() {
        return playUri;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public boolean isOnDevice() {
        return true;
    }

    /**
     * Hashes 160 KiB of audio taken after any ID3v2 tag, so a song gets the same fingerprint when
     * only its tag changes.
     */
    public String findOutFingerPrint(String path) throws IOException, NoSuchAlgorithmException {
        RandomAccessFile raf;
        byte[] checkId3v2 = new byte[3];
        byte[] id3v2 = new byte[4];
        byte[] return_md5 = new byte[163840];
        int offset;

        MessageDigest creator;
        raf = new RandomAccessFile(path, "r");
        try {
            raf.readFully(checkId3v2);
            //id3v2 exist signature "ID3"(0x494433)
            if (checkId3v2[0] == 0x49 && checkId3v2[1] == 0x44 && checkId3v2[2] == 0x33) {
                // Skips the version and flags bytes to reach the 4-byte size field.
                raf.skipBytes(3);
                raf.readFully(id3v2);
                // The tag size is stored as four 7-bit bytes; for example, 00 00 02 01 gives 257,
                // and the audio starts at 257 + 10 because of the 10-byte header.
                offset = id3v2[0] << 0x15 | id3v2[1] << 0x0E
                        | id3v2[2] << 0x07 | id3v2[3];
                raf.seek(offset + 10);
            } else
                raf.seek(0L);
            // A file shorter than the offset plus 163840 bytes throws EOFException.
            raf.readFully(return_md5);
        } finally {
            raf.close();
        }
        creator = MessageDigest.getInstance("MD5");
        creator.reset();
        creator.update(return_md5);
        byte[] result = creator.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte aResult : result) {
            String a = Integer.toHexString(0xFF & aResult);
            // Pads each byte to two hex digits, so the result is always 32 characters long.
            while (a.length() < 2)
                a = "0" + a;
            hexString.append(a);
        }
        return hexString.toString();
    }

    @Override
    public String getPath() {
        String path = null;
        try {
            // Turns the external storage root into PREFIX; for example, root + "/Music/a.mp3"
            // becomes "Storage/Music/a.mp3".
            path = PREFIX + playUri.replace(Environment.getExternalStorageDirectory().toString(), "");
        } catch (NullPointerException ignored) {
        }
        return path;
    }
}
