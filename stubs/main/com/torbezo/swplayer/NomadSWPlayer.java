// Stand-in for the software video decoder NomadSWPlayer (native, not in the files): a renderer, so a plain
// stand-in with the members the list manager calls. It opens a file that can be read and gives its length
// as the platform's media retriever reads it (0 when it cannot).
package com.torbezo.swplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;

public class NomadSWPlayer {
	public enum ERROR { NONE, FILE_OPEN_FAILED }
	public enum MODE { NORMAL }

	private String mPath;

	public NomadSWPlayer(Context context, boolean useHardware) {
	}

	public ERROR Open(String path, MODE mode) {
		if (!new File(path).canRead()) {
			return ERROR.FILE_OPEN_FAILED;
		}
		mPath = path;
		return ERROR.NONE;
	}

	/** The length in seconds. */
	public int GetTotalDuration() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mPath);
			String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return ms == null ? 0 : Integer.parseInt(ms) / 1000;
		} catch (RuntimeException e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing held
			}
		}
	}

	public void Destroy() {
		mPath = null;
	}
}
