/*
 * Shows the tag details of one song, chosen by the songid intent extra, and lets the user edit
 * them, pick new album art or delete the song. setEditable switches between read-only and edit
 * mode; entering edit mode reads the file's ID3 tag into mp3file and saves the field texts so
 * Cancel can put them back, while Done validates the fields, writes the tag on a background thread
 * and updates the in-memory song. changedImageUri carries a picked image path from
 * onActivityResult to the write, and windowToken carries the editing field's window to the
 * keyboard handler. A broadcast receiver refreshes the now-playing indicator on service events.
 */
package com.torbezo.zimly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torbezo.utils.ExtendedRunnable;
import com.torbezo.zimly.audio.id3tag.FrameHeaderV03;
import com.torbezo.zimly.audio.id3tag.ID3TagException;
import com.torbezo.zimly.audio.id3tag.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Activity for one song's tag screen; it is itself the click, editor-action and focus listener for
 * its buttons, album art and text fields.
 */
@SuppressLint("HandlerLeak")
public class SongChild extends ZimlyActivity implements View.OnClickListener,
	TextView.OnEditorActionListener, View.OnFocusChangeListener {

	protected static final String TAG = "SongChild";

	private static final int DIALOG_CONFIRM_DELETE = 0;

	private ImageButton btnHome;
	private ScrollView wrapperSongInfo;
	private ViewFlipper wrapperNowPlaying;
	private RelativeLayout btnNowPlaying;
	private RelativeLayout wrapperBottomNormal;
	private RelativeLayout wrapperBottomEdit;
	private LinearLayout songID3Info;
	private TextView listHeader;

	private BroadcastReceiver mReceiver;

	private EditText etName;
	private EditText etArtist;
	private EditText etAlbum;
	private EditText etTrack;
	private EditText etGenre;
	private ImageView ivAlbumArt;

	/**
	 * Resolved once in onCreate; stays null when the id is unknown, in which case initID3Info
	 * fills nothing.
	 */
	private ListManager.Song mSong;
	/**
	 * Set each time edit mode opens and null when the tag could not be read; writeToID3Tag refuses
	 * to write while it is null.
	 */
	private Mp3File mp3file;
	/**
	 * Holds a filesystem path from the DATA column, not a content Uri; reset to null on every
	 * setEditable call.
	 */
	private String changedImageUri;

	/**
	 * Created on first use and keyed by field; holds the texts each field had when edit mode last
	 * opened.
	 */
	private HashMap<View, String> savedTextMap;
	/**
	 * Last window known to hold an editing field, updated on focus, on the Next action and when
	 * editing starts, and used to hide the keyboard.
	 */
	private IBinder windowToken;

	private static final int MSG_START_EDITING = 0;
	private static final int MSG_STOP_EDITING = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listactivity_song_child);

		Intent intent = getIntent();
		// A missing extra gives -1, which is passed to getSong like any other id.
		long songId = intent.getLongExtra("songid", -1);
		mSong = listManager.getSong(songId);

		ImageButton btnEdit = (ImageButton)findViewById(R.id.btn_song_id3_edit);
		ImageButton btnDelete = (ImageButton)findViewById(R.id.btn_song_id3_delete);
		Button btnCancel = (Button)findViewById(R.id.btn_cancel);
		Button btnDone = (Button)findViewById(R.id.btn_done);

		btnHome = (ImageButton)findViewById(R.id.btn_header_home);
		btnNowPlaying = (RelativeLayout)findViewById(R.id.btn_header_now_playing);
		wrapperBottomNormal = (RelativeLayout)findViewById(R.id.vg_bottom_normal);
		wrapperBottomEdit = (RelativeLayout)findViewById(R.id.vg_bottom_edit);
		wrapperSongInfo = (ScrollView)findViewById(R.id.vg_song_info);
		listHeader = (TextView)findViewById(R.id.tv_browse_header);

		wrapperNowPlaying = (ViewFlipper)findViewById(R.id.wrapper_nowplaying);

		listHeader.setText(R.string.header_song_id3);

		btnHome.setOnClickListener(this);
		btnNowPlaying.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
		btnDone.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		mReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
					int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
					onServiceEventOccured(eventType);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity.
		registerReceiver(mReceiver, filter);

		initSongID3Row();
		initID3Info();
	}

	/**
	 * When the superclass throws IllegalArgumentException, the now-playing flipper is looked up
	 * again and stopped instead of letting the exception through.
	 */
	public void onDetachedFromWindow(){
		try{
			super.onDetachedFromWindow();
		} catch(IllegalArgumentException e) {
			wrapperNowPlaying = (ViewFlipper)findViewById(R.id.wrapper_nowplaying);
			if(wrapperNowPlaying != null){
				wrapperNowPlaying.stopFlipping();
			}
		}
	}

	protected void onResume(){
		super.onResume();
		UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mReceiver);
	}

	private void initID3Info() {
		if(mSong != null) {
			etName = (EditText)findViewById(R.id.tv_song_id3_name);
			etArtist = (EditText)findViewById(R.id.tv_song_id3_artist);
			etAlbum = (EditText)findViewById(R.id.tv_song_id3_album);
			etTrack = (EditText)findViewById(R.id.tv_song_id3_track);
			etGenre = (EditText)findViewById(R.id.tv_song_id3_genre);
			ivAlbumArt = (ImageView)findViewById(R.id.iv_song_id3_albumart);

			// Runs before the texts are set, so the fields start disabled with TYPE_NULL input and
			// the edit bar is not shown.
			setEditable(false);

			etName.setText(mSong.name);
			etArtist.setText(mSong.artist);
			etAlbum.setText(mSong.album);
			etTrack.setText(String.valueOf(mSong.track));
			etGenre.setText(mSong.genre);
			ivAlbumArt.setImageBitmap(mSong.getAlbumArt(200));
		}
	}

	private void setEditable(boolean isEditable) {
		TextView[] viewArray = new TextView[] {etName, etArtist, etAlbum, etTrack, etGenre};

		changedImageUri = null;

		if(isEditable) {
			String title = "";
			String album = "";
			String artist = "";
			String genre = "";
			String track = "";

			// Each value prefers the tag's trimmed text and falls back to the song's stored value
			// when blank: a tag artist of only spaces trims to empty and mSong.artist is shown. If
			// reading throws ID3TagException, the values not yet read stay empty strings and
			// mp3file becomes null.
			try {
				mp3file = new Mp3File(mSong.pathname);
				artist = mp3file.getTextValue(FrameHeaderV03.TAG_ID_ARTIST).trim();
				if(artist.length() == 0) {
					artist = mSong.artist;
				}

				title = mp3file.getTextValue(FrameHeaderV03.TAG_ID_TITLE).trim();
				if(title.length() == 0) {
					title = mSong.name;
				}

				album = mp3file.getTextValue(FrameHeaderV03.TAG_ID_ALBUM).trim();
				if(album.length() == 0) {
					album = mSong.album;
				}

				genre = mp3file.getTextValue(FrameHeaderV03.TAG_ID_GENRE).trim();

				if(genre.length() == 0) {
					genre = mSong.genre;
				}

				track = mp3file.getTextValue(FrameHeaderV03.TAG_ID_TRACK).trim();
				if(track.length() == 0) {
					track = String.valueOf(mSong.track);
				}

			} catch (ID3TagException e) {
				e.printStackTrace();
				mp3file = null;
			}

			etName.setText(title);
			etArtist.setText(artist);
			etAlbum.setText(album);
			etTrack.setText(track);
			etGenre.setText(genre);

			listHeader.setText(R.string.header_song_id3_editing);
			ivAlbumArt.setOnClickListener(this);
			ivAlbumArt.setBackgroundColor(Color.WHITE);

			// Saving after the texts are set means Cancel restores the tag-derived values, not the
			// ones shown before editing began.
			for(TextView view : viewArray) {
				saveTextInfo(view);
				view.setEnabled(true);
				view.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
						InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
				view.setBackgroundResource(R.drawable.bg_song_id3_edit_on);
				view.setTextColor(Color.DKGRAY);
				view.setOnEditorActionListener(this);
				view.setOnFocusChangeListener(this);
			}
			wrapperBottomNormal.setVisibility(View.GONE);
			wrapperBottomEdit.setVisibility(View.VISIBLE);

			// Queued on the handler rather than run directly, so the keyboard is requested after
			// the current click handling returns.
			mKeyboardHandler.sendEmptyMessage(MSG_START_EDITING);
		} else {
			listHeader.setText(R.string.header_song_id3);
			ivAlbumArt.setOnClickListener(null);
			ivAlbumArt.setBackgroundColor(Color.BLACK);
			for(TextView view : viewArray) {
				view.setEnabled(false);
				view.setInputType(InputType.TYPE_NULL);
				view.setBackgroundResource(R.drawable.bg_song_id3_edit_off);
				view.setTextColor(Color.WHITE);
			}
			// The bottom bars swap back only when the edit bar is showing; the first call from
			// initID3Info leaves the layout's own visibility.
			if(wrapperBottomEdit.getVisibility() == View.VISIBLE) {
				wrapperBottomNormal.setVisibility(View.VISIBLE);
				wrapperBottomEdit.setVisibility(View.GONE);
			}
		}
	}

	private void initSongID3Row() {
		songID3Info = (LinearLayout)findViewById(R.id.vg_song_id3);
		int count = songID3Info.getChildCount();
		for(int i=0; i<count; i++) {
			View view = songID3Info.getChildAt(i);
			// Each row's background is chosen by its child index.
			UtilsAndConstants.alternateBackgroundColorForRows(view, i);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_home:
			UtilsAndConstants.startMainFromHeaderHomeButton(this);
			break;
		case R.id.btn_header_now_playing:
			UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
			break;
		case R.id.btn_cancel:
			// Cancel puts back the texts saved when edit mode opened, then hides the keyboard and
			// leaves edit mode.
			restoreOriginalInfo();
			mKeyboardHandler.sendEmptyMessage(MSG_STOP_EDITING);
			setEditable(false);
			break;
		case R.id.btn_done:
			mKeyboardHandler.sendEmptyMessage(MSG_STOP_EDITING);
			// The keyboard is hidden first; if validation in writeToID3Tag fails, edit mode stays
			// open.
			writeToID3Tag();
			break;
		case R.id.iv_song_id3_albumart:
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// Request code 0; onActivityResult treats any returned data as the picked image
			// without checking the code.
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_song_id3_delete:
			// Do this to redisplay dialog
			removeDialog(DIALOG_CONFIRM_DELETE);
			showDialog(DIALOG_CONFIRM_DELETE);
			break;
		case R.id.btn_song_id3_edit:
			setEditable(true);
			break;
		}

	}

	private void writeToID3Tag() {
		// Label texts name the empty field in the validation message.
		String label_title = ((TextView)findViewById(R.id.tv_song_id3_name_label)).
			getText().toString();
		String label_artist = ((TextView)findViewById(R.id.tv_song_id3_artist_label)).
			getText().toString();
		String label_album = ((TextView)findViewById(R.id.tv_song_id3_album_label)).
			getText().toString();
		String label_track = ((TextView)findViewById(R.id.tv_song_id3_track_label)).
			getText().toString();
		String label_genre = ((TextView)findViewById(R.id.tv_song_id3_genre_label)).
			getText().toString();

		final String title = etName.getText().toString();
		final String artist = etArtist.getText().toString();
		final String album = etAlbum.getText().toString();
		// Only the track is trimmed, so a track of spaces counts as empty while other fields of
		// spaces pass.
		final String track = etTrack.getText().toString().trim();
		final String genre = etGenre.getText().toString();

		String[] labels = new String[] {label_title, label_artist, label_album,
				label_track, label_genre};
		String[] fields = new String[] {title, artist, album, track, genre};
		// Fields are checked in the order title, artist, album, track, genre and the first empty
		// one stops the save with a toast; with artist and genre both empty, only the artist label
		// is reported.
		for(int i=0; i<labels.length; i++) {
			if(fields[i].equals("")) {
				Toast.makeText(this, labels[i] + " is empty. Please fill it in.",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// mp3file is null when the tag failed to read in setEditable(true).
		if(mp3file == null) {
			Toast.makeText(this, "The tag of this file cannot be read.",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Captured here because setEditable(false) below clears the field
		final String imageUri = changedImageUri;

		(new Thread(new ExtendedRunnable(title, artist, album, track, genre) {

			@Override
			public void run() {
				// params[0] to params[4] are read as title, artist, album, track and genre, the
				// order given to the constructor.
				String title = (String)params[0];
				String artist = (String)params[1];
				String album = (String)params[2];
				String track = (String)params[3];
				String genre = (String)params[4];

				mp3file.setTextFrame(FrameHeaderV03.TAG_ID_TITLE, title);
				mp3file.setTextFrame(FrameHeaderV03.TAG_ID_ARTIST, artist);
				mp3file.setTextFrame(FrameHeaderV03.TAG_ID_ALBUM, album);
				mp3file.setTextFrame(FrameHeaderV03.TAG_ID_TRACK, track);
				mp3file.setTextFrame(FrameHeaderV03.TAG_ID_GENRE, genre);

				Bitmap bm = null;
				// A picked image is decoded from its path and stored as a JPEG at quality 100; no
				// path, or a file that decodes to null, means setImageFrame is not called.
				if(imageUri != null) {
					bm = BitmapFactory.decodeFile(imageUri);
				}
				if(bm != null) {
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						mp3file.setImageFrame(FrameHeaderV03.TAG_ID_ALBUM_IMAGE, bos.toByteArray());
						bos.close();
					} catch(IOException e) {
						e.printStackTrace();
					}

				}

				try {
					// A failing commit is reported by a toast posted to the UI thread, since this
					// code runs on the worker thread.
					mp3file.commit();
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SongChild.this, "The tag of this file cannot be written.",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

		})).start();

		// The in-memory song is updated right away on the UI thread, without waiting for the
		// background commit to finish or succeed.
		mSong.name = title;
		mSong.artist = artist;
		mSong.album = album;

		try {
			// Non-numeric track text stores 0: "7" gives 7, while "7/12" throws
			// NumberFormatException and gives 0.
			mSong.track = Integer.parseInt(track);
		} catch(NumberFormatException e) {
			e.printStackTrace();
			mSong.track = 0;
		}
		mSong.genre = genre;

		// Force media scanner to update song's metadata
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +
				Environment.getExternalStorageDirectory())));

		// Leaving edit mode restores the read-only look and the normal bottom bar.
		setEditable(false);
	}

	/**
	 * Overwrites any earlier entry for the same field, so only the latest edit session's texts are
	 * kept.
	 */
	private void saveTextInfo(TextView view) {
		if(savedTextMap == null) {
			savedTextMap = new HashMap<View, String>();
		}
		String text = view.getText().toString();
		savedTextMap.put(view, text);
	}

	/**
	 * Relies on savedTextMap, which exists only after edit mode has been entered at least once.
	 */
	private void restoreOriginalInfo() {
		TextView[] viewArray = new TextView[] {etName, etArtist, etAlbum, etTrack, etGenre};
		for(int i=0; i<viewArray.length; i++) {
			TextView view = viewArray[i];
			String text = savedTextMap.get(view);
			view.setText(text);
		}
	}

	/**
	 * Next scrolls the form by 80 pixels and remembers the window; Done runs writeToID3Tag without
	 * first hiding the keyboard. Returning false lets the editor still perform its default action,
	 * such as moving focus.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		ZimlyLog.d(TAG, "onEditorAction");

		if(actionId == EditorInfo.IME_ACTION_NEXT) {
			wrapperSongInfo.scrollBy(0, 80);
			windowToken = v.getWindowToken();
		}

		if(actionId == EditorInfo.IME_ACTION_DONE) {
			writeToID3Tag();
		}

		return false;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		ZimlyLog.d(TAG, "onFocusChange");
		if(hasFocus) {
			windowToken = v.getWindowToken();
		}
	}

	/**
	 * Any returned data is treated as a picked image: its content Uri is queried for the DATA
	 * column, the path goes into changedImageUri for the next save, and the preview shows the Uri
	 * only when a path was found.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null) {
			Uri uri = data.getData();
			Cursor c = managedQuery(uri, new String[] {MediaStore.Images.Media.DATA},
					null, null, null);
			c.moveToFirst();
			changedImageUri = c.getString(0);
			if(changedImageUri != null) {
				ivAlbumArt.setImageURI(uri);
			}
		}
	}

	/**
	 * Every event refreshes the indicator; the switch handles no event type separately.
	 */
	public void onServiceEventOccured(int event) {
		UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
		switch(event) {
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SongChild.this);

		String positiveButtonText = null;
		String negativeButtonText = null;
		DialogInterface.OnClickListener positiveButtonListener = null;
		DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				dialog.cancel();
			}
		};

		switch(id) {
		case DIALOG_CONFIRM_DELETE:
			long currentSongId = mAudioService.getCurrentSongId();
			String msg = "";

			// Deleting the song that is playing right now is refused: the dialog shows only the
			// error message and a single negative button.
			if(mAudioService.isPlaying() && currentSongId == mSong.id) {
				msg = getString(R.string.toast_delete_error);
				negativeButtonText = getString(R.string.dialog_delete_confirm_ok);
			} else {
				msg = getString(R.string.dialog_confirm_delete);
				positiveButtonText = getString(R.string.dialog_confirm_delete_yes);
				negativeButtonText = getString(R.string.dialog_confirm_delete_no);
				positiveButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only a successful delete removes the id from the audio service and
						// closes this screen.
						boolean result = listManager.deleteSong(mSong.id);
						if(result) {
							mAudioService.removeSong(mSong.id);
							finish();
						}
					}
				};
			}
			// {name} in the message text is replaced by the song's name.
			msg = msg.replace("{name}", mSong.name);
			builder.setMessage(msg);
			break;
		}

		// The positive button is added only in the confirm case, where a listener was set.
		if(positiveButtonListener != null) {
			builder.setPositiveButton(positiveButtonText, positiveButtonListener);
		}

		builder.setNegativeButton(negativeButtonText, negativeButtonListener);

		AlertDialog dialog = builder.create();

		return dialog;
	}

	/**
	 * Created as a field of the activity on the main thread, so both messages run there. START
	 * shows the keyboard on the name field only if the input method is active, scrolls the form
	 * 100 pixels and records the window; STOP hides the keyboard from the last recorded window.
	 */
	private Handler mKeyboardHandler = new Handler() {

		public void handleMessage(Message msg) {
			InputMethodManager ime =
				(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			switch(msg.what) {
			case MSG_START_EDITING:
				if (ime.isActive()) {
					ime.showSoftInput(etName, 0);
					wrapperSongInfo.scrollBy(0, 100);
					windowToken = etName.getWindowToken();
				}
				break;
			case MSG_STOP_EDITING:
				ime.hideSoftInputFromWindow(windowToken, 0);
				break;
			}
		}
	};

}
