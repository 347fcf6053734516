/*
 * Plays a list of social videos through the bound PlayerService and keeps the on-screen controls
 * in step with it. onCreate seeds the list from the start intent or from saved state, wires the
 * view listeners, binds the service and registers a local receiver for player broadcasts. Once
 * bound, a service that is already playing hands its list back; otherwise a loader fetches related
 * videos, appends them after the first movie and gives the whole list to the service. Broadcasts
 * switch the player mode, and a Handler runs a one-second refresh tick and a two-second fade-out
 * timer for the control panel. onDestroy reports watching on a background thread and undoes the
 * binding and the registration.
 */
package com.torbezo.zimly.app.board;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torbezo.lib.app.ActionBar;
import com.torbezo.lib.app.CompatActivity;
import com.torbezo.net.SimpleHttpUrlConnection;
import com.torbezo.swplayer.NomadSWPlayer;
import com.torbezo.util.HttpUtils.BadStatusException;
import com.torbezo.zimly.App;
import com.tortetro.zimly.ui.HomeActivity;
import com.torbezo.zimly.R;
import com.torbezo.zimly.ZimlyLog;
import com.torbezo.zimly.app.PlayerService;
import com.torbezo.zimly.app.ShareDialogFragment;
import com.torbezo.zimly.content.GRelatedMovieListParser;
import com.torbezo.zimly.content.KpopHttpJsonLoader;
import com.torbezo.zimly.content.PlayList;
import com.torbezo.zimly.content.PlayListManager;
import com.torbezo.zimly.content.SocialMovieProvider;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialPlayerActivity extends CompatActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Saved-state key for mPlayListLoaded; the list itself is saved only when this flag is true.
	 */
	private static final String KEY_IS_LOADED = "KEY_IS_LOADED";

	private static final String KEY_RELATED_VIDEOS = "KEY_RELATED_VIDEOS";

	/**
	 * Int index into mPlayList, sent by onItemClick and read in onNewIntent, where -1 means the
	 * extra is absent.
	 */
	public static final String EXTRA_RELATED_MOVIE = "EXTRA_RELATED_MOVIE";

	/**
	 * Parcelable UTMovie that must come with ACTION_START; without it onCreate finishes at once.
	 */
	public static final String EXTRA_MOVIE = "EXTRA_MOVIE";

	public static final String ACTION_START = "ACTION_START";

	/**
	 * Action of the last intent in the back stack that the service gets as its returning point.
	 */
	public static final String ACTION_RESUME = "ACTION_RESUME";

	/**
	 * Message codes for VideoInfoUpdateHandler: a repeating refresh tick, and a fade-out start
	 * that leads to a fade-out tick two seconds later.
	 */
	static final int HANDLER_MSG_UPDATE_TICK = 1;

	static final int HANDLER_MSG_FADEOUT_TIMER_START = 2;

	static final int HANDLER_MSG_FADEOUT_TIMER_TICK = 3;

	/**
	 * Index 0 holds the movie that started the session, with related videos appended after it; the
	 * same list goes to the service and the list fragment, so positions in broadcasts and clicks
	 * index it directly.
	 */
	private final ArrayList<SocialMovieProvider.UTMovie> mPlayList = new ArrayList<SocialMovieProvider.UTMovie>();

	/**
	 * Guards the layout listener so regenerateSurface runs only once per activity instance,
	 * although onGlobalLayout fires on every layout pass.
	 */
	private volatile boolean mIsSurfaceSet = false;

	/**
	 * Set once the related list has arrived; saved in state so a recreated activity restores the
	 * list instead of running the loader.
	 */
	private volatile boolean mPlayListLoaded = false;

	private ViewGroup mControlPanel;

	private View mVideoLoadingProgressBar;

	private GoogleAnalyticsTracker mGoogleAnalyticsTracker;

	private LocalBroadcastManager mLocalBroadcastManager;

	private VideoInfoUpdateHandler mVideoUIUpdateHandler;

	private SocialListFragment mRelatedListFragment;

	private SocialMovieProvider.UTMovie mCurrentPlayingMovie;

	/**
	 * Milliseconds; reportPlayingTime divides by 1000 for its log line.
	 */
	private volatile long mCumulativeTime = 0;

	/**
	 * Parcelable width/height pair; writeToParcel and createFromParcel must keep the same order,
	 * width then height.
	 */
	public final static class VideoSpec implements Parcelable {
		public final int width;

		public final int height;

		public VideoSpec(int w, int h) {
			width = w;
			height = h;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(width);
			dest.writeInt(height);
		}

		public static final Parcelable.Creator<SocialPlayerActivity.VideoSpec> CREATOR = new Parcelable.Creator<SocialPlayerActivity.VideoSpec>() {
			@Override
			public SocialPlayerActivity.VideoSpec[] newArray(int size) {

				return new SocialPlayerActivity.VideoSpec[size];
			}

			@Override
			public SocialPlayerActivity.VideoSpec createFromParcel(Parcel source) {

				int w = source.readInt();
				int h = source.readInt();

				return new SocialPlayerActivity.VideoSpec(w, h);
			}
		};
	}

	private PlayerService mPlayerService;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Builds the back stack Home, Board, then this activity with ACTION_RESUME;
			// FLAG_UPDATE_CURRENT makes each bind update the pending intent with request code 0
			// rather than create a new one.
			mPlayerService = ((PlayerService.PlayerBinder) service).getService();

			TaskStackBuilder tsBuilder = TaskStackBuilder.from(mPlayerService);
			tsBuilder.addParentStack(HomeActivity.class);
			tsBuilder.addNextIntent(new Intent(mPlayerService, HomeActivity.class));
			tsBuilder.addNextIntent(new Intent(mPlayerService, Board.class));
			Intent intent = new Intent(SocialPlayerActivity.this, SocialPlayerActivity.class);
			intent.setAction(SocialPlayerActivity.ACTION_RESUME);
			tsBuilder.addNextIntent(intent);
			PendingIntent pdIntent = tsBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mPlayerService.setReturningPoint(pdIntent);

			mPlayerService.setOnSeekBarChangeListener(SocialPlayerActivity.this);
			// Repeat mode ALL loops over the whole list of start movie plus related videos.
			mPlayerService.setRepeatMode(PlayList.RepeatMode.ALL);

			// Already playing means no loading phase, so the spinner and the control panel are
			// both hidden.
			if (mPlayerService.getState() == PlayerService.PlayerState.PLAYING) {
				setPlayerMode(PlayerMode.WATCHING);
			}

			SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
			FrameLayout frame = (FrameLayout) findViewById(R.id.video_player);

			// Let the player service to know the Surface and SeekBar for the
			// control.
			mPlayerService.setPlaySurface(frame, seekBar);

			Button defButton = (Button) findViewById(R.id.defButton);
			defButton.setOnClickListener(SocialPlayerActivity.this);

			if (mPlayerService.getState() == PlayerService.PlayerState.PLAYING) {
				/*
				 * When playing already, we need to be notified of the surface
				 * regeneration event.
				 */
				ViewTreeObserver observer = frame.getViewTreeObserver();
				// The service is playing on an old surface, so after this activity lays out its
				// frame the surface is regenerated once.
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (!mIsSurfaceSet) {
							mPlayerService.regenerateSurface();
							mIsSurfaceSet = true;
						}
					}
				});

				// Playing list should be added from the service
				ArrayList<PlayListManager.MediaSpec> specs = mPlayerService.getPlayList();
				// Each MediaSpec is cast to UTMovie, so the service list must hold UTMovie objects
				// for this rebuild to work.
				mPlayList.clear();
				for (PlayListManager.MediaSpec ms : specs) {
					mPlayList.add((SocialMovieProvider.UTMovie) ms);
				}

				// The service index maps straight into the rebuilt list; for example, with the
				// service on index 3, mCurrentPlayingMovie is mPlayList.get(3).
				int position = mPlayerService.getCurrentSongIndex();
				mCurrentPlayingMovie = mPlayList.get(position);
				// Starts the one-second refresh of the time labels.
				mVideoUIUpdateHandler.sendEmptyMessage(HANDLER_MSG_UPDATE_TICK);

				setTitle(mCurrentPlayingMovie.artist);
				// The list, title and highlight in the fragment are updated only when the related
				// fragment was found in onCreate.
				if (mRelatedListFragment != null) {
					mRelatedListFragment.setMovieList(mPlayList);
					setCurrentMovie(position);
				}
			} else {
				// Not playing and no related list yet: start loader 0, whose callbacks are
				// mRelatedListReceiver.
				if (!mPlayListLoaded) {
					/* Load the related videos */
					getSupportLoaderManager().initLoader(0, null, mRelatedListReceiver);
				}
			}
		}

	};

	private LoaderManager.LoaderCallbacks<ArrayList<SocialMovieProvider.UTMovie>> mRelatedListReceiver = new LoaderManager.LoaderCallbacks<ArrayList<SocialMovieProvider.UTMovie>>() {

		@Override
		public KpopHttpJsonLoader<ArrayList<SocialMovieProvider.UTMovie>> onCreateLoader(int id, Bundle arg) {
			KpopHttpJsonLoader<ArrayList<SocialMovieProvider.UTMovie>> loader = null;
			if (mPlayList.size() == 0) {
				Intent intent = new Intent(SocialPlayerActivity.this, Board.class);
				startActivity(intent);
				finish();

				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancelAll();
			} else {
				// Using VideoID of first movie item to gather a related list.
				SocialMovieProvider.UTMovie current = mPlayList.get(0);

				// Related-videos JSON feed for the first movie's videoId; GRelatedMovieListParser
				// turns the response into UTMovie objects.
				String url = String.format("https://gdata.youtube.com/feeds/api/videos/%s/related?v=2&alt=json",
						current.videoId);

				loader = new KpopHttpJsonLoader<ArrayList<SocialMovieProvider.UTMovie>>(
						SocialPlayerActivity.this, url, "GET", null, 
						new GRelatedMovieListParser());
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<ArrayList<SocialMovieProvider.UTMovie>> loader,
				ArrayList<SocialMovieProvider.UTMovie> data) {
			// With null data nothing changes and mPlayListLoaded stays false.
			if (data != null) {
				mPlayList.addAll(data);
				if (mRelatedListFragment != null) {
					mRelatedListFragment.setMovieList(mPlayList, false);
				}

				// The service list is replaced by the full list (start movie first) and then
				// initialized in 640x360 mode.
				mPlayerService.clearPlayList();
				mPlayerService.addAllToPlayList(mPlayList);
				mPlayerService.initiailze(true, NomadSWPlayer.MODE.YOUTUBE_HTTP_640x360_fps30);

				mPlayListLoaded = true;
			}
		}

		@Override
		public void onLoaderReset(Loader<ArrayList<SocialMovieProvider.UTMovie>> loader) {
			if (mRelatedListFragment != null) {
				mRelatedListFragment.notifyDataSetInvalidated();
			}
		}
	};

	/**
	 * Static, so it holds its activity only through mParent, which onDestroy clears via
	 * removeParent; every branch checks mParent before using it.
	 */
	private static final class VideoInfoUpdateHandler extends Handler {
		SocialPlayerActivity mParent;

		public VideoInfoUpdateHandler(SocialPlayerActivity parent) {
			mParent = parent;
		}

		/**
		 * Only update ticks are removed; fade-out messages may still arrive, but they do nothing
		 * once mParent is null.
		 */
		public void removeParent() {
			mParent = null;
			if (hasMessages(HANDLER_MSG_UPDATE_TICK)) {
				removeMessages(HANDLER_MSG_UPDATE_TICK);
			}
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case HANDLER_MSG_UPDATE_TICK:
				if (mParent != null) {
					mParent.updateControlPanel();
				}
				// Reschedules itself every 1000 ms, so the tick runs until a PAUSE broadcast or
				// removeParent removes it.
				sendEmptyMessageDelayed(HANDLER_MSG_UPDATE_TICK, 1000);
				break;

			case HANDLER_MSG_FADEOUT_TIMER_START:
				// START only waits; 2000 ms later TICK hides the panel. For example, a tap at
				// second 10 hides the panel at second 12 unless the timers are cancelled first.
				sendEmptyMessageDelayed(HANDLER_MSG_FADEOUT_TIMER_TICK, 2000);
				break;

			case HANDLER_MSG_FADEOUT_TIMER_TICK:
				// The hide is skipped when the panel is already GONE.
				if (mParent != null && mParent.mControlPanel != null
						&& mParent.mControlPanel.getVisibility() != View.GONE) {
					mParent.showControlPanel(false);
				}
				break;

			}

		}
	}

	/**
	 * LOADING shows only the spinner, CONTROLLER only the control panel, and WATCHING hides both.
	 */
	private enum PlayerMode {
		LOADING, CONTROLLER, WATCHING,
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A start intent replaces the list with its single movie; saved state below can override
		// it.
		if (ACTION_START.equals(getIntent().getAction())) {
			SocialMovieProvider.UTMovie currentMovie = getIntent().getParcelableExtra(EXTRA_MOVIE);

			if (currentMovie == null) {
				finish();
				return;
			}

			mPlayList.clear();
			mPlayList.add(currentMovie);
		}

		int orientation = getResources().getConfiguration().orientation;

		// The fullscreen theme is set before setContentView so that it applies; landscape also
		// hides the action bar below.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		}

		setContentView(R.layout.utmovie_detail);
		ActionBar actionBar = getNomadActionBar();
		actionBar.setBackgroundResources(R.drawable.bg_header);
		Drawable adr = getResources().getDrawable(R.drawable.ic_board);
		actionBar.setLogo(adr);

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setActionBarVisible(true);
		} else {
			setActionBarVisible(false);
		}

		View v = findViewById(R.id.video_player);
		v.setOnClickListener(this);

		mControlPanel = (ViewGroup) findViewById(R.id.controlPanel);
		mControlPanel.setOnClickListener(this);
		mVideoLoadingProgressBar = findViewById(R.id.videoProgressBar);

		// Restore instance
		if (savedInstanceState != null) {
			// A restored list replaces the movie seeded from the intent, so saved related videos
			// win after recreation.
			mPlayListLoaded = savedInstanceState.getBoolean(KEY_IS_LOADED, false);

			if (mPlayListLoaded) {
				ArrayList<SocialMovieProvider.UTMovie> savedMovies = savedInstanceState
						.getParcelableArrayList(KEY_RELATED_VIDEOS);

				if (savedMovies != null) {
					mPlayList.clear();
					mPlayList.addAll(savedMovies);
				}
			}
		}

		// The related list fragment is looked up by its tag and may be null.
		mRelatedListFragment = (SocialListFragment) getSupportFragmentManager().findFragmentByTag("related");

		if (mRelatedListFragment != null) {
			mRelatedListFragment.setOnItemClickListener(this);

			if (mPlayListLoaded) {
				mRelatedListFragment.setMovieList(mPlayList);
			}
		}

		v = findViewById(R.id.videoLeftMark);
		if (v != null) {
			v.setOnClickListener(this);
		}

		v = findViewById(R.id.btn_playback_prev);
		if (v != null) {
			v.setOnClickListener(this);
		}

		v = findViewById(R.id.btn_playback_next);
		if (v != null) {
			v.setOnClickListener(this);
		}

		v = findViewById(R.id.videoRightMark);
		if (v != null) {
			v.setOnClickListener(this);
		}
		mGoogleAnalyticsTracker = App.getInstance().getTracker();
		mGoogleAnalyticsTracker.trackPageView(getLocalClassName());

		final Intent service = new Intent(this, PlayerService.class);
		// Binding is asynchronous and mPlayerService stays null until onServiceConnected runs; the
		// click and seek handlers call it without a null check.
		bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);

		// These actions match exactly the branches in mBroadcastReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_PLAYER_LOADING");
		filter.addAction("BROADCAST_PLAYER_INIT");
		filter.addAction("BROADCAST_PLAYER_PLAY");
		filter.addAction("BROADCAST_PLAYER_PAUSE");
		filter.addAction("BROADCAST_PLAYER_OPEN_FAIL");

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);

		// Created in onCreate, before any service or broadcast callback on the main thread can use
		// it.
		mVideoUIUpdateHandler = new VideoInfoUpdateHandler(this);

		Button defButton = (Button) findViewById(R.id.defButton);
		defButton.setText("DF");
		
		if (findViewById(R.id.btn_sns_write) != null) {
			findViewById(R.id.btn_sns_write).setOnClickListener(this);
		}
		if (findViewById(R.id.btn_playback_play_pause) != null) {
			findViewById(R.id.btn_playback_play_pause).setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Reporting makes a network call, so it runs off the main thread, and only when mPlayList
		// has an entry 0 to report.
		if (mPlayList.size() != 0) {
			new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... params) {
					reportPlayingTime();

					return null;
				}

			}.execute((Object) null);
		}

		// onCreate finished early: nothing was bound or registered.
		if (mLocalBroadcastManager == null) {
			return;
		}

		// The seek listener is detached so the service no longer calls back into this finished
		// activity.
		if (mPlayerService != null) {
			mPlayerService.setOnSeekBarChangeListener(null);
		}
		unbindService(mServiceConnection);

		mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);

		mVideoUIUpdateHandler.removeParent();
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		// Clicks are ignored while the service is loading; otherwise the position is sent to this
		// activity class in a new intent.
		if (mPlayerService.getState() != PlayerService.PlayerState.LOADING) {
			Intent intent = new Intent(this, SocialPlayerActivity.class);
			intent.putExtra(EXTRA_RELATED_MOVIE, position);
			startActivity(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// -1 means the intent carries no list position, so the current song is left unchanged.
		int position = intent.getIntExtra(EXTRA_RELATED_MOVIE, -1);
		if (position != -1) {
			mPlayerService.setCurrentSong(position);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mPlayerService != null) {
			// Releases the display on pause; onServiceConnected gives the surface back with
			// setPlaySurface.
			mPlayerService.removeDisplay();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(KEY_IS_LOADED, mPlayListLoaded);
		if (mPlayListLoaded) {
			outState.putParcelableArrayList(KEY_RELATED_VIDEOS, mPlayList);
		}
	}

	/**
	 * Always reports the start movie at index 0 by posting its youtube_id as a form parameter; the
	 * seconds value only goes to the log, and I/O, status and JSON errors are only logged.
	 */
	private void reportPlayingTime() {
		SocialMovieProvider.UTMovie mCurrentMovie = mPlayList.get(0);

		if (mCurrentMovie.videoId == null) {
			ZimlyLog.d("SocialPlayer", "Not a registered movie");
			return;
		}

		long ctimeInSec = mCumulativeTime / 1000;

		ZimlyLog.d("SocialPlayer", "Reporting : Comulative Playing time - " + ctimeInSec);

		String param = new String();
		param += "youtube_id=" + mCurrentMovie.videoId;

		try {
			SimpleHttpUrlConnection conn = new SimpleHttpUrlConnection("http://video-service.example/sns/video/watch/", "POST",
					param);

			String r = conn.openStreamToString();

			ZimlyLog.d("SocialPlayer", r);

			JSONObject jr = new JSONObject(r);

			if (jr.has("status")) {
				"success".equals(jr.getString("status"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadStatusException e) {
			e.printStackTrace();
			Log.e("SocialPlayer", "Http Connection Failed - Respose Code : " + e.getStatusCode());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The title comes from the adapter item at position; the fragment then highlights that row and
	 * scrolls it to the top.
	 */
	private void setCurrentMovie(int position) {
		if (mRelatedListFragment != null) {
			ListAdapter adapter = mRelatedListFragment.getListAdapter();
			if (adapter != null) {
				SocialMovieProvider.UTMovie mCurrentMovie = (SocialMovieProvider.UTMovie) adapter.getItem(position);

				setTitle(mCurrentMovie.artist);

				mRelatedListFragment.setCurrentMovieByIndex(position);
				mRelatedListFragment.getListView().setSelectionFromTop(position, 0);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private void updateControlPanel() {
		if (mPlayerService != null && mCurrentPlayingMovie != null) {
			int position = mPlayerService.getCurrentPosition();
			int pS = position % 60;
			int pAsMinute = position / 60;
			int pM = pAsMinute % 60;
			int pH = pAsMinute / 60;

			int duration = mPlayerService.getDuration();
			int dS = duration % 60;
			int dAsMinute = duration / 60;
			int dM = dAsMinute % 60;
			int dH = dAsMinute / 60;

			int orientation = getResources().getConfiguration().orientation;

			String info = new String();

			// The artist line goes first only in landscape, where the action bar title is hidden.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				info += mCurrentPlayingMovie.artist + "\n";
			}

			String playedTimeText = String.format("%d:%02d:%02d", pH, pM, pS);
			String durationText = String.format("%d:%02d:%02d", dH, dM, dS);

			info += playedTimeText + "/" + durationText;

			TextView tv = (TextView) mControlPanel.findViewById(R.id.videoInfoText);
			if (tv != null) {
				tv.setText(info);
			}

			tv = (TextView) mControlPanel.findViewById(R.id.tvTimePlayed);
			if (tv != null) {
				tv.setText(playedTimeText);
			}

			tv = (TextView) mControlPanel.findViewById(R.id.tvTimeDuration);
			if (tv != null) {
				tv.setText(durationText);
			}

			Button defButton = (Button) findViewById(R.id.defButton);
						
			if(mPlayerService == null){
				defButton.setText("DF");				
			}else{
				// The button label follows the service's resolution mode; any mode other than the
				// two listed shows DF.
				NomadSWPlayer.MODE dfMode = mPlayerService.getResolutionMode();
				
				switch (dfMode) {
				case YOUTUBE_HTTP_1280x720_fps30:
					defButton.setText("720p");
					break;
				case YOUTUBE_HTTP_640x360_fps30:
					defButton.setText("360p");
					break;
				default:
					defButton.setText("DF");
					break;
				}
			}
			

			ToggleButton playPauseButton = (ToggleButton) findViewById(R.id.videoPlayMark);
			if (playPauseButton != null) {
				// The listener is detached during setChecked so this refresh does not trigger
				// onCheckedChanged and pause or play the service; checked means paused.
				playPauseButton.setOnCheckedChangeListener(null);
				playPauseButton.setChecked(mPlayerService.getState() != PlayerService.PlayerState.PLAYING);
				playPauseButton.setOnCheckedChangeListener(this);
			}
		}
	}

	/**
	 * Showing refreshes the text, fades in and arms the two-second hide timer; hiding cancels both
	 * timer messages, so a hide that was already queued cannot fire later.
	 */
	private void showControlPanel(boolean doesShow) {
		if (doesShow) {
			updateControlPanel();
			mControlPanel.setClickable(true);

			mControlPanel.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			mControlPanel.startAnimation(anim);

			mVideoUIUpdateHandler.sendEmptyMessage(HANDLER_MSG_FADEOUT_TIMER_START);
		} else {
			mControlPanel.setClickable(false);

			// Cancel messages from the timer.
			if (mVideoUIUpdateHandler.hasMessages(HANDLER_MSG_FADEOUT_TIMER_TICK)) {
				mVideoUIUpdateHandler.removeMessages(HANDLER_MSG_FADEOUT_TIMER_TICK);
			}

			if (mVideoUIUpdateHandler.hasMessages(HANDLER_MSG_FADEOUT_TIMER_START)) {
				mVideoUIUpdateHandler.removeMessages(HANDLER_MSG_FADEOUT_TIMER_START);
			}

			// Demonstrate fade out behaviour
			mControlPanel.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			mControlPanel.startAnimation(anim);
			mControlPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Spinner shown while the service reports loading.
	 */
	private void showProgressBar(boolean doesShow) {
		if (doesShow) {
			mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
		} else {
			mVideoLoadingProgressBar.setVisibility(View.GONE);
		}
	}

	private void setPlayerMode(PlayerMode mode) {
		switch (mode) {
		case LOADING:
			showControlPanel(false);
			showProgressBar(true);
			break;

		case CONTROLLER:
			showProgressBar(false);
			showControlPanel(true);
			break;

		case WATCHING:
			showProgressBar(false);
			showControlPanel(false);
			break;
		}

	}

	/**
	 * Each player broadcast maps to a mode change, list selection, tick control or toast.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("BROADCAST_PLAYER_LOADING".equals(action)) {
				setPlayerMode(PlayerMode.LOADING);
			} else if ("BROADCAST_PLAYER_INIT".equals(action)) {
				setPlayerMode(PlayerMode.CONTROLLER);
			} else if ("BROADCAST_PLAYER_PLAY".equals(action)) {
				// -1 means no position; an index outside mPlayList is caught and the broadcast is
				// ignored.
				int position = intent.getIntExtra("EXTRA_CURRENT_SONG_POSITION", -1);
				if (position != -1) {
					try {
						mCurrentPlayingMovie = mPlayList.get(position);
					} catch (Exception E) {
						return;
					}

					setTitle(mCurrentPlayingMovie.artist);
					mVideoUIUpdateHandler.sendEmptyMessage(HANDLER_MSG_UPDATE_TICK);

					setCurrentMovie(position);
					setPlayerMode(PlayerMode.WATCHING);
					showControlPanel(false);
				}
			} else if ("BROADCAST_PLAYER_PAUSE".equals(action)) {
				// Pausing stops the refresh tick; the next PLAY broadcast starts it again.
				if (mVideoUIUpdateHandler.hasMessages(HANDLER_MSG_UPDATE_TICK)) {
					mVideoUIUpdateHandler.removeMessages(HANDLER_MSG_UPDATE_TICK);
				}
			} else if ("BROADCAST_PLAYER_OPEN_FAIL".equals(action)) {
				// The failure text comes from the broadcast extra and is shown centred.
				String message = intent.getStringExtra("message");

				Toast failMessage = Toast.makeText(SocialPlayerActivity.this, message, Toast.LENGTH_SHORT);
				failMessage.setGravity(Gravity.CENTER, 0, 0);
				failMessage.show();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Only the two mark views play the pop animation before falling through to the same action
		// as the matching button.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.pop);
		switch (v.getId()) {
		case R.id.videoLeftMark:
			v.startAnimation(animation);
			// falls through to the previous-track action
		case R.id.btn_playback_prev:
			mPlayerService.previous();
			break;

		case R.id.btn_sns_write:
			showShareDialog();
			break;

		case R.id.btn_playback_play_pause:
			// Play/pause is ignored while loading, so a tap cannot interrupt opening a video.
			if (mPlayerService.getState() != PlayerService.PlayerState.LOADING) {
				if (mPlayerService.getState() == PlayerService.PlayerState.PLAYING) {
					mPlayerService.pause();
				} else {
					mPlayerService.play();
				}
			}
			break;
		case R.id.videoRightMark:
			v.startAnimation(animation);
			// falls through to the next-track action
		case R.id.btn_playback_next:
			mPlayerService.next();
			break;
		case R.id.video_player:
			showControlPanel(true);
			break;
		case R.id.controlPanel:
			showControlPanel(false);
			break;
		case R.id.defButton:
		{
			// Index 0 stands for 720p and 1 for 360p, matching the dialog's item order; any other
			// mode opens no dialog.
			NomadSWPlayer.MODE dfMode = mPlayerService.getResolutionMode();

			int modeIndex = -1;
			switch (dfMode) {
			case YOUTUBE_HTTP_1280x720_fps30:
				modeIndex = 0;
				break;
			case YOUTUBE_HTTP_640x360_fps30:
				modeIndex = 1;
				break;
			default:
				break;
			}

			if (modeIndex != -1) {
				showDefinitionSelection(modeIndex);
			}
		}
			break;
		}
	}

	@Override
	public void onActionBarMenuSelected(int menuId) {
		showShareDialog();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.videoPlayMark:
			// Checked means paused, the same meaning updateControlPanel uses when it sets the
			// toggle.
			if (isChecked) {
				mPlayerService.pause();
			} else {
				mPlayerService.play();
			}
			break;
		}
	}

	private void onResolutionSelected(NomadSWPlayer.MODE mode) {
		if (mPlayerService != null) {
			mPlayerService.setResolution(mode);
		}
	}

	final private void showDefinitionSelection(int current) {
		// A previous dialog is removed in the same transaction as the new one is shown, so only
		// one exists; back-stack entry lets Back pop it.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("definition_selection_dialog");

		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		DialogFragment dfSelector = DefinitionSelectDialog.newInstance();
		Bundle args = new Bundle();
		args.putInt("current", current);

		dfSelector.setArguments(args);
		dfSelector.show(ft, "definition_selection_dialog");
	}

	/**
	 * Single-choice dialog whose checked item is the current index passed in the "current"
	 * argument.
	 */
	public static final class DefinitionSelectDialog extends DialogFragment implements
			android.content.DialogInterface.OnClickListener {
		/**
		 * Creates a new instance of the definition selection dialog.
		 */
		static DefinitionSelectDialog newInstance() {
			DefinitionSelectDialog f = new DefinitionSelectDialog();
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Item order must match the index mapping in onClick and in the defButton case of the
			// activity.
			String[] items = { "720p", "360p" };

			int current = getArguments().getInt("current", -1);

			builder.setSingleChoiceItems(items, current, this);

			return builder.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Picking the current item only dismisses; another index maps to a mode and is passed
			// to the activity when it is still attached.
			int current = getArguments().getInt("current", -1);

			if (which == current) {
				dismiss();
			} else {
				Log.i("Resolution", "which:" + which);
				SocialPlayerActivity parent = (SocialPlayerActivity) getActivity();
				if (parent != null) {
					switch (which) {
					case 0:
						parent.onResolutionSelected(NomadSWPlayer.MODE.YOUTUBE_HTTP_1280x720_fps30);
						break;
					case 1:
						parent.onResolutionSelected(NomadSWPlayer.MODE.YOUTUBE_HTTP_640x360_fps30);
						break;
					default:
						break;

					}
				}

				dismiss();
			}
		}
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress uses the same units as getDuration; for example, progress 75 and duration 200
		// give "0:01:15/0:03:20".
		int pS = progress % 60;
		int pAsMinute = progress / 60;
		int pM = pAsMinute % 60;
		int pH = pAsMinute / 60;

		int duration = mPlayerService.getDuration();
		int dS = duration % 60;
		int dAsMinute = duration / 60;
		int dM = dAsMinute % 60;
		int dH = dAsMinute / 60;

		String progressText = String.format("%d:%02d:%02d/%d:%02d:%02d", pH, pM, pS, dH, dM, dS);

		TextView tv = (TextView) findViewById(R.id.progressText);
		if (tv != null) {
			tv.setText(progressText);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The progress text is shown while dragging, and both fade-out messages are removed so the
		// panel stays up during the seek.
		TextView tv = (TextView) findViewById(R.id.progressText);
		if (tv != null) {
			tv.setVisibility(View.VISIBLE);
		}

		/* If progressBar slides, delete the timer */
		if (mVideoUIUpdateHandler.hasMessages(HANDLER_MSG_FADEOUT_TIMER_TICK)) {
			mVideoUIUpdateHandler.removeMessages(HANDLER_MSG_FADEOUT_TIMER_TICK);
		}

		if (mVideoUIUpdateHandler.hasMessages(HANDLER_MSG_FADEOUT_TIMER_START)) {
			mVideoUIUpdateHandler.removeMessages(HANDLER_MSG_FADEOUT_TIMER_START);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		TextView tv = (TextView) findViewById(R.id.progressText);
		if (tv != null) {
			tv.setVisibility(View.GONE);
		}

		// Once the drag ends, the fade-out timer is armed again and hides the panel two seconds
		// later.
		mVideoUIUpdateHandler.sendEmptyMessage(HANDLER_MSG_FADEOUT_TIMER_START);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		TextView tv = (TextView) findViewById(R.id.tvVideoName);
		if (tv != null) {
			tv.setText(title);
		}
	}

	/**
	 * Does nothing until a movie is playing; any stale share dialog is removed before a new one is
	 * shown for the current movie.
	 */
	private void showShareDialog() {
		if (mCurrentPlayingMovie != null) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment old = fm.findFragmentByTag("share_dialog");

			if (old != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(old);
				ft.commit();
			}

			ShareDialogFragment.newInstance(mCurrentPlayingMovie).show(fm, "share_dialog");
		}
	}
}
