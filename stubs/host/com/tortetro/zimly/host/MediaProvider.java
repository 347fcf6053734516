// Stand-in (host side) for the device's media provider (MediaStore, authority "media"): an SQLite
// database filled from the folder of audio and video files that the setting zimly.media names (a system
// property), with title, artist, album, genre, track, album art, duration and path as the files' tags and
// names give them, and the playlists of its .m3u files, as the device's media scanner would. It answers the
// MediaStore queries the app makes: audio and video media (query, update of the video bookmark), audio
// albums (album_art), genres and their members, and playlists and their members (made, renamed, filled and
// deleted as the user does), and the folder's pictures (PNG and JPEG, as a gallery picks them: their rows and files).
package com.tortetro.zimly.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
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
	private static final int GENRES = 6, GENRE_MEMBERS = 7, PLAYLISTS = 8, PLAYLIST_MEMBERS = 9;
	private static final int IMAGES = 10, IMAGES_ID = 11;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Only the external volume is matched here, so an internal-volume URI matches nothing and
		// table() throws, while the platform's media provider also serves the internal volume.
		MATCHER.addURI("media", "external/audio/media", AUDIO);
		MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
		MATCHER.addURI("media", "external/video/media", VIDEO);
		MATCHER.addURI("media", "external/video/media/#", VIDEO_ID);
		MATCHER.addURI("media", "external/audio/albums", ALBUMS);
		MATCHER.addURI("media", "external/audio/genres", GENRES);
		MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
		MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
		MATCHER.addURI("media", "external/images/media", IMAGES);
		MATCHER.addURI("media", "external/images/media/#", IMAGES_ID);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
				+ " artist TEXT, album TEXT, album_id INTEGER, album_art TEXT, duration INTEGER, mime_type TEXT,"
				+ " is_music INTEGER, is_notification INTEGER, is_ringtone INTEGER, is_alarm INTEGER,"
				+ " track INTEGER, genre_id INTEGER, title_key TEXT, artist_key TEXT, album_key TEXT, date_modified INTEGER)");
		mDb.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
		mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
		mDb.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, playlist_id INTEGER,"
				+ " play_order INTEGER)");
		mDb.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, audio_id, playlist_id, play_order, title,"
				+ " title_key, artist, duration, mime_type, is_music FROM playlist_map m JOIN audio a ON a._id = audio_id");
		mDb.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
				+ " duration INTEGER, mime_type TEXT, bookmark INTEGER, category TEXT, date_modified INTEGER)");
		mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT)");
		mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, MAX(album_art) AS album_art,"
				+ " COUNT(*) AS numsongs, album_key FROM audio GROUP BY album_id");
		String folder = System.getProperty(SETTING);
		if (folder != null) {
			try {
				scan(Paths.get(folder));
			} catch (IOException e) {
				throw new IllegalStateException("cannot read the media folder " + folder, e);
			}
			// The media scanner, asked by a MEDIA_MOUNTED broadcast: drops what is gone, reads what is new or changed, and says
			// when it is done (MEDIA_SCANNER_FINISHED).
			android.content.IntentFilter mounted = new android.content.IntentFilter(android.content.Intent.ACTION_MEDIA_MOUNTED);
			mounted.addDataScheme("file");
			getContext().registerReceiver(new android.content.BroadcastReceiver() {
				@Override
				public void onReceive(android.content.Context context, android.content.Intent intent) {
					for (String table : new String[] {"audio", "video", "playlists"}) {
						try (Cursor c = mDb.rawQuery("SELECT _data FROM " + table + " WHERE _data IS NOT NULL", null)) {
							while (c.moveToNext()) {
								if (!new File(c.getString(0)).exists()) {
									mDb.delete(table, "_data = ?", new String[] {c.getString(0)});
								}
							}
						}
					}
					try {
						scan(Paths.get(folder));
					} catch (IOException e) {
						throw new IllegalStateException("cannot read the media folder " + folder, e);
					}
					context.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_FINISHED, intent.getData()));
				}
			}, mounted);
		}
		return true;
	}

	private void scan(Path folder) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		List<Path> playlists = new ArrayList<>();
		for (Path file : files) {
			String name = file.getFileName().toString();
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name;
			String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
			if (extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg")) {
				ContentValues picture = new ContentValues();
				picture.put("_data", file.toAbsolutePath().toString());
				picture.put("_display_name", name);
				picture.put("mime_type", extension.equals("png") ? "image/png" : "image/jpeg");
				mDb.insert("images", null, picture);
				continue;
			}
			String mime = mimeType(extension);
			if (mime == null) {
				continue;
			}
			String path = file.toAbsolutePath().toString();
			String table = mime.equals("audio/x-mpegurl") ? "playlists" : mime.startsWith("audio/") ? "audio" : "video";
			String modified = String.valueOf(file.toFile().lastModified());
			if (table.equals("playlists") ? DatabaseUtils.queryNumEntries(mDb, table, "_data = ?", new String[] {path}) > 0
					: DatabaseUtils.queryNumEntries(mDb, table, "_data = ? AND date_modified = ?", new String[] {path, modified}) > 0) {
				continue; // scanned before (a song or video: unchanged since)
			}
			if (table.equals("playlists")) { // a playlist, read once its songs are in
				playlists.add(file);
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("_data", path);
			values.put("_display_name", name);
			values.put("mime_type", mime);
			values.put("date_modified", modified);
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
				values.put("track", tags.track);
				values.put("title_key", values.getAsString("title").toLowerCase(Locale.ROOT));
				values.put("artist_key", artist.toLowerCase(Locale.ROOT));
				values.put("album_key", album.toLowerCase(Locale.ROOT));
				if (tags.genre != null) {
					mDb.execSQL("INSERT OR IGNORE INTO genres (name) VALUES (?)", new Object[] {tags.genre});
					values.put("genre_id", DatabaseUtils.longForQuery(mDb, "SELECT _id FROM genres WHERE name = ?",
							new String[] {tags.genre}));
				}
			} else {
				duration = mime.equals("video/mp4") || mime.equals("video/3gpp") ? MediaTags.mp4Duration(file) : 0;
				values.put("title", base);
				values.put("duration", duration);
			}
			if (mDb.update(table, values, "_data = ?", new String[] {path}) == 0) { // a file changed since is read again in place
				mDb.insert(table, null, values);
			}
			// The device's media player accepts the file and reports its duration.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
		}
		for (Path m3u : playlists) {
			String name = m3u.getFileName().toString();
			ContentValues playlist = new ContentValues();
			playlist.put("name", name.substring(0, name.lastIndexOf('.')));
			playlist.put("_data", m3u.toAbsolutePath().toString());
			long id = mDb.insert("playlists", null, playlist);
			int order = 0;
			for (String line : Files.readAllLines(m3u)) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String member = m3u.resolveSibling(line.trim()).normalize().toAbsolutePath().toString();
				mDb.execSQL("INSERT INTO playlist_map (audio_id, playlist_id, play_order)"
						+ " SELECT _id, ?, ? FROM audio WHERE _data = ?", new Object[] {id, order++, member});
			}
		}
	}

	static String mimeType(String extension) {
		switch (extension) {
			case "mp3": return "audio/mpeg";
			case "m3u": return "audio/x-mpegurl";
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
		try (Cursor c = mDb.rawQuery("SELECT IFNULL(MAX(album_id), 0) + 1 FROM audio", null)) {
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
		if (match == AUDIO_ID || match == VIDEO_ID || match == IMAGES_ID) {
			selection = where(selection);
			selectionArgs = withId(selectionArgs, uri);
		} else if (match == GENRE_MEMBERS || match == PLAYLIST_MEMBERS) {
			selection = members(match, selection);
			selectionArgs = withOwner(selectionArgs, uri);
		}
		// The cursor gets no notification URI, and none of insert, update or delete here calls
		// notifyChange, unlike the platform's provider, so a ContentObserver or loader on these
		// URIs is not told when rows change.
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
			case GENRES: return "genres";
			case GENRE_MEMBERS: return "audio";
			case PLAYLISTS: return "playlists";
			case PLAYLIST_MEMBERS: return "playlist_members";
			case IMAGES: case IMAGES_ID: return "images";
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String where(String selection) {
		return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
	}

	/** Rows of the genre or playlist that the URI names. */
	private static String members(int match, String selection) {
		String owner = match == GENRE_MEMBERS ? "genre_id = ?" : "playlist_id = ?";
		return selection == null ? owner : "(" + selection + ") AND " + owner;
	}

	private static String[] withOwner(String[] selectionArgs, Uri uri) {
		List<String> args = new ArrayList<>();
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		args.add(uri.getPathSegments().get(3));
		return args.toArray(new String[0]);
	}

	private static String[] withId(String[] selectionArgs, Uri uri) {
		List<String> args = new ArrayList<>();
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		args.add(uri.getLastPathSegment());
		return args.toArray(new String[0]);
	}

	/** A picture's file, read as a gallery hands it over. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
			// Only one picture's row opens a file here: an audio or video item URI ends in
			// FileNotFoundException, while the platform's provider opens those media files too.
			if (MATCHER.match(uri) == IMAGES_ID && c.moveToFirst()) {
				return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI in this stub, unlike the platform's provider, which names a
		// MIME type for its media URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
			case PLAYLISTS:
				return ContentUris.withAppendedId(uri, mDb.insert("playlists", null, values));
			case PLAYLIST_MEMBERS:
				values = new ContentValues(values);
				values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
				return ContentUris.withAppendedId(uri, mDb.insert("playlist_map", null, values));
			default:
				// Inserting audio, video or image rows is refused here, while the platform's
				// provider accepts such inserts.
				throw new UnsupportedOperationException("the media folder is read as it is");
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (MATCHER.match(uri)) {
			case PLAYLISTS:
				String ids = "SELECT _id FROM playlists" + (selection == null ? "" : " WHERE " + selection);
				mDb.delete("playlist_map", "playlist_id IN (" + ids + ")", selectionArgs);
				return mDb.delete("playlists", selection, selectionArgs);
			case PLAYLIST_MEMBERS:
				return mDb.delete("playlist_map", members(PLAYLIST_MEMBERS, selection), withOwner(selectionArgs, uri));
			default:
				// Deleting audio, video or image rows is refused here, while the platform's
				// provider deletes such rows.
				throw new UnsupportedOperationException("the media folder is read as it is");
		}
	}
}
