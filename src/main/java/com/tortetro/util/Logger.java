package com.tortetro.util;

import com.torbezo.lib.util.DebugLogger;
import com.torbezo.lib.util.DebugSetting;

/**
 * The debug log: forwards to DebugLogger, which writes only while it is enabled.
 */
public class Logger {
	public static void setEnabled(boolean enabled) {
		// The flag is static, so this switches debug output for every user of DebugSetting in the
		// process.
		DebugSetting.isDebuggable = enabled;
	}

	public static void d(String tag, String msg) {
		DebugLogger.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable e) {
		DebugLogger.d(tag, msg, e);
	}
}
