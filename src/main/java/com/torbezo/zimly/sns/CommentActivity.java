/*
 * Lists song comments stored in a local database through a cursor adapter and refreshes them from
 * the server in a background task. A header panel switches between view mode 1 (all), 2 (friends)
 * and 4 (own); each switch swaps the cursor and downloads again. The friends mode needs a stored
 * friend list; without one it launches a Facebook auth screen, and without a network it offers to
 * enable wifi. The wifi receiver and the handler then poll until wifi connects. The handler also
 * hides the panel four seconds after it is shown, and tapping a row opens CommentsForSongs for
 * that song.
 */
package com.torbezo.zimly.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.App;
import com.torbezo.zimly.R;
import com.torbezo.zimly.UtilsAndConstants;
import com.torbezo.zimly.ZimlyLog;

import java.util.Locale;

public class CommentActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "CommentAll";
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_NETWORK = 0;
	private final static int DIALOG_NETWORK_FAIL = 1;
	private static final int DIALOG_SNS_DIALOG = 11;
	private ListView list;
	private AllCommentAdapter mAdapter;
	private DataManager mDataManager;
	private DBManager mDBManager;
	/**
	 * View mode drives both DBManager.selectAll and DataManager.getComments; in requery, mode 2
	 * sends the friend list and mode 4 the app's own account.
	 */
	private int mViewMode;
	private View mFooterView;
	private ProgressBar progress;
	private RelativeLayout typeSelectLayout;
	private ImageButton btn_select;
	private ImageButton btnFriend;
	private TextView tvHeader;
	private SharedPreferences prfs;
	/**
	 * Friend list read from preference "facebookFriends"; null means no login data yet, which
	 * leads to loginFacebook.
	 */
	private String mFriends;
	private static final int MSG_HIDE_READ_CONTROLS = 2;
	private static final int MSG_WIFI_CHECK = 3;
	/**
	 * Set when the friends button is pressed, so that a later wifi-enabled broadcast continues the
	 * friends flow only if the user asked for it.
	 */
	private boolean isClickFriend = false;  
	private GoogleAnalyticsTracker tracker;

	/**
	 * Runs on the main thread: one message hides the select panel, the other polls wifi for the
	 * friends flow.
	 */
	private Handler handler = new Handler() {

		// Retry counter kept for the whole activity and never reset, so once 15 checks have
		// failed, every later failing check shows the failure dialog at once.
		int count = 0;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_HIDE_READ_CONTROLS:
				hideViewWithAnimation(typeSelectLayout);
				break;
			case MSG_WIFI_CHECK:
				ConnectivityManager gprs = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

				// Enabled wifi isn't yet connected, so this polls: connected leads to friends mode
				// or login; otherwise it reposts every 500 ms. On the 15th failure it shows the
				// fail dialog instead, about 7 seconds of retries.
				if (gprs.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
					mFriends = prfs.getString("facebookFriends", null);
					if (mFriends != null) {
						changeQuery(2);
					} else {
						ZimlyLog.d(TAG, "startLogin");
						loginFacebook();
					}
				} else {
					Message message = handler.obtainMessage(MSG_WIFI_CHECK);
					count++;
					ZimlyLog.d(TAG, "count: " + count + ", msg.arg1: " + message.arg1);
					if (count < 15) {
						sendMessageDelayed(message, 500l);
					} else
						showDialog(DIALOG_NETWORK_FAIL);
				}
				// Hides the spinner after every check, even while a retry is still pending.
				progress.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// keep the screen on or not depending on the battery status
		App application = (App) getApplication();
		// Keeps the screen on while charging, full or in an unknown state, and clears the flag
		// when discharging or not charging.
		switch (application.batteryStatus) {
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
		case BatteryManager.BATTERY_STATUS_CHARGING:
		case BatteryManager.BATTERY_STATUS_FULL:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		default:
			if(application.batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING ||
					application.batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		this.setContentView(R.layout.comment_all);

		ImageButton home = (ImageButton)findViewById(R.id.btn_header_write);
		ImageButton listall = (ImageButton)findViewById(R.id.btn_header_home);
		btn_select = (ImageButton)findViewById(R.id.btn_header_read);
		btn_select.setBackgroundResource(R.drawable.ic_all);

		listall.setOnClickListener(this);

		typeSelectLayout = (RelativeLayout) findViewById(R.id.wrapper_select_controls);
		ImageButton btnAll = (ImageButton) findViewById(R.id.btn_all_list);
		btnFriend = (ImageButton) findViewById(R.id.btn_only_friend);
		ImageButton btnMe = (ImageButton) findViewById(R.id.btn_only_me);
		tvHeader = (TextView) findViewById(R.id.tv_browse_header);
		tvHeader.setText(getString(R.string.sns_commentAll_header_allstory));
		tvHeader.setOnClickListener(this);

		progress = (ProgressBar) findViewById(R.id.progress_small);

		list = (ListView) findViewById(R.id.commentList);

		PrefsManager prefsManager = ((App) getApplication()).getPrefsManager();
		// A screen-timeout preference of "always" forces the screen on whatever the battery branch
		// above decided.
		if (prefsManager.getString(
				getString(R.string.prefs_display_key_screen_timeout), "")
				.equals("always")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Cursor columns 4, 5 and 6 are the song title, artist and album, the same columns
		// bindView shows for title and artist.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ZimlyLog.d(TAG, "clicked, pos: " + position);
				Cursor c = mAdapter.getCursor();
				c.moveToPosition(position);
				Intent intent = new Intent(CommentActivity.this, CommentsForSongs.class);
				intent.putExtra("title", c.getString(4));
				intent.putExtra("artist", c.getString(5));
				intent.putExtra("album", c.getString(6));
				CommentActivity.this.startActivity(intent);
			} 
		});
		// Starts in mode 1 (all), matching the header text set above.
		mViewMode = 1;

		prfs = PreferenceManager.getDefaultSharedPreferences(this);
		mFriends = prfs.getString("facebookFriends", null);

		home.setOnClickListener(this);
		btn_select.setOnClickListener(this);
		btnAll.setOnClickListener(this);
		if (btnFriend != null) {
			btnFriend.setOnClickListener(this);
		}
		btnMe.setOnClickListener(this);

		list.setFastScrollEnabled(true);
		list.setDrawingCacheEnabled(true);

		mDataManager = new DataManager(this);
		mDBManager = new DBManager(this);

		// The footer acts as a "load more" row; it is added before setAdapter, which older
		// ListView versions require for footers.
		mFooterView = getLayoutInflater().inflate(R.layout.test, null, false);

		mFooterView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// load the next page
				requery(1);
			}
		});

		list.addFooterView(mFooterView);

		// The database must be open before selectAll; it is closed again in onDestroy.
		mDBManager.open();

		Cursor c = mDBManager.selectAll(mViewMode);
		startManagingCursor(c);

		mAdapter = new AllCommentAdapter(this, c);
		list.setAdapter(mAdapter);

		tracker = App.getInstance().getTracker();
		// Registered here and unregistered in onDestroy. It reacts only to wifi turning enabled
		// while the friends flag is set, posts one immediate wifi check and clears the flag.
		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
					int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
					if (state == WifiManager.WIFI_STATE_ENABLED) {
						if(isClickFriend){
						Message msg = handler.obtainMessage();
						msg.what = MSG_WIFI_CHECK;
						msg.arg1 = 0;
						handler.sendMessage(msg);	
						isClickFriend = false;
						}
					}
				}
			}
		};
		IntentFilter wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, wifiFilter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker.trackPageView(getLocalClassName());
		// Every start refreshes from the server with request type 0.
		requery(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(wifiReceiver);
		mDBManager.close();
		mAdapter = null;
		mDBManager = null;
		mDataManager = null;
	}

	/**
	 * Request type 1 pages from the footer and 0 refreshes; only the matching spinner is shown.
	 * The task downloads through DataManager into the database, then requeries the adapter's
	 * cursor.
	 */
	private void requery(final int requestType) {

		// 1: paging request from the footer
		if (requestType == 1)
			mFooterView.findViewById(R.id.progress_small).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.progress_small).setVisibility(View.VISIBLE);

		new AsyncTask<Integer, Integer, Integer>() {
			private Cursor cursor;
			// Shadows the method parameter and is filled from params[0], the same value passed to
			// execute.
			private int requestType;

			@Override
			protected Integer doInBackground(Integer... params) {

				// The cursor current when the task runs is the one requeried in onPostExecute.
				cursor = mAdapter.getCursor();
				requestType = params[0];

				String account = null;
				if (mViewMode == 2) {
					account = mFriends;
				} else if (mViewMode == 4){
					account = ((App) getApplicationContext()).getAccount();
				}

				int start;
				int end;

				start = 0;
				end = 0;
				
				String lang = Locale.getDefault().getLanguage();
				String saved_lang = prfs.getString("systemLang", "");
				// When the system language differs from the saved one, it stores the new language
				// and clears the local comments. start and end then stay 0 for a fresh fetch.
				if(!lang.equals(saved_lang)){
					SharedPreferences.Editor editor = prfs.edit();
					editor.putString("systemLang", lang);
					editor.commit();
					mDBManager.deleteAll();
				} else if (cursor.moveToFirst()) {
					start = cursor.getInt(1);
					cursor.moveToLast();
					end = cursor.getInt(1);
				}

				// The returned count of fetched comments drives the footer logic in onPostExecute.
				return mDataManager.getComments(start, end,
								Locale.getDefault().getLanguage(), requestType,
								mViewMode, account);
			}

			@Override
			protected void onPostExecute(Integer count) {

				cursor.requery();

				mFooterView.findViewById(R.id.progress_small).setVisibility(View.GONE);
				findViewById(R.id.progress_small).setVisibility(View.GONE);

				// A page request that returned nothing toasts "no more data". The check below runs
				// afterwards, so the footer's final visibility depends only on whether the cursor
				// has rows.
				if (requestType == 1
						&& count == 0) {
					mFooterView.setVisibility(View.GONE);
					Toast.makeText(CommentActivity.this,
							getString(R.string.sns_comment_no_more_data),
							Toast.LENGTH_SHORT).show();
				} else
					mFooterView.setVisibility(View.VISIBLE);

				if (cursor.getCount() == 0) {
					mFooterView.setVisibility(View.GONE);
				} else {
					mFooterView.setVisibility(View.VISIBLE);
				}
			}

		}.execute(requestType);
	}

	/**
	 * Swaps the adapter to the new mode's local rows first, so the list changes at once, then
	 * downloads for that mode. changeCursor closes the previous cursor.
	 */
	private void changeQuery(int type) {
		mViewMode = type;

		Cursor cursor = mDBManager.selectAll(mViewMode);
		startManagingCursor(cursor);
		mAdapter.changeCursor(cursor);

		requery(0);
	}

	private BroadcastReceiver wifiReceiver;

	/**
	 * Only the "all" and "me" buttons set an action, so only they send a tracking event in
	 * category "read".
	 */
	public void onClick(View v) {
		String action = "";
		String category = "read";
		switch (v.getId()) {
		case R.id.btn_header_home:
			UtilsAndConstants.startMainFromHeaderHomeButton(this);
			break;

		case R.id.tv_browse_header:
			if (typeSelectLayout.getVisibility() == View.VISIBLE) {
				hideViewWithAnimation(typeSelectLayout);
			} else {
				showView(typeSelectLayout);
			}
			break;

		case R.id.btn_header_read:
			if (typeSelectLayout.getVisibility() == View.VISIBLE)
				hideViewWithAnimation(typeSelectLayout);
			else
				showView(typeSelectLayout);
			break;

		// The write-button id here refreshes the list when any mobile or wifi link is connected or
		// connecting; otherwise it offers to enable wifi.
		case R.id.btn_header_write:
			ConnectivityManager gprs = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// Mobile network info is null-checked before use; the wifi info is used directly.
			boolean isMobile = gprs.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && gprs.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			boolean isWifi = gprs.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

			if (!isMobile && !isWifi)
				showDialog(DIALOG_NETWORK);
			else
				requery(0);
			break;

		case R.id.btn_all_list:
			// click all_list
			action = "all";
			ZimlyLog.d("zimly", "all");

			btn_select.setBackgroundResource(R.drawable.ic_all);
			tvHeader.setText(getString(R.string.sns_commentAll_header_allstory));
			handler.removeMessages(MSG_HIDE_READ_CONTROLS);

			hideViewWithAnimation(typeSelectLayout);

			changeQuery(1);
			break;

		case R.id.btn_only_friend:

			ZimlyLog.d("zimly", "friend");

			String lang = Locale.getDefault().getLanguage().toUpperCase();
			// A Chinese-language locale shows a dialog instead of entering friends mode.
			if (lang.equals("ZH"))
				showDialog(DIALOG_SNS_DIALOG);
			else {
				//change query to friend 
				isClickFriend = true;
				handler.removeMessages(MSG_HIDE_READ_CONTROLS);
				hideViewWithAnimation(typeSelectLayout);

				ConnectivityManager gprs2 = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

				boolean isMobile2 = gprs2.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && gprs2.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
				boolean isWifi2 = gprs2.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

				if (!isMobile2 && !isWifi2) {
					showDialog(DIALOG_NETWORK);
				} else {
				mFriends = prfs.getString("facebookFriends", null);
				ZimlyLog.d("jaylee", "mFriends:" + mFriends);

					// With a stored friend list the icon and header switch to friends and mode 2
					// loads; otherwise login starts and the mode stays as it was.
					if (mFriends != null){
						btn_select.setBackgroundResource(R.drawable.ic_friends);
						tvHeader.setText(getString(R.string.sns_commentAll_header_friends));
						changeQuery(2);
					} else {
						loginFacebook();
					}
					isClickFriend = false;
				}
			}
			break;

		case R.id.btn_only_me:
			ZimlyLog.d("zimly", "me");
			action = "me";		
			btn_select.setBackgroundResource(R.drawable.ic_mystory);
			tvHeader.setText(getString(R.string.sns_commentAll_header_mystory));
			handler.removeMessages(MSG_HIDE_READ_CONTROLS);

			hideViewWithAnimation(typeSelectLayout);
			changeQuery(4);
			break;
		}
		
		if(!action.equals("")){
			tracker.trackEvent(category, action, "", 1);
		}			
	}

	/**
	 * Needs a connected or connecting network; otherwise it shows the network dialog. Request code
	 * 6 links the auth screen to onActivityResult.
	 */
	private void loginFacebook() {
		ConnectivityManager gprs = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		boolean isMobile = gprs.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && gprs.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		boolean isWifi = gprs.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

		if (!isMobile && !isWifi) {
			showDialog(DIALOG_NETWORK);
		} else {
			Intent intent = new Intent(CommentActivity.this, FacebookAuthActivity.class);
			startActivityForResult(intent, 6);
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 6:
			if (resultCode == Activity.RESULT_OK) {			
				// A successful login only saves the returned data; the view mode is not changed
				// here.
				FacebookAuthActivity.saveLoginData(CommentActivity.this, data);
			}
			break;
		}
	}

	/**
	 * Managed dialogs are built once per id and reused on later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NETWORK:
			dialog = new AlertDialog.Builder(CommentActivity.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.prefs_facabook_dialog_network)
			.setPositiveButton(R.string.prefs_facebook_dialog_network_yes, new DialogInterface.OnClickListener() {
				// Shows the spinner and turns wifi on; the rest runs through the wifi receiver and
				// the handler's wifi check.
				public void onClick(DialogInterface dialog, int whichButton) {				
					progress.setVisibility(View.VISIBLE);
					WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					wifi.setWifiEnabled(true);
				}
			})
			.setNegativeButton(R.string.prefs_facebook_dialog_network_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Clears the flag so a later, unrelated wifi enable does not start the friends
					// flow.
					isClickFriend = false;
				}
			})
			.create();
			break;

		case DIALOG_NETWORK_FAIL:
			dialog = new AlertDialog.Builder(CommentActivity.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.network_fail_msg)
			.setPositiveButton(R.string.dialog_delete_confirm_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {					
				}
			}).create();
			break;

		case DIALOG_SNS_DIALOG:
			dialog = new AlertDialog.Builder(CommentActivity.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.alert_playlist_warning_duplicate)
			.setPositiveButton(R.string.dialog_delete_confirm_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				} 
			})
			.create();
			break;
		}
		return dialog;
	}

	/**
	 * Shows the panel and restarts its four-second auto-hide.
	 */
	private void showView(View v) {
		v.setVisibility(View.VISIBLE);
		resetHideTimer();
	}

	private void resetHideTimer() {
		// Removing the pending message first keeps only one hide queued, so each interaction
		// restarts the countdown.
		handler.removeMessages(MSG_HIDE_READ_CONTROLS);
		handler.sendEmptyMessageDelayed(MSG_HIDE_READ_CONTROLS,
				4000L);
	}
	/**
	 * Plays the slide-up animation and sets GONE only when it ends, so toggle checks during the
	 * animation still see the view as visible.
	 */
	private void hideViewWithAnimation(View v){
		if (v != null) {
			final View view = v;
			Animation ani = AnimationUtils.loadAnimation(this,
					R.anim.slide_up);
			if (view != null) {
				view.startAnimation(ani);
			}
			ani.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
		}
	}
	/**
	 * Binds database rows to comment_row views, caching the child views in a ViewHolder tag.
	 */
	private class AllCommentAdapter extends CursorAdapter {

		private LayoutInflater mInflater;

		/**
		 * Flips for each newly inflated row to alternate backgrounds; recycled rows are recoloured
		 * by position in getView.
		 */
		private boolean isOdd;//alter background color of row

		public AllCommentAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = LayoutInflater.from(context);
			isOdd = true;
		}

		private class ViewHolder {

			TextView tvTitle;
			TextView tvArtist;
			TextView tvNickName;
			TextView tvComment;
			TextView tvUplaodedDate;
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.comment_row, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			holder.tvArtist = (TextView) view.findViewById(R.id.tvArtist);
			holder.tvComment = (TextView) view.findViewById(R.id.tvComment);
			holder.tvUplaodedDate = (TextView) view
					.findViewById(R.id.tvUplaodedDate);
			holder.tvNickName = (TextView) view.findViewById(R.id.tvNickName);

			view.setTag(holder);
			UtilsAndConstants.alternateBackgroundColorForRows(view, isOdd);
			isOdd = !isOdd;
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			ViewHolder holder = (ViewHolder) view.getTag();

			holder.tvTitle.setText(c.getString(4));
			holder.tvArtist.setText(c.getString(5));
			holder.tvComment.setText(c.getString(7));
			// Column 8 holds the time in seconds, shown as a relative label through
			// Comment.time2String; column 7 is the comment text.
			holder.tvUplaodedDate.setText(Comment.time2String(c.getInt(8),getResources()));

			String writer = "";
			// The writer label appears only when column 3 equals "user"; otherwise the field is
			// blank.
			if (c.getString(3).equals("user")) {
				writer = getString(R.string.sns_writer);
			}

			holder.tvNickName.setText(writer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is recoloured by its new position before the superclass binds data
			// into it.
			if (convertView != null) {
				UtilsAndConstants.alternateBackgroundColorForRows(
						convertView, position);


			}
			return super.getView(position, convertView, parent);
		}
	}
}
