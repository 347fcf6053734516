/*
 * Event category labels, where toString returns the label passed to Analytics.sendEvent.
 */
package com.tortetro.zimly.analytics;

public enum Category {
	LOGIN("Login"),
	MEDIA("Media"),
	FOLDER("Folder"),
	DOWNLOAD("Download"),
	AUDIO_PLAYBACK("AudioPlayback"),
	VIDEO_PLAYBACK("VideoPlayback"),
	PREFERENCE("Preference"),
	FEEDBACK("Feedback"),
	INVITE("Invite"),
	ETC("ETC"),
	CONTROL_CENTER ("ControlCenter"),
	LOCK_SCREEN("LockScreen"),
	AD("AD"),
	DATA_TRANSFER("DataTransfer");

	/**
	 * The label often differs from the constant name, for example AUDIO_PLAYBACK is sent as
	 * "AudioPlayback".
	 */
	private final String name;

	Category(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
