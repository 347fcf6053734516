package com.torbezo.zimly;

import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * the class for managing log.
 * log operation is determined by debuggable property at AndroidManifest.xml.
 */
public class ZimlyLog {

	/** f i e l d   debuggable. */
	private static int debuggable = 0;
	/** f i e l d   unknown. */
	private static final int UNKNOWN = 0;
	/** f i e l d   debuggable. */
	private static final int DEBUGGABLE = 1;
	/** f i e l d   not debuggable. */
	private static final int NOT_DEBUGGABLE = 2;

	/** get Debuggable (android:debuggable at AndroidManifest.xml).
	 * @return Debuggable.
	 */
	public static int getDebuggable() {
		// The manifest flag is read once and cached; UNKNOWN means not yet read. App.getInstance
		// must be ready before the first log call.
		if (debuggable == UNKNOWN) {
			final ApplicationInfo info = App.getInstance().getApplicationContext().getApplicationInfo();

			// Comparing against the flag itself tests that bit alone among the other
			// ApplicationInfo flags.
			if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE)
				debuggable = DEBUGGABLE;
			else
				debuggable = NOT_DEBUGGABLE;
		}

		return debuggable;
	}

	/** v.
	 * @param tag . tag
	 * @param msg . msg
	 */
	public final static void v(final String tag, final String msg) {
		// Every level is dropped unless the build is debuggable, so release builds write no log
		// output through this class.
		if (getDebuggable() == DEBUGGABLE)
			Log.v(tag, msg);
	}
	/** d.
	 * @param tag . tag
	 * @param msg . msg
	 */
	public final static void d(final String tag, final String msg) {
		if (getDebuggable() == DEBUGGABLE)
			Log.d(tag, msg);
	}
	/** d.
	 * @param tag . tag
	 * @param msg . msg
	 * @param tr . tr
	 */
	public final static void d(final String tag, final String msg, final Throwable tr) {
		if (getDebuggable() == DEBUGGABLE)
			Log.d(tag, msg, tr);
	}
	/** i.
	 * @param tag . tag
	 * @param msg . msg
	 */
	public final static void i(final String tag, final String msg) {
		if (getDebuggable() == DEBUGGABLE)
			Log.i(tag, msg);
	}
	/** w.
	 * @param tag . tag
	 * @param msg . msg
	 */
	public final static void w(final String tag, final String msg) {
		if (getDebuggable() == DEBUGGABLE)
			Log.w(tag, msg);
	}
	/** e.
	 * @param tag . tag
	 * @param msg . msg
	 */
	public final static void e(final String tag, final String msg) {
		if (getDebuggable() == DEBUGGABLE)
			Log.e(tag, msg);
	}

	/** e.
	 * @param tag . tag
	 * @param msg . msg
	 * @param tr . tr
	 */
	public final static void e(final String tag, final String msg, final Throwable tr) {
		if (getDebuggable() == DEBUGGABLE)
			Log.e(tag, msg, tr);
	}
}
