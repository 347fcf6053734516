// Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur of the renderscript support library (not served
// by any registry here). A plain renderer stand-in: it copies its input to its output, unblurred.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
	private Allocation mInput;

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		return new ScriptIntrinsicBlur();
	}

	/**
	 * Ignored here; the library rejects radii outside (0, 25].
	 */
	public void setRadius(float radius) {
	}

	public void setInput(Allocation ain) {
		mInput = ain;
	}

	public void forEach(Allocation aout) {
		mInput.copyTo(aout.mBitmap);
	}

	public void destroy() {
	}
}
