/*
 * Shows every genre known to listManager as a fast-scrolling list and opens GenreChild for the
 * tapped genre. The activity and GenreAdapter share one ArrayList of genre ids: onResume fills it
 * through listManager.genreKeys when contentState flag 256 is on, then rebuilds the adapter's
 * letter index before attaching the adapter. A broadcast receiver turns service and list-manager
 * events into one of two things: an immediate now-playing indicator update, or contentState flags
 * that onResume applies and clears the next time the activity resumes. Header buttons lead to the
 * main screen or the audio player, and the options menu's quit item starts Finalizing and finishes
 * this activity.
 */
package com.torbezo.zimly;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class Genres extends ZimlyActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

  protected static final String TAG = Genres.class.getSimpleName();

  private ListView           lvList;
  private ArrayList<Long>    genreIdList;
  private GenreAdapter       mAdapter;

  private BroadcastReceiver  mReceiver;

  private ImageButton        btnHome;
  private RelativeLayout     btnNowPlaying;
  private ViewFlipper        wrapperNowPlaying;
  private TextView           listHeader;

  private AudioManager       mAudioManager;
  private long               mLastClickTime    = 0;
  private boolean            mDown             = false;
  private boolean            isFirstVolumeLongPress = true;
  private boolean            handledVolumeEvent = false;
  
  /**
   * Maps message codes to playback. A what of 1 skips to the next track and 2 to the previous;
   * both mark handledVolumeEvent and clear isFirstVolumeLongPress after the first such message. A
   * what of 0 only resets handledVolumeEvent, and other codes are ignored.
   */
  private Handler            mVolumeEventHandler   = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 1:
        handledVolumeEvent = true;
        if (isFirstVolumeLongPress) {
          isFirstVolumeLongPress = false;
        }
        playNext();
        break;
      case 2:
        handledVolumeEvent = true;
        if (isFirstVolumeLongPress) {
          isFirstVolumeLongPress = false;
        }
        playPrev();
        break;
      case 0:
        handledVolumeEvent = false;
        break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.listactivity);

    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

    // This same list instance is handed to GenreAdapter below, so filling it in onResume changes
    // what the adapter shows without creating a new adapter.
    genreIdList = new ArrayList<Long>();

    // The list is still empty here, so the index the constructor builds has no sections until
    // onResume reloads the ids.
    mAdapter = new GenreAdapter(this, R.layout.row_memberable, genreIdList);

    lvList = (ListView) findViewById(R.id.list);

    lvList.setFastScrollEnabled(true);
    lvList.setOnItemClickListener(this);
    lvList.setDrawingCacheEnabled(true);

    btnHome = (ImageButton) findViewById(R.id.btn_header_home);
    btnNowPlaying = (RelativeLayout) findViewById(R.id.btn_header_now_playing);
    wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
    btnHome.setOnClickListener(this);
    btnNowPlaying.setOnClickListener(this);

    listHeader = (TextView) findViewById(R.id.tv_browse_header);
    listHeader.setText(R.string.header_genres);

    //broadcast receiver
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.torbezo.zimly.action.SERVICE_EVENT".equals(action)) {
          int event = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
          onServiceEventOccured(event);
        } else if ("com.torbezo.zimly.action.LIST_MANAGER_EVENT".equals(action)) {
          int event = intent.getIntExtra("com.torbezo.zimly.extra.EVENT_TYPE", -1);
          long[] option = intent.getLongArrayExtra("com.torbezo.zimly.extra.EVENT_OPTION");
          onListEventOccured(event, option);
        }
      }
    };

    //intent filter
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.torbezo.zimly.action.SERVICE_EVENT");
    filter.addAction("com.torbezo.zimly.action.LIST_MANAGER_EVENT");
    // The receiver stays registered for the activity's whole life, not only while it is visible,
    // which is why the handlers check activityState and defer work; onDestroy unregisters it.
    registerReceiver(mReceiver, filter);
  }

  @Override
  public void onDetachedFromWindow() {
    // If the superclass throws IllegalArgumentException while detaching, the exception is
    // swallowed and the flipper is looked up again and stopped, so its now-playing animation does
    // not keep running.
    try{
      super.onDetachedFromWindow();
    } catch(IllegalArgumentException e) {
      wrapperNowPlaying = (ViewFlipper) findViewById(R.id.wrapper_nowplaying);
      if (wrapperNowPlaying != null)
        wrapperNowPlaying.stopFlipping();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    // Deferred work runs in this order: reload ids and rebuild the index (256), then refresh rows
    // (1), then the now-playing indicator (2). Each flag is cleared after its step so the step
    // runs once per request.
    if (contentState.isOn(256)) {
      listManager.genreKeys(genreIdList);
      // The index has to be rebuilt after genreKeys refills the list, because section positions
      // are indexes into that list.
      mAdapter.makeIndexer();
      lvList.setAdapter(mAdapter);

      contentState.set(256, false);
    }
    if (contentState.isOn(1)) {
      mAdapter.notifyDataSetChanged();
      contentState.set(1, false);
    }
    if (contentState.isOn(2)) {
      UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
      contentState.set(2, false);
    }

    super.onResume();
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(mReceiver);
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // position indexes the shared id list directly, because the adapter's rows are in the same
    // order as the list.
    long genreId = genreIdList.get(position);
    Intent intent = new Intent(this, GenreChild.class);
    intent.putExtra("genreid", genreId);
    startActivity(intent);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.btn_header_home:
      UtilsAndConstants.startMainFromHeaderHomeButton(this);
      break;
    case R.id.btn_header_now_playing:
      UtilsAndConstants.startAudioPlayerFromHeaderNowPlayingButton(this);
      break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.options_browse_list, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
    case R.id.quit:
      Intent intent = new Intent(this, Finalizing.class);
      startActivity(intent);
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  private void playNext() {
    mAudioService.playNext();
  }

  private void playPrev() {
    mAudioService.playPrev(false);
  }

  public void onServiceEventOccured(int event) {
    // Events 1 to 4 update the indicator at once when the activity is resumed; otherwise they set
    // flag 2 so onResume does it later. Event 5 sets flag 512 only when not resumed and does
    // nothing while resumed.
    boolean isOnResume = activityState.isOn(4);

    switch (event) {
    case 1:
    case 2:
    case 3:
    case 4:
      if (isOnResume) {
        UtilsAndConstants.setNowPlayingIndicator(wrapperNowPlaying);
      } else {
        contentState.set(2, true);
      }
      break;
    case 5:
      if (!isOnResume) {
        contentState.set(512, true);
      }
      break;
    }
  }

  public void onListEventOccured(int event, long[] option) {
    // While the activity is not resumed, events 0 to 5 set contentState 511, and event 6 sets flag
    // 1 so onResume refreshes the rows. While resumed, both cases leave the state untouched.
    boolean isOnResume = activityState.isOn(4);

    switch (event) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
      if (!isOnResume) {
        contentState.set(511, true);
      }
      break;
    case 6:
      if (!isOnResume) {
        contentState.set(1, true);
      }
      break;
    }
  }

  /**
   * Adapter over the shared id list. Each row resolves its id through listManager.getGenre when
   * drawn, and the SectionIndexer part gives fast scroll one section per normalized first letter.
   */
  private class GenreAdapter extends ArrayAdapter<Long> implements SectionIndexer {

    private Context             mContext;
    private Resources           mResources;
    private LayoutInflater      mInflater;
    private int                 mResId;
    private ArrayList<Long>     mIds;
    private HashMap<String,Integer> alphaIndexer;
    private ArrayList<String> keyList;

    public GenreAdapter(Context context, int textViewResourceId, ArrayList<Long> ids) {
      super(context, textViewResourceId, ids);
      mContext = context;
      mResId = textViewResourceId;
      mIds = ids;
      //resources
      mResources = getResources();

      alphaIndexer = new HashMap<String, Integer>();
      keyList = new ArrayList<String>();

      mInflater = (LayoutInflater) ((Activity) mContext).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      makeIndexer();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      ViewHolder viewHolder;
      // View-holder recycling: a new row is inflated and its two TextViews are cached in the view
      // tag, while a recycled row reuses the cached holder.
      if (v == null) {
        v = mInflater.inflate(mResId, null);
        viewHolder = new ViewHolder();
        viewHolder.tvName = (TextView) v.findViewById(R.id.tv_name);
        viewHolder.tvSongCount = (TextView) v.findViewById(R.id.tv_song_count);
        v.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) v.getTag();
      }

      UtilsAndConstants.alternateBackgroundColorForRows(v, position);

      long id = mIds.get(position);
      // If the genre lookup returns null, the row's texts are left as they were.
      ListManager.Memberable item = listManager.getGenre(id);
      if (item != null) {
        int songCount = item.getSongCount();
        // songCount both selects the plural form and fills the format argument, so a count of 1
        // gives the singular string and 3 the plural one, each with the number filled in.
        String songCountText = mResources.getQuantityString(R.plurals.song, songCount, songCount);
        viewHolder.tvName.setText(item.name);
        viewHolder.tvSongCount.setText(songCountText);
      }

      return v;
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
    }

    @Override
    public int getPositionForSection(int section) {
      String letter = keyList.get(section);
      return alphaIndexer.get(letter);
    }

    @Override
    public int getSectionForPosition(int pos) {
      // Every position reports section 0, whatever its letter.
      return 0;
    }

    @Override
    public Object[] getSections() {
      return keyList.toArray();
    }

    /**
     * Walks the list from the end, so when several names share a first letter the put for the
     * lowest index runs last and wins. Names Blues (0) and Bossa (1) first store B→1 and then B→0.
     * Clearing both collections first keeps letters from an earlier load out of the sections.
     */
    private void makeIndexer() {
      int n = mIds.size();
      alphaIndexer.clear();
      for (int i=n-1; i>=0; i--) {
        long id = mIds.get(i);
        ListManager.Memberable item = listManager.getGenre(id);
        String name = item.name;
        String firstLetter = UtilsAndConstants.normalizeFirstLetter(name);
        alphaIndexer.put(firstLetter, i);
      }
      //HashMap.keySet() is unordered, so sort the section keys
      keyList.clear();
      keyList.addAll(alphaIndexer.keySet());
      Collections.sort(keyList);
    }
  }

  /**
   * Holds a row's two TextViews in the view tag so getView skips findViewById on recycled rows.
   */
  static class ViewHolder {
    TextView tvName;
    TextView tvSongCount;
  }
}
