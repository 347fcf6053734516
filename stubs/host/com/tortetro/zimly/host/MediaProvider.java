// Stand-in (host side) for the device's media provider (MediaStore, authority "media"): an SQLite
// database filled from the folder of audio and video files that the setting zimly.media names (a system
// property), with title, artist, album, album art, duration and path as the files' tags and names give
// them, as the device's media scanner would. It answers the MediaStore queries the app makes: audio and
// video media (query, update of the video bookmark) and audio albums (album_art).
package com.tortetro.zimly.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaProvider extends ContentProvider {
	public static final String SETTING = "zimly.media";
	/** MediaStore's value for a missing artist or album. */
	private static final String UNKNOWN = "<unknown>";

	private static final int AUDIO = 1, AUDIO_ID = 2, VIDEO = 3, VIDEO_ID = 4, ALBUMS = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "external/audio/media", AUDIO);
		MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
		MATCHER.addURI("media", "external/video/media", VIDEO);
		MATCHER.addURI("media", "external/video/media/#", VIDEO_ID);
		MATCHER.addURI("media", "external/audio/albums", ALBUMS);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
				+ " artist TEXT, album TEXT, album_id INTEGER, album_art TEXT, duration INTEGER, mime_type TEXT,"
				+ " is_music INTEGER, is_notification INTEGER, is_ringtone INTEGER, is_alarm INTEGER)");
		mDb.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
				+ " duration INTEGER, mime_type TEXT, bookmark INTEGER)");
		mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, MAX(album_art) AS album_art,"
				+ " COUNT(*) AS numsongs FROM audio GROUP BY album_id");
		String folder = System.getProperty(SETTING);
		if (folder != null) {
			try {
				scan(Paths.get(folder));
			} catch (IOException e) {
				throw new IllegalStateException("cannot read the media folder " + folder, e);
			}
		}
		return true;
	}

	private void scan(Path folder) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		for (Path file : files) {
			String name = file.getFileName().toString();
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name;
			String mime = mimeType(name.substring(dot + 1).toLowerCase(Locale.ROOT));
			if (mime == null) {
				continue;
			}
			String path = file.toAbsolutePath().toString();
			ContentValues values = new ContentValues();
			values.put("_data", path);
			values.put("_display_name", name);
			values.put("mime_type", mime);
			long duration;
			if (mime.startsWith("audio/")) {
				MediaTags tags = "audio/mpeg".equals(mime) ? MediaTags.readMp3(file) : new MediaTags();
				String album = tags.album != null ? tags.album : file.getParent().getFileName().toString();
				String artist = tags.artist != null ? tags.artist : UNKNOWN;
				duration = tags.duration;
				values.put("title", tags.title != null ? tags.title : base);
				values.put("artist", artist);
				values.put("album", album);
				values.put("album_id", albumId(album, artist));
				values.put("album_art", tags.art != null ? saveArt(tags.art, values.getAsLong("album_id")) : null);
				values.put("duration", duration);
				// The scanner's rule: sounds under Notifications, Ringtones or Alarms are not music.
				String dirs = file.getParent().toString().toLowerCase(Locale.ROOT) + "/";
				values.put("is_notification", dirs.contains("/notifications/") ? 1 : 0);
				values.put("is_ringtone", dirs.contains("/ringtones/") ? 1 : 0);
				values.put("is_alarm", dirs.contains("/alarms/") ? 1 : 0);
				values.put("is_music", values.getAsInteger("is_notification") + values.getAsInteger("is_ringtone")
						+ values.getAsInteger("is_alarm") == 0 ? 1 : 0);
				mDb.insert("audio", null, values);
			} else {
				duration = mime.equals("video/mp4") || mime.equals("video/3gpp") ? MediaTags.mp4Duration(file) : 0;
				values.put("title", base);
				values.put("duration", duration);
				mDb.insert("video", null, values);
			}
			// The device's media player accepts the file and reports its duration.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
		}
	}

	static String mimeType(String extension) {
		switch (extension) {
			case "mp3": return "audio/mpeg";
			case "m4a": return "audio/mp4";
			case "ogg": return "audio/ogg";
			case "wav": return "audio/x-wav";
			case "flac": return "audio/flac";
			case "mp4": case "m4v": return "video/mp4";
			case "3gp": return "video/3gpp";
			case "webm": return "video/webm";
			case "mkv": return "video/x-matroska";
			case "avi": return "video/avi";
			default: return null;
		}
	}

	/** One id per album and artist, as the scanner gives. */
	private long albumId(String album, String artist) {
		try (Cursor c = mDb.rawQuery("SELECT album_id FROM audio WHERE album = ? AND artist = ?",
				new String[] {album, artist})) {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		}
		try (Cursor c = mDb.rawQuery("SELECT COUNT(DISTINCT album_id) + 1 FROM audio", null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	/** Writes an album's picture where the scanner keeps album art, and gives its path. */
	private String saveArt(byte[] art, long albumId) throws IOException {
		File dir = new File(getContext().getCacheDir(), "albumthumbs");
		dir.mkdirs();
		File file = new File(dir, String.valueOf(albumId));
		Files.write(file.toPath(), art);
		return file.getPath();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		if (match == AUDIO_ID || match == VIDEO_ID) {
			selection = where(selection);
			selectionArgs = withId(selectionArgs, uri);
		}
		return mDb.query(table(match, uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		if (match == AUDIO_ID || match == VIDEO_ID) {
			selection = where(selection);
			selectionArgs = withId(selectionArgs, uri);
		}
		return mDb.update(table(match, uri), values, selection, selectionArgs);
	}

	private static String table(int match, Uri uri) {
		switch (match) {
			case AUDIO: case AUDIO_ID: return "audio";
			case VIDEO: case VIDEO_ID: return "video";
			case ALBUMS: return "albums";
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String where(String selection) {
		return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
	}

	private static String[] withId(String[] selectionArgs, Uri uri) {
		List<String> args = new ArrayList<>();
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		args.add(uri.getLastPathSegment());
		return args.toArray(new String[0]);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the media folder is read as it is");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media folder is read as it is");
	}
}
