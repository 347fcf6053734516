/*
 * Plays a list of local videos through a software player that draws onto a GL surface. onCreate
 * restores or defaults the resume state, initialize builds the list of video ids and picks the
 * starting index from the intent, and prepare opens the video at that index. The player's
 * callbacks drive what follows: onOpened starts playback or offers a bookmark, and onCompletion
 * moves on through PlayNext. Gestures step between items, seek, or toggle the controller.
 * Bookmarks are written to the media store on pause, back, completion and item changes, and any
 * screen off or screen on broadcast closes the activity.
 */
package com.torbezo.swplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore.Video.Media;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.R;
import com.torbezo.zimly.sns.DoubanAuthActivity;
import com.torbezo.zimly.sns.FacebookAuthActivity;
import com.torbezo.zimly.sns.TwitterAuthActivity;
import com.torbezo.zimly.sns.WeiboAuthActivity;
import com.torbezo.zimly.video.caption.CaptionManager;

import java.util.ArrayList;

public class NomadSWPlayerActivity extends Activity implements 
	NomadSWPlayer.OnOpenedListener, 
	NomadSWPlayer.OnCurrentDurationChangedListener, 
	NomadSWPlayer.OnCompletionListener, 
	NomadSWPlayer.OnErrorListener 
{
	public NomadSWPlayer mPlayer;
	private GLSurfaceView mGLSurfaceView;
	
	private GestureDetector mGestureDetector;	
	private NomadSWPlayerController mController; 	
	
	/**
	 * Whether playback should start once a video opens or the activity resumes. It is true on a
	 * fresh start and is read back from the player in onPause.
	 */
	private boolean wasPlaying;
	/**
	 * Resume offset in milliseconds. A value of 0 means start from the beginning or offer the
	 * stored bookmark.
	 */
	private int mLastPlayedTime;
	/**
	 * Index into mVideoIds of the item being played.
	 */
	private int mPosition;
	
	private ListManager.Video mVideo;
	private ArrayList<Long> mVideoIds;
	private boolean isFullscreen;
	private PowerManager mPowerManager = null;
	/**
	 * True only from onOpened until the next prepare, completion or destroy. It gates state
	 * saving, pause handling and restarting in onResume.
	 */
	private boolean isPrepared;
	private String mFolderKey = null;
	private long[] mlongVideoIds = null;
	private int mId;
	private BroadcastReceiver mReceiver;

	private RelativeLayout layout;
    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
    	super.onCreate( savedInstanceState );
    	if( savedInstanceState == null )
    	{
			wasPlaying = true;
    		mLastPlayedTime = 0;
    		mPosition = getIntent().getIntExtra( "itemPosition", 0 );
    		isFullscreen = false;
    	}
		else
		{
			// onSaveInstanceState writes nothing before the video has opened, so getInt and
			// getBoolean then give 0 and false, and playback will not auto-start.
			mLastPlayedTime = savedInstanceState.getInt( "lastPlayedTime" );
			wasPlaying = savedInstanceState.getBoolean(  "wasPlaying" );
			mPosition = savedInstanceState.getInt( "itemPosition" );
			isFullscreen = savedInstanceState.getBoolean( "isFullscreen" );
		}
    	
    	// Runs after the restore, so a restored mLastPlayedTime above 0 keeps priority over the
    	// intent's seek position.
    	initialize( getIntent() );  
 	    
    	layout = new RelativeLayout( this );
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT, 
        		RelativeLayout.LayoutParams.MATCH_PARENT );        
    	layout.setLayoutParams( params );   
    	
        params.addRule( RelativeLayout.CENTER_IN_PARENT );
        
 
    	mPlayer = new NomadSWPlayer( this, false );
        mGLSurfaceView = new GLSurfaceView( this );
        mPlayer.SetDisplay( mGLSurfaceView );
        layout.addView( mGLSurfaceView, params );

        setContentView( layout );        
        
        mController = new NomadSWPlayerController( this );
        mGestureDetector = new GestureDetector( new GestureListener() );
        
        // The listeners are registered before prepare opens the first video, so onOpened reaches
        // this activity.
        mPlayer.setOnOpenedListener( this );
        mPlayer.setOnCurrentDurationChangedListener( this );
        mPlayer.setOnCompletionListener( this );
        mPlayer.setOnErrorListener( this );
        // A restored position wins over the one the intent carries.
        if( savedInstanceState != null )
        	mPosition = savedInstanceState.getInt( "itemPosition", mPosition );
      
        mPowerManager = ( PowerManager )getSystemService( Context.POWER_SERVICE );
	        
        // Both screen off and screen on broadcasts finish the activity.
        mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				String action = intent.getAction();
				if( Intent.ACTION_SCREEN_OFF.equals( action ) )
				{
					finish();
				}
				//최초 실행 시에도 화면에 표시 되는 것을 강제로 종료 한다.
				else if( Intent.ACTION_SCREEN_ON.equals( action ) )
				{
					finish();
				}
			}
		};			
		IntentFilter filter = new IntentFilter();
		filter.addAction( Intent.ACTION_SCREEN_OFF );
		filter.addAction( Intent.ACTION_SCREEN_ON );
		
		registerReceiver( mReceiver, filter );
		// Opens the item at mPosition, so mVideoIds and mPlayer must already be set up.
		prepare();
    }
    
    /**
     * Fills mVideoIds from one of these sources, in order: the EXTRA_VIDEO_ID array, the mVideoIds
     * array, the folder named by folderkey, or the whole library. Only the last three paths also
     * read the start index and seek offset from the intent.
     */
    private void initialize( Intent intent )
    {
		mFolderKey = intent.getStringExtra( "folderkey" );
		
		isFullscreen = false;
		isPrepared = false;
		
		ListManager manager = ListManager.getInstance( this.getApplicationContext() );
		long[] aVideoIds = intent.getLongArrayExtra( "EXTRA_VIDEO_ID" );
		if( aVideoIds != null )
		{
    		if( mVideoIds == null )
    			mVideoIds = new ArrayList<Long>();
    		else
    			mVideoIds.clear();
    		
    		try
    		{
    			for( long id : aVideoIds )
    	            mVideoIds.add( id );
    		}
    		catch( NullPointerException e)
    		{
    			// If copying fails, the list is filled from the library's full key list instead.
    			manager.videoKeys( mVideoIds );
    		}
		}
		else
		{		
			mVideoIds = new ArrayList<Long>();
    		manager.makeList( false );
    		
			mlongVideoIds = intent.getLongArrayExtra( "mVideoIds" );
			if( mlongVideoIds == null )
			{
    			if( mFolderKey == null )
    				manager.videoKeys( mVideoIds );
    			else
    				makeList();
			}
			else
		        for( long id : mlongVideoIds )
		            mVideoIds.add( id );	        
	        
	        // Without "EXTRA_VIDEO_ID" the position and seek offset come from here; -1 means not
	        // given.
	        mPosition = intent.getIntExtra( "itemPosition", -1 );
	        int seekPosition = intent.getIntExtra( "seekPosition", -1 );
	        	    		
			// The intent's seek offset is used only when no restored resume time above 0 exists.
			if( seekPosition > -1 && mLastPlayedTime == 0 )
				mLastPlayedTime = seekPosition;
	    	
	    	// With no index given, default to the first item and try to find the intent's data URI
	    	// in the list.
	    	if( mPosition == -1 )
	    	{
	    		mPosition = 0;
	    		try
	    		{
		    		Uri uri = intent.getData();
		    		String scheme = uri.getScheme();
		    		if( "file".equals( scheme ) )
		    		{
		    			String path = uri.getPath();
		    			mPosition = findIndexFromPath( path );
		    		}
		    		else if( "content".equals( scheme ) && "media".equals( uri.getHost() ) )
					{						
						ContentResolver resolver = getContentResolver();
						Cursor cursor = resolver.query( uri, new String[]{ Media._ID }, null, null, null );
						try
						{
							if( cursor.moveToFirst() )
							{
								long id = cursor.getLong( 0 );
								int index = mVideoIds.indexOf( id );
								if( index >= 0 )
									mPosition = index;
							}
						}
						finally
						{
							cursor.close();
						}
					}
	    		}
	    		catch( Exception e ){}
	    	}
		}
	}
    
    private void makeList()
    {
    	mVideoIds.clear();
		
		// 전체 비디오 목록 여기서 부르지 않음.. 폴더 선택한 때만 해당 폴더에 대한 
		// 비디오 목록을 로딩함.
		ListManager manager = ListManager.getInstance( this.getApplicationContext() );
		// Replaces the list with the ids of the single folder keyed by mFolderKey. A folder whose
		// id list is null leaves the list empty.
		ListManager.Folder folder = manager.getVideoFolder( mFolderKey );
		ArrayList<Long> ids = folder.getVideos();
		if( ids != null )
			for( long id : ids )
	            mVideoIds.add( id );
    }  

	/**
	 * Linear scan over each video's path. With no match it returns 0, so an unknown path plays the
	 * first item.
	 */
	private int findIndexFromPath( String path )
    {
    	ListManager manager = ListManager.getInstance( this.getApplicationContext() );
    	for( int i = 0; i < mVideoIds.size(); ++i )
    	{
    		long id = mVideoIds.get( i );
    		ListManager.Video video = manager.getVideo( id );
    		if( video.path.equals( path ) )
    			return i;
    	}
    	
    	return 0;
    }
    
    private void prepare()
    {

    	try
    	{
    		// When called from the UI thread, as from onCreate, runOnUiThread runs the body at
    		// once.
    		runOnUiThread( new Runnable()
    		{
				public void run()
				{
					// mVideo only switches to the new item here, so callers that save a bookmark
					// must do it before calling prepare.
					long id = mVideoIds.get( mPosition );
					ListManager manager = ListManager.getInstance( getApplicationContext() );
					mVideo = manager.getVideo( id );
					isPrepared = false;
					// A player that already holds a video is stopped before the next Open.
					if( mPlayer.IsPrepared() )
					{
						mPlayer.Stop();
						Log.i( getClass().getName(), "prepare() mPlayer.Stop();" );
					}

					Log.i( getClass().getName(), "prepare() mPlayer.Open;" );
					
					mPlayer.Open( mVideo.path, NomadSWPlayer.MODE.NORMAL );
					// The tokens are removed case-insensitively, then underscores and dots become
					// spaces. For example, "My_Movie.XviD.avi" loses "XviD" and "avi", becoming
					// "My_Movie..", then "My Movie  ", and trims to "My Movie".
					mVideo.name = mVideo.name.replaceAll( "([Xx][Vv][Ii][Dd])", "" );
					mVideo.name = mVideo.name.replaceAll( "([Hh][2][6][4])", "" );
					mVideo.name = mVideo.name.replaceAll( "([Dd][Ii][Vv][Xx])", "" );
					mVideo.name = mVideo.name.replaceAll( "([Aa][Vv][Ii])", "" );
					mVideo.name = mVideo.name.replaceAll( "([Mm][Pp][4])", "" );
					mVideo.name = mVideo.name.replaceAll( "([Ww][Mm][Vv])", "" );
					mVideo.name = mVideo.name.replaceAll( "([\\_\\.])", " " );
					mVideo.name = mVideo.name.trim();
					
					Log.i( getClass().getName(), "prepare() mVideo.name=" + mVideo.name );					
				}    			
    		} 			);
    	}
    	catch( Exception e )
    	{
			e.printStackTrace();
		}
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
    	super.onSaveInstanceState( outState );
    	if (isPrepared)
    	{
	        // The current position is in seconds; it is converted to milliseconds and backed off 3
	        // seconds. At 50 s this gives 47000. Below 3 s the value is negative, so onOpened will
	        // not seek.
	        mLastPlayedTime = mPlayer.GetCurrentDuration() * 1000 - 3000;
	        outState.putInt(  "lastPlayedTime", mLastPlayedTime );
	        outState.putBoolean( "wasPlaying", wasPlaying );
	        outState.putInt( "itemPosition", mPosition );
	        outState.putBoolean( "isFullscreen", isFullscreen );
    	}
    }
    
	public void onOpened( NomadSWPlayer.PlayerEvent e )
	{
        isPrepared = true;
        CaptionManager manager = new CaptionManager( mVideo.path, mController );
        // Total length in milliseconds, the same unit as mVideo.bookmark.
        int duration = mPlayer.GetTotalDuration() * 1000;
        mController.Prepare( mVideo.name, mVideo.path, manager );
        if( mPowerManager.isScreenOn() && wasPlaying == true )
        {
        	// The bookmark is offered only when it lies more than a minute from both ends and no
        	// resume time exists. For a 600 s video, 120000 qualifies but 570000 does not, because
        	// it must be below 540000.
        	if( mVideo.bookmark > 60000 && mVideo.bookmark < duration - 60000 && mLastPlayedTime == 0 )
        	{
         		mController.showBoomarkMessage( mVideo.bookmark );
        	}
        	else
        	{
            	mPlayer.Start();
            	// SeekTo takes seconds, so the millisecond resume time is divided back down.
            	if( mLastPlayedTime > 0 )
            		mPlayer.SeekTo( mLastPlayedTime / 1000  );        		
        	}
        }
	}
     
	public void OnCurrentDurationChanged( NomadSWPlayer.PlayerEvent e, int currentSec, int totalSec )
	{
		// A NullPointerException is ignored, such as one from mController after onDestroy has
		// cleared it.
		try
		{
      		mController.UpdateSeekBar( currentSec );
		}
		catch( NullPointerException ex){}
	}
	
	public void onCompletion( NomadSWPlayer.PlayerEvent e )
	{
      	Log.i( getClass().getName(), "onCompletion()" );
        // The bookmark is saved while mVideo still refers to the finished item. The resume time is
        // then cleared so the next item starts fresh.
        setBookmark();
		mLastPlayedTime = 0;
		isPrepared = false;
		mController.OnComplete();
		// fromuser is false, so at the end of the list the activity finishes instead of showing a
		// toast.
		PlayNext( false );
	}

	public void onError( NomadSWPlayer.PlayerEvent e, NomadSWPlayer.ERROR errorId, String errorMessage )
	{
		// The resource string is formatted with the video name and shown as HTML.
		String message = String.format( getString( R.string.video_msg_004 ), mVideo.name );
		mController.showErrorMessage( Html.fromHtml( message ) );
	}
	
	//소프트 키 눌렸을 때
	public void onBackPressed()
	{
        // The bookmark is saved only while the screen is on. The activity finishes only when the
        // controller does not consume the back press.
        if( mPowerManager.isScreenOn() )
            setBookmark();

		if( !mController.OnBackPressed() )
			finish();
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener 
	{
		public boolean onDown(MotionEvent e) 
		{
			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			if (mController != null)
			{
				mController.ToggleController();
			}
			return true;
		}

		// double tap on the left third goes back, on the right third goes forward
		public boolean onDoubleTap(MotionEvent e) 
		{
			// For a width of 900, third is 300 and doubleThird is 600. A tap below 300 steps back,
			// one above 600 steps forward, and the middle does nothing.
			float x = e.getX();
			int width = mGLSurfaceView.getWidth();
			int third = width / 3;
			int doubleThird = width * 2 / 3;
			if (x < third)
			{
				PlayPrev();
			} 
			else if (x > doubleThird)
			{
				PlayNext(true);
			} 
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		{
			return false;
		}
		
		private static final float VELOCITY_SEEK = 1200.0f;
		private static final float VELOCITY_VOLUME = 1000.0f;
		
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			// Horizontal flings are checked first and seek 10 s. Only when neither passes 1200
			// px/s is vertical speed checked: a downward fling seeks back 30 s and an upward one
			// seeks forward 30 s.
			if( velocityX >= VELOCITY_SEEK ) 
			{
				mController.SeekTo( mPlayer.GetCurrentDuration() + 10 );
			}
			else if( velocityX <= -VELOCITY_SEEK ) 
			{
				mController.SeekTo( mPlayer.GetCurrentDuration() - 10 );
			}
			else if( velocityY >= VELOCITY_VOLUME ) 
			{
				mController.SeekTo( mPlayer.GetCurrentDuration() - 30 );
			}
			else if( velocityY <= -VELOCITY_VOLUME ) 
			{
				mController.SeekTo( mPlayer.GetCurrentDuration() + 30 );
			}
			return true;
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev )
	{
		// Every touch is fed to the gesture detector, and the event is still reported as not
		// handled.
		mGestureDetector.onTouchEvent( ev );
		return false;
	}    
	
	@Override
	protected void onPause()
	{
		super.onPause();

		if( isPrepared )
		{			
			// Records whether the player was actually playing, so onResume restarts only in that
			// case.
			wasPlaying = mPlayer.IsPlaying();
			mController.Pause();
			if( mPowerManager.isScreenOn() )
                setBookmark();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Playback that onPause stopped starts again.
		if( isPrepared && wasPlaying )
			mPlayer.Start();
	}
	
	@Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
	    super.onActivityResult( requestCode, resultCode, data );

	    switch( requestCode )
	    {
	    // Each request code matches one login activity. On success its login data is saved and
	    // makeMessage gets all false. On failure only the flag at that service's position is true:
	    // the first for 5, second for 6, third for 14 and fourth for 15.
	    case 5:
            if( resultCode == RESULT_OK )
            {
            	Context context = this;
            	TwitterAuthActivity.saveLoginData( context, data );                	
            	mController.makeMessage( false, false, false, false ); 
            }
            else
            {
            	mController.makeMessage( true, false, false, false ); 
            }	    		    
            break;
	    case 6:
            if( resultCode == RESULT_OK )
            {
            	Context context = this;
            	FacebookAuthActivity.saveLoginData( context, data );  
               	mController.makeMessage( false, false, false, false ); 
            }
            else
            {
            	mController.makeMessage( false, true, false, false ); 
            }	    		    
            break;	    	
	    case 14:
            if( resultCode == RESULT_OK )
            {
            	Context context = this;
            	DoubanAuthActivity.saveLoginData( context, data ); 
            	mController.makeMessage( false, false, false, false );   
            }
            else
            {
            	mController.makeMessage( false, false, true, false );  
            } 
            break;     				    
		case 15:
            if( resultCode == RESULT_OK )
            {
            	Context context = this;
            	WeiboAuthActivity.saveLoginData( context, data ); 
            	mController.makeMessage( false, false, false, false );   
            }
            else
            {
            	mController.makeMessage( false, false, false, true );  
            } 
            break; 
	    }
	}
	
    private void setBookmark()
    {
        int currentPosition;
    	// Skips saving once onDestroy has cleared mPlayer or before any video has been chosen.
    	if( mPlayer != null && mVideo != null )
    	{
    		currentPosition = mPlayer.GetCurrentDuration();
    		// The in-memory bookmark is kept in milliseconds, while the media store row receives
    		// the position in seconds.
    		mVideo.bookmark = currentPosition * 1000;    			
        	Uri uri = Media.EXTERNAL_CONTENT_URI; 
        	uri = ContentUris.withAppendedId( uri, mVideo.id );                	
        	ContentValues cv = new ContentValues();
        	cv.put( Media.BOOKMARK, currentPosition );
        	getContentResolver().update( uri, cv, null, null );
    	}   
    }
    
    @Override
    protected void onDestroy() 
    {    	
        super.onDestroy();
        // Undoes the registerReceiver call made in onCreate.
        unregisterReceiver( mReceiver );
		isPrepared = false;
		
		if( mController != null )
		{
			mController.Close();
			mController = null;
		}  
		
	    // The controller is closed before the player is destroyed. Both fields are then nulled so
	    // later guards skip them.
	    if( mPlayer != null )
	    {              	
	    	mPlayer.Destroy();
	    	mPlayer = null;
	    }
        
	    Log.i( getClass().getName(), "___________onDestroy()____________" );
    }
    
	/**
	 * 
	 * 다음 비디오를 재생 시킨다.
	 * @param fromuser 사용자 조작에 의해 실행 되었는지 여부
	 * @return 성공 여부
	 */
	public boolean PlayNext( boolean fromuser )
	{
		boolean success = false;
		Log.i( getClass().getName(), "playNext()" );
		// Advances only when a later item exists. At the end of the list a user request shows a
		// toast, while an automatic one finishes the activity.
		if( mPosition < mVideoIds.size() - 1 )
		{   		
			++mPosition;	    		
    		mLastPlayedTime = 0;  
    		// mVideo still refers to the item being left, so the bookmark goes to that item before
    		// prepare switches to the next.
    		setBookmark();
    		prepare(); 
			success = true;
		}
    	else if( fromuser )
    		Toast.makeText( this, R.string.video_msg_005, Toast.LENGTH_SHORT ).show();
    	else
    		finish(); 		
		
		return success;
	}
	
	/**
	 * 
	 * 이전 비디오를 재생 시킨다.
	 * @return 성공 여부
	 */
	public boolean PlayPrev()
	{
		boolean success = false;
		Log.i( getClass().getName(), "playPrev()" );
		// More than 6 s into the current item, this restarts it instead of stepping back. For
		// example, at 10 s it seeks to 0, while at 4 s with mPosition 2 it opens item 1.
		if( mPlayer.GetCurrentDuration() > 6 )
    	{
    		mController.SeekTo( 0 );
    	}
    	else if( mPosition > 0 )
    	{
	    	--mPosition;	    	
    		mLastPlayedTime = 0;
       		setBookmark();    		
       		prepare();
    		success = true;
    	}
    	else
    		Toast.makeText( this, R.string.video_msg_006, Toast.LENGTH_SHORT ).show();
		return success;
	}
	
	public float getRatio()
	{
		int width = mPlayer.GetVideoWidth();
		int height = mPlayer.GetVideoHeight();
		
		// 4:3 when the video size is not known yet
		float ratio = 1.3333334f;
		// Stays at 4:3 until the height is known. Otherwise it is width over height, so 1920 by
		// 1080 gives about 1.778.
		if (height != 0)
		{
			ratio = (float) width / height;	
		}	
		
		return ratio;
	}
}
