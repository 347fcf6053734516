/*
 * Tree leaf holding a ListManager.Video and named by the last segment of its path, plus helpers
 * that collect the ids of the video leaves under a directory.
 */
package com.torbezo.zimly.files;

import com.torbezo.zimly.ListManager;

import java.util.ArrayList;
import java.util.List;

public class VideoFile extends AbstractZimlyFile {

	public static final String FILE_TYPE_VIDEO = "FILE_TYPE_VIDEO";

	public static final List<Long> videosInDirectory(ZimlyDirectory dir) {
		return videosInDirectory(dir, false);
	}

	/**
	 * Walks the direct children in list order and adds each video's id; with recursive set, each
	 * subdirectory is searched depth-first and its ids are inserted at the point where that
	 * subdirectory sits, so nested results keep tree order.
	 */
	public static final List<Long> videosInDirectory(ZimlyDirectory dir, boolean recursive) {
		ArrayList<Long> videoFiles = new ArrayList<Long>();

		List<AbstractZimlyFile> files = dir.getFiles();
		for (AbstractZimlyFile f : files) {
			if (FILE_TYPE_VIDEO.equals(f.getTypeId())) {
				videoFiles.add(((VideoFile)f).getVideo().id);
			} else if (recursive && ZimlyDirectory.FILE_TYPE_DIRECTORY.equals(f.getTypeId())) {
				videoFiles.addAll(videosInDirectory((ZimlyDirectory)f, true));
			}
		}

		return videoFiles;
	}

	public VideoFile(ListManager.Video vid, ZimlyDirectory parent) throws Exception {
		super(getFileName(vid.path), parent);
		mVideo = vid;
	}
	
	public ListManager.Video getVideo() {
		return mVideo;
	}

	@Override
	public String getTypeId() {
		return FILE_TYPE_VIDEO;
	}

	private ListManager.Video mVideo;
}
