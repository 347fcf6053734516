/*
 * Shows the song's title and artist, fills the name field from the saved "facebookDisplayName"
 * preference and, on the done button, sends the trimmed name and comment through
 * DataManager.submitComment on a background task. The button stays disabled while the request
 * runs. An empty share URL in reply leaves the screen open for a retry, and any other reply closes
 * it.
 */
package com.torbezo.zimly.sns;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torbezo.zimly.R;

/**
 * Writes a comment on the song of its extras (title, artist, album) through
 * DataManager.submitComment, under the name the user gives (the Facebook name, once signed in);
 * an empty comment is not sent.
 */
public class PlaceForComment extends Activity implements View.OnClickListener {
	private String title;
	private String artist;
	private String album;
	private EditText etName;
	private EditText etComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_for_comment);
		title = getIntent().getStringExtra("title");
		artist = getIntent().getStringExtra("artist");
		album = getIntent().getStringExtra("album");
		((TextView) findViewById(R.id.tvTitle)).setText(title);
		((TextView) findViewById(R.id.tvArtist)).setText(artist);
		etName = (EditText) findViewById(R.id.et_name);
		// The empty default leaves the name field blank until a Facebook name has been saved.
		etName.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("facebookDisplayName", ""));
		etComment = (EditText) findViewById(R.id.et_comment);
		findViewById(R.id.btn_done).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String name = etName.getText().toString().trim();
		final String comment = etComment.getText().toString().trim();
		// A comment of only spaces trims to empty and is stopped here before any network call; an
		// empty name is still sent.
		if (comment.length() == 0) {
			Toast.makeText(this, R.string.sns_comment_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabling the clicked button keeps a second tap from starting a second submit while this
		// task is still running.
		v.setEnabled(false);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// This runs off the UI thread, so the network request cannot block the screen; the
				// last argument is always an empty string.
				return new DataManager(PlaceForComment.this).submitComment(title, artist, album, name, comment, "");
			}

			@Override
			protected void onPostExecute(String shareUrl) {
				// An empty share URL counts as a failed submit, so the button is found again by id
				// and enabled for a retry.
				if (shareUrl.length() == 0) {
					findViewById(R.id.btn_done).setEnabled(true);
					Toast.makeText(PlaceForComment.this, R.string.network_fail_msg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PlaceForComment.this, R.string.sns_comment_sent, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}.execute();
	}
}
