/*
 * Builds the home screen: a header carousel of recommended-video previews that advances itself on
 * a timer, then a list with pinned section headers. The list shows friends' recently viewed
 * videos, or top users when no friend qualifies, or a login row when signed out, followed by
 * recommended apps. onCreate builds the views and starts the video task and the app thread.
 * onResume installs listeners and starts the friend thread. Background work fills mFriends,
 * mTopUsers, mVideoMap, mApps and the image cache, and the adapter copies those fields into rows
 * on each notifyDataSetChanged, which runs whenever a cached image finishes loading. The mVideoMap
 * monitor guards the friend list, the top-user list and the video map.
 */
package com.ralromex.air.internal.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tortetro.util.HttpUtils;
import com.tortetro.util.sns.OAuthUtil;
import com.tortetro.view.PinnedHeaderListView;
import com.tortetro.view.SpacesLayout;
import com.ralromex.air.R;
import com.ralromex.air.common.Constant;
import com.ralromex.air.common.Util;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPAppInfo;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;
import com.ralromex.air.internal.dialog.SPAppDetailDialog;
import com.ralromex.air.internal.dialog.SPLoginFBDialog;
import com.ralromex.air.internal.dialog.SPLoginMDDialog;
import com.ralromex.air.internal.dialog.SPLoginNTDialog;
import com.ralromex.air.internal.dialog.SPLoginTWDialog;
import com.ralromex.air.internal.dialog.SPLoginYZDialog;
import com.ralromex.air.internal.dialog.SPUserDetailDialog;
import com.ralromex.air.internal.dialog.SPVideoDetailDialog;
import com.ralromex.air.internal.dialog.SPWebViewDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The view is its own click, carousel page-change and list item-click listener, so one onClick
 * dispatches by view id for buttons in the list header, in the rows and in the footer.
 */
public class SPHomeView extends SPAbsComponentView 
		implements View.OnClickListener, SpacesLayout.OnViewChangeListener, AdapterView.OnItemClickListener{

	// Event Handling
	private HandlerImpl mHandler;

	// DefaultView	
    private View contentView;
    
    /**
     * The list carries the carousel header, a footer, and a pinned section title that the list
     * redraws as it scrolls.
     */
    private PinnedHeaderListView plvHome;
    
    /**
     * Shows the title of the carousel page currently in view; onViewChange updates it.
     */
    private TextView tvVideo;
    private View vgVideoDetail;
    /**
     * Holds one ImageView per recommended video, added in the order of mRecommendedVideo, so a
     * page index is also an index into that list.
     */
    private SpacesLayout slVideo;

	// Recommended information
	private AsyncTask<Object, Bitmap, Object> mVideoTask;

	// Friend
	private static String syncDummy = "";
	/**
	 * Holds at most two friends, swapped under the mVideoMap lock by the friend thread and read
	 * under the same lock by the adapter.
	 */
	private ArrayList<SPUser> mFriends;
	private ArrayList<SPUser> mTopUsers;
	/**
	 * Replaced outright by the app thread, not filled in place.
	 */
	private ArrayList<SPAppInfo> mApps;

	// Video Information
	private HashMap<String, SPVideoInfo> mVideoMap;

	// Adapter
	private SPHomeListAdapter mAdapter;

	// Variables 
	private SPDataManager mDataManager;
	private SPLoginManager mLoginManager;
	private SPGoogleAnalytics mTracker;
	private SPImageCacher mImageChacher;
	private Context mContext;
	private Thread mFriendThread;
	private Thread mAppThread;
	/**
	 * Written by the friend thread: true when friends were found, false when the top-user fallback
	 * ran.
	 */
	private boolean isFriendLoaded;
	/**
	 * Set by the app thread after its icons are queued; until then the app section shows a loading
	 * row.
	 */
	private boolean isAppLoaded;
	/**
	 * Stays true until the end of the first onResume. While it is true, a signed-in user sees a
	 * loading row in the friend section, and onResume skips refreshFriendList.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Assigned on the video task's worker thread; onViewChange checks it for null before use.
	 */
	private ArrayList<SPVideoInfo> mRecommendedVideo;

	/**
	 * Milliseconds between automatic carousel slides, also used as the arrow fade duration.
	 */
	private final static int DEFAULT_REFRESH_TIME = 2000;
	/**
	 * Longer pause in milliseconds before auto-advance resumes after a touch or an arrow press.
	 */
	private final static int DEFAULT_REFRESH_TIME_AFTER_TOUCH = 5000;


	/**
	 * Constructor used when inflating from XML.
	 * @param context
	 * @param attrs
	 */
	public SPHomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor used when creating the view from code.
	 * @param context
	 */
	public SPHomeView(Context context) {
		super(context);
	}

	/**
	 * Builds the home view and starts loading the recommended videos and apps.
	 * @param context
	 */
	@Override
	public void onCreate(Context context) {
		mDataManager = SPDataManager.get();
		mLoginManager = SPLoginManager.get(context);
		mImageChacher = SPImageCacher.get();
		mTopUsers = new ArrayList<SPUser>();
		isFriendLoaded = false;
		isAppLoaded = false;
		
		mContext = context;
		// The inflated layout is added to fill this view completely.
		contentView = inflate(context, R.layout.sp_view_home, null);
        addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        mTracker = SPGoogleAnalytics.get();
        
        // The arrow buttons fade from fully transparent to 25% opacity over 2000 ms, and
        // setFillAfter keeps them at that final opacity.
        AlphaAnimation alpha = new AlphaAnimation(0f, .25f);
        alpha.setDuration(DEFAULT_REFRESH_TIME);
        alpha.setFillAfter(true);

		mVideoMap = new HashMap<String, SPVideoInfo>();
		mFriends = new ArrayList<SPUser>();
		mApps = new ArrayList<SPAppInfo>();
		plvHome = (PinnedHeaderListView) findViewById(R.id.plvHome);
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    // Inflated with the list as parent only for layout parameters; it is not attached, because
	    // the list draws it as the pinned header.
	    View pinnedHeader = mInflater.inflate( R.layout.sp_row_section_home, plvHome, false );
        View header = mInflater.inflate( R.layout.sp_row_header_home, plvHome, false );

        tvVideo = (TextView) header.findViewById(R.id.tvVideo);
        vgVideoDetail = header.findViewById(R.id.vgVideoDetail);
        slVideo = (SpacesLayout) header.findViewById(R.id.slVideo);
        header.findViewById(R.id.ibVideoNext).setOnClickListener(this);
        header.findViewById(R.id.ibVideoNext).startAnimation(alpha);
        header.findViewById(R.id.ibVideoPrev).setOnClickListener(this);
        header.findViewById(R.id.ibVideoPrev).startAnimation(alpha);
        slVideo.setOnViewChangeListener(this);
        // While a finger is down the timer skips its slide; on release the timer restarts with the
        // 5000 ms delay. Returning false leaves the event for SpacesLayout, so swiping still
        // works.
        slVideo.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mHandler.setTouched(true);
						break;
					case MotionEvent.ACTION_UP:
						mHandler.setTouched(false);
						break;
					default:
	    				break;
				}
				
				return false;
			}
        });

	    View footer = mInflater.inflate( R.layout.sp_row_footer_home, plvHome, false );
        
        // Header and footer are added before setAdapter, which older Android list views require.
        // The header takes list position 0, so onItemClick subtracts 1 to reach an adapter index.
        plvHome.addHeaderView(header);
        plvHome.addFooterView(footer);
        
        plvHome.setDivider(null);
	    
		mAdapter = new SPHomeListAdapter();
		plvHome.setAdapter(mAdapter);
		plvHome.setPinnedHeaderView(pinnedHeader);
		// The adapter is also the scroll listener so it can reposition the pinned title on every
		// scroll.
		plvHome.setOnScrollListener(mAdapter);
		

		// The footer has no id branch in onClick, so a tap on it falls through to showInfo.
		footer.setOnClickListener(this);
		plvHome.setOnItemClickListener(this);
		
		// Created on the UI thread, so its delayed messages run there; it must exist before the
		// video task's onPostExecute posts the first slide.
		mHandler = new HandlerImpl();

		// The worker asks for recommended videos with arguments 0 and 5, then downloads each
		// preview image. A failed download leaves the bitmap null but is still published, so each
		// video still gets a page and page indexes stay aligned with mRecommendedVideo.
		mVideoTask = new AsyncTask<Object, Bitmap, Object>() {
			@Override
			protected Object doInBackground(Object...params) {
				
				mRecommendedVideo = mDataManager.getRecommendedVideo(0, 5);
				for (SPVideoInfo video : mRecommendedVideo) {
					Bitmap bitmap = null;
					try {
						InputStream is = HttpUtils.requestGet(video.getImgPreview(), 0);					
		        		bitmap = BitmapFactory.decodeStream(is);
						is.close();
					} catch (Exception e) {
					}
					publishProgress(bitmap);

				}
				
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Bitmap...values) {

		        // Runs on the UI thread, once for each published bitmap.
		        ImageView iv = new ImageView(mContext);
		        iv.setImageBitmap(values[0]);
		        iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
				        mTracker.trackingEvent("home", "recommendvideo");

						// The page's own position is not used; the carousel's current index
						// chooses the video. The size check prevents an out-of-range get.
						int index = slVideo.getCurrent();
						if (mRecommendedVideo.size() > index) {
							SPVideoInfo spVideoInfo = mRecommendedVideo.get(index);
							showVideoDetail(spVideoInfo);
						}
					}
				});
		        
				slVideo.addView(iv);
				// The carousel stays hidden while pages are added, and onPostExecute shows it
				// again after resetting to page 0.
				vgVideoDetail.setVisibility(View.VISIBLE);
				slVideo.setVisibility(View.GONE);
			}
			
			@Override
			protected void onPostExecute(Object result) {
				slVideo.setCurrent(0);
				slVideo.setVisibility(View.VISIBLE);
				// Starts the auto-advance loop in HandlerImpl; each message schedules the next
				// one.
				mHandler.sendEmptyMessageDelayed(0, DEFAULT_REFRESH_TIME);
			}
		};

		mVideoTask.execute();
		
		// Fetches recommended apps with arguments 0 and 2 and queues each icon in the cache as
		// type 2, keyed by app id, which getAppView reads back. The rows change only on a later
		// notifyDataSetChanged, for example when one of those icons finishes loading.
		mAppThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mApps = mDataManager.getRecommendedApp(0, 2);
				for ( SPAppInfo app : mApps) {
					mImageChacher.add(app.getId(), 2, Util.encodeUrl(app.getIcon()));
				}
				isAppLoaded = true;
			}
		});
		mAppThread.start();
	}

	@Override
	public void onResume() {
		
		mTracker.trackingView("home", null);

		if ( mLoginManager.getCurrentUser() == null ) {
			mTracker.trackingView("signin", "select");
		}
		
		// Only resumes after the first refresh the friend list; on the first resume
		// refreshFriendsThread below does the initial load.
		if ( mLoginManager.getCurrentUser() != null && isFirstLoad == false) {
			mLoginManager.refreshFriendList();
		}
		
		// 새로 갱신된 친구정보가 있는 경우, 새로 고침.
		mAdapter.notifyDataSetChanged();
		
		// 이미지 로딩완료 시, 업데이트
		mImageChacher.setOnUpdateListener(new SPImageCacher.OnUpdateListener() {
			@Override
			public void onUpdate(String id, int type, Bitmap bmp) {
				// Every finished image rebuilds all rows, which is how data written by the
				// background threads reaches the screen.
				SPHomeView.this.mAdapter.notifyDataSetChanged();
			}
		});

		// A friend-list change from the login manager restarts the friend scan.
		mLoginManager.setOnFriendsUpdateListener(new SPLoginManager.OnFriendsUpdateListener() {
			@Override
			public void OnUpdated() {
				refreshFriendsThread();
			}
		});
		
		// Starts the initial scan. Its notifyDataSetChanged runs while isFirstLoad is still true,
		// so a signed-in user first sees the loading row.
		refreshFriendsThread();
		
		isFirstLoad = false;
	}
	
	/**
	 * Rebuilds the rows from the current data, replaces any previous friend thread after
	 * interrupting it, and starts a new scan.
	 */
	private void refreshFriendsThread() {
	
		mAdapter.notifyDataSetChanged();
		
		if ( mFriendThread != null ) {
			mFriendThread.interrupt();
		}
		
		mFriendThread = new Thread(new Runnable() {
			@Override
			public void run() {
	
				// The lock is a static field shared by every SPHomeView, so only one friend scan
				// runs at a time.
				synchronized (syncDummy) {
					
					ArrayList<SPUser> friends = new ArrayList<SPUser>();
					// The login manager fills the supplied list with the user's friends.
					mLoginManager.friendKeySet(friends);
		
					// Most recently viewed first.
					Collections.sort(friends, new Comparator<SPUser>() {
						@Override
						public int compare(SPUser lhs, SPUser rhs) {
							// Sorts in descending order of last view date; for dates 5 and 9 the
							// friend at 9 comes first.
							return rhs.getLastViewDate() > lhs.getLastViewDate() ? 1
									: (rhs.getLastViewDate() < lhs.getLastViewDate() ? -1 : 0);
						}
					});
					
					ArrayList<SPUser> found = new ArrayList<SPUser>();
					for (SPUser friend : friends) {
						
						// Only friends with at least one video are kept. Their picture is queued
						// with addFront as type 0, while the other queued images here use add.
						if (friend.getVideoCount() > 0) {
		
							String imageSource = OAuthUtil.getUserPictureURI(friend.getType(), friend.getId());
							mImageChacher.addFront(friend.getId(), 0, imageSource);
		
							String lastView = friend.getLastView();
							// Video info is fetched only once per id. Its thumbnail is cached as
							// type 1 under the video id, the same key getUserView reads via the
							// user's last view.
							if (mVideoMap.containsKey(lastView) == false) {
								SPVideoInfo videoInfo = mDataManager.getVideoInfo(lastView);
								if (videoInfo != null) {
									synchronized (mVideoMap) {
										mVideoMap.put(lastView, videoInfo);
									}
									mImageChacher.add(videoInfo.getId(), 1, videoInfo.getImgThumb());
								}
							}
		
							found.add(friend);
						}
		
						// The check runs after each friend, so the scan stops once two are found.
						// With friends A (0 videos), B (3), C (1) and D (2): A is skipped, B and C
						// are added, then the loop breaks before reaching D.
						if (found.size() > 1) {
							break;
						}
					}

					// Uses the same lock the adapter holds while reading mFriends, so the adapter
					// never sees a half-filled list.
					synchronized (mVideoMap) {
						mFriends.clear();
						mFriends.addAll(found);
					}
		
					// Runs after the scan ends. With no friend found, the two top
					// users are shown instead, along with each one's most recent video.
					if (mFriends.size() > 0) {
						isFriendLoaded = true;
					} else {
						// 친구목록에서 결과가 없으면, BEST 유저 목록 2개를 조회 한다.
						ArrayList<SPUser> tops = mDataManager.getTopUsers(2);
						// Replaced under the lock, as mFriends is, because the adapter reads
						// mTopUsers inside that same lock.
						synchronized (mVideoMap) {
							mTopUsers.clear();
							mTopUsers.addAll(tops);
						}
						
						// Maps id to the user objects in mTopUsers, so the recent-view results
						// below update those objects in place.
						HashMap<String, SPUser> map = new HashMap<String, SPUser>();
						ArrayList<String> ids = new ArrayList<String>();
						
						for ( SPUser u : mTopUsers ) {
							String id = u.getId();
							String imageSource = OAuthUtil.getUserPictureURI(u.getType(), id);
							mImageChacher.add(id, 0, imageSource);
							
							map.put(id, u);							
							ids.add(id);
						}
						
						// Returned users whose id is not in the map are skipped by the null check.
						ArrayList<SPUser> spUserList = mDataManager.getUserClipViewRecent(ids);
						for ( SPUser u : spUserList ) {
							String id = u.getId();
							SPUser user = map.get(id);
							
							if ( user != null ) {
								user.setLastViewDate(u.getLastViewDate());
								String videoID = u.getLastView();
								user.setLastView( videoID );
								
								SPVideoInfo videoInfo = mDataManager.getVideoInfo( videoID );
								if ( videoInfo != null ) {
									synchronized (mVideoMap) {
										mVideoMap.put(videoInfo.getId(), videoInfo);
									}
									mImageChacher.add(videoInfo.getId(), 1, videoInfo.getImgThumb());
								}
							}
						}
						isFriendLoaded = false;
					}
				}
			}
		});
		mFriendThread.start();
	}

	/**
	 * Interrupts the background loading threads.
	 */
	@Override
	public void onPause() {

		if ( mFriendThread != null ) {
			mFriendThread.interrupt();
		}
		if ( mAppThread != null ) {
			mAppThread.interrupt();
		}		
	}

	/**
	 * Cancels the video task and stops the slide timer.
	 */
	@Override
	public void onDestroy() {
		// Without removing pending messages the handler would keep advancing slVideo every 2000 ms
		// after the view is gone.
		mVideoTask.cancel(true);
		mHandler.removeMessages(0);
	}

	/**
	 * OnCliclListener Impl
	 */
	@Override
	public void onClick(View v) {

		// Section headers are tagged in getView with the type of the section's first row. An app
		// header and a user-video or login header start the platform with different fixed codes,
		// and headers tagged loading or no-content do nothing.
		if (v.getId() == R.id.vgRowHeader) {

	        int type = (Integer) v.getTag();
	        if ( type == PinnedItem.TYPE_APP ) {
	        	SmartPlatform.get().startTvingAir(mContext, 49);
			} else if ( type == PinnedItem.TYPE_USER_VIDEO || type == PinnedItem.TYPE_LOGIN ) {
				SmartPlatform.get().startTvingAir(mContext, 32);
			}
	        
	     
	    } else if (v.getId() == R.id.ibVideoNext) {
			// Manual navigation keeps at most one pending slide message and delays the next
			// automatic slide to 5000 ms.
			slVideo.showNext();
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, DEFAULT_REFRESH_TIME_AFTER_TOUCH);
		} else if (v.getId() == R.id.ibVideoPrev) {
			slVideo.showPrevious();
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, DEFAULT_REFRESH_TIME_AFTER_TOUCH);
		} else if (v.getId() == R.id.btnLoginFB) {
			SPLoginFBDialog dialog = new SPLoginFBDialog(mContext, null);
			dialog.show();
		} else if (v.getId() == R.id.btnLoginTW) {
			SPLoginTWDialog dialog = new SPLoginTWDialog(mContext, null);
			dialog.show();
		} else if (v.getId() == R.id.btnLoginNT) {
			SPLoginNTDialog dialog = new SPLoginNTDialog(mContext, null);
			dialog.show();
		} else if (v.getId() == R.id.btnLoginMD) {
			SPLoginMDDialog dialog = new SPLoginMDDialog(mContext, null);
			dialog.show();
		} else if (v.getId() == R.id.btnLoginYZ) {
			SPLoginYZDialog dialog = new SPLoginYZDialog(mContext, null);
			dialog.show();
		} else if (v.getId() == R.id.ivThumbnail ||
				v.getId() == R.id.tvNickname) {

			// getUserView tags both the thumbnail and the nickname with their SPUser.
			SPUser user = (SPUser)v.getTag();
			showUserDetail(user);
	    } else {
	    	// Any other clicked view, here the list footer, opens the about page.
	    	showInfo();
	    }
	}

	/**
	 * OnItemCliclListener Impl
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Position 0 is the carousel header, so it is ignored and the rest are shifted down by
		// one.
		if ( position < 1 ) {
			return;
		}
		PinnedItem item = (PinnedItem) mAdapter.getItem(position - 1);
		if ( item.type == PinnedItem.TYPE_USER_VIDEO ) {
	        mTracker.trackingEvent("home", "friendcent");

			SPUser user = (SPUser) item.item;
			// The video must already be in mVideoMap from a friend scan; if it is not, nothing
			// opens.
			SPVideoInfo video = findVideo(user.getLastView());
			if ( video != null ) {
				showVideoDetail(video);
			}
		} else if ( item.type == PinnedItem.TYPE_APP ) {
	        mTracker.trackingEvent("home", "recommendapp");

			SPAppInfo app = (SPAppInfo) item.item;
			showAppDetail(app);
		}
	}

	/**
	 * A positive frequency is put into the title using the frequency string resource together with
	 * the name.
	 */
	private void showVideoDetail(SPVideoInfo video) {
		SPVideoDetailDialog dialog = new SPVideoDetailDialog(mContext, video.getId());
		
		String name = video.getName();
		int frequency = video.getFrequency();
		if (frequency > 0) {
			dialog.setTitle(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), name, Util.numberFormat(frequency)));
		} else {
			dialog.setTitle(name);
		}

		dialog.show();
	}

	private void showAppDetail(SPAppInfo app) {
		SPAppDetailDialog dialog = new SPAppDetailDialog(mContext, app);
		dialog.setTitle(app.getName());
		dialog.show();
	}


	private void showUserDetail(SPUser user) {
		SPUserDetailDialog dialog = new SPUserDetailDialog(mContext, user);
		dialog.show();
	}

	/**
	 * Reads under the same lock the friend thread uses to write the map.
	 */
	private SPVideoInfo findVideo(String id) {
		synchronized (mVideoMap) {
			return mVideoMap.get(id);
		}
	}

	private void showInfo() {
		SPWebViewDialog dialog = new SPWebViewDialog(mContext, Constant.getAboutPage());
		dialog.setTitle(mContext.getString(R.string.sp_viewmy_tvingair));
		dialog.show();
	}
	

	/**
	 * OnViewChangeListener Impl
	 */
	@Override
	public void onViewChange(int index) {
		
		// Ignores page indexes outside the range from 0 to size - 1, including a change that
		// arrives before the task has assigned the list.
		if( mRecommendedVideo == null || mRecommendedVideo.size() <= index || index <= -1 ) {
			return;
		}
		
		SPVideoInfo video = mRecommendedVideo.get(index);

		String name = video.getName();
		int frequency = video.getFrequency();
		if (frequency > 0) {
			tvVideo.setText(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), name, Util.numberFormat(frequency)));
		} else {
			tvVideo.setText(name);
		}
	}

	/**
	 * Stored in the header's tag so the title view is looked up only once.
	 */
	static final class PinnedHeaderCache {
		public TextView titleView;
		public ColorStateList textColor;
	}

	/**
	 * One list row. The section value indexes the adapter's titles (0 friends, 1 top users, 2
	 * apps). Type values 0 to 3 double as indexes into getView's layout array.
	 */
	final static class PinnedItem {
		
		public static final int TYPE_USER_VIDEO = 0;
		public static final int TYPE_LOGIN = 1;
		public static final int TYPE_APP = 2;
		public static final int TYPE_LOADING = 3;
		public static final int TYPE_NO_CONTENT = 4;

		public int section;
		public int type;
		public Object item;
		
		public PinnedItem(int section, int type, Object item) {
			this.section = section;
			this.type = type;
			this.item = item;
		}
	}

	/**
	 * Runs the carousel loop: each message 0 shows the next page and schedules another in 2000 ms.
	 * A message that arrives while touched is dropped, which stops the loop until
	 * setTouched(false) restarts it.
	 */
	private final class HandlerImpl extends Handler {

		private boolean isTouched = false;
		
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			if (isTouched == false) {
				slVideo.showNext();
				// Removing first keeps at most one message pending, so timers never stack.
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessageDelayed(0, DEFAULT_REFRESH_TIME);
			}
		}
		
		/**
		 * Setting touched to true only sets the flag; the pending message still fires but is
		 * ignored.
		 */
		public void setTouched(boolean touched) {
			if (touched == false) {
				removeMessages(0);
				sendEmptyMessageDelayed(0, DEFAULT_REFRESH_TIME_AFTER_TOUCH);
			}
			
			isTouched = touched;
		}
	}

	/**
	 * Rows are rebuilt from the outer fields on every notifyDataSetChanged, and each row's section
	 * drives the headers and the pinned title.
	 */
	private final class SPHomeListAdapter extends BaseAdapter 
		implements SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
		
		ArrayList<PinnedItem> mItems = new ArrayList<PinnedItem>();

		/**
		 * The order must match PinnedItem.section: index 0 friends, 1 top users, 2 apps.
		 */
		private String[] sections = new String[] {
			mContext.getString(R.string.sp_home_view_friend_video_list),
			mContext.getString(R.string.sp_home_view_top_user_list),
			mContext.getString(R.string.sp_home_view_recommend_app_list)
		};

		public SPHomeListAdapter() {
		}

		@Override
		public void notifyDataSetChanged() {
			// Example: signed in, not the first load, no friends, two top users, two loaded apps
			// gives rows in sections 1, 1, 2, 2.
			mItems.clear();
			
			if ( mLoginManager.getCurrentUser() == null ) {
				mItems.add(new PinnedItem(0, PinnedItem.TYPE_LOGIN, null));
			} else if ( isFirstLoad ) {
				// 초기 데이터 로딩 완료 전...
				mItems.add(new PinnedItem(0, PinnedItem.TYPE_LOADING, null));
			} else synchronized (mVideoMap) {
				if ( mFriends.size() > 0 ) {
					for (SPUser user : mFriends) {
						mItems.add(new PinnedItem(0, PinnedItem.TYPE_USER_VIDEO, user));
					}
				} else {
					if ( mTopUsers.size() > 0 ) {
						for ( SPUser user : mTopUsers ) {
							mItems.add(new PinnedItem(1, PinnedItem.TYPE_USER_VIDEO, user));
						}
					} else {
						mItems.add(new PinnedItem(0, PinnedItem.TYPE_NO_CONTENT, null));
					}
				}
			}

			if( isAppLoaded == false ) {
				mItems.add(new PinnedItem(2, PinnedItem.TYPE_LOADING, null));
			} else {
				if ( mApps.size() > 0 ) {
					for ( SPAppInfo app : mApps) {
						mItems.add(new PinnedItem(2, PinnedItem.TYPE_APP, app));
					}
				} else {
					mItems.add(new PinnedItem(2, PinnedItem.TYPE_NO_CONTENT, null));
				}
			}
			
			super.notifyDataSetChanged();
		}
		/**
		 * A row starts a section when it is the first row or its section differs from the previous
		 * row's.
		 */
		private boolean isSectionStart(int position) {
			if (position == 0) {
				return true;
			} else {
				int prevPosition = position - 1;
				PinnedItem prevItem = (PinnedItem) getItem(prevPosition);
				PinnedItem item = (PinnedItem) getItem(position);

				return (prevItem.section != item.section);
			}
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final int LAYOUT[] = {
				R.layout.sp_row_video_home,
				R.layout.sp_row_login_home,
				R.layout.sp_row_app_home_pinned,
				R.layout.sp_row_loading_home	// No item view use loading layout.
			};

		    PinnedItem item = (PinnedItem) getItem(position);
		    int itemType = item.type;
		    
		    // A recycled view is reused only if its tag holds the same row type it was inflated
		    // for.
		    if (convertView != null) {
		        Integer type = (Integer) convertView.getTag();
		        if (type != itemType) {
		            convertView = null;
		        }
		    }
		    
		    if (convertView == null) {
		        int index = item.type;
		        // No-content rows borrow the loading layout but are tagged with their own type, so
		        // they are not reused as loading rows.
		        if ( item.type == PinnedItem.TYPE_NO_CONTENT ) {
		        	// No Contents view use SPRowLoadingHome layout.
		        	index = PinnedItem.TYPE_LOADING;
		        }
		        
		        convertView = inflate(mContext, LAYOUT[index], null);
			    convertView.setTag(itemType);
		    }

			boolean sectionStart = isSectionStart(position);
			// Every row layout contains this header group. It is shown only on the first row of a
			// section, tagged with that row's type for onClick.
			RelativeLayout header = (RelativeLayout) convertView.findViewById(R.id.vgRowHeader);
			if (sectionStart) {
				TextView headerView = (TextView) header.findViewById(R.id.tvTitle);
				final String section = sections[getSectionForPosition(position)];
				
				headerView.setText(section);
				header.setVisibility(View.VISIBLE);
				header.setTag(item.type);
				header.setOnClickListener(SPHomeView.this);
			} else {
				header.setVisibility(View.GONE);
			}

			if ( itemType == PinnedItem.TYPE_USER_VIDEO ) {
				getUserView(position, convertView, item);
				
			} else if ( itemType == PinnedItem.TYPE_APP ) {
				getAppView(position, convertView, item);
				
			} else if ( itemType == PinnedItem.TYPE_LOADING ) {
				getLoadingView(position, convertView, item);
				
			} else if ( itemType == PinnedItem.TYPE_LOGIN ) {
				getLoginView(position, convertView, item);
				
			} else {
				getNoContentView(position, convertView, item);
			}
			
			return convertView;
		}

		// Friend user view.
		private void getUserView(int position, View convertView, PinnedItem item) {
			ImageView ivThumbnail = (ImageView) convertView.findViewById(R.id.ivThumbnail);
			TextView tvNickname = (TextView) convertView.findViewById(R.id.tvNickname);
			ImageView ivVideo = (ImageView) convertView.findViewById(R.id.ivVideo);
			TextView tvVideo = (TextView) convertView.findViewById(R.id.tvVideo);
			TextView tvWatchCount = (TextView) convertView.findViewById(R.id.tvWatchCount);
			TextView tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
			TextView tvDuration = (TextView) convertView.findViewById(R.id.tvDuration);

			// User Thumbnail Image
			SPUser user = (SPUser) item.item;
			// The cached bitmap may still be null while it loads; a later cache update rebuilds
			// the rows and shows it.
			Bitmap bm = mImageChacher.decodeChacheFile(user.getId(), 0);
			ivThumbnail.setImageBitmap(bm);
			ivThumbnail.setTag(user);
			ivThumbnail.setOnClickListener(SPHomeView.this);
			tvNickname.setTag(user);
			tvNickname.setOnClickListener(SPHomeView.this);

			// User Nick name
			tvNickname.setText(user.getNickname());
			
			// Video Information
			SPVideoInfo videoInfo = findVideo(user.getLastView());
			// Video thumbnails are cached as type 1 under the video id, which matches the user's
			// last view.
			Bitmap bmVideo = mImageChacher.decodeChacheFile(user.getLastView(), 1);
			
			if (videoInfo != null) {
				String name = videoInfo.getName();
				int watchCount = videoInfo.getViewerCount();
				int price = videoInfo.getPrice();
				int frequency = videoInfo.getFrequency();

				// Video Name
				if (frequency > 0) {
					tvVideo.setText(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), name, Util.numberFormat(frequency)));
				} else {
					tvVideo.setText(name);
				}
				tvWatchCount.setText(mContext.getString(R.string.sp_common_watch_count, Util.numberFormat(watchCount)));

				if (price > 0) {
					tvPrice.setText(Html.fromHtml(mContext.getString(R.string.sp_common_watch_price_no_free, Util.numberFormat(price))));
				} else {
					tvPrice.setText(Html.fromHtml(mContext.getString(R.string.sp_common_watch_price)));
				}
				tvDuration.setText(SPVideoInfo.timeToString(videoInfo.getDuration()));
				tvDuration.setVisibility(View.VISIBLE);

			} else {
				tvVideo.setText("");
				
			}
			
			ivVideo.setImageBitmap(bmVideo);

		}

		// Recommended App view.
		private void getAppView(int position, View convertView, PinnedItem item) {
			ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
			TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);

			SPAppInfo appInfo = (SPAppInfo) item.item;
			tvName.setText(appInfo.getName());
			tvDescription.setText(appInfo.getDeveloper());
			
			Bitmap bm = mImageChacher.decodeChacheFile(appInfo.getId(), 2);
			// Shows a default icon until the cache holds the app's icon.
			if (bm != null) {
				ivIcon.setImageBitmap(bm);
			} else {
				ivIcon.setImageResource(R.drawable.ic_default_71_71);
			}
		}

		// Loading view.
		private void getLoadingView(int position, View convertView, PinnedItem item) {
			
			TextView tvMessage = (TextView) convertView.findViewById(R.id.tvNoItem);
			tvMessage.setText(R.string.sp_detail_list_adapter_tvNoItem);

			convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		}

		// Login view.
		private void getLoginView(int position, View convertView, PinnedItem item) {
			
			SmartPlatform tvingAir = SmartPlatform.get();
			
			// Each login button is shown and wired only when the platform reports that login as
			// available.
			if ( tvingAir.hasFacebookLogin() ) {
				Button btnLoginFB = (Button) convertView.findViewById(R.id.btnLoginFB);
				btnLoginFB.setOnClickListener(SPHomeView.this);
				btnLoginFB.setVisibility(View.VISIBLE);
			}

			if ( tvingAir.hasTwitterLogin() ) {
				Button btnLoginTW = (Button) convertView.findViewById(R.id.btnLoginTW);
				btnLoginTW.setOnClickListener(SPHomeView.this);
				btnLoginTW.setVisibility(View.VISIBLE);
			}
			
			if ( tvingAir.hasNateLogin() ) {
				Button btnLoginNT = (Button) convertView.findViewById(R.id.btnLoginNT);
				btnLoginNT.setOnClickListener(SPHomeView.this);
				btnLoginNT.setVisibility(View.VISIBLE);
			}

			if ( tvingAir.hasMe2dayLogin() ) {
				Button btnLoginMD = (Button) convertView.findViewById(R.id.btnLoginMD);
				btnLoginMD.setOnClickListener(SPHomeView.this);
				btnLoginMD.setVisibility(View.VISIBLE);
			}

			if ( tvingAir.hasYozmLogin() ) {
				Button btnLoginYZ = (Button) convertView.findViewById(R.id.btnLoginYZ);
				btnLoginYZ.setOnClickListener(SPHomeView.this);
				btnLoginYZ.setVisibility(View.VISIBLE);
			}
		}

		// No content view.
		private void getNoContentView(int position, View convertView, PinnedItem item) {
			TextView tvMessage = (TextView) convertView.findViewById(R.id.tvNoItem);
			if (item.section == 0) {
				tvMessage.setText("");
			} else {
				tvMessage.setText("");
			}
			// A hidden progress indicator is what visually separates this row from a loading row,
			// since both use the same layout.
			convertView.findViewById(R.id.progress).setVisibility(View.GONE);
		}

		/**
		 * Returns 0 (gone), 1 (visible) or 2 (pushed up). Only section + 1 is checked: with row
		 * sections 1, 1, 2, position 1 gets 2, but with 0, 0, 2 position 1 gets 1 because section
		 * 1 has no rows.
		 */
		@Override
		public int getPinnedHeaderState(int position) {
			if (position < 0) {
				return 0;	// gone
			}

			int section = getSectionForPosition(position);
			int nextSectionPosition = getPositionForSection(section + 1);
			if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
				return 2;	// pushed up
			}

			return 1;	// visible
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
			if (cache == null) {
				cache = new PinnedHeaderCache();
				cache.titleView = (TextView) header.findViewById(R.id.tvTitle);
				cache.textColor = cache.titleView.getTextColors();
				header.setTag(cache);
			}

			int realPosition = position;
					
			int section = getSectionForPosition(realPosition);
			// An out-of-range position yields -1 and leaves the title unchanged.
			if (section >= 0) {
				String title = (String) getSections()[section];
				cache.titleView.setText(title);
			}
		}

		@Override
		public int getPositionForSection(int section) {
			// Linear scan for the first row in the section; returns -1 when the section has no
			// rows.
			for (int i = 0, count = getCount(); i < count; i++) {
				PinnedItem item = (PinnedItem) getItem(i);
				if (item.section == section) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			if (position < 0 || position >= getCount()) {
				return -1;
			}
			PinnedItem item = (PinnedItem) getItem(position);
			return item.section;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

	   @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Repositions the pinned title using the first visible list position.
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
			}
	    }


		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, since rows are rebuilt on every refresh.
			return position;
		}

	}

}
