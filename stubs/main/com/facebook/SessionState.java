// Stand-in for com.facebook.SessionState of the Facebook SDK 3 (not served by any registry here).
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
