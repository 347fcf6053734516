/*
 * Screen names for page views, where toString returns the label that Analytics.sendPageView sets
 * on the tracker. Nested screens use slash-separated paths under their parent view, so reports can
 * group them.
 */
package com.tortetro.zimly.analytics;

public enum Screen {
	/**
	 * App.onCreate sends this screen once at process start, before any real view is shown.
	 */
	APPLICATION("ApplicationView"),
	LAUNCH("LaunchView"),
	CONNECTION("ConnectionView"),
	CONNECTION_HISTORY_MORE("ConnectionView/HistoryMoreView"),
	CONNECTION_PIN_LOGIN("ConnectionView/PINLoginView"),
	CONNECTION_FB_LOGIN("ConnectionView/FBLoginView"),
	CONNECTION_GG_LOGIN("ConnectionView/GGLoginView"),
	CONNECTION_TOUR_LOGIN("ConnectionView/TourLoginView"),
	CONNECTION_SEND_LINK("ConnectionView/SendLinkView"),
	CONNECTION_HELP("ConnectionView/HelpView"),
	MEDIA_SONG("MediaView/SongListView"),
	MEDIA_ALBUM("MediaView/AlbumListView"),
	/**
	 * The album detail screen reports under the album list, one level deeper than MEDIA_ALBUM.
	 */
	MEDIA_ALBUM_DETAIL("MediaView/AlbumListView/DetailView"),
	MEDIA_ARTIST("MediaView/ArtistListView"),
	MEDIA_ARTIST_ALBUM("MediaView/ArtistListView/AlbumListView"),
	MEDIA_FAVORITE("MediaView/FavoriteListView"),
	MEDIA_PLAYLIST("MediaView/PlayListView"),
	MEDIA_PLAYLIST_DETAIL("MediaView/PlayListView/DetailListView"),
	VIDEO("VideoListView"),
	FOLDER("FolderListView"),
	AUDIO_PLAYBACK("AudioPlaybackView"),
	VIDEO_PLAYBACK("VideoPlaybackView"),
	LOCK_SCREEN("LockScreenView"),
	DOWNLOAD("DownloadView"),
	PREFERENCE("PreferenceView"),
	FEEDBACK("FeedbackView"),
	INVITE("InviteView"),
	FB_POST("PostOnFBView"),
	RATE("RateView"),
	DMCA("DMCAView"),
	TUTORIAL("TutorialView");

	private final String name;

	Screen(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
