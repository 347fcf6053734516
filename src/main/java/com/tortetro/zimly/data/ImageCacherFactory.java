package com.tortetro.zimly.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Holds the one ImageCacher of the app and decodes images subsampled to about a given size.
 */
public class ImageCacherFactory {
    private static final ImageCacher sImageCacher = new ImageCacher();

    public static ImageCacher getImageCacher() {
        return sImageCacher;
    }

    /**
     * The sample size is the longer side divided by size, truncated (0 or 1: full size).
     */
    public static Bitmap decodeBitmap(String path, int size) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, with no pixels allocated.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        // E.g. 1000x600 at size 300 gives 3, which BitmapFactory rounds down to a power of two, 2.
        // A size of 0 throws ArithmeticException.
        opt.inSampleSize = Math.max(opt.outHeight, opt.outWidth) / size;

        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        return BitmapFactory.decodeFile(path, opt);
    }

    /**
     * Same sizing as the file variant; null data throws NullPointerException.
     */
    public static Bitmap decodeBitmap(byte[] data, int size) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        opt.inSampleSize = Math.max(opt.outHeight, opt.outWidth) / size;

        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        // Gives null when the bytes are not an image that can be decoded.
        return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
    }
}
