/*
 * Thin wrappers over android.util.Log that forward the tag, message and optional throwable only
 * while DebugSetting.isDebuggable is true; otherwise every call does nothing. The flag is read on
 * each call, so changing it takes effect at once. Arguments are still evaluated by callers, so any
 * string concatenation in a message happens even when nothing is logged.
 */
package com.torbezo.lib.util;

import android.util.Log;

public class DebugLogger {
    public static final void v(String tag, String msg) {
        if(DebugSetting.isDebuggable) {
            Log.v(tag, msg);
        }
    }

    public static final void d(String tag, String msg) {
        if(DebugSetting.isDebuggable) {
            Log.d(tag, msg);
        }
    }

    public static final void d(String tag, String msg, Throwable e) {
        if(DebugSetting.isDebuggable) {
            Log.d(tag, msg, e);
        }
    }

    public static final void i(String tag, String msg) {
        if(DebugSetting.isDebuggable) {
            Log.i(tag, msg);
        }
    }

    public static final void w(String tag, String msg) {
        if(DebugSetting.isDebuggable) {
            Log.w(tag, msg);
        }
    }

    public static final void e(String tag, String msg) {
        if(DebugSetting.isDebuggable) {
            Log.e(tag, msg);
        }
    }

    public static final void e(String tag, String msg, Throwable e) {
        if(DebugSetting.isDebuggable) {
            Log.e(tag, msg, e);
        }
    }
}
