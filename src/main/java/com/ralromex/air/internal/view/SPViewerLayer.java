/*
 * Shows the viewers of one video as pages of tiles, four per page in portrait and six in
 * landscape, filled from a map keyed by user id. A background thread from loadData fills the map
 * in this order: the signed-in user, then that user's friends who appear for the video, then every
 * viewer, fetched 30 per request. After each batch it posts message 0 to mHandler, which redraws
 * the current page from a snapshot of the map's keys. The loader and the UI share the map and only
 * touch it while holding its own lock. Pages change through the prev and next buttons, a
 * horizontal swipe, or an orientation change that rescales mPage.
 */
package com.ralromex.air.internal.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.sns.OAuthUtil;
import com.ralromex.air.R;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;
import com.ralromex.air.internal.dialog.SPUserDetailDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 영상 시청자 목록을 페이지 단위로 표시하는 layer<br>
 *
 */
public class SPViewerLayer extends LinearLayout implements OnClickListener {

	private Context mContext;
	private View contentView;
	private LinearLayout vgViewer;
	private View tvNoViewers;
	private View progress;
	private View ibPrev;
	private View ibNext;
	private View ibClose;
	private SPInfoLayerGroup.InfoLayerListener mListener;

	private SPGoogleAnalytics tracker;
	private SPDataManager mDataManager;
	private SPLoginManager mLoginManager;
	private SPImageCacher mImageChacher;
	private SPImageCacher.OnUpdateListener mOnDownloadedListener;
	private Handler mHandler;

	/**
	 * Insertion order is display order, so the user's own entry, when found, stays first. The lock
	 * on this map guards it between the loader thread and the Handler.
	 */
	private LinkedHashMap<String, SPUser> mViewerMap;
	/**
	 * 1-based index of the page shown.
	 */
	private int mPage;
	/**
	 * Starts empty; show compares against it to decide whether to reload.
	 */
	private String mVideoID;
	private int mOrientation;

	/**
	 * Holds the newest loader. An older thread sees it no longer matches and returns before
	 * writing, so only the latest load fills the map.
	 */
	private volatile Thread loadThread;
	/**
	 * Login state at the last load, so show reloads when the user signs in or out.
	 */
	private boolean isLoggedIn;

	/**
	 * Rescales mPage so the same viewers stay roughly in view when the page size switches between
	 * 6 and 4. Landscape page 2 (items 7–12) becomes portrait ceil(3.0)-1 = 2 (items 5–8).
	 * Portrait page 3 (items 9–12) becomes landscape round(2.0) = 2 (items 7–12). Page 1 stays 1
	 * in both directions.
	 */
	public void onConfigurationChanged(int orientation) {
		mOrientation = orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mPage = (int) Math.ceil(mPage * 1.5f) - 1;
		} else {
			mPage = (int) Math.round(mPage / 3.0 * 2.0);
		}
		getLayoutParams().width = Math.round(mContext.getResources().getDimension(R.dimen.spInfoLayerWidth));
		// Redraws after 150 ms. The Handler reads the orientation from the resources itself, not
		// from this argument.
		mHandler.sendEmptyMessageDelayed(0, 150);
	}

	public SPViewerLayer(Context context) {
		super(context);
		mContext = context;
		init(context);
	}
	
	public SPViewerLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}

	@SuppressWarnings("deprecation")
	public void init(Context context) {

		// onClick uses this for the page size until the Handler refreshes it.
		mOrientation = context.getResources().getConfiguration().orientation;

		mDataManager = SPDataManager.get();
		mLoginManager = SPLoginManager.get(context);
		mImageChacher = SPImageCacher.get();
		mViewerMap = new LinkedHashMap<String, SPUser>();
		mPage = 1;
		mVideoID = "";

		tracker = SPGoogleAnalytics.get();
		tracker.trackingView("setting", "viewer");

		contentView = View.inflate(context, R.layout.sp_view_layer_viewer, null);
		addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		vgViewer = (LinearLayout) contentView.findViewById(R.id.vgViewer);
		ibPrev = contentView.findViewById(R.id.ibPrev);
		ibNext = contentView.findViewById(R.id.ibNext);
		ibClose = contentView.findViewById(R.id.ibClose);
		progress = contentView.findViewById(R.id.progress);
		tvNoViewers = contentView.findViewById(R.id.tvNoViewers);
		ibPrev.setOnClickListener(SPViewerLayer.this);
		ibNext.setOnClickListener(SPViewerLayer.this);
		ibClose.setOnClickListener(SPViewerLayer.this);

		// Any finished image download redraws the whole current page, whatever id it was for.
		mOnDownloadedListener = new SPImageCacher.OnUpdateListener() {
			@Override
			public void onUpdate(String id, int type, Bitmap bmp) {
				mHandler.sendEmptyMessage(0);
			}
		};

		// Created without a Looper, so it runs on the thread that calls init; every message,
		// whatever its value, redraws the page.
		mHandler = new Handler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				ArrayList<String> keys;
				int viewerCount;
				synchronized (mViewerMap) {
					// Copies the keys under the lock so the loader can keep adding while the tiles
					// are filled.
					keys = new ArrayList<String>(mViewerMap.keySet());
					viewerCount = mViewerMap.size();
				}

				if (keys.size() == 0) {
					tvNoViewers.setVisibility(View.VISIBLE);
				} else {
					tvNoViewers.setVisibility(View.GONE);
				}

				int pageSize = 6;
				mOrientation = mContext.getResources().getConfiguration().orientation;
				// vgViewer needs at least six tile children; the last two are hidden in portrait.
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					pageSize = 4;
					vgViewer.getChildAt(4).setVisibility(View.GONE);
					vgViewer.getChildAt(5).setVisibility(View.GONE);
				} else {
					pageSize = 6;
					vgViewer.getChildAt(4).setVisibility(View.VISIBLE);
					vgViewer.getChildAt(5).setVisibility(View.VISIBLE);
				}

				for (int i = 0; i < pageSize; i++) {
					View viewerView = vgViewer.getChildAt(i);
					ImageView ivThumb = (ImageView) viewerView.findViewById(R.id.ivThumbnail);
					TextView tvNickname = (TextView) viewerView.findViewById(R.id.tvNickname);
					TextView tvCount = (TextView) viewerView.findViewById(R.id.tvCount);
					View tvDel = viewerView.findViewById(R.id.tvDel);
					View tvMe = viewerView.findViewById(R.id.tvMe);
					View vgInfo = viewerView.findViewById(R.id.vgInfo);

					SPUser viewer = null;
					synchronized (mViewerMap) {
						// Example: landscape page 2, slot 0 gives idx 6, the seventh viewer. The
						// lookup uses the live map, so a key removed since the snapshot gives null
						// and a blank tile.
						int idx = (mPage - 1) * pageSize + i;
						if (idx < keys.size()) {
							viewer = mViewerMap.get(keys.get(idx));
						}
					}

					if (viewer != null) {
						// On a cache miss, the download is queued at the front and a placeholder
						// is shown; when the image arrives, onUpdate redraws.
						Bitmap bm = mImageChacher.decodeChacheFile(viewer.getId(), 0);
						if (bm != null) {
							ivThumb.setImageBitmap(bm);
						} else {
							String imageSource = OAuthUtil.getUserPictureURI(viewer.getType(), viewer.getId());
							mImageChacher.addFront(viewer.getId(), 0, imageSource);
							ivThumb.setImageResource(R.drawable.ic_default_96_96);
						}
						tvNickname.setText(viewer.getNickname());
						tvCount.setText(mContext.getString(R.string.sp_item_viewer_count) + " " + viewer.getVideoCount());

						SPUser currentUser = mLoginManager.getCurrentUser();
						// The user's own tile shows the delete and "me" views instead of the info
						// view, and the delete view's tag carries the id for showDelete.
						if (currentUser != null && currentUser.getId().equals(viewer.getId())) {
							tvDel.setVisibility(View.VISIBLE);
							tvMe.setVisibility(View.VISIBLE);
							vgInfo.setVisibility(View.GONE);
							tvDel.setTag(viewer.getId());
							tvDel.setOnClickListener(SPViewerLayer.this);
						} else {
							tvDel.setVisibility(View.GONE);
							tvMe.setVisibility(View.GONE);
							vgInfo.setVisibility(View.VISIBLE);
						}
						viewerView.setTag(viewer);
						viewerView.setOnClickListener(SPViewerLayer.this);
					} else {
						// A slot past the end of the list is cleared and loses its click listener.
						ivThumb.setImageBitmap(null);
						tvNickname.setText("");
						tvCount.setText("");
						tvDel.setVisibility(View.GONE);
						viewerView.setOnClickListener(null);
					}
				}

				progress.setVisibility(View.GONE);
				handlePrevButtonVisibility(mPage);
				handleNextButtonVisibility(mPage, pageSize, viewerCount);
			}

		};

	}

	private void handlePrevButtonVisibility(int curPage) {
		ibPrev.setVisibility(curPage <= 1 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Rounds viewerCount / pageSize up: 7 viewers at 6 per page gives 1 + 1 = 2 pages. With 0
	 * viewers pageCount is 0, so next stays hidden.
	 */
	private void handleNextButtonVisibility(int curPage, int pageSize, int viewerCount) {
		int pageCount = viewerCount / pageSize;
		if (viewerCount % pageSize > 0) {
			pageCount++;
		}
		ibNext.setVisibility(curPage >= pageCount ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Each call starts a new thread that supersedes the previous one; the progress view stays up
	 * until the next redraw.
	 */
	private void loadData() {
		progress.setVisibility(View.VISIBLE);
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mViewerMap) {
					mViewerMap.clear();
				}

				// 내 정보 추가
				SPUser currentUser = mLoginManager.getCurrentUser();
				if (currentUser != null) {
					ArrayList<String> strMe = new ArrayList<String>();
					strMe.add(currentUser.getId());
					// Asks for page 1 of a list holding only the user's own id, size 1.
					ArrayList<SPUser> me = mDataManager.getUserListForVideo(mVideoID, strMe, 1, strMe.size(), -1);
					synchronized (mViewerMap) {
						// The stale check sits under the same lock as the write, so a superseded
						// thread exits without touching the map.
						if (loadThread != Thread.currentThread()) {
							return;
						}
						for (SPUser user : me) {
							SPUser destUser = user;
							mViewerMap.put(destUser.getId(), destUser);
						}
					}

					ArrayList<SPUser> friends;
					ArrayList<String> strFriends;

					// 친구 정보 추가
					friends = new ArrayList<SPUser>();
					strFriends = new ArrayList<String>();
					// Fills the passed list with the friends held by the login manager.
					mLoginManager.friendKeySet(friends);
					for (SPUser friend : friends) {
						strFriends.add(friend.getId());
					}
					ArrayList<SPUser> usingFriends = mDataManager.getUserListForVideo(mVideoID, strFriends, 1, strFriends.size(), -1);
					synchronized (mViewerMap) {
						if (loadThread != Thread.currentThread()) {
							return;
						}
						for (SPUser friend : usingFriends) {
							// Skips ids already added, so the user's own entry keeps its place.
							if (!mViewerMap.containsKey(friend.getId())) {
								mViewerMap.put(friend.getId(), friend);
							}
						}
					}
				}

				// 전체 정보 추가
				int curViewersPage = 1;
				boolean hasMore = true;
				// Requests pages of 30 until a short page arrives. For 65 viewers that is 30, 30,
				// 5, so three requests. A count that is an exact multiple of 30 ends with an empty
				// request. The page redraws after each batch.
				while (hasMore) {
					ArrayList<SPUser> viewers = mDataManager.getUserListForVideo(mVideoID, null, curViewersPage, 30, -1);
					synchronized (mViewerMap) {
						if (loadThread != Thread.currentThread()) {
							return;
						}
						for (SPUser viewer : viewers) {
							String id = viewer.getId();
							if (!mViewerMap.containsKey(id)) {
								mViewerMap.put(id, viewer);
							}
						}
					}
					mHandler.sendEmptyMessage(0);
					hasMore = viewers.size() == 30 ? true : false;
					curViewersPage++;
				}

			}
		});
		loadThread.start();
	}

	@Override
	public void onClick(View v) {

		// Dispatches on view id; any other view is a viewer tile whose tag is the SPUser set by
		// the Handler.
		if (v.getId() == R.id.ibClose) {
			setVisibility(View.GONE);
		} else if (v.getId() == R.id.ibNext) {

			int pageSize = (mOrientation == Configuration.ORIENTATION_PORTRAIT) ? 4 : 6;
			int size;

			synchronized (mViewerMap) {
				size = mViewerMap.size();
			}
			// (size-1)/pageSize+1 is the page count: 13 viewers in portrait gives 12/4+1 = 4. For
			// 0 viewers it gives 1, so the page never advances.
			if (mPage < ((size - 1) / pageSize + 1) ) {
				++mPage;
			}
			mHandler.sendEmptyMessage(0);
		} else if (v.getId() == R.id.ibPrev) {
			if (mPage > 1) {
				--mPage;
			}
			mHandler.sendEmptyMessage(0);
		} else if (v.getId() == R.id.tvDel) {
			String viewerId = (String) v.getTag();
			showDelete(viewerId);
		} else {
			tracker.trackingEvent("player", "viewerlist");

			SPUser user = (SPUser) v.getTag();
			SPUserDetailDialog dialog = new SPUserDetailDialog(mContext, user);
			dialog.show();
			if (mListener != null) {
				mListener.onDialogShow();
			}
		}
	}

	/**
	 * Reloads without resetting mPage and redraws at once from whatever the map holds now.
	 */
	public void refreshData() {
		loadData();
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Re-registers the download listener on every call. It reloads from page 1 when the video or
	 * the login state changed since the last load, and otherwise only redraws. The view needs
	 * layout params, since their width is set here.
	 */
	public void show(String videoID) {

		mImageChacher.setOnUpdateListener(mOnDownloadedListener);

		if (!mVideoID.equals(videoID)) {
			isLoggedIn = (mLoginManager.getCurrentUser() != null);
			mPage = 1;
			mVideoID = videoID;
			loadData();
		} else if (isLoggedIn != (mLoginManager.getCurrentUser() != null)) {
			isLoggedIn = (mLoginManager.getCurrentUser() != null);
			mPage = 1;
			mVideoID = videoID;
			loadData();
		} else {
			mHandler.sendEmptyMessage(0);
		}

		getLayoutParams().width = Math.round(mContext.getResources().getDimension(R.dimen.spInfoLayerWidth));
		setVisibility(View.VISIBLE);
	}

	/**
	 * 레이어를 닫음
	 */
	public void dismiss() {
		setVisibility(View.GONE);
	}

	/**
	 * On confirm, the id leaves the local map and the page redraws at once; the server-side delete
	 * runs afterwards on its own thread.
	 */
	private void showDelete(final String userId) {
		final String id = userId;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setMessage(mContext.getString(R.string.sp_common_delete_question));
		builder.setPositiveButton(mContext.getString(R.string.sp_common_question_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// lock
				synchronized (SPViewerLayer.this.mViewerMap) {
					mViewerMap.remove(id);
				}
				mHandler.sendEmptyMessage(0);

				// 삭제 처리
				new Thread(new ExtendedRunnable(id) {
					@Override
					public void run() {
						// The id passed to ExtendedRunnable comes back as params[0].
						String id = (String) params[0];
						// mVideoID is read when this thread runs, not when the user confirmed.
						mDataManager.deleteForVideoList(id, mVideoID);
					}
				}).start();

			}
		});
		builder.setNegativeButton(mContext.getString(R.string.sp_common_question_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();

	}

	/**
	 * 리스너 설정
	 * 
	 * @param listener
	 */
	public void setListener(SPInfoLayerGroup.InfoLayerListener listener) {
		mListener = listener;
	}
	
	
	/**
	 * The modes are bit flags: MOVE is OR-ed onto DOWN once a drag passes the threshold.
	 */
	private static final int TOUCH_MODE_NONE = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_MOVE = 2;
	private static final float swipeThreshold = 20.00f;
	private int touchMode;
	private PointF startPoint = new PointF();

	/**
	 * Once the finger has travelled more than 20 px in summed x and y distance from the down
	 * point, this returns true. Children then stop getting the gesture, and onTouchEvent handles
	 * the rest. Example: moving 12 right and 9 down gives 21, which is intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchMode = TOUCH_MODE_DOWN;
				startPoint.set(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if ((touchMode & TOUCH_MODE_MOVE) != TOUCH_MODE_MOVE) {
					float diffX = x - startPoint.x;
					float diffY = y - startPoint.y;
					if (Math.abs(diffX) + Math.abs(diffY) > swipeThreshold) {
						touchMode |= TOUCH_MODE_MOVE;
					}
				}
				break;
			default:
				break;
		}
		return (touchMode & TOUCH_MODE_MOVE) != TOUCH_MODE_MOVE ? false : true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchMode = TOUCH_MODE_DOWN;
				startPoint.set(x, y);
				break;
			case MotionEvent.ACTION_UP: {
				float diffX = x - startPoint.x;
				if (Math.abs(diffX) > swipeThreshold) {
					if (diffX < 0) {
						if (ibNext.getVisibility() == View.VISIBLE) {
							onClick(ibNext);
						}
					} else {
						if (ibPrev.getVisibility() == View.VISIBLE) {
							onClick(ibPrev);
						}
					}

				}
				touchMode = TOUCH_MODE_NONE;
			}
				break;
			default:
				break;
		}
		return true;
	}

}
