/*
 * Builds the player's overlay in code and ties it to the activity's NomadSWPlayer
 * (mActivity.mPlayer). A centred caption line and a translucent panel are both added at the bottom
 * of the activity's content; the panel holds the title, seek bar, time text and three buttons.
 * UpdateSeekBar is the one place that brings the bar, time text, play/pause label and caption in
 * line with the player, and most actions end by calling it. Captions show only once onParsed has
 * picked a type and while Prepare's CaptionManager is set. At most one dialog is kept, in mDialog,
 * and back can dismiss it.
 */
package com.torbezo.swplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.torbezo.zimly.video.VideoController;
import com.torbezo.zimly.video.caption.CaptionManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The controls over NomadSWPlayerActivity's video: title, seek bar with times, previous / play-pause
 * / next, the captions of the video, and the bookmark and error messages. Times are in seconds.
 */
public class NomadSWPlayerController implements VideoController, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener
{
	private final NomadSWPlayerActivity mActivity;
	private final LinearLayout mPanel;
	private final TextView mTitle, mTime, mCaption;
	private final SeekBar mSeekBar;
	private final Button mPrev, mPlayPause, mNext;
	private CaptionManager mCaptionManager;
	/**
	 * The caption type chosen by onParsed; while it is null, UpdateSeekBar searches no captions.
	 */
	private String mCaptionType;
	/**
	 * The dialog shown last by showDialog; a new one replaces it.
	 */
	private AlertDialog mDialog;

	public NomadSWPlayerController( NomadSWPlayerActivity activity )
	{
		mActivity = activity;
		mCaption = new TextView( activity );
		mCaption.setGravity( Gravity.CENTER );
		mTitle = new TextView( activity );
		mTime = new TextView( activity );
		mSeekBar = new SeekBar( activity );
		mSeekBar.setOnSeekBarChangeListener( this );
		mPrev = button( R.string.video_prev );
		mPlayPause = button( R.string.video_pause );
		mNext = button( R.string.video_next );

		LinearLayout buttons = new LinearLayout( activity );
		buttons.addView( mPrev );
		buttons.addView( mPlayPause );
		buttons.addView( mNext );
		mPanel = new LinearLayout( activity );
		mPanel.setOrientation( LinearLayout.VERTICAL );
		mPanel.setBackgroundColor( 0xaa000000 );
		mPanel.addView( mTitle );
		mPanel.addView( mSeekBar );
		mPanel.addView( mTime );
		mPanel.addView( buttons );

		// Both overlays span the full width at the bottom, so the panel, added later, sits over
		// the caption line; the panel gets its own copy of the params.
		FrameLayout.LayoutParams bottom = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM );
		activity.addContentView( mCaption, bottom );
		activity.addContentView( mPanel, new FrameLayout.LayoutParams( bottom ) );
	}

	private Button button( int text )
	{
		Button button = new Button( mActivity );
		button.setText( text );
		button.setOnClickListener( this );
		return button;
	}

	/** A new video is open: name and captions; the controls show. */
	public void Prepare( String name, String path, CaptionManager manager )
	{
		mCaptionManager = manager;
		mTitle.setText( name );
		mCaption.setText( "" );
		// Resets the bar to 0 and reads the new total from the player.
		UpdateSeekBar( 0 );
		mPanel.setVisibility( View.VISIBLE );
	}

	public void UpdateSeekBar( int currentSec )
	{
		int total = mActivity.mPlayer.GetTotalDuration();
		// The bar's range is the total in seconds, so progress equals the second played; the total
		// is 0 when nothing is open.
		mSeekBar.setMax( total );
		mSeekBar.setProgress( currentSec );
		mTime.setText( time( currentSec ) + " / " + time( total ) );
		// The label names the action the button would take: pause while playing, play otherwise.
		mPlayPause.setText( (int) (mActivity.mPlayer.IsPlaying() ? R.string.video_pause : R.string.video_play) );
		// Captions are looked up in milliseconds, so seconds are scaled by 1000; for example, 75 s
		// of 600 s asks for 75000 of 600000. A zero total skips the lookup.
		if( mCaptionManager != null && mCaptionType != null && total > 0 )
			mCaption.setText( Html.fromHtml( mCaptionManager.searchCaption( currentSec * 1000, total * 1000 ) ) );
	}

	private static String time( int sec )
	{
		// Minutes are not wrapped into hours; for example, 3725 s gives "62:05".
		return String.format( Locale.US, "%d:%02d", sec / 60, sec % 60 );
	}

	/** Offers to go on from the bookmark (milliseconds) or to start from the beginning. */
	public void showBoomarkMessage( final int bookmark )
	{
		// The bookmark is in milliseconds but time takes seconds; for example, 95000 ms shows as
		// "1:35".
		String message = mActivity.getString( R.string.video_bookmark, time( bookmark / 1000 ) );
		showDialog( new AlertDialog.Builder( mActivity ).setMessage( message )
				.setPositiveButton( R.string.video_resume, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						// Starts playback before seeking, so the UpdateSeekBar inside SeekTo sees
						// the player playing and labels the button as pause.
						mActivity.mPlayer.Start();
						SeekTo( bookmark / 1000 );
					}
				} )
				.setNegativeButton( R.string.video_from_start, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						mActivity.mPlayer.Start();
						// There is nothing to seek; only the controls are refreshed so the button
						// shows pause.
						UpdateSeekBar( 0 );
					}
				} ) );
	}

	public void showErrorMessage( CharSequence message )
	{
		showDialog( new AlertDialog.Builder( mActivity ).setMessage( message )
				.setPositiveButton( android.R.string.ok, null ) );
	}

	private void showDialog( AlertDialog.Builder builder )
	{
		// Dismisses the previous dialog so that only one is on screen and mDialog tracks the
		// visible one.
		if( mDialog != null )
			mDialog.dismiss();
		mDialog = builder.create();
		mDialog.show();
	}

	/** The video has played to its end. */
	public void OnComplete()
	{
		UpdateSeekBar( mActivity.mPlayer.GetCurrentDuration() );
		// Forces the play label, whatever UpdateSeekBar read from the player.
		mPlayPause.setText( R.string.video_play );
	}

	/** True when back closed a message of the controls, so the player stays. */
	public boolean OnBackPressed()
	{
		// Only a showing dialog counts; a dismissed one left in mDialog lets back go on to the
		// player.
		if( mDialog != null && mDialog.isShowing() )
		{
			mDialog.dismiss();
			return true;
		}
		return false;
	}

	public void ToggleController()
	{
		// Hides only the panel; the caption line stays visible.
		mPanel.setVisibility( mPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE );
	}

	public void SeekTo( int sec )
	{
		mActivity.mPlayer.SeekTo( sec );
		// Reads the position back from the player rather than using sec, because the player clamps
		// it to 0..total.
		UpdateSeekBar( mActivity.mPlayer.GetCurrentDuration() );
	}

	public void Pause()
	{
		mActivity.mPlayer.Pause();
		mPlayPause.setText( R.string.video_play );
	}

	/** After a sign-in for sharing: each flag tells that sign-in to Twitter, Facebook, Douban or Weibo failed. */
	public void makeMessage( boolean twitter, boolean facebook, boolean douban, boolean weibo )
	{
		String[] names = { "Twitter", "Facebook", "Douban", "Weibo" };
		boolean[] failed = { twitter, facebook, douban, weibo };
		// Shows one toast for each failed service, in this order; when no flag is set, nothing
		// shows.
		for( int i = 0; i < names.length; ++i )
			if( failed[i] )
				Toast.makeText( mActivity, mActivity.getString( R.string.video_login_failed, names[i] ),
						Toast.LENGTH_SHORT ).show();
	}

	public void Close()
	{
		if( mDialog != null )
			mDialog.dismiss();
		// Clearing the manager stops caption lookups in UpdateSeekBar and makes a later onParsed
		// ignore its result.
		mCaptionManager = null;
	}

	@Override
	public void resetCaptionManager()
	{
		// Clearing the type stops new caption lookups until onParsed picks one again; the caption
		// text already shown stays.
		mCaptionType = null;
	}

	@Override
	public void onParsed( final ArrayList<String> captionTypes )
	{
		// The choice is made on the UI thread, where UpdateSeekBar reads mCaptionType and
		// mCaptionManager.
		mActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( mCaptionManager != null && !captionTypes.isEmpty() )
				{
					// Takes the first type in the list.
					mCaptionType = captionTypes.get( 0 );
					mCaptionManager.setCaptionType( mCaptionType );
				}
			}
		} );
	}

	@Override
	public void onClick( View v )
	{
		// Any view other than prev and next is taken as the play/pause button.
		if( v == mPrev )
			mActivity.PlayPrev();
		else if( v == mNext )
			mActivity.PlayNext( true );
		else if( mActivity.mPlayer.IsPlaying() )
			Pause();
		else
		{
			mActivity.mPlayer.Start();
			mPlayPause.setText( R.string.video_pause );
		}
	}

	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
		// Only the user's drags seek; setProgress from UpdateSeekBar also arrives here, with
		// fromUser false, which avoids a seek loop.
		if( fromUser )
			SeekTo( progress );
	}

	@Override
	public void onStartTrackingTouch( SeekBar seekBar )
	{
	}

	@Override
	public void onStopTrackingTouch( SeekBar seekBar )
	{
	}
}
