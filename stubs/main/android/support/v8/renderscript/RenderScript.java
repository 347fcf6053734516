// Stand-in for android.support.v8.renderscript.RenderScript of the renderscript support library (not served by any
// registry here). A plain renderer stand-in: its scripts copy their input to their output.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
	public static RenderScript create(Context ctx) {
		return new RenderScript();
	}

	public void destroy() {
	}
}
