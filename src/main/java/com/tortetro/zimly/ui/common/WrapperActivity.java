package com.tortetro.zimly.ui.common;

import com.tortetro.zimly.ui.media.MediaActivity;

/**
 * Hosts the fragment named by KEY_FRAGMENT_NAME, with KEY_FRAGMENT_ARGUMENTS as its arguments;
 * MediaActivity does the work.
 */
public class WrapperActivity extends MediaActivity {
	/**
	 * Same key as MediaActivity's KEY_ARGUMENT, so both names reach one extra.
	 */
	public static final String KEY_FRAGMENT_ARGUMENTS = KEY_ARGUMENT;
}
