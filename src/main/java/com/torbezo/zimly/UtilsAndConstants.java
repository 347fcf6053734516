/*
 * Shared constants and static helpers for the player's screens, with no instance state. The
 * playback helpers fetch the AudioService singleton and either start, pause or skip tracks, and
 * after each one that starts a track they clear its interrupted flag. The text helpers upper-case
 * and strip leading symbols and articles from titles for sorting and grouping, both through
 * removeSymbols. The bitmap helpers do a bounds-only decode first, then a subsampled decode. The
 * only mutable state is defaultAlbumArtIndex, which getDefaultAlbumArtResourceId advances on every
 * call, and the public non-final REPLAY_TIME_IN_MILLISECONDS.
 */
package com.torbezo.zimly;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.torbezo.zimly.service.AudioService;
import com.tortetro.zimly.ui.HomeActivity;
import com.tortetro.zimly.ui.playback.AudioPlayback;

public class UtilsAndConstants {
	protected static final String TAG="UtilsAndConstants";

	/* for onCreate/onDestroy methods */
	public static final int ON_CREATE = 1;
	/**
	 * Each lifecycle pair below shares one value: create/destroy 1, start/stop 2, resume/pause 4.
	 */
	public static final int ON_DESTROY = 1;
	/* for onResume/onPause/ methods */
	public static final int ON_RESUME = 4;
	public static final int ON_PAUSE = 4;
	public static final int ON_START = 2;
	public static final int ON_STOP = 2;

	public static final int INIT = 0;


	public static final int TAB_ALBUM   = 0;
	public static final int TAB_ARTIST  = 1;
	public static final int TAB_FOLDER  = 2;
	public static final int TAB_GENRE   = 3;
	public static final int TAB_PLAYLIST = 4;
	public static final int TAB_SONG = 5;
	public static final int TAB_STORY = 6;

	public static final String TAB_START="tablist_start_tab";
	public static final String FROM_FILE = "started_from_file";
	public static final String SOURCE_LIST_ACTIVITY="source_list_activity";

	/**
	 * These are not in name order: SOURCE_PLAYLIST is 3 and SOURCE_GENRE is 4.
	 */
	public static final int SOURCE_ALBUM = 1;
	public static final int SOURCE_ALLSONGS = 0;
	public static final int SOURCE_ARTIST = 2;
	public static final int SOURCE_GENRE = 4;
	public static final int SOURCE_PLAYLIST = 3;
	public static final int SOURCE_FOLDERS = 5;
	public static final int SOURCE_SONG_CHILD = 6;

	public static final int REFRESH_LIST = 1;
	public static final int REFRESH_NOW_PLAYING = 2;
	public static final int REFRESH_UI = 255;
	public static final int REFRESH_CONTENT = 256;
	public static final int LOAD_PLAYLIST = 0x200;

	public static final int MSG_SINGLE_CLICK = 0;
	public static final int MSG_LONGPRESS_PLAY_NEXT = 0x1;
	public static final int MSG_LONGPRESS_PLAY_PREV = 0x2;

	public static final int TAB_SOCIAL_FRIENDS = 0;
	public static final int TAB_SOCIAL_SONGS   = 1;
	public static final int TAB_SOCIAL_LIKES   = 2;
	public static final int LONG_PRESS_DELAY = 1000;

	public static final int SLIDE_IN_FROM_LEFT = 0;
	public static final int SLIDE_IN_FROM_RIGHT = 1;
	private static final int SLIDE_DURATION = 300;

	/**
	 * Ten seconds; not final, so any class can change it at runtime.
	 */
	public static int REPLAY_TIME_IN_MILLISECONDS = 10*1000;
	public static final long INTERVAL_CHANGE_VIDEOS = 3000; 
	public static final int INTERVAL_CHANGE_SONGS = 3000; 
	
	/**
	 * Checks audio service and sets the now playing indicator accordingly 
	 */
	public static void setNowPlayingIndicator(ViewFlipper playing) {
		// Unlike the play helpers below, the result is used without a null check.
		final AudioService audioService =AudioService.getInstance();
		// Playing starts flipping at 150 between frames unless the flipper is already flipping, so
		// repeated calls do not restart it.
		if (audioService.isPlaying()) {
			if (!playing.isFlipping()) {
				playing.startFlipping();
				playing.setFlipInterval(150);
			}
		} else {
			playing.stopFlipping();
		}
	}


	//Util


	/**
	 * Takes time in secs.
	 * 
	 * @param timeInSecs
	 * @return formatString formatted as mm:ss, or hh:mm:ss when there are hours
	 */
	public static final String time2String(int timeInSecs) {
		final int hh, mm, ss;
		// Example: 3725 gives hh=1, mm=2, ss=5, "01:02:05"; 125 gives hh=0 and the short form
		// "02:05".
		hh = timeInSecs / 3600;
		mm = timeInSecs % 3600 / 60;
		ss = timeInSecs % 60;
		return hh == 0 ? String.format("%02d:%02d", mm, ss) : String.format("%02d:%02d:%02d", hh, mm, ss);
	}

	public static final Bitmap bitmapDecode(String path, int estDimension){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// This first pass reads only the image size into opt and allocates no pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		final int h = opt.outHeight;
		final int w = opt.outWidth;
		final int longer = Math.max(h, w);
		// Integer division: a 1000x600 image with estDimension 300 gives a sample size of 3, which
		// the decoder rounds down to a power of two (2). A longer side under estDimension gives 0,
		// treated as 1, and an estDimension of 0 throws ArithmeticException.
		opt.inSampleSize =  longer / estDimension;

		// The same options object is reused, so the flag must be reset or the second pass would
		// again return no bitmap.
		opt.inJustDecodeBounds = false;
		opt.inDither = false;
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * Same two-pass sampling as the path overload, reading from an in-memory byte array; a null
	 * array throws before decoding.
	 */
	public static final Bitmap bitmapDecode(byte[] albumArt, int estDimension){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length, opt);
		final int h = opt.outHeight;
		final int w = opt.outWidth;
		final int longer = Math.max(h, w);
		opt.inSampleSize =  longer / estDimension;

		opt.inJustDecodeBounds = false;
		opt.inDither = false;
		return BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length, opt);
	}

	
	/**
	 * Same two-pass sampling, reading a drawable resource id through the context's resources.
	 */
	public static final Bitmap bitmapDecode(Context context, int drawable, int estDimension) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), drawable, opt);
		final int h = opt.outHeight;
		final int w = opt.outWidth;
		final int longer = Math.max(h, w);
		opt.inSampleSize =  longer / estDimension;

		opt.inJustDecodeBounds = false;
		opt.inDither = false;
		return BitmapFactory.decodeResource(context.getResources(), drawable, opt);
	}

	public static final int getRandomListItem( int[] array ) {
		final int  numRandomPlaces = array.length; 
		final double randVal = Math.random();
		// Math.random() is in [0,1), so the index is always below length; an empty array makes the
		// index 0 and the access throws.
		final int    randArrayIdx = (int)(randVal * numRandomPlaces);
		return array[randArrayIdx];
	}
	
	private static int defaultAlbumArtIndex = 0;
	
	/**
	 * Round-robin over the four colours, so successive calls hand out blue, green, orange, purple,
	 * then blue again.
	 */
	public static final int getDefaultAlbumArtResourceId() {
		final int[] albumArtDrawablesList = {R.drawable.img_album_art_blue, 
				R.drawable.img_album_art_green, 
				R.drawable.img_album_art_orange,
				R.drawable.img_album_art_purple};

		final int tempIndex = defaultAlbumArtIndex;
		// At the last index (3) the counter wraps to 0; the value saved in tempIndex is returned
		// either way.
		if (defaultAlbumArtIndex == albumArtDrawablesList.length - 1) defaultAlbumArtIndex = 0;
		else defaultAlbumArtIndex++;
		return albumArtDrawablesList[tempIndex];
	}


	public static void playNext() {
		final AudioService audioService = AudioService.getInstance();
		if (audioService != null) {
			audioService.playNext();
			audioService.setInterrupted(false);
		}
	}

	public static void playPause() {
		final AudioService audioService =AudioService.getInstance();
		if (audioService != null) {
			//if playing, only pause the playback
			if (audioService.isPlaying()) {
				audioService.pause();
			} 
			// a song is already selected; resume it
			else if (audioService.getCurrentSongIndex() > -1) {
				audioService.play();
				audioService.setInterrupted(false);
			}
			// nothing selected yet; play the last song played
			else {
				// With no current track, the service's last played song id is passed back to it to
				// start playback.
				audioService.play(audioService.getLastPlaySongId());
				audioService.setInterrupted(false);
			}
		}
	}

	public static void playPrev() {
		final AudioService audioService = AudioService.getInstance();
		if (audioService != null) {
			// The false argument is passed unchanged to the service.
			audioService.playPrev(false);
			audioService.setInterrupted(false);
		}
	}

	/** 
	 * Checks for the state of the audio service and starts the player
	 */
	public static final void startAudioPlayerFromHeaderNowPlayingButton(Context context) {
		final AudioService audioService =AudioService.getInstance();
		// The activity starts only when the service instance exists.
		if (audioService != null) {
			Intent audioPlayer = new Intent(context, AudioPlayback.class);
			context.startActivity(audioPlayer);
		}		
	}

	public static final void startMainFromHeaderHomeButton(Context context) {
		Intent mainIntent = new Intent(context, HomeActivity.class);
		// if main home page is running already, bring it to front or else create new
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(mainIntent);
	}




	public static int getIndexFromSongID(SongAdapter adapter, long songId) {
		final int size = adapter.getCount();
		int index = -1; // not found
		for (int i=0; i < size; i++) {
			// songId is autoboxed to a Long, so a match needs getItem to return an equal Long; the
			// first match wins and -1 means none.
			if (adapter.getItem(i).equals(songId)) {
				index = i;
				break;
			}
		}
		return index;
	}

	public static void setPlaylistCreateButton(ListView listView,
			RelativeLayout createPlaylistButton, int pos) {

		// Only the header is added; pos is not read.
		listView.addHeaderView(createPlaylistButton);
	}



	public static final void alternateBackgroundColorForRows(View v, int pos) {
		final int[] resId = {R.drawable.bg_list_selector_odd,
				R.drawable.bg_list_selector_even}; 
		// Even positions get the odd selector (index 0) and odd positions the even one; pos 3
		// gives index 1. A negative pos gives a negative remainder and an out-of-range index.
		pos = pos % resId.length;
		v.setBackgroundResource(resId[pos]);
	}

	public static final void alternateBackgroundColorForRows(View v, boolean isOdd) {
		int resId = isOdd ? 
				R.drawable.bg_list_selector_odd :
					R.drawable.bg_list_selector_even;

		v.setBackgroundResource(resId);
	}

	public static final String normalizedString(String title) {
    String normStr = title;
    		// A null title throws here; no null check is made, unlike normalizeFirstLetter.
    		normStr = title.toUpperCase().trim();    

		if (normStr.length() != 0) {

			// Single characters are returned as is, skipping symbol and article removal.
			if (normStr.length() == 1) return normStr;

			else {

				final String[] articles = { "A ", "AN ", "THE " };


				// check for symbols and remove them
				normStr = removeSymbols(normStr);
				// Articles are tested once each in this order, so "A THE X" loses both and becomes
				// "X", but "THE A X" keeps "A X".
				for (String prefix : articles) {
					if( normStr.startsWith(prefix) ) {  
						// drop the article and trim what follows
						normStr = normStr.substring(prefix.length()).trim();
					}
				}

				// empty when starts with, eg., "A "
				if (normStr.length() != 0) {

					// check for symbols again and remove them
					normStr = removeSymbols(normStr);
					// Falls back to the original, unmodified title when the symbols were all that
					// remained. Example: "The (Best)" becomes "THE (BEST)", then "(BEST)", then
					// "BEST)".
					if (normStr.length() == 0) normStr = title;
					return normStr;
				}
			}
		}
		// Reached when the trimmed title is empty or stripping leaves nothing, so the caller gets
		// the original text back.
		return title;
	}

	// all titles starting with a digit are grouped under "#"
	public static final String normalizeFirstLetter(String title) {

		// Null is treated as an empty title, which returns "".
		if (title == null) title = new String();
    String normStr = title;
		normStr = title.toUpperCase().trim();    

		if (normStr.length() != 0) {

			// A lone character, even a digit such as "7", is returned without being mapped to "#".
			if (normStr.length() == 1) return normStr;

			else {

				/*
			 * remove articles 
			 */
				final String[] articles = { "A ", "AN ", "THE " };

				// check for symbols and remove them
				normStr = removeSymbols(normStr);
				for (String prefix : articles) {
					if( normStr.startsWith(prefix) ) {  
						// drop the article and trim what follows
						normStr = normStr.substring(prefix.length()).trim();
					}
				}

				String firstLetter;
				if (normStr.length() == 0) {
					// Takes the first character of the untrimmed, original-case title; a title of
					// "((" yields "(".
					firstLetter = title.substring(0, 1); // first character                    
				} else {

					// check for symbols again and remove them
					normStr = removeSymbols(normStr);
					// If only symbols remained, the original title is used, so its first character
					// keeps its original case.
					if (normStr.length() == 0) normStr = title;

					firstLetter = normStr.substring(0, 1); // get first char after normalizing title


				}

				final char fL = firstLetter.charAt(0);
				// Any non-digit is returned as the group letter. Example: "The Beatles" yields
				// "B", while "2 Unlimited" yields "#".
				if ('0' > fL  || fL > '9') {
					return firstLetter;
				} else return "#";
			}
		}
		return title;


	}

	// helper method
	// @param s expects a trimmed string
	private static String removeSymbols(final String s) {
		char c;
		int index;
		// Skips the leading run of characters from the symbol set and stops at the first other
		// character; symbols later in the string are kept.
		outer: for (index = 0;index < s.length(); index++) {
			c = s.charAt(index);
			for (char symbol : new char[] { '(', '[', '_', '.', '<',
			'\'' // have to escape the apostrophe character
					}) {
				if (c == symbol) continue outer;
			}
			break;
		}
		// Example: "(_HELLO" gives "HELLO"; a string made only of symbols gives "".
		return s.substring(index).trim();
	}


	public static void initBackground(Context context, Window window) {
		// initialize theme and wallpaper
		// changing from NoTitleBar to Wallpaper_NoTitleBar
		Drawable wallpaper = null;
		// Below API level 5 the plain no-title theme is applied and the wallpaper drawable is
		// fetched and set as the window background; otherwise the wallpaper theme is used and the
		// background is left alone.
		if (Build.VERSION.SDK_INT < 5) {
			context.setTheme(android.R.style.Theme_NoTitleBar);
			wallpaper = context.getWallpaper();
		} else {
			context.setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
		}
		if (wallpaper != null) window.setBackgroundDrawable(wallpaper);

	}

	/*
	 *  avoids color banding
	 */
	public static void reduceBanding(Window window) {
		// A 32-bit pixel format together with dithering reduces visible steps in gradients.
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}

	public static void slideTransition(ViewSwitcher switcher, int nextScreen) {
		// 0 and 1 match SLIDE_IN_FROM_LEFT and SLIDE_IN_FROM_RIGHT; any other value keeps the
		// switcher's current animations but still switches.
		if (nextScreen==0) { //slide in from left
			switcher.setInAnimation(inFromLeftAnimation());
			switcher.setOutAnimation(outToRightAnimation());
		} else 	if (nextScreen==1) { //slide in from right
			switcher.setInAnimation(inFromRightAnimation());
			switcher.setOutAnimation(outToLeftAnimation());
		}
		switcher.showNext();
	}

	private static Animation inFromRightAnimation() {

		// Start offset +1.0 of the parent width places the view fully off the right edge; it ends
		// at its normal position.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(SLIDE_DURATION);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private static Animation outToLeftAnimation() {
		// Moves the outgoing view from its position to one parent width left.
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		);
		outtoLeft.setDuration(SLIDE_DURATION);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}


	private static Animation inFromLeftAnimation() {
		// Starts one parent width off the left edge and slides to its normal position.
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(SLIDE_DURATION);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private static Animation outToRightAnimation() {
		// Moves the outgoing view one parent width to the right.
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		);
		outtoRight.setDuration(SLIDE_DURATION);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	public static void applyRotation(View frontAlbumArt, View backAlbumArt, float start, float end, boolean init) { 
		// Find the center of image
		final float centerX = frontAlbumArt.getWidth() / 2.0f;
		final float centerY = frontAlbumArt.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
		rotation.setDuration(500);
		// Fill-after keeps the end rotation applied once the animation finishes.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(init, frontAlbumArt, backAlbumArt));

		// init decides which view runs the animation: the front when true, the back when false.
		if (init) {
			frontAlbumArt.startAnimation(rotation);
		}
		else backAlbumArt.startAnimation(rotation);
	}

	public static void applyRotation(View frontAlbumArt, View backAlbumArt, float start, float end, boolean init, View[] listenerViews) { 
		// Find the center of image
		final float centerX = frontAlbumArt.getWidth() / 2.0f;
		final float centerY = frontAlbumArt.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Flip3dAnimation rotation = new Flip3dAnimation(start, end,
				centerX, centerY);
		rotation.setDuration(500);
		// Unlike the other overload, the final rotation is not kept after the animation ends.
		rotation.setFillAfter(false);
		rotation.setInterpolator(new AccelerateInterpolator());
		// Animates only when the visibility matches the direction: front visible for init, front
		// GONE otherwise; in any other state nothing starts.
		if (init && frontAlbumArt.getVisibility() == View.VISIBLE) {
			rotation.setAnimationListener(new DisplayNextView(init, frontAlbumArt, backAlbumArt, listenerViews));
			frontAlbumArt.startAnimation(rotation);
		}
		else if (!init && frontAlbumArt.getVisibility() == View.GONE){
			rotation.setAnimationListener(new DisplayNextView(init, frontAlbumArt, backAlbumArt, listenerViews));
			backAlbumArt.startAnimation(rotation);
		}		
	}

	public static Bitmap getDefaultAlbumArt(Context context, int i ) { 
		final int[] albumArtDrawablesList = {R.drawable.img_album_art_blue, 
				R.drawable.img_album_art_green, 
				R.drawable.img_album_art_orange,
				R.drawable.img_album_art_purple};
		// i must be 0 to 3; the full-size resource is decoded without sampling.
		int albumArtDrawable = albumArtDrawablesList[i]; 
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), albumArtDrawable);
    return bmp;
	}

	public static Bitmap getDefaultAlbumArtThumbnail(Context context, int i ) { 
		final int[] albumArtDrawablesList = {R.drawable.img_thumb_album_art_blue, 
				R.drawable.img_thumb_album_art_green, 
				R.drawable.img_thumb_album_art_orange,
				R.drawable.img_thumb_album_art_purple};
		// Same index range as getDefaultAlbumArt, using the thumbnail drawables.
		int albumArtDrawable = albumArtDrawablesList[i]; 
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), albumArtDrawable);
    return bmp;
	}
	
	
} // UtilsAndConstants
