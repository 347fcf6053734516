/*
 * Shows one user's apps as a list that grows by pages of 20. onCreate builds the views, starts an
 * AsyncTask that puts the user's nickname in the title, and calls loadData. loadData runs a
 * background thread that fetches a page of app ids and their info, hands the results to the UI
 * thread and registers each app's icon with the image cacher. It then sends the handler a message
 * holding the page's id count, and the handler uses that count to set mLockListView, which
 * onScroll checks before loading the next page.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.data.SPAppInfo;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;

import java.util.ArrayList;

/**
 * 사용자별 APP 목록을 보여주기 위한 다이얼로그
 */
public class SPUserAppListDialog extends SPAbsDialog implements View.OnClickListener, AbsListView.OnScrollListener {

	/** Content를 보여주기 위한 ListView */
	private ListView lvList;

	/** ListView Adapter */
	private BaseAdapter mAdapter;

	/** App 목록 데이터 */
	private ArrayList<SPAppInfo> mApps;

	/** 다음 페이지 가져오기 위한 View */
	private LinearLayout vaMore;

	/** 사용자 ID */
	private String mUserID;

	/** TVING Data Manager 핸들러 */
	private SPDataManager mDataManager;

	/** 다음에 읽어올 페이지 번호 */
	private int mPage;

	/** 추가 로딩 잠금 여부 */
	private boolean mLockListView = false;

	/** 비트맵 이미지 캐싱 */
	private SPImageCacher mImageChacher;

	/** Background Thread */
	private Thread mLoadThread;

	/** UI Thread Handler */
	private Handler mHandler;

	/** Google Analytics Tracking */
	private SPGoogleAnalytics tracker;

	/** 타이틀 */
	private TextView tvTitle;

	/**
	 * 기본 생성자
	 */
	public SPUserAppListDialog(Context context, DialogInterface.OnCancelListener listener, String userID) {
		super(context, listener);
		mUserID = userID;
	}

	/**
	 * 기본 생성자
	 */
	public SPUserAppListDialog(Context context, String userID) {
		super(context);
		mUserID = userID;
	}

	/**
	 * @see com.ralromex.air.internal.dialog.SPAbsDialog#initializeWindowFeature()
	 */
	@Override
	protected void initializeWindowFeature() {
		// requestWindowFeature must run before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_list);
		super.initializeWindowFeature();
	}

	/**
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageChacher = SPImageCacher.get();
		mDataManager = SPDataManager.get();
		mApps = new ArrayList<SPAppInfo>();
		// Paging starts at 1; the background thread in loadData moves it on after each page.
		mPage = 1;

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);

		tracker = SPGoogleAnalytics.get();

		// A null current user is counted as someone else's list, so "userinfo" is tracked.
		SPUser mySelf = SPLoginManager.get(mContext).getCurrentUser();
		if (mySelf != null && mySelf.getId().equals(mUserID)) {
			tracker.trackingView("myinfo", "app");
		}
		else {
			tracker.trackingView("userinfo", "app");
		}

		// 사용자 정보를 가져온다.
		AsyncTask<Object, Object, Object> loadInfo = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				String nickname = null;

				ArrayList<String> userids = new ArrayList<String>();
				userids.add((String) params[0]);
				// Only the first user returned is read; nickname stays null when the list is null
				// or empty or its first entry is null.
				ArrayList<SPUser> user = mDataManager.getUserInfo(userids, 1, 1, 0, 0);

				if (user != null && user.size() > 0) {
					SPUser userinfo = user.get(0);

					if (userinfo != null) {
						nickname = userinfo.getNickname();
					}
				}

				return nickname;
			}

			@Override
			protected void onPostExecute(Object result) {
				// With no nickname the title keeps the layout's text.
				if (result != null) {
					tvTitle.setText(String.format(mContext.getString(R.string.sp_user_app_list_dialog_use_app), (String) result));
				}
			}
		};
		// mUserID arrives in doInBackground as params[0].
		loadInfo.execute(mUserID);

		// APP 설정은 적용하지 않는다.
		findViewById(R.id.btnSetting).setVisibility(View.GONE);

		lvList = (ListView) findViewById(R.id.lvList);

		// 하단에서 1페이지 더 보기
		vaMore = (LinearLayout) View.inflate(mContext, R.layout.sp_row_footer_more, null);
		// A footer click calls loadData directly, without checking mLockListView.
		vaMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});

		View emptyView = View.inflate(mContext, R.layout.sp_row_child_no_content, null);
		TextView tvMessage = (TextView) emptyView.findViewById(R.id.tvMessage);
		tvMessage.setText(R.string.sp_user_app_list_dialog_no_app);
		// The ListView shows this view when the adapter's count is 0.
		lvList.setEmptyView(emptyView);

		// On older platform versions addFooterView must come before setAdapter, which then wraps
		// the adapter to include the footer.
		lvList.addFooterView(vaMore);

		mAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;

				if (view == null) {
					// A recycled convertView is reused, so every field below is set again for each
					// position.
					view = View.inflate(mContext, R.layout.sp_row_app, null);
				}

				ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
				TextView tvName = (TextView) view.findViewById(R.id.tvName);
				TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);

				SPAppInfo app = mApps.get(position);

				if (app != null) {
					tvName.setText(app.getName());
					tvDescription.setText(app.getDescription());

					// Icons are looked up by app id with type 2; until the cacher has the bitmap
					// the default icon shows, and the listener from onStart refreshes the rows
					// once it arrives.
					Bitmap bmp = mImageChacher.decodeChacheFile(app.getId(), 2);
					if (bmp != null) {
						ivIcon.setImageBitmap(bmp);
					}
					else {
						ivIcon.setImageResource(R.drawable.ic_default);
					}

					// onClick reads the app back from this tag.
					view.setTag(app);
					view.setOnClickListener(SPUserAppListDialog.this);
				}

				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return mApps.get(position);
			}

			@Override
			public int getCount() {
				return mApps.size();
			}
		};

		lvList.setAdapter(mAdapter);
		lvList.setOnScrollListener(this);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Every message hides the loading view, even one whose what is -1.
				findViewById(R.id.vgLoading).setVisibility(View.GONE);

				if (msg.what != -1) { // 예외 처리

					// what is the number of ids on the page. With 13 ids the footer is removed and
					// the lock stays on, so no more pages load; with exactly 20 the lock is
					// released; above 20 the lock set by loadData stays on.
					if (msg.what < 20) { // 20개보다 적게 들어오면. 추가 컨텐츠 없음.
						lvList.removeFooterView(vaMore);
						mLockListView = true;
					}
					else if (msg.what == 20) {
						mLockListView = false;
					}

					mAdapter.notifyDataSetChanged();
				}
			}
		};

		// Loads the first page.
		loadData();
	}

	/**
	 * 데이터를 읽어온다.
	 */
	private void loadData() {
		// The lock is set before the thread starts so onScroll cannot start a second load
		// meanwhile; only a full page of 20 releases it.
		mLockListView = true;
		mLoadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 한 페이지에 20개씩 읽어온다.
				ArrayList<String> appids = mDataManager.getAppList(mUserID, mPage, 20, 1);

				// Thread.interrupted also clears the flag; returning here sends no message, so the
				// lock stays on.
				if (Thread.interrupted()) {
					return;
				}

				// Ids whose info is null are dropped, so a page can show fewer than 20 rows and
				// still count as full, since the handler gets appids.size().
				final ArrayList<SPAppInfo> loaded = new ArrayList<SPAppInfo>();
				for (String id : appids) {
					SPAppInfo info = mDataManager.getAppInfo(id);
					if (info != null) {
						loaded.add(info);
					}
				}

				// The loaded apps are added to the list on the UI thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// mApps changes only on the UI thread, where the adapter reads it.
						mApps.addAll(loaded);
						mAdapter.notifyDataSetChanged();
					}
				});

				mPage++;

				// Icons are registered for the apps of this page, always with cache type 2, the
				// same type getView decodes with.
				for (SPAppInfo app : loaded) {
					mImageChacher.add(app.getId(), 2, app.getIcon());
				}

				// This message goes to the same handler queue as the Runnable posted above, so
				// addAll runs before the handler makes its lock decision.
				mHandler.sendEmptyMessage(appids.size());
			}
		});

		mLoadThread.start();
	}

	/**
	 * @see android.app.Dialog#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// onStop calls removeOnDownloadedListener on the cacher.
		mImageChacher.setOnUpdateListener(new SPImageCacher.OnUpdateListener() {
			@Override
			public void onUpdate(String id, int type, Bitmap bmp) {
				// Only cacher updates of type 2 refresh the rows.
				if (type == 2) {
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * @see android.app.Dialog#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mImageChacher.removeOnDownloadedListener();
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		SPAppInfo app = (SPAppInfo) v.getTag();

		// The detail dialog gets the app from the row's tag and no cancel listener, and is titled
		// with the app's name.
		SPAppDetailDialog appInfoDetail = new SPAppDetailDialog(mContext, null, app);
		appInfoDetail.setTitle(app.getName());
		appInfoDetail.show();
	}

	/**
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// half is the number of items not on screen, footer included. Example: 21 items with 8
		// visible gives 13, so a load starts once item 13 is first visible, which means the footer
		// is in view.
		int half = totalItemCount - visibleItemCount;

		// A count of 0 is excluded, so an empty list with its footer removed starts no load.
		if (firstVisibleItem >= half && totalItemCount != 0 && mLockListView == false) {
			synchronized (this) {
				loadData();
			}
		}
	}

	/**
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
