/*
 * Shows the album list and routes row taps, context-menu actions and dialogs to the listManager
 * and mAudioService inherited from ZimlyActivity. onCreate builds the views and a broadcast
 * receiver. The receiver turns service and list events into contentState flags while the screen is
 * not resumed, and onResume uses those flags to reload keys, refresh rows or update the
 * now-playing indicator. A long press stores the album in selectedAlbumId and selectedSongName,
 * which onContextItemSelected and the dialogs from onCreateDialog then act on. mAlbumIds is the
 * one list shared by the adapter, clicks and deletions, so row positions and album ids stay
 * aligned.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 
 * Album List UI
 * 
 */
@SuppressLint("HandlerLeak")
public class Albums extends ZimlyActivity 
					implements 
					AdapterView.OnItemClickListener, 
					View.OnClickListener,
					AbsListView.OnScrollListener 
{
	// ---------------------------------------------------------------------
	// Constants
	private static final int CONTEXT_MENU_CREATE = 2;
	/**
	 * Context menu group ids. onContextItemSelected switches on the group, so these values must
	 * differ from each other and from the submenu's group 100.
	 */
	private static final int CONTEXT_MENU_DELETE = 0;
	private static final int CONTEXT_MENU_INSERT = 1;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each must have its own value.
	 */
	private static final int DIALOG_CONFIRM_DELETE = 3;
	private static final int DIALOG_CREATE_PLAYLIST = 5;
	private static final int DIALOG_DUPLICATE_WARNING_MSG = 7;
	private static final int DIALOG_EMPTY_WARNING_MSG = 6;
	private static final int DIALOG_WARNING_MSG = 4;
	private static final String TAG = "Albums";

	// ---------------------------------------------------------------------
	// Variables
	
	private TextView listHeader;
	private ListView lvList;
	/**
	 * Kept as a field so the create dialog's positive listener can read the name after the dialog
	 * is built.
	 */
	private EditText etListName;
	/**
	 * Album ids in display order. The adapter wraps this same list, so filling or removing entries
	 * here changes the rows once setAdapter or notifyDataSetChanged runs.
	 */
	private ArrayList<Long> mAlbumIds;
	
	private AudioManager mAudioManager;
	
	private ImageButton btnHome;
	private RelativeLayout btnNowPlaying;
	private ViewFlipper wrapperNowPlaying;
	
	private AlbumAdapter mAdapter;
	
	private long selectedAlbumId; //Current selected Album ID
	private String selectedSongName; //Current selected Album name
	private long mLastClickTime = 0;
	
	private boolean mDown = false;
	private boolean isFirstVolumeLongPress = true;
	private boolean handledVolumeEvent = false;
	
	/**
	 * Created in onCreate and unregistered in onDestroy, so it gets events for the whole activity
	 * lifetime, including while the activity is stopped.
	 */
	private BroadcastReceiver mReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		ZimlyLog.v(TAG, "Albums.onCreate() start.");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listactivity);

		// Starts empty. It is filled in onResume through listManager.albumKeys when flag 256 is
		// set, and the adapter is attached to lvList only there.
		mAlbumIds = new ArrayList<Long>();
		ZimlyLog.d(TAG, "mAlbumIds:"+mAlbumIds.size());
		mAdapter = new AlbumAdapter(this, R.layout.row_album, mAlbumIds);
	
		
		// list view
		lvList = (ListView)findViewById(R.id.list);
		lvList.setFastScrollEnabled(true);
		lvList.setDrawingCacheEnabled(true);
		lvList.setOnItemClickListener(this);
		lvList.setOnScrollListener(this);	
		
		btnHome = (ImageButton)findViewById(R.id.btn_header_home);
		btnNowPlaying = (RelativeLayout)findViewById(R.id.btn_header_now_playing);
		wrapperNowPlaying = (ViewFlipper)findViewById(R.id.wrapper_nowplaying);
		listHeader = (TextView)findViewById(R.id.tv_browse_header); 
		listHeader.setText(R.string.header_albums);

		btnHome.setOnClickListener(this);
		btnNowPlaying.setOnClickListener(this);

		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		//Register ContextMenu
		registerForContextMenu(lvList);		
		// Forwards both custom actions to the event methods below, which either update the screen
		// now or leave a flag for onResume.
		mReceiver = new BroadcastReceiver()
		{
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				
				if("com.torbezo.zimly.action.SERVICE_EVENT".equals(action))
				{
					// A missing extra gives -1, which matches no case in either event method and
					// is ignored.
					int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE",-1);
					onServiceEventOccured(eventType);
				}//if
				else if("com.torbezo.zimly.action.LIST_MANAGER_EVENT".equals(action))
				{
					int eventType = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
					onListEventOccured(eventType);
				}//else if
			}//onReceive			
		};//init mReceiver
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
		filter.addAction("com.torbezo.zimly.action.LIST_MANAGER_EVENT");
		registerReceiver(mReceiver, filter);

	}	
	/**
	 * Stops the now playing flipper when detaching throws
	 * an IllegalArgumentException.
	 */
	@Override
    public void onDetachedFromWindow() 
	{
        try 
        {
            super.onDetachedFromWindow();
        } 
        catch (IllegalArgumentException e) 
        {
        	// The flipper is looked up again inside the catch, and a null result skips stopping
        	// it.
        	wrapperNowPlaying = (ViewFlipper)findViewById(R.id.wrapper_nowplaying);
        	if(wrapperNowPlaying != null)
        	{
        		wrapperNowPlaying.stopFlipping();
        	}//if
        }//catch
    }//onDetachedFromWindow

	@Override
    protected void onStart()
	{
	    super.onStart();
    }
	
	@Override
	protected void onResume()
	{
		//list key changed
	    if(contentState.isOn(256))
		{
			// Refills the shared list in place. The indexer is then rebuilt from the new keys
			// before setAdapter, so fast-scroll sections match the rows. The flag is cleared
			// afterward, so a later event can set it again.
			listManager.albumKeys(mAlbumIds);
			ZimlyLog.d(TAG,"onResume_mAlbumIds:"+mAlbumIds.size());
			mAdapter.makeIndexer();
			lvList.setAdapter(mAdapter);
			contentState.set(256,false);
		}//if
		
		//list value changed
		if(contentState.isOn(1))
		{
			// Only redraws the existing rows; the list of keys is not reloaded here.
			mAdapter.notifyDataSetChanged();
			contentState.set(1,false);
		}//if
		
		//now playing state change
		if(contentState.isOn(2))
		{
			//Update now playing indicator
			UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
			contentState.set(2,false);
		}//if
		
		super.onResume();		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
		
		super.onDestroy();		
	}	
	
	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// lvList's adapter holds mAlbumIds, so the clicked position maps directly to an album id,
		// which is passed as the long extra "albumid".
		long albumid = mAlbumIds.get(position);
					
			Intent intent = new Intent(this, AlbumChild.class);
			intent.putExtra("albumid", albumid);
			startActivity(intent);
	}//onItemClick
	
	@Override
	public void onClick(View view)
	{		
		switch (view.getId()) 
		{
			case R.id.btn_header_home:
				UtilsAndConstants.startMainFromHeaderHomeButton(this);
				break;
	
			case R.id.btn_header_now_playing:
				UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
				break;
			default:
				break;
		}//switch

	}//onClick
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_browse_list, menu);
		return true;
	}//onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch(item.getItemId())
		{
			case R.id.quit:		
				// Starts Finalizing and finishes this activity; other items go to the superclass.
				Intent intent = new Intent(this, Finalizing.class);
				startActivity(intent);
				finish();		
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}//switch
		return handled;
	}//onOptionsItemSelected
	
	@Override
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	
		//Album
		selectedAlbumId = mAlbumIds.get(info.position);
		
		// The id and name chosen here stay in fields for onContextItemSelected and the delete
		// dialog, because those callbacks do not get the row position.
		ListManager.Album selectedSong = listManager.getAlbum(selectedAlbumId);
		selectedSongName = selectedSong.name;
		menu.setHeaderTitle(selectedSongName);
		
		//Remove button
		menu.add(CONTEXT_MENU_DELETE, 
				 CONTEXT_MENU_DELETE, 
				 CONTEXT_MENU_DELETE, 
				 R.string.delete);
		
		//Insert button		
		SubMenu addToPlaylist = menu.addSubMenu(100,		
										   		CONTEXT_MENU_DELETE,
										   		CONTEXT_MENU_DELETE,
										   		R.string.add_to_playlist);
		
		// The submenu holds the create entry and then one item per existing playlist.
		addToPlaylist.setHeaderTitle(R.string.add_to_playlist);
		
		//Create new playlist button
		addToPlaylist.add(CONTEXT_MENU_CREATE,
						  CONTEXT_MENU_DELETE,
						  CONTEXT_MENU_DELETE,
						  R.string.create_playlist);
		
		
		//PopUp Existing playlists
		ArrayList<Long> playlistIds = new ArrayList<Long>();
		
		// Each playlist becomes an item in group CONTEXT_MENU_INSERT, with the playlist id as its
		// item id, and onContextItemSelected passes that id to addToPlaylist. With no playlists,
		// only the create entry appears.
		listManager.playlistKeys(playlistIds);
		int size = playlistIds.size();
	
		for(int i = 0;i < size;i++)
		{
			long id = playlistIds.get(i);
			ListManager.Memberable pl = listManager.getPlaylist(id);
			String name = pl.name;
			addToPlaylist.add(CONTEXT_MENU_INSERT,
							  (int)id,
							  0,
							  name);
		}//for
		
	}//onCreateContextMenu
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{	
		super.onContextItemSelected(item);
		
		// Dispatches by group because the delete, submenu and create entries all use item id 0.
		// The submenu's group 100 falls to default.
		switch(item.getGroupId())
		{
			//Remove
			case CONTEXT_MENU_DELETE:
				//Check to see if a song is playing 
				if(mAudioService.getCurrentSongId() != -1)
				{
					//if currently playing song belongs to the selected album
				
					ListManager.Song currentSong = mAudioService.getCurrentSong();
					// Deleting the album of the current song is blocked with a warning.
					// getCurrentSong is called only when getCurrentSongId is not -1.
					if(currentSong.albumId == selectedAlbumId)
					{
						ZimlyLog.d("Albums", "song.albumId: " + currentSong.albumId + ", selectedAlbumId: " + selectedAlbumId);
						//throw warning dialog
						showDialog(DIALOG_WARNING_MSG);						
					}
					else //normal case
					{	
						// removeDialog drops the cached instance so onCreateDialog builds a new
						// one with the current selectedSongName. showDialog alone would reuse the
						// text from the first album.
						removeDialog(DIALOG_CONFIRM_DELETE);
						showDialog(DIALOG_CONFIRM_DELETE);	
					}
				}//if
				else
				{
					//player is not playing any tracks					
					removeDialog(DIALOG_CONFIRM_DELETE);
					showDialog(DIALOG_CONFIRM_DELETE);											
				}//else
				
				break;
			case CONTEXT_MENU_INSERT:	
				// The playlist id read from the item id is added together with the album chosen on
				// long press.
				listManager.addToPlaylist(item.getItemId(),selectedAlbumId,null);
				break;
			case CONTEXT_MENU_CREATE:
				// This dialog is not removed first, so after its first use the cached instance is
				// shown again.
				showDialog(DIALOG_CREATE_PLAYLIST);				
				break;
			default:
				break;
		}//switch		
		return false;
	}//onContextItemSelected
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;		
		String message = null;
		String positiveMsg = null;
		String negativeMsg = null;
		View textEntryView = null;
		
		switch (id)
		{
			case DIALOG_CREATE_PLAYLIST:
				// Builds a dialog with the name field from dialog_default plus create and cancel
				// buttons.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				textEntryView =
					LayoutInflater.from(this).inflate(R.layout.dialog_default, null);
					
				etListName = (EditText)textEntryView.findViewById(R.id.et_name);
				etListName.setText("");
				etListName.setBackgroundResource(R.drawable.edit_text);
				builder.setView(textEntryView);
				
				positiveMsg = getString(R.string.dialog_create_playlist_yes);
				negativeMsg = getString(R.string.dialog_create_playlist_cancel);
				DialogInterface.OnClickListener positiveButtonListener = 
					new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	String name = etListName.getText().toString();
				    	
				    	// An empty name, or a name already used as a key in playlistMapForId, only
				    	// shows a warning. Otherwise the playlist is created, and only if
				    	// createPlaylist succeeds is its id looked up by name and the selected
				    	// album added to it.
				    	if(name.equals(""))
				    	{
				    		showDialog(DIALOG_EMPTY_WARNING_MSG);
				    	} 
				    	else if(listManager.playlistMapForId.containsKey(name))
				    	{
				    		showDialog(DIALOG_DUPLICATE_WARNING_MSG);
				    	} else 
				    	{
				    		//playlist create
				    		boolean success = listManager.createPlaylist(name);
				    		if(success)
				    		{
				    			ZimlyLog.d(TAG, "create-playlist-success");
				    			long playlistId = listManager.getPlaylistId(name);
				    			listManager.addToPlaylist(playlistId,selectedAlbumId,null);				    			
				    		}
				    	}//else
				    }//onClick
				};//OnClickListner
				
				DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	dialog.cancel();
				    }//onClick
				};//OnClickListener
				
				builder.setPositiveButton(positiveMsg, positiveButtonListener);
				builder.setNegativeButton(negativeMsg, negativeButtonListener);
				dialog = builder.create();
				break;
			case DIALOG_WARNING_MSG:
				// The three warning dialogs have empty button listeners, so pressing the button
				// just closes them.
				dialog = new AlertDialog.Builder(Albums.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.dialog_warning_delete)
				.setPositiveButton(R.string.dialog_delete_confirm_ok, 
						   new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, 
									   		   int whichButton) {
						}//onClick
				}).create();	
				break;	
			case DIALOG_EMPTY_WARNING_MSG:
				dialog = new AlertDialog.Builder(Albums.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.alert_playlist_warning_empty)
				.setPositiveButton("Okay", 
						   new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, 
									   		   int whichButton) {
						}//onClick
				}).create();
				break;
			case DIALOG_DUPLICATE_WARNING_MSG:
				dialog = new AlertDialog.Builder(Albums.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.alert_playlist_warning_duplicate)
				.setPositiveButton(R.string.dialog_delete_confirm_ok, 
						   new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, 
									   		   int whichButton) {
						}//onClick
				}).create();
				break;
			case DIALOG_CONFIRM_DELETE:				
				//Pick a random message
				int rand = (int)(Math.random() * 7);
				int[] confirmMsgAry = 
				{
						R.string.alert_song_deleted_01,
						R.string.alert_song_deleted_02,
						R.string.alert_song_deleted_03,
						R.string.alert_song_deleted_04,
						R.string.alert_song_deleted_05,
						R.string.alert_song_deleted_06,
						R.string.alert_song_deleted_07
				};
				// Only a default-locale language of zh uses the random message. Every other
				// language shows dialog_confirm_delete with {name} replaced by the selected album
				// name.
				if((Locale.getDefault().getLanguage().toUpperCase()).equals
																("ZH"))
				{
					int dialogCode = confirmMsgAry[rand];
					message = getString(dialogCode);
				}//if
				else
				{
					message = getString(R.string.dialog_confirm_delete).replace("{name}", selectedSongName);	
				}//else
				
				dialog = new AlertDialog.Builder(this)
				.setMessage(message)				
				.setPositiveButton(getString(R.string.dialog_confirm_delete_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {			
											// mAlbumIds and the adapter change only when
											// deleteAlbum returns true, so a failed delete leaves
											// the rows as they were.
											boolean result = listManager.deleteAlbum(selectedAlbumId);
											if(result) 
											{
												ZimlyLog.d(TAG, "result is true");
												//remove the selected Albums Id from the Ids which is our adapters list
												//internally adapter will be updated.
												mAlbumIds.remove(selectedAlbumId);
												
												// The remove call above gets a boxed Long, so Java
												// picks remove(Object) and deletes by value, not by
												// index. The notify then redraws the rows.
												mAdapter.notifyDataSetChanged();
												
											} //if statement
										}//onClick
				}).setNegativeButton(getString(R.string.dialog_confirm_delete_no), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//user clicked NO option
								dialog.cancel();
							}//onClick
				}).create();				
				break;
			default:
				break;
		}//switch
		
		return dialog;	
	}//onCreateDialog
	
	/**
	 * Message what 0 clears handledVolumeEvent. Values 1 and 2 set it, clear
	 * isFirstVolumeLongPress and skip to the next or previous track. Any other value does nothing.
	 */
	private Handler mVolumeEventHandler = new Handler() 
	{	
		public void handleMessage(Message msg) 
		{    	
			switch (msg.what) 
			{
				case 0:
					handledVolumeEvent = false;
		 	        break;
				case 1:
					handledVolumeEvent = true;
					if (isFirstVolumeLongPress) {
						isFirstVolumeLongPress = false;
					}//if
					playNext();
					break;
		
				case 2:
					handledVolumeEvent = true;
					
					if (isFirstVolumeLongPress) {
						isFirstVolumeLongPress = false;
					}//
					playPrev();
					break;
			}//
		}//
	};//mVolumeEventHandler

	private void playNext()
	{
		// Both helpers go straight to the audio service inherited from ZimlyActivity.
		mAudioService.playNext();
	}//playNext

	private void playPrev()
	{
		mAudioService.playPrev(false);
	}//playPrev
		
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		//NOP
	}//onScroll

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Scrolling is only logged; the scroll callbacks change no state.
		ZimlyLog.v(TAG, "Albums.onScrollStateChanged() "+scrollState);
	}//onScrollStateChanged

	public void onServiceEventOccured(int event)
	{
		// Events 1 to 4 update the indicator at once when activityState flag 4 is on. Otherwise
		// they set contentState flag 2, which onResume uses to update it later.
		boolean isOnResume = activityState.isOn(4);
		switch(event)
		{
			case 1:
			case 2:
			case 3:
			case 4:
				
				if(isOnResume)
					UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
				else
					contentState.set(2,true);
				break;
			case 5:
				if(!isOnResume)
				{
					// Event 5 only sets contentState flag 512 when not resumed; this class reads
					// that flag nowhere.
					contentState.set(512,true);
				}//if
				break;
				
			default:
				break;					
		}//switch
	}//onServiceEventOccured

	public void onListEventOccured(int event)
	{
		boolean isOnResume = activityState.isOn(4);
		switch(event)
		{
			case 6:
				// Event 6 sets contentState flag 1 only when not resumed, so the next onResume
				// calls notifyDataSetChanged. While resumed it does nothing here.
				if(!isOnResume)
				{
					contentState.set(1,true);
				}//if
				break;			
			default:
				break;
		}//switch
	}//onListEventOccured
	
	
	
}
