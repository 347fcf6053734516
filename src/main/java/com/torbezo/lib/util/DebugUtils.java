/*
 * When debuggable, prints the throwable, then throws an Error wrapping it with the message;
 * otherwise silent.
 */
package com.torbezo.lib.util;

public class DebugUtils {
    public static final void debugAssert(String message, Throwable throwable) {
        if(DebugSetting.isDebuggable) {
            throwable.printStackTrace();
            throw new Error(message, throwable);
        }
    }
}
