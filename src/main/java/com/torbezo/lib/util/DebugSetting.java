/*
 * Global switch the debug helpers read; volatile so writes from other threads are seen.
 */
package com.torbezo.lib.util;

public class DebugSetting {
    public static volatile boolean isDebuggable;
}
