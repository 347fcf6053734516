/*
 * Keeps the movie in the fragment's arguments, shows a confirm dialog with the movie's artist, and
 * on the positive button sends a plain-text share through the system chooser.
 */
package com.torbezo.zimly.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torbezo.zimly.R;
import com.torbezo.zimly.content.SocialMovieProvider.UTMovie;

/**
 * Asks whether to share a movie, then hands its title and address to the app the user picks.
 */
public class ShareDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private static final String ARG_MOVIE = "movie";

	/**
	 * The movie goes into the arguments bundle, not a field, so it is still there when the
	 * framework re-creates the fragment.
	 */
	public static ShareDialogFragment newInstance(UTMovie movie) {
		ShareDialogFragment f = new ShareDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_MOVIE, movie);
		f.setArguments(args);
		return f;
	}

	private UTMovie getMovie() {
		return getArguments().getParcelable(ARG_MOVIE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The negative button has a null listener, so it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.share_movie)
				.setMessage(getMovie().artist)
				.setPositiveButton(R.string.share, this)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This listener is set only on the positive button, so which needs no check.
		UTMovie movie = getMovie();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, movie.artist);
		// The shared text is the artist, a space, then the media URI; the subject is the artist
		// alone.
		send.putExtra(Intent.EXTRA_TEXT, movie.artist + " " + movie.getMediaUri());
		startActivity(Intent.createChooser(send, getString(R.string.share_movie)));
	}
}
