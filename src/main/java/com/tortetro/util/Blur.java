package com.tortetro.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.torbezo.lib.graphics.RenderScriptBlurrer;

/**
 * Blurs a bitmap into a new one through RenderScriptBlurrer.
 */
public class Blur {
	/**
	 * @param radius (0 < radius <= 25)
	 */
	public static Bitmap createBlurredBitmap(Context context, Bitmap bm, float radius) {
		RenderScriptBlurrer blurrer = new RenderScriptBlurrer();
		blurrer.onCreate(context);
		try {
			return blurrer.blur(context, bm, radius);
		} finally {
			// Freed even when blur throws, so each call creates its own blurrer and releases it.
			blurrer.onDestroy();
		}
	}
}
