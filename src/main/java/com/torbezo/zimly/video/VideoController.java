package com.torbezo.zimly.video;

import java.util.ArrayList;

/**
 * A video player's controls as CaptionManager sees them: told when a new manager starts parsing, and
 * given the caption types that it found.
 */
public interface VideoController {
	/**
	 * Each new manager calls this when it starts, before it has found any caption type.
	 */
	void resetCaptionManager();

	/** Called on the parsing thread. */
	void onParsed(ArrayList<String> captionTypes);
}
