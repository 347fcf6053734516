/*
 * Builds in-memory indexes of the device's songs, albums, genres, playlists and videos from
 * MediaStore queries, joined with rows of an extra database reached through AdditionalDBManager
 * that holds per-item hidden flags. makeList drives the loaders in a fixed order (songs, albums,
 * genres, playlists, videos), then indexMediaFiles derives artists, folders, the directory tree
 * and album membership from the song and video maps. SyncManager applies the extra-database
 * inserts and deletes queued during the song join on a background thread. Mutating methods change
 * files or the provider first, then the maps, and then broadcast ACTION_LIST_MANAGER_EVENT. The
 * inner entry classes sort by looking names up through getSong and getVideo, so every id they hold
 * must still be in those maps.
 */
package com.torbezo.zimly;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.torbezo.swplayer.NomadSWPlayer;
import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.audio.id3tag.ID3TagException;
import com.torbezo.zimly.audio.id3tag.Mp3File;
import com.torbezo.zimly.content.PlayListManager;
import com.torbezo.zimly.files.SongFile;
import com.torbezo.zimly.files.VideoFile;
import com.torbezo.zimly.files.ZimlyDirectory;
import com.torbezo.zimly.id3tag.ExtractImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListManager {
	/**
	 * Action of every broadcast sent by fireEvent; receivers filter on it and read
	 * EXTRA_EVENT_TYPE and EXTRA_EVENT_OPTION.
	 */
	public static final String ACTION_LIST_MANAGER_EVENT = "com.torbezo.zimly.action.LIST_MANAGER_EVENT";

	/**
	 * Event codes sent under EXTRA_EVENT_TYPE. The options carry ids, for example {playlistId,
	 * songId} for a single added song, only {playlistId} when a whole album is added, and every
	 * song id of the album for DELETE_ALBUM_EVENT.
	 */
	public static final int CREATE_PLAYLIST_EVENT = 0;
	public static final int DELETE_PLAYLIST_EVENT = 1;
	public static final int RENAME_PLAYLIST_EVENT = 2;
	public static final int ADD_SONG_TO_PLAYLIST_EVENT = 3;
	public static final int REMOVE_SONG_FROM_PLAYLIST_EVENT = 4;
	public static final int DELETE_SONG_EVENT = 5;
	public static final int DELETE_ALBUM_EVENT = 6;

	public static final String EXTRA_EVENT_TYPE = "com.torbezo.zimly.extra.EVENT_TYPE";
	public static final String EXTRA_EVENT_OPTION = "com.torbezo.zimly.extra.EVENT_OPTION";
	
	protected static final String TAG = "ListManager";
	private static final String TAG2 = "delete";
	/**
	 * Projections for loadMembers, which reads column 0 of either one as the song id to add to the
	 * genre or playlist.
	 */
	private static final String[] GENRE_SELECTION = new String[] {
		MediaStore.Audio.Genres.Members._ID
	};
	private static final String[] PLAYLIST_SELECTION = new String[] {
		MediaStore.Audio.Playlists.Members.AUDIO_ID
	};
	
	/**
	 * Holds the application context; getInstance compares the caller's application context with it
	 * to decide whether a new instance is needed.
	 */
	private static Context mContext;
	private static ListManager self = null;
	
	/**
	 * Set true only at the end of a complete makeList; after that, makeList returns at once unless
	 * isForced is true.
	 */
	private volatile boolean mIsInitialized = false;
	
	/**
	 * Root of the virtual directory tree that indexMediaFiles clears and refills from song and
	 * video paths; null if construction threw.
	 */
	private ZimlyDirectory mExternalStorageRoot;
	
	/**
	 * Collects the extra-database inserts and deletes found by loadSongs; makeList starts it after
	 * indexing.
	 */
	private SyncManager syncManager = new SyncManager();
	public Memberable nowPlayingList;
	private PrefsManager prefsManager;
	private ContentResolver mResolver;
	/**
	 * The same Song objects, keyed by MediaStore _ID here and by file path in songMapForData;
	 * loadSongs fills both together.
	 */
	public HashMap<Long, Song> songMap = new HashMap<Long, Song>();
	public HashMap<String, Song> songMapForData = new HashMap<String, Song>();
	public HashMap<String, Artist> artistMap = new HashMap<String, Artist>();
	private Map<Long, Album> albumMap = new HashMap<Long, Album>();
	/**
	 * genreMap maps genre id to its member list and genreMapForId maps name to id; loadGenres
	 * stores only genres that have at least one matching song.
	 */
	public HashMap<Long, Memberable> genreMap = new HashMap<Long, Memberable>();
	public HashMap<String, Long> genreMapForId = new HashMap<String, Long>();
	public HashMap<Long, Memberable> playlistMap = new HashMap<Long, Memberable>();
	public HashMap<String, Long> playlistMapForId = new HashMap<String, Long>();
	/**
	 * Keyed by a song's directory path without the trailing slash; rebuilt on every
	 * indexMediaFiles call.
	 */
	public HashMap<String, Folder> folderMap = new HashMap<String, Folder>();
	public HashMap<Long, Video> videoMap = new HashMap<Long, Video>();
	public HashMap<String, Folder> videofolderMap = new HashMap<String, Folder>();
	public HashMap<String, Video> videoMapForData = new HashMap<String, Video>();
	/**
	 * Extra videos whose hidden flag is 0 while hidden files are not shown; scanExtraVideos skips
	 * their paths so they are not probed again.
	 */
	public HashMap<String, Video> hiddenExtraVideoMap;
	/**
	 * Reads the static mContext, so getInstance must assign mContext before calling it.
	 */
	private ListManager() {
		mResolver = mContext.getContentResolver();
		videoMapForData = new HashMap<String, Video>();
		hiddenExtraVideoMap = new HashMap<String, Video>();
		// Id -1 keeps the now-playing list apart from the provider playlists; it is never put in
		// playlistMap.
		nowPlayingList = new Memberable(-1, mContext.getString(R.string.nowplaying));
		try {
			mExternalStorageRoot = new ZimlyDirectory("/",null);
		} catch (Exception e) {
			e.printStackTrace();
			mExternalStorageRoot = null;
		}
		mIsInitialized = false;
	}
	
	/**
	 * A new instance with empty maps and mIsInitialized false is built on the first call and
	 * whenever the application context differs from the stored one; otherwise the same instance is
	 * returned. Synchronized so two threads cannot both build one.
	 */
	public static synchronized ListManager getInstance(Context context) {
		if (mContext != context.getApplicationContext()) {
			mContext = context.getApplicationContext();
			self = new ListManager();
		}
		return self;
	}
	
	/**
	 * Reloads the list for the all resources.
	 * Specify true to reload all lists of songs, albums, genres, playlists and videos.
	 * This method checks if external media is available, and does nothing if the media is not available.
	 */
	public void makeList(boolean shouldLoadAll) {
		// Delegates with isForced false, so once a full load has finished this call does nothing.
		makeList(shouldLoadAll, false);
	}
	
	/**
	 * Each loader runs in its own try, so an exception in one leaves the others running. With
	 * shouldLoadAll false, only maps that are still empty reload; an empty genreMap is reloaded on
	 * every such call. indexMediaFiles runs after loadAlbums because it adds song ids only to
	 * albums already in albumMap, and loadGenres runs after loadSongs because genre names are
	 * written only into songs already present.
	 */
	public void makeList(boolean shouldLoadAll, boolean isForced) {
		if (!App.isExternalStorageAvailable()) {
			return;
		}
		
		if (mIsInitialized && !isForced) {
			return;
		}
		/**
		 * Load songs.
		 */
		try {
			if (songMap.size() == 0 || shouldLoadAll) {
				loadSongs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/**
		 * Load albums
		 */
		try {
			if (albumMap.size() == 0 || shouldLoadAll) {
				loadAlbums();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/*
		 * Load genres
		 */
		try {
			if (genreMap.size() == 0 || shouldLoadAll) {
				loadGenres();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/**
		 * Load playlists
		 */
		try {
			if (playlistMap.size() == 0 || shouldLoadAll) {
				loadPlayLists();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/**
		 * Load Videos
		 */
		try {
			if (videoMap.size() == 0 || shouldLoadAll) {
				loadVideos();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		/**
		 *  Index Files
		 */
		indexMediaFiles();
		
		// Starts a new thread that processes the jobs queued by loadSongs; it runs while makeList
		// returns.
		syncManager.executeAsync();

		// Not reached when storage is unavailable, so a later makeList then retries.
		mIsInitialized = true;
	}
	
	
	/**
	 * Fills the caller's list with every song id, sorted case-insensitively by normalized title;
	 * each key must map to a Song, as the comparator dereferences getSong.
	 */
	public void songKeys(ArrayList<Long> keys) {
		keys.clear();
		keys.addAll(songMap.keySet());
		Collections.sort(keys, new Comparator<Long>() {
			public int compare(Long id1, Long id2) {
				String name1 = getSong(id1).name;
				String name2 = getSong(id2).name;
				name1 = UtilsAndConstants.normalizedString(name1);
				name2 = UtilsAndConstants.normalizedString(name2);

				return name1.compareToIgnoreCase(name2);
			}
		});
	}

	/**
	 * Unlike the other key sorts, artist names are compared without normalizedString.
	 */
	public void artistKeys(ArrayList<String> keys) {
		keys.clear();
		keys.addAll(artistMap.keySet());
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String id1, String id2) {
				String name1 = getArtist(id1).name;
				String name2 = getArtist(id2).name;
				return name1.compareToIgnoreCase(name2);
			}
		});
	}

	public void albumKeys(ArrayList<Long> keys) {
		keys.clear();
		keys.addAll(albumMap.keySet());
		Collections.sort(keys, new Comparator<Long>() {
			public int compare(Long id1, Long id2) {
				String name1 = getAlbum(id1).name;
				String name2 = getAlbum(id2).name;
				return name1.compareToIgnoreCase(name2);
			}
		});
	}

	public void genreKeys(ArrayList<Long> keys) {
		keys.clear();
		keys.addAll(genreMap.keySet());
		Collections.sort(keys, new Comparator<Long>() {
			public int compare(Long id1, Long id2) {
				String name1 = getGenre(id1).name;
				String name2 = getGenre(id2).name;
				name1 = UtilsAndConstants.normalizedString(name1);
				name2 = UtilsAndConstants.normalizedString(name2);

				return name1.compareToIgnoreCase(name2);
			}
		});
	}

	public void playlistKeys(ArrayList<Long> keys) {
		keys.clear();
		keys.addAll(playlistMap.keySet());
		Collections.sort(keys, new Comparator<Long>() {
			public int compare(Long id1, Long id2) {
				String name1 = getPlaylist(id1).name;
				String name2 = getPlaylist(id2).name;
				name1 = UtilsAndConstants.normalizedString(name1);
				name2 = UtilsAndConstants.normalizedString(name2);

				return name1.compareToIgnoreCase(name2);
			}
		});
	}

	public void folderKeys(ArrayList<String> keys) {
		keys.clear();
		keys.addAll(folderMap.keySet());
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String id1, String id2) {
				String name1 = getFolder(id1).name;
				String name2 = getFolder(id2).name;
				name1 = UtilsAndConstants.normalizedString(name1);
				name2 = UtilsAndConstants.normalizedString(name2);

				return name1.compareToIgnoreCase(name2);
			}
		});
	}
	
	/**
	 * Calls indexMediaFiles first, which also rebuilds artists, folders and the directory tree, so
	 * each call costs a pass over every song and video.
	 */
	public void videoFolderKeys(ArrayList<String> keys) {
		indexMediaFiles();

		keys.clear();
		keys.addAll(videofolderMap.keySet());
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String id1, String id2) {
				String name1 = getVideoFolder(id1).name;
				String name2 = getVideoFolder(id2).name;
				name1 = UtilsAndConstants.normalizedString(name1);
				name2 = UtilsAndConstants.normalizedString(name2);
				
				return name1.compareToIgnoreCase(name2);
			}
		});
	}

	/**
	 * The hidden-file preference defaults to true, meaning every video is listed. When it is
	 * false, only videos with hidden_mode other than 0 are kept: ids 1 (mode 1) and 2 (mode 0)
	 * give just [1]. The result is sorted by normalized name.
	 */
	public void videoKeys(ArrayList<Long> keys) {
		boolean isFileHiddenModeOff;
		keys.clear();
		// The constructor never sets prefsManager, so it is fetched on first use.
		if (prefsManager == null) {
			prefsManager = App.getInstance().getPrefsManager();
		}
		isFileHiddenModeOff = prefsManager.getBoolean(mContext.getString(R.string.prefs_key_hidden_file), true);
		if (isFileHiddenModeOff) {
			keys.addAll(videoMap.keySet());
		}
		else {
			ArrayList <Long> tempKeys = new ArrayList<Long>();
			tempKeys.addAll(videoMap.keySet());
			Video tempVideo;
			for(int i = 0; i < tempKeys.size(); i++) {
				tempVideo = videoMap.get(tempKeys.get(i));
				if(tempVideo.hidden_mode != 0) {
					keys.add(tempKeys.get(i));
				}
			}
		}
		Collections.sort(keys, new Comparator<Long>() {
			public int compare(Long id1, Long id2) {
				String name1 = getVideo(id1).name;
				String name2 = getVideo(id2).name;
				name1 = UtilsAndConstants.normalizedString(name1);
				name2 = UtilsAndConstants.normalizedString(name2);
				return name1.compareToIgnoreCase(name2);
			}
		});
	}

	/**
	 * Synchronized on the instance like loadSongs, so a lookup waits while loadSongs rebuilds
	 * songMap.
	 */
	public synchronized Song getSong(long id) {
		return songMap.get(id);
	}
	
	public Song getSongFromData(String data) {
		return songMapForData.get(data);
	}

	public Artist getArtist(String name) {
		return artistMap.get(name);
	}

	public Album getAlbum(long id) {
		return albumMap.get(id);
	}
	
	/**
	 * Returns the root for every path; the argument is not used.
	 */
	public ZimlyDirectory getDirectory(String path) {
		return mExternalStorageRoot;
	}

	public Memberable getGenre(long id) {
		return genreMap.get(id);
	}

	/**
	 * The name must be a key of genreMapForId, as the stored Long is unboxed into the long result.
	 */
	public long getGenreId(String genre) {
		return genreMapForId.get(genre);
	}
	
	public Memberable getPlaylist(long id) {
		return playlistMap.get(id);
	}

	/**
	 * The name must be a key of playlistMapForId, as the stored Long is unboxed into the result.
	 */
	public long getPlaylistId(String name) {
		return playlistMapForId == null ? -1 : playlistMapForId.get(name);
	}

	public Folder getFolder(String name) {
		return folderMap.get(name);
	}
	
	/**
	 * Rebuilds every derived index before the lookup, like videoFolderKeys.
	 */
	public Folder getVideoFolder(String name) {
		indexMediaFiles();
		return videofolderMap.get(name);
	}
	
	public Video getVideo(long id) {
		return videoMap.get(id);
	}
	
	public Video getVideoFromData(String data) {
		return videoMapForData.get(data);
	}

	/**
	 * Returns false when the id is unknown or the file cannot be deleted, and leaves the maps
	 * unchanged in both cases. On success the ACTION_MEDIA_MOUNTED broadcast for the external
	 * storage root asks the platform to rescan, and the song is removed from songMap, its artist
	 * and its album before DELETE_SONG_EVENT carries the id.
	 */
	public boolean deleteSong(long id) {
		Song song = songMap.get(id);
		if (song == null) {
			return false;
		}

		File file;
		boolean result;

		file = new File(song.pathname);
		result = file.delete();

		if (result) {
			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
			songMap.remove(id);
			
			((App)mContext).onMediaScanned();
			// Looked up by the song's artist name and album id, which indexMediaFiles used when it
			// linked the song, so both entries are expected to exist.
			Artist artist = artistMap.get(song.artist);
			Album album = albumMap.get(song.albumId);
			
			artist.removeSong(id);
			album.removeSong(id);
			
			fireEvent(DELETE_SONG_EVENT, id);
		}

		return result;
	}
	
	/**
	 * Drops the song from songMap only; the file, songMapForData and the artist and album lists
	 * keep it.
	 */
	public void hiddenSong(long id){
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
		songMap.remove(id);
	}
	
	public void hiddenVideo(long id){
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
		videoMap.remove(id);
	}
		
	/**
	 * Deletes the file of every album song. The first failed delete returns false at once: songs
	 * already deleted stay removed, no event is sent and the album stays in albumMap. Emptied
	 * folders are removed upward. After the loop, DELETE_ALBUM_EVENT lists every id of the copied
	 * list, including ids whose Song was missing, and the album is dropped.
	 */
	public boolean deleteAlbum(long id) {
		Album album = getAlbum(id);
		if (album == null) {
			return false;
		}
		
		File file;
		boolean result;
				
		// All of the album's songs, whatever their artists.
		ArrayList<Long> songs =album.getSongs(null);
		if (songs != null) {
			// Work on a copy, removing songs from the album changes the original list
			songs = new ArrayList<Long>(songs);
			// Replaced by each song's own artist inside the loop, since a various-artist album
			// mixes artists.
			Artist artist = artistMap.get(album.artist);
			for (Long songId : songs) {
				Song song = songMap.get(songId.longValue());
				if (song != null) {
					file = new File(song.pathname);
					result = file.delete();
					if (result) {
						mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
						songMap.remove(songId);
						
						((App)mContext).onMediaScanned();
						artist = artistMap.get(song.artist);
						album = albumMap.get(song.albumId);
						
						if (artist != null && album != null) {
							artist.removeSong(songId);
							album.removeSong(songId);
							
							// When the deleted file left its folder empty, the folder is deleted
							// and deleteDirectory then checks the folder above it.
							File parentPath = new File(file.getParent());

							if (parentPath.listFiles().length == 0)
							{
								ZimlyLog.d(TAG, "Delete this folder");
								parentPath.delete();
								deleteDirectory(parentPath);
							}
							else
							{
								ZimlyLog.d(TAG, "Do not delete this folder");
							}
						}
					}	else {
						return false;
					}
				} 
			}
			
			// fireEvent takes Long varargs, so the id list is copied into an array.
			Long [] arrSongs = new Long [songs.size()];
			songs.toArray (arrSongs);
			fireEvent(DELETE_ALBUM_EVENT, arrSongs);
			
			albumMap.remove(id);
			
			((App)mContext).onMediaScanned();
			return true;
		}
				
		return false;		
	}
	
	public boolean isInitialized() {
		return mIsInitialized;
	}
	
	/**
	 * Climbs one level per call and stops at the first ancestor that still has entries. Example:
	 * after deleteAlbum removes the emptied /sdcard/Music/A/B, this checks /sdcard/Music/A; if it
	 * is empty it is deleted and /sdcard/Music is checked next.
	 */
	private void deleteDirectory(File directory) {
		File parentPath = new File(directory.getParent());

		if (parentPath.listFiles().length == 0)
		{
			ZimlyLog.d("tag", "Delete this folder");
			parentPath.delete();
			deleteDirectory(parentPath);
		}
		else
		{
			ZimlyLog.d("tag", "Do not delete this folder");
		}
	}
	
	/**
	 * The id must be in videoMap, since the Video is dereferenced. On success only videoMap loses
	 * the entry; no event is sent and thumbnails are left for deleteVideoThumbnail.
	 */
	public boolean deleteVideo(long id) {
		Video video = videoMap.get(id);
		File file;
		boolean result;

		file = new File(video.path);
		result = file.delete();
		
		if (result) {
			videoMap.remove(id);
			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
		}
		
		return result;
	}
	/**
	 * Thumbnails for one video are named <additionalId>_0 through <additionalId>_11 in the cache
	 * video folder, twelve files in all. The delete of the folder itself only succeeds when that
	 * folder is empty.
	 */
	public void deleteVideoThumbnail(long additionalId) {

		String folder = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.torbezo.zimly/cache/video/" ;
		String thumbFile = folder+ additionalId;
		
		ZimlyLog.d("mediadebug", "thumbFile:"+thumbFile);
		
		File file = new File(folder);
		if(file.exists()){
			file.delete();
		}
		
		for(int i = 0;i<=11;i++){
			File snapshotFile = new File(thumbFile+"_"+i);
			
			
			ZimlyLog.d("mediadebug", "snapshotFile:"+thumbFile+"_"+i);
			
			if(snapshotFile.exists()){
				snapshotFile.delete();
			}
		}
	}
	/**
	 * The id must be in videoMap. Only the in-memory Video changes; the next loadVideos reads the
	 * bookmark column from the provider again.
	 */
	public boolean updateVideoBookmark(long id, int duration) {
		Video video = videoMap.get(id);
		video.bookmark = duration;
		videoMap.put(id, video);
		return true;
	}

	/**
	 * Returns false for null, blank after trimming, or a name already in playlistMapForId (exact,
	 * case-sensitive match). The new id is the last path segment of the URI the provider returns,
	 * e.g. .../playlists/42 gives 42, and the playlist is added to both maps before
	 * CREATE_PLAYLIST_EVENT.
	 */
	public boolean createPlaylist(String playListName) {
		boolean result = false;
		if (playListName != null) {
			playListName = playListName.trim();
			
			if (playListName.length() != 0 && !playlistMapForId.containsKey(playListName)) {
				ContentValues mCV = new ContentValues();
				Uri mUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
				
				mCV.clear(); 
				mCV.put(MediaStore.Audio.Playlists.NAME, playListName);
				Uri newplUri = mContext.getContentResolver().insert(mUri, mCV);
				
				String url = newplUri.toString();
				int index = url.lastIndexOf("/");
				
				if (index >= 0) {
					long newId = Long.parseLong(url.substring(index + 1));
					Memberable newPlaylist = new Memberable(newId, playListName);
					playlistMap.put(newId, newPlaylist);
					playlistMapForId.put(playListName, newId);
					fireEvent(CREATE_PLAYLIST_EVENT, newId);
									
					result = true;
				}
			}
		}
		
		return result;
	}
		
	/**
	 * An unknown id makes the null item throw inside the try, which returns false. Otherwise the
	 * provider rows matching _ID=<id> are deleted and true is returned whatever the provider
	 * deleted.
	 */
	public boolean deletePlaylist(long id) {
		boolean result = false;
		
		String name;
	
		try {
			Memberable item = playlistMap.get(id);
			name = item.name;
		} catch (Exception e) {
			return result;
		}
		
		StringBuffer buf = new StringBuffer();
		buf.append(MediaStore.Audio.Playlists._ID);
		buf.append('=');		
		buf.append(id);
		
		Uri mUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		mContext.getContentResolver().delete(mUri, buf.toString(), null);
		
		playlistMapForId.remove(name);
		playlistMap.remove(id);
		fireEvent(DELETE_PLAYLIST_EVENT, id);
		
		result = true;
		return result;
	}
	
	
	/**
	 * The id must be in playlistMap. Returns false without touching the provider when the name is
	 * unchanged. If newName already maps to another playlist, that name-to-id entry is overwritten
	 * with this id.
	 */
	public boolean renamePlaylist(long id, String newName) {
		boolean result = false;
		
		Memberable playlist = playlistMap.get(id); 
		String oldName = playlist.name;

		if (!oldName.equals(newName)) {
			ContentValues mCV = new ContentValues();
			Uri mUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

			
			mCV.clear(); 
			mCV.put(MediaStore.Audio.Playlists.NAME, newName);
			StringBuffer buf = new StringBuffer();
			buf.append(MediaStore.Audio.Playlists._ID);
			buf.append('=');		
			buf.append(id);

			mContext.getContentResolver().update(mUri, mCV, buf.toString(), null);
			
			playlist.name = newName;
			playlistMapForId.remove(oldName);
			playlistMapForId.put(newName, id);
			
			fireEvent(RENAME_PLAYLIST_EVENT, id);
						
			result = true;	
		}
		
		return result;
	}
	
	/**
	 * Returns false when the playlist is unknown or already holds the song in memory; otherwise
	 * one member row is inserted and the event carries {playlistId, songId}.
	 */
	public boolean addToPlaylist(long playlistId, long songId) {
		boolean result = false;
		
		Memberable playlist = playlistMap.get(playlistId);
		if (playlist == null) {
			ZimlyLog.e("zimly", "[ERROR] failed to find a Memberable object: playlistId: " + playlistId);
			return result;
		}
		
		boolean contained = playlist.contains(songId);
		if (!contained) {
			ContentValues mCV = new ContentValues();		
			Uri mUri  = MediaStore.Audio.Playlists.Members.getContentUri(
					"external", playlistId);
			
			mCV.clear(); 
			mCV.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
			mCV.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
			// Every insert uses play order 0, and loadPlayLists reads members by play_order, so
			// the provider decides the order among equal values.
			mCV.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
			
			mContext.getContentResolver().insert(mUri, mCV);
			
			playlist.addSong(songId);
			fireEvent(ADD_SONG_TO_PLAYLIST_EVENT, playlistId, songId);

			result = true;			
		}
		
		return result;
	}
	
	/**
	 * When the album has various artists and artistKey is not null, only songs whose artist name
	 * equals it are added; otherwise all of the album's songs are. Membership is not checked, so a
	 * song already in the playlist gets another row and another in-memory entry. Returns true even
	 * for an empty album, and the event carries only the playlist id.
	 */
	public boolean addToPlaylist(long playlistId, long albumId, String artistKey) {		
		
		Memberable playlist = playlistMap.get(playlistId);
		if (playlist == null) {
			ZimlyLog.e("zimly", "[ERROR] failed to find a Memberable object: playlistId: " + playlistId);
			return false;
		}
		
		Album temp = getAlbum(albumId);
		if (temp == null) {
			return false;
		}
		
		ContentValues mCV = new ContentValues();		
		
		ArrayList<Long> songs =temp.getSongs(artistKey);
		for (Long id : songs) {
			long i = id.longValue();
			Uri mUri  = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
			mCV.clear(); 
			mCV.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, i);
			mCV.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
			mCV.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
	
			mContext.getContentResolver().insert(mUri, mCV);
			playlist.addSong(i);
		}
		
		fireEvent(ADD_SONG_TO_PLAYLIST_EVENT, playlistId);
		
		return true;
	}
	
	/**
	 * The delete removes every member row with this audio id, while the in-memory list loses only
	 * its first occurrence; the returned value and the event follow the in-memory removal.
	 */
	public boolean removeFromPlaylist(long playlistId, long songId) {
		boolean result = false;
		
		if (mResolver == null) {
			return result;
		} 
		
		Uri mUri  = MediaStore.Audio.Playlists.Members.getContentUri(
				"external", playlistId);	
		
		StringBuffer where = new StringBuffer();
		where.append(MediaStore.Audio.Playlists.Members.AUDIO_ID);
		where.append('=');		
		where.append(songId);
		
		mResolver.delete(mUri, where.toString(), null);
		
		Memberable playlist = playlistMap.get(playlistId);
		result = playlist.removeSong(songId);
		
		if (result) {
			fireEvent(REMOVE_SONG_FROM_PLAYLIST_EVENT, playlistId, songId);
		}
		
		return result;
	}
	
	/**
	 * Rebuilds songMap from the provider joined with the extra database. songMap is cleared first,
	 * so when storage is neither mounted nor mounted read-only it stays empty.
	 */
	public synchronized void loadSongs() {
		songMap.clear();
		
		String ext_state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(ext_state) || 
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(ext_state)) {
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			
			// Keeps music rows and drops only ogg files of 30000 ms or less: a 20 s ogg clip is
			// left out, a 20 s mp3 is kept.
			final String MEDIA_SELECTION = MediaStore.Audio.Media.IS_MUSIC + " > 0 " + " and (" + MediaStore.Audio.Media.MIME_TYPE + " " +
									" != 'application/ogg' or " + MediaStore.Audio.Media.DURATION + " > 30000 " + ")";
									
			// _ID is cast to text so the order matches the string comparison CursorJoiner makes.
			String sort = "CAST(" + MediaStore.Audio.Media._ID + " AS TEXT) ASC";
			final String[] SELECTION = new String [] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.TRACK,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ARTIST_KEY,
			};
			
			Cursor mediacursor = mResolver.query(uri, SELECTION, MEDIA_SELECTION.toString(), null, sort);
			
			if (mediacursor != null) {
				AdditionalDBManager dba = new AdditionalDBManager(mContext);
				dba.open();
				Cursor additionalcursor = dba.selectAudioDB();
				
				// CursorJoiner compares the join keys as strings, so the media query sorts _ID as
				// text and selectAudioDB must return fk_media_id sorted as text too, or rows get
				// paired wrongly.
				CursorJoiner joiner = new CursorJoiner(mediacursor, 
													   new String[] { MediaStore.Audio.Media._ID },
													   additionalcursor,
													   new String[] { "fk_media_id" });				
				
				long id = 0;
				String name = "";
				int duration = 0;
				String data = "";
				int track = 0;
				String artistname = "";
				long albumid = 0;
				String albumname = "";
				String artistKey = "";
				
				long additionalId = -1;
				int hidden_file = 1;
				
				// The hidden-file preference defaults to true, which loads every song.
				prefsManager = App.getInstance().getPrefsManager();
				
				boolean checked_hidden_file = prefsManager.getBoolean(mContext.getString(R.string.prefs_key_hidden_file), true);
				// Locals carry over between iterations; a RIGHT row builds no song, and a LEFT row
				// resets additionalId and hidden_file to their defaults.
				for (CursorJoiner.Result joinerResult : joiner) {
					// Each branch reads the nine projected columns in SELECTION order; duration is
					// stored in whole seconds, so 185432 ms becomes 185.
					switch (joinerResult) {
					case LEFT:
						id = mediacursor.getLong(0);
						name = mediacursor.getString(1);
						duration = mediacursor.getInt(2)/1000;
						data = mediacursor.getString(3);
						track = mediacursor.getInt(4);
						artistname = mediacursor.getString(5);
						albumid = mediacursor.getLong(6);
						albumname = mediacursor.getString(7);
						artistKey = mediacursor.getString(8);
						additionalId = -1;
						hidden_file = 1;
						// The extra DB row for a media-only song is created later by SyncManager
						// on a background thread, so additionalId stays -1 until
						// executeInsertJob runs.
						syncManager.addInsetJob(id);
						break;
					case RIGHT:
						syncManager. addDeletetJob(additionalcursor.getLong(0));
						// No media row: no song to build.
						continue;
					case BOTH: 
						id = mediacursor.getLong(0);
						name = mediacursor.getString(1);
						duration = mediacursor.getInt(2)/1000;
						data = mediacursor.getString(3);
						track = mediacursor.getInt(4);
						artistname = mediacursor.getString(5);
						albumid = mediacursor.getLong(6);
						albumname = mediacursor.getString(7);
						artistKey = mediacursor.getString(8);

						additionalId = additionalcursor.getLong(0);
						// Column 0 of the extra row is its own id and column 2 its hidden flag; 0
						// marks a hidden song.
						hidden_file = additionalcursor.getInt(2);
						break;
					}						
					// MediaStore's placeholder artist is replaced by the localized unknown label
					// before the Song is built.
					if (artistname.equals("<unknown>")) {
						artistname = mContext.getString(R.string.song_info_unknown);
					}
					Song song = new Song(id, name, duration, data, track, artistname, albumid, albumname, additionalId, artistKey ,hidden_file);
					
					// With the preference true every song is stored; with it false only songs
					// whose flag is not 0 are. Rows with no extra record use flag 1, so they are
					// always shown.
					if(checked_hidden_file){
						songMap.put(id, song);
						songMapForData.put(data, song);
					}
					else{
						if(checked_hidden_file == false){
							if(hidden_file != 0){
								songMap.put(id, song);
								songMapForData.put(data, song);
							}
						}
					}
				}
				
				// Closed only after the whole join, because the joiner reads both cursors until
				// both end.
				additionalcursor.close();
				mediacursor.close();
				dba.close();
			}
		}
	}
	
	/**
	 * Loads every album with no music filter, so albums whose songs were all filtered out still
	 * appear in albumMap. An empty cursor is after last as soon as moveToFirst runs, so the loop
	 * does not start.
	 */
	private void loadAlbums() {
		albumMap.clear();		
		Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		
		final String[] SELECTION = new String [] {
				MediaStore.Audio.Albums._ID,
				MediaStore.Audio.Albums.ALBUM,
				MediaStore.Audio.Albums.ALBUM_ART,
				MediaStore.Audio.Albums.ARTIST,
				MediaStore.Audio.Albums.ALBUM_KEY
		};
		
		String sort = MediaStore.Audio.Albums._ID + " ASC";
		Cursor cursor = mResolver.query(uri, SELECTION, null, null, sort);

		if (cursor != null) {
			cursor.moveToFirst();			
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				String albumart = cursor.getString(2);
				String artistName = cursor.getString(3);
				String nameKey = cursor.getString(4);
				if (artistName.equals("<unknown>")) {
					artistName = mContext.getString(R.string.song_info_unknown);
				}
				Album album = new Album(id, name, albumart, artistName, nameKey);
				albumMap.put(id, album);
				cursor.moveToNext();
			}
			
			cursor.close();
		} 
	}

	/**
	 * Index music and directory. Indexes music for artists, folders, albums and videos.
	 */
	private void indexMediaFiles() {
		// Artists and folders are rebuilt from scratch, but album song lists are not cleared; the
		// contains check further down keeps a repeat run from adding the same id twice.
		artistMap.clear();
		folderMap.clear();
		
		// Clearing the root lets the directory tree be rebuilt from the current paths.
		mExternalStorageRoot.clear();
		/*
		 * Index music
		 */
		for (long songKey : songMap.keySet()) {
			Song song = songMap.get(songKey);
			String artistname = song.artist;
			String artistKey = song.artistKey;
			Artist artist = null;
			
			if (artistname.equals("<unknown>")) {
				artistname = mContext.getString(R.string.song_info_unknown);
			}
			
			if (!artistMap.containsKey(artistname)) {
				artist = new Artist(artistname, artistKey);
				artistMap.put(artistname, artist);
			} else {
				artist = artistMap.get(artistname);
			}
			
			artist.addSong(song.id, song.albumId);
			
			/*
			 * Index folders
			 */
			String folderName;
			Folder folder;
			
			try {
				// Takes the path up to the last slash, e.g. /sdcard/Music/a.mp3 gives
				// /sdcard/Music. A path with no slash makes substring(0, -1) throw; the catch
				// skips only the folder step for that song.
				folderName = song.pathname.substring(0, song.pathname.lastIndexOf("/"));
				folder = null;
								
				if (folderMap.containsKey(folderName)) {
					folder = folderMap.get(folderName);
				} else {
					folder = new Folder(folderName);
					folderMap.put(folderName, folder);
				}
				
				if (folder != null) {
					folder.addSong(song.id);
				}
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			
			/*
			 * Index directory
			 */
			
			// Get directory and files
			String pathName = new String(song.pathname);
			// Keeps the trailing slash, e.g. /sdcard/Music/; a path with no slash gives the empty
			// string.
			String directoryName = pathName.substring(0, pathName.lastIndexOf("/")+1);
			// A missing directory node is created under the root before the file entry is made.
			ZimlyDirectory directory = (ZimlyDirectory) mExternalStorageRoot.getFile(directoryName);
			
			if (directory == null) {
				// Create a directory
				directory = mExternalStorageRoot.makeSubdirectory(directoryName, true);
			}
			
			try {
				// The SongFile is built with its directory and not kept here; exceptions are
				// logged so one bad entry does not stop indexing.
				new SongFile(song, directory);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			/*
			 * Cross-referencing
			 */
			Album album = albumMap.get(song.albumId);
			// Songs whose album id is not in albumMap belong to no album.
			if (album != null) {
				if (!album.contains(song.id)) {
					album.addSong(song.id);
				}				
			}
		}
		
		/*
		 * Index videos
		 */
		for (long key : videoMap.keySet()) {
			Video video = videoMap.get(key);

			String pathName = new String(video.path);
			String directoryName = pathName.substring(0, pathName.lastIndexOf("/")+1);
			// Videos are placed in the same directory tree as songs, using the same path split.
			ZimlyDirectory directory = (ZimlyDirectory) mExternalStorageRoot.getFile(directoryName);
			
			if (directory == null) {
				// Create a directory
				directory = mExternalStorageRoot.makeSubdirectory(directoryName, true);
			}

     		try {
     			new VideoFile(video, directory);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String folderNameVideo;
		Folder folderVideo;
		
		// Video folders are rebuilt separately from folderMap, keyed by path without the trailing
		// slash.
		videofolderMap.clear();
		
		for (long key : videoMap.keySet()) {
			Video video = videoMap.get(key);
			// Paths with no slash are skipped here rather than throwing.
			if(video.path.lastIndexOf("/")!=-1) {
				folderNameVideo = video.path.substring(0, video.path.lastIndexOf("/"));
				folderVideo = null;
				
				if (videofolderMap.containsKey(folderNameVideo)) {
					folderVideo = videofolderMap.get(folderNameVideo);
				} else {
					folderVideo = new Folder(folderNameVideo);
					videofolderMap.put(folderNameVideo, folderVideo);
				}
				
				if (folderVideo != null) {
					folderVideo.addVideo(video.id);
				}
			}
		}
	}

	/**
	 * An empty genre name becomes the localized unknown label. Members are read with the same
	 * music filter as loadSongs, and genres with no matching rows are left out. A song in several
	 * genres keeps the name of the last one processed, in ascending id order; a repeated name maps
	 * to the later id.
	 */
	private void loadGenres() {
		genreMap.clear();
		
		Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		final String[] SELECTION = new String[] {
				MediaStore.Audio.Genres._ID,
				MediaStore.Audio.Genres.NAME
		};
		
		String sort = MediaStore.Audio.Genres._ID + " ASC";
		Cursor cursor = mResolver.query(uri, SELECTION, null, null, sort);
		
		if (cursor != null) {
			cursor.moveToFirst();			
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(0);
				String name = cursor.getString(1);
				if("".equals(name)) {
					name = mContext.getString(R.string.song_info_unknown);
				}
				
				Memberable genre = new Memberable(id, name);			
				String song_sort = MediaStore.Audio.Genres.Members.TITLE_KEY + " ASC";
				Uri temp = MediaStore.Audio.Genres.Members.getContentUri("external", id);
				// Passing true makes loadMembers write the genre name into each member song found
				// in songMap.
				boolean hasElement = loadMembers(temp, genre, song_sort, GENRE_SELECTION, true);
				if (hasElement) {
					genreMap.put(id, genre);
					genreMapForId.put(genre.name, id);
				}
				cursor.moveToNext();					
			}
			
			cursor.close();
		}
	}
	
	/**
	 * Every playlist is stored, empty ones included, with its members read in play_order.
	 */
	private void loadPlayLists() {
		String name;
		playlistMap.clear();
		
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		final String[] SELECTION = new String[] {
				MediaStore.Audio.Playlists._ID,
				MediaStore.Audio.Playlists.NAME
		};
		
		String sort = MediaStore.Audio.Playlists._ID + " ASC";

		Cursor cursor = mResolver.query(uri, SELECTION, null, null, sort);
		
		if (cursor != null) {
			cursor.moveToFirst();			
			while (!cursor.isAfterLast()) {
				long id = cursor.getLong(0);
				name = cursor.getString(1);			
				Memberable pl = new Memberable(id, name);
			
				Uri temp = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
				loadMembers(temp, pl, "play_order ASC", PLAYLIST_SELECTION, false);

				playlistMap.put(id, pl);
				playlistMapForId.put(pl.name, id);
				cursor.moveToNext();
			}
			
			cursor.close();
			ZimlyLog.d("PlayListTest", "loadPlayLists done");
		}
	}
	
	/**
	 * Uses the same music filter as loadSongs. Returns true when the cursor had any row, even when
	 * every id was a duplicate; duplicate ids are added only once.
	 */
	private boolean loadMembers(Uri uri, Memberable memberable, String orderBy, String[] selection, boolean isGenre) {
		boolean hasElement = false;
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Media.IS_MUSIC + " > 0 ");
		where.append(" and (");
		where.append(MediaStore.Audio.Media.MIME_TYPE + " ");
		where.append(" != 'application/ogg' or ");
		where.append(MediaStore.Audio.Media.DURATION + " > 30000 ");
		where.append(")");
		
		Cursor mediacursor = mResolver.query(uri, selection, where.toString(), null, orderBy);
		mediacursor.moveToFirst();
		
		while (!mediacursor.isAfterLast()) {
			hasElement = true;
			long id = mediacursor.getLong(0);
			if (memberable.has(id)) {
				// Skip duplicated entries.
			} else {
				memberable.addSong(id);
			}
			
			
			/**
			 * If isGenre parameter is true, this method is being called by loadGenres().
			 * Need to write the genre info into song object.
			 */
			Song song = getSong(id);
			// Only songs already in songMap get the genre, which is why genres load after songs.
			if (isGenre && song != null) {
				song.setGenre(memberable.name);
			}
			
			mediacursor.moveToNext();
		}
		mediacursor.close();
		
		return hasElement;
	}
	
	/**
	 * Joins video rows with the extra database like loadSongs, but without SyncManager: a
	 * media-only row gets its extra row inserted at once and uses the returned id, while an
	 * extra-only row has its record and thumbnails deleted. Extra videos are appended only when
	 * the provider query returned a cursor.
	 */
	private void loadVideos() {		
		videoMap.clear();
		videoMapForData.clear();	
		
		Uri URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		
		String sort = "CAST(" + MediaStore.Video.Media._ID + " AS TEXT) ASC";
	
		final String[] SELECTION = new String [] {
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.CATEGORY,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.BOOKMARK,
		};
		
		Cursor mediacursor = mResolver.query(URI, SELECTION, null, null, sort);
		
		if (mediacursor != null) {
			AdditionalDBManager dba = new AdditionalDBManager(mContext);
			dba.open();
			Cursor additionalcursor = dba.selectVideoDB();
			
			// CursorJoiner compares the join keys as strings; selectVideoDB must return rows
			// ordered by fk_media_id as text to match the _ID sort as text.
			CursorJoiner joiner = new CursorJoiner(mediacursor, 
												   new String[] { MediaStore.Video.Media._ID },
												   additionalcursor,
												   new String[] { "fk_media_id" });				
			
			// Locals carry over between iterations. A RIGHT row falls through with the previous
			// row's values, which were either already stored (caught by the containsKey check) or
			// fail the same duration or hidden test again; if RIGHT comes first, duration is still
			// 0, so it adds nothing.
			long id = 0;
			String title = "";
			String category = "";
			String data = "";
			int duration = 0;
			int bookmark = 0;
			
			long additionalId = 0;
			int hidden_file = 1;
			prefsManager = App.getInstance().getPrefsManager();
			
			boolean checked_hidden_file = prefsManager.getBoolean(mContext.getString(R.string.prefs_key_hidden_file), true);
			
			for (CursorJoiner.Result joinerResult : joiner) {
				switch (joinerResult) {
				case LEFT:
					id = mediacursor.getLong(0);
					title = mediacursor.getString(1);
					category = mediacursor.getString(2);
					data = mediacursor.getString(3);
					duration = mediacursor.getInt(4)/1000;
					bookmark = mediacursor.getInt(5);
					additionalId = dba.insertVideoRow(id);
					hidden_file = 1;
					break;
				case RIGHT:
					dba.deleteVideoColumn(additionalcursor.getLong(0));
					deleteVideoThumbnail(additionalcursor.getLong(0));
					break;						
				case BOTH: 
					id = mediacursor.getLong(0);
					title = mediacursor.getString(1);
					category = mediacursor.getString(2);
					data = mediacursor.getString(3);
					duration = mediacursor.getInt(4)/1000;
					bookmark = mediacursor.getInt(5);
					
					additionalId = additionalcursor.getLong(0);
					hidden_file = additionalcursor.getInt(2);
					break;
				}
				
				// The first row seen for an id or path wins; later rows with either key are
				// skipped.
				if(videoMap.containsKey(id) || videoMapForData.containsKey(data)) {
				}
				else {
					Video video = new Video(id, title, category, data, duration, bookmark, additionalId, hidden_file);
					// Whole seconds are tested, so a 999 ms clip (0 s) is left out.
					if(duration > 0) {
						if(checked_hidden_file) {
							videoMap.put(id, video);
							videoMapForData.put(data, video);
						}
						else{
							if(checked_hidden_file == false){
								if(hidden_file != 0) {
									videoMap.put(id, video);
									videoMapForData.put(data, video);
								}
							}
						}
					}
				}			
			}
			additionalcursor.close();
			mediacursor.close();
			dba.close();
			
			loadExtraVideos();
		}
	}
	
	/**
	 * Reads the info files written by scanExtraVideos: the file name is the numeric id and the
	 * four lines are name, path, duration and hidden flag. Any parse failure is caught and that
	 * file skipped, and an info file whose video path no longer exists is deleted. The id doubles
	 * as additionalId. When hidden files are not shown, hidden entries go to hiddenExtraVideoMap.
	 */
	private void loadExtraVideos() {
		boolean isFileHiddenModeOff;
		prefsManager = App.getInstance().getPrefsManager();
		isFileHiddenModeOff = prefsManager.getBoolean(mContext.getString(R.string.prefs_key_hidden_file), true);
		hiddenExtraVideoMap.clear();
		
		String videoInfoDirPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.torbezo.zimly/cache/video/info";
		File videoInfoDir = new File(videoInfoDirPath);		
		// Creates the info folder on first use so listFiles has a folder to read.
		if( !videoInfoDir.exists() ) {
			videoInfoDir.mkdirs();
		}
	
		File[] videoInfoFileList = videoInfoDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if(pathname.isFile()) {
					return true;
				}
				else {
					return false;
				}
			}
		});
		
		if(videoInfoFileList != null) {
			for(int i=0 ; i < videoInfoFileList.length ; i++) {
				try {
					FileInputStream fis = new FileInputStream(videoInfoFileList[i]);
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));
				
					Long infoId = Long.parseLong(videoInfoFileList[i].getName()) ;
					String infoNameStr = bufferReader.readLine();
					String infoPathStr = bufferReader.readLine();
					int infoDuration = Integer.parseInt(bufferReader.readLine());
					int infoHidden = Integer.parseInt(bufferReader.readLine());
	 
					File checkFile = new File(infoPathStr);
					if(!checkFile.exists()){
						videoInfoFileList[i].delete();
					}
					else{
						Video video = new Video(infoId, infoNameStr, null, infoPathStr, infoDuration, 0, infoId, infoHidden);			
						if(isFileHiddenModeOff) {
							videoMap.put(infoId, video);
							videoMapForData.put(infoPathStr, video);
						}
						else {
							if(!isFileHiddenModeOff) {
								if(infoHidden != 0) {
									videoMap.put(infoId, video);
									videoMapForData.put(infoPathStr, video);
								}
								else {
									hiddenExtraVideoMap.put(infoPathStr, video);
								}
							}
						}
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
		
		// The full storage scan runs only while prefs_key_extra_scan is false (its default) and
		// then sets it true, so later loads rely on the info files alone.
		boolean check_extra_info = prefsManager.getBoolean(mContext.getString(R.string.prefs_key_extra_scan), false);
		if (check_extra_info == false) {
			scanExtraVideos();
			prefsManager.set(mContext.getString(R.string.prefs_key_extra_scan), true);			
		}	
		
	}
		
	/**
	 * Walks external storage breadth-first, using scanPathArr as a queue: the FileFilter both
	 * accepts files with a listed video extension and enqueues subdirectories whose absolute path
	 * has no "/." segment. Each accepted path not yet known is opened with the player to read its
	 * duration, added to the maps and saved as an info file. prefsManager must already be set, as
	 * loadExtraVideos does before calling this.
	 */
	public void scanExtraVideos() {

		String videoInfoDirPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.torbezo.zimly/cache/video/info";
		
		boolean isFileHiddenModeOff = prefsManager.getBoolean(mContext.getString(R.string.prefs_key_hidden_file), true);
		
		String scanPath = Environment.getExternalStorageDirectory().getPath();
		
		// Matched against the lower-cased name end; "mpg" and "mpeg" have no leading dot, so any
		// name ending in those letters is accepted.
		final String formatList[] = new String[] {
				".avi", ".flv", ".rmvb", ".asf",
				".mov", ".3gp", ".m2v",
				".mp4", ".m4v", ".rm", ".wmv", "mpg", "mpeg", ".mpe"
		};
		
		String nowScanPath;
		final ArrayList<String> scanPathArr = new ArrayList<String>();

		scanPathArr.add(scanPath);
		
		while(scanPathArr.size() > 0){
		
			nowScanPath = scanPathArr.get(0);
			
			scanPathArr.remove(0);
			
			File file = new File(nowScanPath);
	
			File[] fileNames = file.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if(pathname.isFile()) {
						for(int i = 0;i < formatList.length; i++){
							if(pathname.getName().toLowerCase().endsWith(formatList[i].toLowerCase())) {
								Log.i(this.getClass().getName(), "loadExtendedVideos() added file = " + pathname.getName());
								return true;
							}
						}
					}
					else if(pathname.isDirectory() && !pathname.getAbsolutePath().contains("/.")){
						scanPathArr.add(pathname.getAbsolutePath());
					}
					return false;
				}
			});
	
			if(fileNames != null) {
				for(int i=0 ; i < fileNames.length ; i++) {
					// Ids come from the clock at probe time; if two were equal, the later put
					// would replace the earlier Video in videoMap and overwrite its info file.
					Long infoId = System.currentTimeMillis();
					File tmpFile = fileNames[i];
					String tmpPathStr = tmpFile.getPath();
					
					if(!tmpPathStr.contains("/.")){
						// Skips paths already loaded, including hidden ones kept aside, so known
						// files are not opened again.
						if (!videoMapForData.containsKey(tmpPathStr) && !hiddenExtraVideoMap.containsKey(tmpPathStr)) {				
							NomadSWPlayer swplayer = new NomadSWPlayer(mContext, false);
							NomadSWPlayer.ERROR ret = swplayer.Open(tmpFile.getPath(), NomadSWPlayer.MODE.NORMAL);
							
							// Files the player cannot open are skipped and get no info file.
							if (ret != NomadSWPlayer.ERROR.NONE) {
								swplayer.Destroy();
								continue;
							}
							
							int duration = swplayer.GetTotalDuration();
							swplayer.Destroy();
							
							// Newly found videos are saved with flag 1 and so are shown in both
							// hidden-file modes.
							int hidden = 1;
							Video video = new Video(infoId, tmpFile.getName(), null, tmpPathStr, duration, 0, infoId, hidden);			
							if(isFileHiddenModeOff) {
								videoMap.put(infoId, video);
								videoMapForData.put(tmpPathStr, video);
							}
							else {
								if(!isFileHiddenModeOff) {
									if(hidden != 0) {
										videoMap.put(infoId, video);
										videoMapForData.put(tmpPathStr, video);
									}
								}
							}
							
							try {
								File outputFile = new File(videoInfoDirPath+"/"+infoId);
								FileOutputStream fos = new FileOutputStream(outputFile);
								// Same four-line layout that loadExtraVideos reads back, with the
								// name first.
								String tmpStr = tmpFile.getName() + "\n" +
												tmpPathStr		+ "\n" +
												duration		+ "\n" +
												hidden;
								fos.write(tmpStr.getBytes());
							} catch (IOException e) {
								e.printStackTrace();
							}								
						}
					}
					
				}	
			}
		}
	}
	
	/**
	 * A hidden_mode of 0 marks a hidden video in videoKeys and in the loaders; additionalId is the
	 * extra-database row id, or the info-file id for extra videos.
	 */
	public class Video {
		public long id;
		public String name;
		public String category;
		public String path;
		public int	duration;
		public int  bookmark;
		public long additionalId;
		public int  hidden_mode;

		public Video(long _id, String _title, String _category, String _data, int _duration, int _bookmark, long _id2, int _hidden) {
			id = _id;
			name = _title;
			category = _category;
			path = _data;
			duration = _duration;
			bookmark = _bookmark;
			additionalId = _id2;
			hidden_mode = _hidden;

		}
		public void setHidden_mode(int _data){
			this.hidden_mode = _data;
		}
	}

	/**
	 * Built by indexMediaFiles; albums maps album id to this artist's song count in that album, in
	 * first-seen order.
	 */
	public class Artist {
		public String name;
		public String nameKey;
		public LinkedHashMap<Long, Integer> albums;
		private ArrayList<Long> songs;
							
		public Artist(String name, String nameKey) {
			this.name = name;
			this.nameKey = nameKey;
			albums = new LinkedHashMap<Long, Integer>();
			songs = new ArrayList<Long>();
		}

		/**
		 * The song is always recorded, but albums counts it only when the album is in albumMap. A
		 * different album artist marks the album as various artists: an album by X receiving a
		 * song by Y gets the flag.
		 */
		public synchronized void addSong(long song, long albumId) {
			songs.add(song);
			int count;
			Album album = albumMap.get(albumId);
			if (album != null) {			
				if (!album.artist.equals(name)) {
					album.isVariousArtist = true;
				}
				
				if (albums.containsKey(albumId)) {
					count = albums.get(albumId);
					albums.put(albumId, ++count);
				} else {
					albums.put(albumId, 1);
				}
			}		
		}

		/**
		 * The long argument cannot narrow to the int index overload, so it is boxed and removed by
		 * value; the album counts in albums are left as they were.
		 */
		public synchronized void removeSong(long songId) {
			songs.remove(songId);				
		}

		public int getAlbumCount() {
			return albums.size();
		}
		
		public int getSongCount() {
			return songs.size();
		}
		
		/**
		 * Sorts the internal list in place and returns it, so callers share the live list.
		 */
		public ArrayList<Long> getSongs() {
			Collections.sort(songs, new Comparator<Long>() {
				public int compare(Long id1, Long id2) {
					String name1 = getSong(id1).name;
					String name2 = getSong(id2).name;
					name1 = UtilsAndConstants.normalizedString(name1);
					name2 = UtilsAndConstants.normalizedString(name2);
	
					return name1.compareToIgnoreCase(name2);
				}
			});
			
			return songs;
		}					
	}

	public class Album {
		public long id;
		public String name;
		public String albumArt;
		public String artist;
		public String nameKey;
		private ArrayList<Long> songs;		
		/**
		 * Set by Artist.addSong and never cleared here; albums rebuilt by loadAlbums start with
		 * false.
		 */
		boolean isVariousArtist;
		
		public Album(long albumId, String album, String albumArt, String artist, String nameKey) {
			this.id = albumId;
			this.name = album;
			this.albumArt = albumArt;
			this.artist = artist;
			this.songs = new ArrayList<Long>();		
			this.isVariousArtist = false;
			this.nameKey = nameKey;
		}

		final boolean contains(long id) {
			return songs.contains(id);
		}
		
		public Bitmap getAlbumArt(int estimatedSize) {
			return albumArt == null ? null : UtilsAndConstants.bitmapDecode(albumArt, estimatedSize);
		}
		
		/**
		 * The song id must be in songMap. Embedded art read through Mp3File is preferred; on
		 * ID3TagException or no data it falls back to the album's stored art path.
		 */
		public Bitmap getAlbumArt(int estimatedSize, long songID) {
			Song song = getSong(songID);
			byte[] rowdata = null;
			try {
				Mp3File mp3file = new Mp3File(song.pathname);
				rowdata = mp3file.getAlbumArt();
			} catch (ID3TagException e) {
			}
			return rowdata == null ? getAlbumArt(estimatedSize) : UtilsAndConstants.bitmapDecode(rowdata, estimatedSize);
		}
		
		public String getArtistName() {
			return artist;
		}

		/**
		 * Counts per artist only for various-artist albums given a non-null name; otherwise every
		 * song counts.
		 */
		public int getSongCount(String artist) {
			int count = 0;
			if (isVariousArtist) {
				if (artist == null) {
					count = songs.size();
				} else {
					for (Long id : songs) {
						Song song = getSong(id);
						if (song.artist.equals(artist)) {
							count++;
						}
					}
				}
			} else {
				count = songs.size();
			}
			return count;
		}		

		/**
		 * Sorts by track number, then by normalized title for equal tracks: tracks 3 and 1 give 1
		 * first, two 0 tracks go by name. Without filtering, the album's own list is sorted in
		 * place and returned, which is why deleteAlbum copies it.
		 */
		public ArrayList<Long> getSongs(String artist) {
			ArrayList<Long> songs = this.songs;
			if (isVariousArtist && artist != null) {
				ArrayList<Long> selected = new ArrayList<Long>();
				for (Long id : songs) {
					Song song = getSong(id);
					if (song.artist.equals(artist)) {
						selected.add(id);
					}
				}
				songs = selected;
			}
			Collections.sort(songs, new Comparator<Long>() {
				public int compare(Long id1, Long id2) {
					int track1 = getSong(id1).track;
					int track2 = getSong(id2).track;

					int i = track1 != track2 ? track1 - track2
							: UtilsAndConstants.normalizedString(getSong(id1).name)
									.compareToIgnoreCase(UtilsAndConstants.normalizedString(getSong(id2).name));
					return i;
				}
			});
			return songs;
		}
		
		public synchronized void addSong(long song) {
			songs.add(song);		
		}
		
		/**
		 * Takes a Long, so removal is by value.
		 */
		public synchronized void removeSong(Long song) {
			songs.remove(song);
		}
	}
	
	
	public class Folder {
		public String path;
		public String name;

		private ArrayList<Long> songs;
		private ArrayList<Long> videos;
		
		/**
		 * The name is the last path segment, e.g. /sdcard/Music gives Music.
		 */
		public Folder(String fullPath) {
			this.path = fullPath;
			this.name = fullPath.substring(fullPath.lastIndexOf("/")+1);
			songs = new ArrayList<Long>();
			videos = new ArrayList<Long>();
		}
		
		public synchronized void addSong(long song) {
			songs.add(song);
		}
		
		public synchronized void addVideo(long video) {
			videos.add(video);
		}
		
		public synchronized void clear() {
			songs.clear();
			videos.clear();
		}
		
		public synchronized boolean containsAudio(long audioId) {
			return songs.contains(audioId);
		}
		
		public synchronized boolean containsVideo(long videoId) {
			return videos.contains(videoId);
		}
		
		public int getSongCount() {
			return songs.size();
		}
		
		public int getMovieCount() {
			return videos.size();
		}
		
		/**
		 * Sorts the shared list in place; each id must still be in songMap.
		 */
		public ArrayList<Long> getSongs() {
			Collections.sort(songs, new Comparator<Long>() {
				public int compare(Long id1, Long id2) {
					String name1 = getSong(id1).name;
					String name2 = getSong(id2).name;
					name1 = UtilsAndConstants.normalizedString(name1);
					name2 = UtilsAndConstants.normalizedString(name2);

					return name1.compareToIgnoreCase(name2);
				}
			});
			
			return songs;	
		}
		
		/**
		 * Sorts the shared list in place; each id must still be in videoMap.
		 */
		public ArrayList<Long> getVideos() {

			Collections.sort(videos, new Comparator<Long>() {
				public int compare(Long id1, Long id2) {

					String name1 = getVideo(id1).name;
					String name2 = getVideo(id2).name;
					name1 = UtilsAndConstants.normalizedString(name1);
					name2 = UtilsAndConstants.normalizedString(name2);	
					return name1.compareToIgnoreCase(name2);
				}
			});			
			return videos;	
		}
	}
	
	/**
	 * Used for genres, playlists and the now-playing list; the same song id may appear more than
	 * once when added through the album path.
	 */
	public class Memberable {
		public long id;
		public String name;
		public ArrayList<Long> songs;
		
		public Memberable(long id, String name) {
			this.id = id;
			this.name = name;
			this.songs = new ArrayList<Long>();
		}
		
		public synchronized void addSong(long songId) {
			songs.add(songId);	
		}
		
		public synchronized boolean has(long songId) {
			return songs.contains(songId);
		}
		
		public synchronized boolean removeSong(long songId) {
			// The cast selects remove(Object): removing 5 drops the value 5, not the element at
			// index 5.
			boolean result = songs.remove((Long) songId);
			return result;
		}
		
		public synchronized boolean contains(long songId) {
			return songs.contains(songId);
		}
		
		public int getSongCount() {
			return songs.size();
		}
	}
	
	public class Song implements PlayListManager.MediaSpec {
		public long id;
		public String name;
		public int duration;
		public String pathname;
		public int track;
		public String artist;
		public long albumId;
		public String album;
		public String genre;
		public long additionalId;
		public String artistKey;
		public int hiddenMode;

		public Song(long id, String name, int duration, String path, int track, String artist, long album, String albumname, long additionalId, String artistKey, int hidden) {
			this.id = id;
			this.name = name;
			this.duration = duration;
			this.pathname = path;
			this.track = track;
			this.artist = artist;
			this.albumId = album;
			this.album = albumname;
			this.additionalId = additionalId;
			this.artistKey = artistKey;
			this.hiddenMode = hidden;
		}
		
		/**
		 * Returns null when the file is missing or reading fails.
		 */
		public Bitmap extractAlbumArt(int estimatedSize) {
			Bitmap bmp = null;
			try {
				FileInputStream is = new FileInputStream(pathname);
				bmp = ExtractImage.getBitmap(is, estimatedSize);
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}				
			
			return bmp;
		}
		

		/**
		 * Tries embedded art first, then the album's stored art path. When the album is not in
		 * albumMap, a rescan is requested and the album art column is queried directly by album
		 * id.
		 */
		public Bitmap getAlbumArt(int estimatedSize) {
			long time = System.currentTimeMillis();
			Bitmap bmp = extractAlbumArt(estimatedSize);
			long elapsed = System.currentTimeMillis() - time;
			if (bmp == null) {
				Album album = albumMap.get(albumId);
				if (album != null) {
					bmp = album.getAlbumArt(estimatedSize);
				} else {
					// Retry 
					mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
					Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
					Cursor c = mResolver.query(uri, new String [] { MediaStore.Audio.Albums.ALBUM_ART }, null, null, null);					
					if (c != null) {		
						c.moveToFirst();
						final String albumart = c.getString(0);
						bmp = UtilsAndConstants.bitmapDecode(albumart, estimatedSize);
					}
				}
			}
			return bmp;
		}

		@Override
		public final String getType() {
			// Fixed type for local songs; getMediaUri returns null for them.
			return "TYPE_LOCAL_AUDIO";
		}

		@Override
		public final String getMediaUri() {
			return null;
		}		

		public void setGenre(String genre) {
			this.genre = genre;		
		}
	}


	/**
	 * Collects extra-DB changes found while joining songs and applies them on a background thread.
	 * Job lists are cleared after each run, so no job is repeated by a later run.
	 */
	private class SyncManager {
		private ArrayList<Long> insertJob = new ArrayList<Long>();
		private ArrayList<Long> deleteJob = new ArrayList<Long>();
				
		public SyncManager() {
		}
			
		/**
		 * Each call starts a new thread that runs inserts before deletes. Both steps hold the
		 * SyncManager lock, so jobs added meanwhile wait until the running step finishes.
		 */
		public void executeAsync() {
			new Thread(new Runnable() {
				public void run() {
					executeInsertJob();
					executeDeleteJob();
				}
			}).start();
		}
		
		public synchronized void addInsetJob(long mediaId) {
			insertJob.add(mediaId);
		}
		
		public synchronized void addDeletetJob(long extraId) {
			deleteJob.add(extraId);
		}
		
		/**
		 * Only ids still in songMap get a row, and the new row id is written into the Song; the
		 * job list is then emptied, which drops ids whose songs are gone.
		 */
		private synchronized void executeInsertJob() {
			AdditionalDBManager dba = new AdditionalDBManager(mContext);
			dba.open();
			for (Long id : insertJob) {
				long mediaID = id.longValue();
				Song song = songMap.get(mediaID);
				if (song != null) {
					long additionalId = dba.insertAudioRow(mediaID);
					song.additionalId = additionalId;
				}
			}
			insertJob.clear();
			dba.close();
		}
		
		/**
		 * Deletes the extra row and the cached audio file named by that row id.
		 */
		private synchronized void executeDeleteJob() {
			AdditionalDBManager dba = new AdditionalDBManager(mContext);
			dba.open();
			for (Long id : deleteJob) {
				long extraID = id.longValue();
				dba.deleteAudioRow(extraID);
				String folder =  Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.torbezo.zimly/cache/audio/" + extraID;
				File file = new File(folder);
				if (file.exists()) {
					file.delete();
				}
			}
			deleteJob.clear();
			dba.close();
		}
	}
	
	/**
	 * Removes the song from both maps without the rescan broadcast that hiddenSong sends.
	 */
	public void setHiddenSongFile(Song song){
		if (song != null) {
			songMap.remove(song.id);
			songMapForData.remove(song.pathname);
		}
	}
	
	/**
	 * Removes the video from both maps without the rescan broadcast that hiddenVideo sends.
	 */
	public void setHiddenVideoFile(Video video){
		if (video != null) {
			videoMap.remove(video.id);
			videoMapForData.remove(video.path);
		}
	}

	/**
	 * Options are sent as a long[] extra under EXTRA_EVENT_OPTION, as receivers read it with
	 * getLongArrayExtra.
	 */
	private void fireEvent(int event, Long ... options) {
		Intent intent = new Intent(ACTION_LIST_MANAGER_EVENT);
		intent.putExtra(EXTRA_EVENT_TYPE, event);
		long[] ids = new long[options.length];
		// Unboxes in order, so options (3, 17) become {3, 17}.
		for (int i = 0; i < ids.length; i++) ids[i] = options[i];
		intent.putExtra(EXTRA_EVENT_OPTION, ids);
		mContext.sendBroadcast(intent);
	}
}
