/*
 * Lists the songs of one playlist, or of the now-playing list when started with
 * ACTION_NOW_PLAYING, under a shuffle-all header row with playback and header buttons. makeList
 * copies the list's song ids from ListManager into mSongIdList, which backs mSongAdapter. resume
 * refills and reattaches that list on every onResume and configuration change.
 * onServiceEventOccured and onListEventOccured refresh the icons and rows, or record flags in
 * contentState when the screen is hidden or not resumed. Songs are deleted through a context menu
 * and confirm dialog, and the now-playing list can be saved as a playlist.
 */
package com.torbezo.zimly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torbezo.utils.State;
import com.torbezo.zimly.app.playlists.PlayListEditorDialog;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class PlaylistChild extends SongSelectorActivity {
	private static final String TAG = "PlaylistChild";
	public static final String ACTION_NOW_PLAYING = "ACTION_NOW_PLAYING";
	
	/**
	 * Bit 1 is cleared in onDestroy. Bit 2 is set in onStart, cleared in onStop and read as
	 * visibility. Bit 4 is cleared in onPause and read as "on resume" by the event handlers.
	 */
	private State activityState;
	private static final int DIALOG_CONFIRM_DELETE = 100;
	
	private long mPlaylistId;
	private String mPlaylistName;
	private State contentState;
	
	private ListView lvList;
	private RelativeLayout vgShuffle;
	private ImageButton btnHome, btnPlayPause;
	private ViewFlipper wrapperNowPlaying;
	private RelativeLayout btnNowPlaying;
	private TextView listHeader;
	
	/**
	 * Picks the play or pause icon from App.isAudioPlaying for any message, ignoring its contents.
	 */
	final Handler pausePlayIconHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (App.isAudioPlaying)
				btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
			else
				btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initWindow();
		
		listManager = ListManager.getInstance(getApplicationContext());
		
		ListManager.Memberable playlist;
		final Intent intent = getIntent();
		
		if (intent != null) {
			// Yields -1 when the extra is missing.
			mPlaylistId = intent.getLongExtra("playlistid", -1);
			
			// The now-playing action takes precedence, and the id is then not used to pick the
			// list.
			if( PlaylistChild.ACTION_NOW_PLAYING.equals(intent.getAction()) )
			  playlist = listManager.nowPlayingList;
		  else
		    playlist = listManager.getPlaylist(mPlaylistId);
			
			mPlaylistName = playlist.name;
			// The adapter is given this same list, so makeList fills the rows by mutating it.
			mSongIdList = new ArrayList<Long>();
			mSongAdapter = new SongAdapter(this, R.layout.row_song, mSongIdList);
			
			initContentView();
			contentState = new State(1023);
			activityState = new State(1);
			
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
			mIntentFilter.addAction("com.torbezo.zimly.action.LIST_MANAGER_EVENT");
			registerReceiver(mReceiver, mIntentFilter);
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The first visible row is read before initContentView builds a new ListView. It is
		// restored after resume refills the list, so the scroll position survives the change.
		int first = lvList.getFirstVisiblePosition();
		super.onConfigurationChanged(newConfig);
		initContentView();
		contentState = new State(1023);
		resume();
		lvList.setSelection(first);
	}

	private void initContentView() 
	{
		setContentView(R.layout.listactivity_child);
		lvList = (ListView)findViewById(R.id.list);

		// Adds the header before resume sets the adapter. Because of the header, each song row's
		// list position is its adapter index plus one.
		placeShuffleButton();
			 
		 lvList.setFastScrollEnabled(true); 
       lvList.setOnItemClickListener(this);
       registerForContextMenu(lvList); 
      
       btnPlayPause = (ImageButton)findViewById(R.id.btn_playback_play_pause);
		
      // While no service is bound, the button keeps the layout's default image.
      if (mAudioService != null) {
        if (mAudioService.isPlaying()) {
          btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
        } else {
          btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
        }
      }
		
       btnHome = (ImageButton)findViewById(R.id.btn_header_home);
       btnNowPlaying = (RelativeLayout)findViewById(R.id.btn_header_now_playing);
       wrapperNowPlaying = (ViewFlipper)findViewById(R.id.wrapper_nowplaying);

       btnPlayPause.setOnClickListener(this);
       btnHome.setOnClickListener(this);
       btnNowPlaying.setOnClickListener(this); 
       
       findViewById(R.id.btn_playback_prev).setOnClickListener(this);
       findViewById(R.id.btn_playback_next).setOnClickListener(this);
       
       listHeader = (TextView)findViewById(R.id.tv_browse_header);
       listHeader.setText(mPlaylistName);
       listHeader.setOnClickListener(this);
	}



	
	@Override
	public void onDetachedFromWindow() {
		try
	    {
			super.onDetachedFromWindow();
	    }
		catch( IllegalArgumentException e )
		{
			// When the base call throws IllegalArgumentException, the flipper is looked up again
			// and stopped.
			wrapperNowPlaying = (ViewFlipper)findViewById(R.id.wrapper_nowplaying);
			if( wrapperNowPlaying != null )
				wrapperNowPlaying.stopFlipping();
		}
	}
	
	private void placeShuffleButton()
	{
		vgShuffle = (RelativeLayout)View.inflate( this, R.layout.row_shuffle_all, null );
		lvList.addHeaderView(vgShuffle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resume();
	}

	private void resume() {
		makeList();
		lvList.setAdapter(mSongAdapter);
		mSongAdapter.notifyDataSetChanged();
		UtilsAndConstants.setNowPlayingIndicator( wrapperNowPlaying );
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		activityState.set(4, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		activityState.set(2, true);
	
	}

	@Override
	protected void onStop() {
		super.onStop();
		activityState.set(2, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    unregisterReceiver(mReceiver);
		activityState.set(1, false);
	}

	/**
	 * 재생목록의 곡들을 리스트로 만든다.
	 */
	private void makeList() {
		
		// Rebuilt from ListManager on every call, so changes made elsewhere show up on return. The
		// indexer is remade right after the clear.
		mSongIdList.clear(); 
		mSongAdapter.makeIndexer();
		lvList.setAdapter(mSongAdapter);
		
		ListManager.Memberable playlist;
		
		// Chooses the list as onCreate does, so every refresh follows the intent action.
		if( PlaylistChild.ACTION_NOW_PLAYING.equals(getIntent().getAction()) )
		  playlist = listManager.nowPlayingList;
	  else
	    playlist = listManager.getPlaylist(mPlaylistId);
		
		ArrayList<Long> dcl= playlist.songs;

		// A list whose songs field is null leaves the view empty.
		if (dcl != null) {
			ZimlyLog.d(TAG, "makeList:playlist size: " + dcl.size());
			
			for (long id : dcl) {
				mSongIdList.add(id);
			}
		}
	}


	/**
	 * 이벤트 처리
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_header_home:
		  UtilsAndConstants.startMainFromHeaderHomeButton(this);
			break;
			
		case R.id.btn_header_now_playing:
	    UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
		  break;
		  

		case R.id.btn_playback_play_pause:
		// The now-playing row icon shares the play/pause action.
		case R.id.btn_row_now_playing_ic:
	    UtilsAndConstants.playPause();
		  break;
		  
		case R.id.btn_playback_prev:
		  UtilsAndConstants.playPrev();
			break;
			
		case R.id.btn_playback_next:
		  UtilsAndConstants.playNext();
			break;
		}
	}
	
	
	/**
	 * 화면관련 초기화
	 */
	private void initWindow() 
	{
	  Window w = getWindow();
	  UtilsAndConstants.reduceBanding(w);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater blowUp = getMenuInflater();
		blowUp.inflate(R.menu.options_browse_list, menu);
		
		if( ACTION_NOW_PLAYING.equals(getIntent().getAction()) )
		{
			// Only the now-playing list gets the "save" item, id 1001.
			menu.add(0, 1001, 0, "save");
		}
		return true;
	}
	
	@Override
	public void onCreatePlayList(PlayListEditorDialog dilaog, long plId )
	{		
		saveSongs( plId );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		Intent intent = null;

		switch (item.getItemId()) {
		case 1001:
		{

			// Opens the editor with id -1. The chosen playlist id returns through
			// onCreatePlayList, which copies the shown songs into it.
			showPlaylistEditor(-1);
		}
		// falls through to the default handling
		default:
			ret = super.onOptionsItemSelected(item);
			break;			    
		
		
		
	  // Starts Finalizing and closes this screen, returning true without the base handling.
	  case R.id.quit: 
        intent = new Intent(this, Finalizing.class);
        startActivity(intent); 
        finish();
      ret = true;
      break;

    
		}
		return ret;
	}


	private long selectedSongId;

	private String selectedSongName;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	      ContextMenu.ContextMenuInfo menuInfo) 
	{
     super.onCreateContextMenu(menu, v, menuInfo);
     
     AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
     
     // position 0 is the shuffle header row
     if (info.position == 0)
     	return;

     // Playlist ids -2 and -3 get no delete menu.
     if(mPlaylistId == -2L ||mPlaylistId == -3L)
     	return;
     
     // Subtracts one to skip the header, so list position 3 is adapter item 2. The id and name are
     // kept for the confirm dialog.
     ListManager.Song mSong = listManager.getSong(mSongAdapter.getItem( info.position-1 ));
     selectedSongId = mSong.id;
     selectedSongName = mSong.name;
     
     menu.setHeaderTitle(selectedSongName);
     menu.add(2, 0, 0, R.string.delete);
  }
	

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    super.onContextItemSelected(item);

	    boolean ret = false;

	    // Group 2 holds only the delete item added in onCreateContextMenu.
	    if( item.getGroupId() == 2 )
	    {
    	  // Discards the cached dialog so that onCreateDialog rebuilds it with the current song
    	  // name instead of reusing the first one.
    	  removeDialog(DIALOG_CONFIRM_DELETE);
        showDialog(DIALOG_CONFIRM_DELETE);
      	ret = true;
	    }

	    return ret;
	}

	@Override
  protected Dialog onCreateDialog(int id) 
  {
	  Dialog dialog = null;
	  String msg = null;
	  
	  switch( id )
	  {
	  case DIALOG_CONFIRM_DELETE:
	    msg = getString(R.string.dialog_playlist_delete).replace("{name}", selectedSongName);
	    
	    dialog = new AlertDialog.Builder(PlaylistChild.this)
      .setMessage( msg )
      .setPositiveButton(getString(R.string.dialog_confirm_delete_yes), new DialogInterface.OnClickListener() 
      { public void onClick(DialogInterface dialog, int whichButton)
        {
          boolean result = false;
          
          // Removal from the now-playing list always updates the view; a named playlist updates
          // only when removeFromPlaylist returns true.
          if( PlaylistChild.ACTION_NOW_PLAYING.equals(getIntent().getAction()) )
          {
            listManager.nowPlayingList.removeSong(selectedSongId);      
          }
          else
          {
            result = listManager.removeFromPlaylist(mPlaylistId, selectedSongId);
          }
           
          if( result || PlaylistChild.ACTION_NOW_PLAYING.equals(getIntent().getAction()) )
          {
            // Drops the song from the shown ids and from the service, then redraws the rows.
            mSongIdList.remove(Long.valueOf(selectedSongId));
            mAudioService.removeSong(selectedSongId);
            mSongAdapter.notifyDataSetChanged();
          }
        }
      })
      .setNegativeButton(getString(R.string.dialog_confirm_delete_no), new DialogInterface.OnClickListener() 
      { public void onClick(DialogInterface dialog, int whichButton)
        {
          /* User clicked Cancel */
          dialog.cancel();
        }
      })
      .create();
	    
		  break;
	  }
	  
	  return dialog;
  }
	
	
	@Override
	public void onServiceEventOccured(int msg, long extra) {
		boolean isVisible = activityState.isOn(2);
		boolean isOnResume = activityState.isOn(4);
		
		switch (msg) {

		case 1:
			mSongAdapter.notifyDataSetChanged();

			if( mAudioService != null )
			{
	     	// extra is narrowed to int and passed to getSongId to find the song to reveal.
	     	long songId = mAudioService.getSongId((int)extra);
	     	
	     	// Example: begin 3, last 9 (10 minus one) and viewGap 6. Adapter index 14 gives
	     	// current 15 > 9, so setSelection(9) brings it into view. Index 0 gives current 1 < 3,
	     	// so setSelection(1). A song not found gives current 0, and neither branch scrolls.
	     	int current = mSongAdapter.getPosition(songId) + 1;
	     	int begin = lvList.getFirstVisiblePosition();
	     	int last = lvList.getLastVisiblePosition() - 1;
	     	
	     	int viewGap = last - begin;
	     	
	     	if (current > 0 && current < begin) {
	     		lvList.setSelection(current);
	     	} else if (last < current) {
	     		int  setPosition = current - viewGap;
	     		lvList.setSelection(setPosition);
	     	} 
			}
			// Shows the play icon while the service is not yet bound.
			if (mAudioService != null && mAudioService.isPlaying())
        btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
			else
			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			UtilsAndConstants.setNowPlayingIndicator( wrapperNowPlaying );
			break;
			
		case 2:
			mSongAdapter.notifyDataSetChanged();
			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			UtilsAndConstants.setNowPlayingIndicator( wrapperNowPlaying );
			break;
			
		case 3:
      ZimlyLog.d(TAG, "AudioService.STOP_EVENT");
			if (isVisible) {
        mSongAdapter.notifyDataSetChanged();
        UtilsAndConstants.setNowPlayingIndicator( wrapperNowPlaying );
			} else {
				// While hidden, the refresh is only recorded as flag 255 in contentState.
				contentState.set(255, true);
			}
			
			btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			break;
			
		case 4:
			mSongAdapter.notifyDataSetChanged();
      btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
      UtilsAndConstants.setNowPlayingIndicator( wrapperNowPlaying );
      // The pause icon set above is replaced from the service state; with no service, the pause
      // icon stays.
      if (mAudioService == null || mAudioService.isPlaying())
      btnPlayPause.setImageResource(R.drawable.selector_ic_playback_pause);
      else
      btnPlayPause.setImageResource(R.drawable.selector_ic_playback_play);
			break;
			
		case 5:
			if (!isOnResume) {
				// Flag 512 is recorded only when the activity is not on resume.
				contentState.set(512, true);
			}
			break;
		}
	}
	
	@Override
	public void onListEventOccured(int msg, long[] extra) {
		boolean isOnResume = activityState.isOn(4);
		
		switch (msg) {
		case 5:
			if (!isOnResume) {
				// extra[0] is the song id to drop from the playlist with mPlaylistId, so extra
				// needs at least one element.
				long id = extra[0];

				ListManager.Memberable playlist = listManager.getPlaylist(mPlaylistId);
				if (playlist != null)
					playlist.removeSong(id);
			}
			break;
		}
	}
	
	private void saveSongs( long plId )
	{
	  // Adds the shown song ids to playlist plId in display order.
	  for( long id : mSongIdList )
	  {
	    listManager.addToPlaylist(plId, id);
	  }
	}

}
