// Stand-in for android.support.v8.renderscript.Element of the renderscript support library (not served by any
// registry here).
package android.support.v8.renderscript;

public class Element {
	public static Element U8_4(RenderScript rs) {
		return new Element();
	}
}
