/*
 * Shows the comments posted about one song, whose title, artist and album arrive as intent extras,
 * and lets the user filter them to everyone, friends or the user's own. Each load runs on an
 * AsyncTask that copies the shown list, has DataManager fill the copy for the current view mode
 * starting from the newest or oldest shown comment's id, and hands it back on the UI thread.
 * onStart, the refresh button and the write button load newer items, and the list footer loads
 * older ones. The filter panel opened from the header hides itself after four seconds through a
 * Handler message, or at once when a choice is made.
 */
package com.torbezo.zimly.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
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
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.torbezo.utils.PrefsManager;
import com.torbezo.zimly.App;
import com.torbezo.zimly.R;
import com.torbezo.zimly.UtilsAndConstants;
import com.torbezo.zimly.ZimlyLog;

import java.util.ArrayList;
import java.util.Locale;

public class CommentsForSongs extends Activity implements View.OnClickListener {
	private static final String TAG = "commentsForTheSong";
	// 노래 정보
	private String title, artist, album;
	/**
	 * Same list object the adapter reads, so it is only changed on the UI thread and each change
	 * is followed by notifyDataSetChanged.
	 */
	private ArrayList<Comment> mCommentList;
	private CommentAdapter mAdapter;
	private ImageButton btn_select, btnFriend;
	private TextView tvHeader;
	private RelativeLayout typeSelectLayout;
	private static final int DIALOG_NETWORK = 0;

	private GoogleAnalyticsTracker tracker;
	private SharedPreferences prfs;

	private DataManager mDataManager;
	private View mFooterView;

	/**
	 * Holds one of DBManager.FLAG_TYPE_ALL, FLAG_TYPE_FRIENDS or FLAG_TYPE_ME; the background task
	 * reads it to pick the filter value sent with the request.
	 */
	private int mViewMode;
	private String mFriends;
	/**
	 * Counts started loads; each task keeps its own number so that only the latest one publishes
	 * its results.
	 */
	private int mRequestSerial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//전원이 충전중일때는 화면 꺼짐 안되게!
		super.onCreate(savedInstanceState);
		App app = (App)getApplication();
		// A charging, full or unknown battery keeps the screen on; running on battery clears the
		// flag.
		switch (app.batteryStatus) {
		// 화면 켜짐 
		case BatteryManager.BATTERY_STATUS_CHARGING:
		case BatteryManager.BATTERY_STATUS_FULL:
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;

		// 화면 꺼짐
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		}

		ZimlyLog.d(TAG, "onCreate");
		setContentView(R.layout.comment_list);
		PrefsManager mPrefsMgr = ((App) getApplication()).getPrefsManager();
		String screen_timeout = mPrefsMgr.getString(
				getString(R.string.prefs_display_key_screen_timeout), "");
		// Checked after the battery switch so that the "always" setting keeps the screen on even
		// when the switch cleared the flag.
		if (screen_timeout.equals("always"))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Get the Intent that started this activity and extract the string
		Intent intent = getIntent();
		// 전달받은 인텐트 정보에서 각각 데이터 추출하여 할당
		title = intent.getStringExtra("title");
		artist = intent.getStringExtra("artist");
		album = intent.getStringExtra("album");

		mViewMode = DBManager.FLAG_TYPE_ALL;

		prfs = PreferenceManager.getDefaultSharedPreferences(this);
		mFriends = prfs.getString("facebookFriends", null);
		
		// 뷰파인딩과 리스너 바인딩
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		TextView tvArtist = (TextView) findViewById(R.id.tvArtist);
		TextView tvAlbum = (TextView) findViewById(R.id.tvAlbum);
		typeSelectLayout = (RelativeLayout) findViewById(R.id.wrapper_select_controls);
		ImageButton ivRefresh = (ImageButton) findViewById(R.id.btn_header_refresh);
		ImageButton ivWriteComment = (ImageButton) findViewById(R.id.btn_header_write);
		btn_select = (ImageButton) findViewById(R.id.btn_header_read);
		btn_select.setBackgroundResource(R.drawable.ic_all);
		tvHeader = (TextView) findViewById(R.id.tv_browse_header);
		tvHeader.setText(getString(R.string.sns_commentAll_header_allstory));

		ImageButton btnAll = (ImageButton) findViewById(R.id.btn_all_list);
		btnFriend = (ImageButton) findViewById(R.id.btn_only_friend);

		ImageButton btnMe = (ImageButton) findViewById(R.id.btn_only_me);

		ListView commentList = (ListView) findViewById(R.id.commentList);

		tvTitle.setText(title);
		tvArtist.setText(artist);
		tvAlbum.setText(album);

		ivRefresh.setOnClickListener(this);
		ivWriteComment.setOnClickListener(this);
		btn_select.setOnClickListener(this);
		btnAll.setOnClickListener(this);
		btnFriend.setOnClickListener(this);
		btnMe.setOnClickListener(this);

		commentList.setFastScrollEnabled(true);
		commentList.setDrawingCacheEnabled(true);
		// Tapping the footer asks for comments older than the last one shown.
		mFooterView = getLayoutInflater().inflate(R.layout.test, null, false);
		mFooterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestData(1);
			}
		});
		commentList.addFooterView(mFooterView);
		// ArrayList 을 만들고 어뎁터를 생성
		mCommentList = new ArrayList<Comment>();
		mDataManager = new DataManager(this);
		mAdapter = new CommentAdapter(this, R.layout.comment_row,
				mCommentList);
		commentList.setAdapter(mAdapter);
		
		tracker = App.getInstance().getTracker();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		tracker.trackPageView(getLocalClassName());
		// Runs on every start, including coming back from the write or login screens, so the list
		// is reloaded each time the activity becomes visible.
		requestData(0);
	}

	// requestType 0: 최신 데이터 요청, 1: 이전 데이터 요청
	private void requestData(int requestType) {

		// Loads of older data show the spinner inside the footer; other loads show the one in the
		// header.
		if(requestType == 1) mFooterView.findViewById(R.id.progress_small).setVisibility(View.VISIBLE);
		else findViewById(R.id.progress_small).setVisibility(View.VISIBLE);
		
		// The background task has DataManager fill a copy of mCommentList, which replaces the
		// adapter's list on the UI thread in onPostExecute.
		new AsyncTask<Integer, Integer, Integer>() {
			private int requestType;
			private ArrayList<Comment> list;
			private int serial;

			@Override
			protected void onPreExecute() {
				// Taken on the UI thread before the background work. Example: two quick refreshes
				// get serials 1 and 2; if the first finishes last, its serial no longer equals
				// mRequestSerial and onPostExecute drops it.
				serial = ++mRequestSerial;
				// Background work fills this copy, never the list the adapter is reading.
				list = new ArrayList<Comment>(mCommentList);
			}

			@Override
			protected Integer doInBackground(Integer... param) {
				requestType = param[0];
				int seq = 0;

				int count = list.size();
				int ret = 0;

				if (requestType == 0) {
					// 상단에서 요청한 경우, 새로운 데이터가 있는지 or 로컬DB의 최신 데이터로 변경해야하는지 알기 위해서 현재 가장 첫번째 위치
					// 데이터의 시퀀스를 알아내야 한다.
					if(count > 0){
						Comment comment = list.get(0);
						seq = comment.getId();
					} else {
						seq = 0;
					}
				} else if (requestType == 1) {
					// 더 예전의 데이터를 불러오기 위해 요청한 경우엔 현재 가장 예전의 위치 데이터의 시퀀스 번호를 알아내야 한다.
					if(count > 0){
						Comment comment = list.get(count - 1);
						seq = comment.getId();
					} else {
						// With nothing shown there is nothing older to page from, so no request is
						// made; onPostExecute still runs and hides the spinners.
						return -1;
					}
				}
				String strValue = null;
				// ALL sends a null filter value, FRIENDS sends the stored friends string, and ME
				// sends the account held by App.
				if(mViewMode == DBManager.FLAG_TYPE_FRIENDS){
					strValue = mFriends;
				}
				else if (mViewMode == DBManager.FLAG_TYPE_ME){
					String account = ((App)getApplicationContext()).getAccount();
					strValue = account;
				}

				ret = mDataManager.getCommentsForSongs(list, title,
						album, artist, Locale.getDefault().getLanguage(),
						requestType, seq, mViewMode, strValue);

				return ret;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A newer request has started since this one, so these results are ignored.
				if (serial != mRequestSerial) return;
				mCommentList.clear();
				mCommentList.addAll(list);
				mAdapter.notifyDataSetChanged();
				mFooterView.findViewById(R.id.progress_small).setVisibility(View.GONE);
				findViewById(R.id.progress_small).setVisibility(View.GONE);

				// A load of older comments that added none (result 0) hides the footer and tells
				// the user there is no more.
				if(requestType == 1 && result == 0){
					mFooterView.setVisibility(View.GONE);
					Toast.makeText(CommentsForSongs.this, getString(R.string.sns_comment_no_more_data), Toast.LENGTH_SHORT).show();
				} else { 
					mFooterView.setVisibility(View.VISIBLE);
				}
				// An empty list also hides the footer, whatever the request type.
				if(mCommentList.size() == 0) {
					mFooterView.setVisibility(View.GONE);
					Toast.makeText(CommentsForSongs.this, getString(R.string.sns_comment_no_more_data), Toast.LENGTH_SHORT).show();
				} else {
					mFooterView.setVisibility(View.VISIBLE);
				}
			}
		}.execute(requestType);
	}
	
	/**
	 * Clearing first means the copied list is empty, so the new load starts from seq 0 and shows
	 * only the chosen mode's comments.
	 */
	private void changeData(int viewMode){
		mViewMode = viewMode;
		mCommentList.clear();
		requestData(0);
	}


	@Override
	public void onClick(View v) {
		// Actions left empty, as with refresh and the filter toggle, send no analytics event.
		String action = "";
		String category = "read";
		String label = title;
		
		switch (v.getId()) {
		case R.id.btn_header_refresh:
			requestData(0);
			break;
		case R.id.btn_header_read:
			if (typeSelectLayout.getVisibility() == View.VISIBLE) {
				hideViewWithAnimation(typeSelectLayout);
			} else {
				showView(typeSelectLayout);
			}
			break;
		case R.id.btn_header_write:
			action = "write";
			// Comments are not written for a song whose artist is the "unknown" text, so only the
			// list is refreshed.
			if(artist.equals(getString(R.string.song_info_unknown))){
				Toast.makeText(this, getString(R.string.sns_songinfo_error), Toast.LENGTH_SHORT).show();
				requestData(0);
				break;
			}
			// When the device language is Chinese the write screen is not opened, but the list is
			// still refreshed.
			if (!Locale.getDefault().getLanguage().toUpperCase()
					.equals("ZH")) {
				Intent intent = new Intent(this, PlaceForComment.class);
				intent.putExtra("title", title);
				intent.putExtra("artist", artist);
				intent.putExtra("album", album);
				startActivity(intent);
			}
			requestData(0);
			break;
		case R.id.btn_all_list:
			action = "all";
			btn_select.setBackgroundResource(R.drawable.ic_all);
			tvHeader.setText(getString(R.string.sns_commentAll_header_allstory));
			// Cancels a pending auto-hide, since the panel is being hidden now.
			handler.removeMessages(MSG_HIDE_READ_CONTROLS);
			hideViewWithAnimation(typeSelectLayout);
			changeData(DBManager.FLAG_TYPE_ALL);
			break;
		case R.id.btn_only_friend:
			action = "friend";
			btn_select.setBackgroundResource(R.drawable.ic_friends);
			tvHeader.setText(getString(R.string.sns_commentAll_header_friends));
			handler.removeMessages(MSG_HIDE_READ_CONTROLS);
			hideViewWithAnimation(typeSelectLayout);
			// Reread because a login since onCreate may have stored the friends list; when it is
			// still missing the user is sent to Facebook login and the view mode stays as it was,
			// even though the icon and header already show friends.
			mFriends = prfs.getString("facebookFriends", null);
			if(mFriends != null) {
				changeData(DBManager.FLAG_TYPE_FRIENDS);
			} else {
				ZimlyLog.d("commentsForTheSong", "friend login");
				loginFacebook();
			}
			break;
		case R.id.btn_only_me:
			action = "me";
			btn_select.setBackgroundResource(R.drawable.ic_mystory);
			tvHeader.setText(getString(R.string.sns_commentAll_header_mystory));
			handler.removeMessages(MSG_HIDE_READ_CONTROLS);
			hideViewWithAnimation(typeSelectLayout);
			changeData(DBManager.FLAG_TYPE_ME);
			break;
		}
		
		if(!action.equals(""))
			tracker.trackEvent(category, action, label, 1);
	}
	
	private void loginFacebook() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device may report no mobile network, so that info is null-checked before use.
		boolean isCellOn = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
				&& cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		boolean isWifiOn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnectedOrConnecting();
		if (!isCellOn && !isWifiOn) {
			showDialog(DIALOG_NETWORK);
		} else {
			Intent intent = new Intent(this, FacebookAuthActivity.class);
			// Request code 6 is the one onActivityResult matches to store the login data.
			startActivityForResult(intent, 6);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 6:
			if (resultCode == RESULT_OK) {
				// Only a successful login stores data; the view mode is not changed here.
				FacebookAuthActivity.saveLoginData(this, data);
			}
			break;
		}
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NETWORK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.prefs_facabook_dialog_network)
					.setPositiveButton(R.string.dialog_delete_confirm_ok,
							new DialogInterface.OnClickListener() {
								// Nothing more is done here; pressing the button closes the
								// dialog.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Reads the list handed in, which is the activity's mCommentList, so changes to that list show
	 * after notifyDataSetChanged.
	 */
	private class CommentAdapter extends ArrayAdapter<Comment> {
		private LayoutInflater mInflater;
		private ArrayList<Comment> mList;
		private int mRowResourceId;

		public CommentAdapter(Context context, int textViewResourceId,
				ArrayList<Comment> objects) {
			super(context, textViewResourceId, objects);
			mRowResourceId = textViewResourceId;
			mList = objects;
			mInflater = (LayoutInflater) ((Activity) context)
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Comment getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids shift whenever the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// New rows are inflated once and their text views cached in a ViewHolder tag; recycled
			// rows reuse them.
			if (view == null) {
				view = mInflater.inflate(mRowResourceId, null);

				holder = new ViewHolder();
				holder.tvComment = (TextView) view
						.findViewById(R.id.tvComment);
				holder.tvDate = (TextView) view.findViewById(R.id.tvUplaodedDate);
				holder.tvNickName = (TextView) view.findViewById(R.id.tvNickName);
				
				// The song is already in the screen header, so the per-row song block is hidden;
				// doing it at inflate time is enough because recycled rows keep it hidden.
				view.findViewById(R.id.llSongInfo).setVisibility(View.GONE);				

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Shading depends on position, so it is reapplied on every bind, including recycled
			// rows.
			UtilsAndConstants.alternateBackgroundColorForRows(view, position);
			Comment row = mList.get(position);
			
			holder.tvComment.setText(row.getComment());
			holder.tvDate.setText(Comment.time2String(row.getDate(), getResources()));
			
			holder.tvNickName.setText(row.getDisplayName());
			holder.tvNickName.setSelected(true);

			return view;
		}
		private class ViewHolder {
			TextView tvComment;
			TextView tvDate;
			TextView tvNickName;
			
		}

	}

	private void showView(View v) {
		v.setVisibility(View.VISIBLE);
		resetHideTimer();
	}

	/**
	 * Removing first keeps a single pending hide, so each show restarts the full 4000 ms.
	 */
	private void resetHideTimer() {
		handler.removeMessages(MSG_HIDE_READ_CONTROLS);
		handler.sendEmptyMessageDelayed(MSG_HIDE_READ_CONTROLS, 4000);
	}

	private static final int MSG_HIDE_READ_CONTROLS = 1;
	/**
	 * Created as a field, so its messages run on the thread that builds the activity, the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_HIDE_READ_CONTROLS:
				hideViewWithAnimation(typeSelectLayout);
				break;
			}
		}
	};

	/**
	 * A null view is ignored.
	 */
	private void hideViewWithAnimation(final View v) {
		if (v == null)
			return;
		final View view = v;
		Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		if (view != null)
			view.startAnimation(slideUp);
		slideUp.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The view stays visible while it slides up and is only set GONE once the animation
			// ends.
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
	}

}
