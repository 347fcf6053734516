/*
 * Blurs bitmaps with RenderScript's intrinsic blur. onCreate must run before blur, since both
 * share one RenderScript context and script, and onDestroy releases them.
 */
package com.torbezo.lib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public final class RenderScriptBlurrer {
	private RenderScript mRenderScript;
	private ScriptIntrinsicBlur mScriptIntrinsicBlur;

	public void onCreate(Context ctx) {
		// The null check makes repeated onCreate calls reuse the existing context.
		if (mRenderScript == null) {
			mRenderScript = RenderScript.create(ctx);
			// U8_4 is four 8-bit channels per pixel, matching bitmaps such as ARGB_8888.
			mScriptIntrinsicBlur = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
		}
	}
	
	public void onDestroy() {
		if (mRenderScript != null) {
			mRenderScript.destroy();
		}
		if (mScriptIntrinsicBlur != null) {
			mScriptIntrinsicBlur.destroy();
		}
	}
	
	/**
	 * blur 처리를 한다.
	 * @param radius (0 < radius <= 25)
	 */
	public final Bitmap blur(Context context, Bitmap bm, float radius) {
		Bitmap outputBitmap;
		
		if (bm == null) {
			outputBitmap = null;
		} else {
			// The output matches the input's size and config so both allocations have the same
			// shape.
			outputBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
			
			Allocation tmpIn = Allocation.createFromBitmap(mRenderScript, bm);
			Allocation tmpOut = Allocation.createFromBitmap(mRenderScript, outputBitmap);
			// ScriptIntrinsicBlur rejects a radius outside 0 < r <= 25 with an exception.
			mScriptIntrinsicBlur.setRadius(radius);

			mScriptIntrinsicBlur.setInput(tmpIn);
			mScriptIntrinsicBlur.forEach(tmpOut);

			// Copies the blurred pixels from the allocation back into the returned bitmap.
			tmpOut.copyTo(outputBitmap);
			tmpIn.destroy();
			tmpOut.destroy();
		}
		
		return outputBitmap;
		
		
	}
	
}
