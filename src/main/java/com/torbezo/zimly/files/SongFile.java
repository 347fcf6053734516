/*
 * Tree leaf holding a ListManager.Song and named by the last segment of its pathname, plus helpers
 * that collect the ids of the song leaves under a directory.
 */
package com.torbezo.zimly.files;

import com.torbezo.zimly.ListManager;

import java.util.ArrayList;
import java.util.List;

public class SongFile extends AbstractZimlyFile {

	public static final String FILE_TYPE_SONG = "FILE_TYPE_SONG";

	public static final List<Long> songsInDirectory(ZimlyDirectory dir) {
		return songsInDirectory(dir, false);
	}

	/**
	 * Walks the direct children in list order and adds each song's id; with recursive set, each
	 * subdirectory is searched depth-first and its ids are inserted at the point where that
	 * subdirectory sits.
	 */
	public static final List<Long> songsInDirectory(ZimlyDirectory dir, boolean recursive) {
		ArrayList<Long> songFiles = new ArrayList<Long>();

		List<AbstractZimlyFile> files = dir.getFiles();
		for (AbstractZimlyFile f : files) {
			if (FILE_TYPE_SONG.equals(f.getTypeId())) {
				songFiles.add(((SongFile)f).getSong().id);
			} else if (recursive && ZimlyDirectory.FILE_TYPE_DIRECTORY.equals(f.getTypeId())) {
				songFiles.addAll(songsInDirectory((ZimlyDirectory)f, true));
			}
		}

		return songFiles;
	}

	public SongFile(ListManager.Song song, ZimlyDirectory parent) throws Exception {
		super(getFileName(song.pathname), parent);
		mSong = song;
	}
	
	public ListManager.Song getSong() {
		return mSong;
	}

	@Override
	public String getTypeId() {
		return FILE_TYPE_SONG;
	}

	private ListManager.Song mSong;
}
