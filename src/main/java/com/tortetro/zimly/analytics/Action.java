/*
 * Event action labels sent to analytics, grouped by the screen or feature that reports them.
 * toString returns the label, and Analytics.sendEvent passes that label as the event action.
 */
package com.tortetro.zimly.analytics;

public enum Action {
	/* ConnectionView */
	PIN("PIN"),
	/**
	 * Slashes in labels build a path from the flow and its outcome, such as PIN, then Connection,
	 * then Cancel.
	 */
	PIN_CONNECTION_CANCEL("PIN/Connection/Cancel"),
	PIN_INVALID_PIN("PIN/Invalid_PIN"),
	PIN_INVALID_PW("PIN/Invalid_PW"),
	PIN_INVALID_SERVER("PIN/Invalid_Server"),
	PIN_CONNECTION_OK("PIN/Connection_OK"),
	FACEBOOK("Facebook"),
	FACEBOOK_CONNECTION_CANCEL("FB/Connection/Cancel"),
	FACEBOOK_CONNECTION_OK("FB/Connection/OK"),
	GOOGLE("Google"),
	GOOGLE_CONNECTION_CANCEL("GG/Connection/Cancel"),
	GOOGLE_CONNECTION_OK("GG/Connection/OK"),
	TOUR("Tour"),
	TOUR_CONNECTION_CANCEL("Tour/Connection/Cancel"),
	TOUR_CONNECTION_OK("Tour/Connection/OK"),

	/* HomeActivity (TopTitleBar) */
	STATUS("Status"),
	HISTORY_SERVER("History/Server"),
	HISTORY_MORE_SERVER("HistoryMore//Server"),
	HISTORY_CONNECTION("History/Connection"),
	HISTORY_CONNECTION_CANCEL("History/Connection/Cancel"),
	HISTORY_CONNECTION_OK("History/Connection/Ok"),
	SEND_LINK("SendLink"),

	/* Counting */
	SONG_LIST_FIRST("SongListFirstShow"),
	PC_SONG_COUNT("PC/SongListCount"),
	PC_ARTIST_COUNT("PC/ArtistListCount"),
	PC_ALBUM_COUNT("PC/AlbumListCount"),
	PHONE_PLAYLIST_COUNT("Phone/PlayListCount"),
	PHONE_FAVORITE_COUNT("Phone/FavoriteListCount"),
	PHONE_HISTORY_COUNT("Phone/HistoryListCount"),

	/* Media: Category List */
	SONG("Song"),
	ARTIST("Artist"),
	ARTIST_ALBUM("Artist/Album"),
	ALBUM("Album"),
	ALBUM_DETAIL("Album/Detail"),
	FAVORITE("Favorite"),
	PLAYLIST("Playlist"),
	VIDEO("Video"),
	AUDIO("Audio"),
	FILE("File"),

	/* Media: Audio Playback Latency */
	AUDIO_PLAY_LATENCY("AudioPlayLatency"),
	AUDIO_WAIT_LATENCY("AudioPlayWaitLatency"),
	AUDIO_SOURCE("Audio_Source"),

	SHUFFLE("Shuffle"),
	REPEAT("Repeat"),
	DOWNLOAD("Download"),

	/* Media: Audio Playback */
	LYRIC_BUTTON("LyricButton"),
	PLAY("Play"),

	/* Media: Lyric Display */
	LYRIC_SCREEN("LyricScreen"),

	/* Media Play Latency */
	SD_VIDEO_PLAY_LATENCY("SDVideoPlayLatency"),
	HD_VIDEO_PLAY_LATENCY("HDVideoPlayLatency"),
	SD_VIDEO_WAIT_LATENCY("SDVideoPlayWaitLatency"),
	HD_VIDEO_WAIT_LATENCY("HDVideoPlayWaitLatency"),
	SD_VIDEO_SEEK_LATENCY("SDVideoSeekLatency"),
	HD_VIDEO_SEEK_LATENCY("HDVideoSeekLatency"),
	SD_VIDEO_SEEK_WAIT_LATENCY("SDVideoSeekWaitLatency"),
	HD_VIDEO_SEEK_WAIT_LATENCY("HDVideoSeekWaitLatency"),
	VIDEO_SOURCE("Video_Source"),

	/* Video Playback */
	MODE("Mode"),
	SCREEN("Screen"),
	SUBTITLE_SIZE("SubtitleSize"),
	SUBTITLE_SELECT("SubtitleSelect"),
	/**
	 * The label stays "3GWarn" even though the constant is named MOBILE_WARN, so reports use the
	 * label.
	 */
	MOBILE_WARN("3GWarn"),

	START_PAGE("StartPage"),

	SEND("Send"),
	VIDEO_TARGET("Video_Target"),

	AD_DISPLAY("AD_Display"),
	AD_REFRESH("AD_Refresh");

	/**
	 * This label is separate from the built-in name(), which still returns the constant's
	 * identifier, for example PIN_INVALID_PIN rather than "PIN/Invalid_PIN".
	 */
	private final String name;

	Action(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
