// Stand-in for android.support.v8.renderscript.Allocation of the renderscript support library (not served by any
// registry here): an allocation is the bitmap it was made from.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
	final Bitmap mBitmap;

	private Allocation(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/**
	 * Wraps b itself; the library copies it.
	 */
	public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
		return new Allocation(b);
	}

	public void copyTo(Bitmap b) {
		int width = b.getWidth();
		int height = b.getHeight();
		int[] pixels = new int[width * height];
		mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		b.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	public void destroy() {
	}
}
