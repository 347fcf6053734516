/*
 * Declares the one call through which a host hands out context-menu group ids.
 */
package com.torbezo.zimly.app;

public interface MultiContextGroupHolder {
	public int issueContextGroupId();
}
