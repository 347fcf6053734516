/*
 * Hosts a ShareDialogFragment for tests. showDialog fills a SocialMovieProvider.UTMovie with fixed
 * sample values and shows a new dialog under the "dialog" tag. dismissDialog looks up that tag and
 * removes the fragment it finds. The dialogFragment field holds whichever fragment was last shown
 * or looked up.
 */
package com.torbezo.zimly.test;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torbezo.zimly.app.ShareDialogFragment;
import com.torbezo.zimly.content.SocialMovieProvider;

public final class MockShareDialogFragmentActivity extends FragmentActivity {
	public static final String DIALOG_TAG = "dialog";

	public ShareDialogFragment dialogFragment;

	public void showDialog() {
		SocialMovieProvider.UTMovie movie = new SocialMovieProvider.UTMovie();

		movie.artist = "test_artist";
		movie.dailyCount = 10;
		movie.dailyRank = 11;
		movie.retweetModifiedScore = 1;
		movie.retweetRawScore = 12;
		movie.thumbnailUrl = "http://i1.ytimg.com/vi/4jN6nvuWIWc/default.jpg";
		movie.totalCount = 13;
		movie.videoId = "4jN6nvuWIWc";

		FragmentManager fm = getSupportFragmentManager();

		dialogFragment = (ShareDialogFragment) fm
				.findFragmentByTag(DIALOG_TAG);
		// Any fragment already under the tag is removed first, so repeated calls leave one dialog
		// instead of stacking them.
		if (dialogFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(dialogFragment);
			ft.commit();
		}
		dialogFragment = ShareDialogFragment.newInstance(movie);
		dialogFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void dismissDialog() {
		FragmentManager fm = getSupportFragmentManager();

		dialogFragment = (ShareDialogFragment) fm
				.findFragmentByTag(DIALOG_TAG);

		if (dialogFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(dialogFragment);
			ft.commit();
		}
	}

}
