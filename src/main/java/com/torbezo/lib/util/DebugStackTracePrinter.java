/*
 * Prints a throwable's stack trace only while DebugSetting.isDebuggable is true.
 */
package com.torbezo.lib.util;

public class DebugStackTracePrinter {
    public static final void printStackTrace(Throwable t) {
        if(DebugSetting.isDebuggable) {
            t.printStackTrace();
        }
    }
}
