/*
 * Shows a sectioned list of the signed-in user's friends and of popular users, each row with an
 * avatar, names, a view count and the last watched video. onCreate builds the view and starts a
 * background task that fetches up to 20 top users and their last viewed videos. onResume starts a
 * thread that loads the friend list and registers listeners that rebuild the rows when friends or
 * images update. Both loaders fill the shared videoMap under a lock and queue images in the image
 * cacher. The adapter rebuilds its flat row list from friends, topUsers and the two loaded flags,
 * and clicks open login, invite, user detail or video detail dialogs. onCreate must run before
 * onResume, because every field used there is set in onCreate.
 */
package com.ralromex.air.internal.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tortetro.util.sns.AccessToken;
import com.tortetro.util.sns.OAuthUtil;
import com.tortetro.view.PinnedHeaderListView;
import com.ralromex.air.R;
import com.ralromex.air.common.Util;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;
import com.ralromex.air.internal.dialog.SPInviteDialog;
import com.ralromex.air.internal.dialog.SPLoginFBDialog;
import com.ralromex.air.internal.dialog.SPLoginMDDialog;
import com.ralromex.air.internal.dialog.SPLoginNTDialog;
import com.ralromex.air.internal.dialog.SPLoginTWDialog;
import com.ralromex.air.internal.dialog.SPLoginYZDialog;
import com.ralromex.air.internal.dialog.SPUserDetailDialog;
import com.ralromex.air.internal.dialog.SPVideoDetailDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The host drives this view through onCreate, onResume, onPause and onDestroy; the view itself
 * handles both button clicks and list row clicks.
 */
public class SPFriendsView extends SPAbsComponentView implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Context mContext;
	private PinnedHeaderListView plvFriends;
	private SPUserListAdapter mAdapter;
	private Thread friendThread;
	private Button btnFriend;
	
	private SPLoginManager mLoginManager;
	private SPDataManager mDataManager;
	private ArrayList<SPUser> friends;
	private ArrayList<SPUser> topUsers;
	
	/**
	 * Keyed by video id. Background loaders write it and getUserView reads it on the UI thread, so
	 * every access is wrapped in synchronized (videoMap).
	 */
	private HashMap<String, SPVideoInfo> videoMap;
	
	private SPImageCacher mImageChacher;
	private SPGoogleAnalytics tracker;
	
	private AsyncTask<Object, Object, Object> topUserTask;
	
	/**
	 * Stays true until the first onResume finishes, so refreshFriendList is skipped on the first
	 * resume.
	 */
	private boolean isFirstLoad = true;
	/**
	 * These flags decide whether each section shows a loading row or its users; each is set only
	 * on the UI thread.
	 */
	private boolean isFriendLoaded, isTopUserLoaded;
	
	public SPFriendsView(Context context) {
		super(context);
	}
	
	public SPFriendsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Context context) {
		mLoginManager = SPLoginManager.get(context);
		mImageChacher = SPImageCacher.get();
		mDataManager = SPDataManager.get();
		videoMap = new HashMap<String, SPVideoInfo>();
		
		mContext = context;
		
		tracker = SPGoogleAnalytics.get();
		
		// Both sections start as loading rows until their loaders report.
		isFriendLoaded = false;
		isTopUserLoaded = false;
		
		View view = View.inflate(context, R.layout.sp_view_friends, null);
		addView(view);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		btnFriend = (Button) view.findViewById(R.id.btnFriend);
		
		tvTitle.getPaint().setFakeBoldText(true);
		
		friends = new ArrayList<SPUser>();
		
		topUsers = new ArrayList<SPUser>();
		
		// The list is filled with what the login manager holds now, but isFriendLoaded is still
		// false, so these users stay hidden until refreshListThread posts its own list.
		mLoginManager.friendKeySet(friends);
		
		plvFriends = (PinnedHeaderListView) findViewById(R.id.plvFriends);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is passed as parent only for layout parameters; false keeps the header
        // unattached so the list can draw it as its pinned header.
        View pinnedHeader = inflater.inflate(R.layout.sp_row_section, plvFriends, false);
		
        plvFriends.setDivider(null);
        
		mAdapter = new SPUserListAdapter();
		plvFriends.setAdapter(mAdapter);
		plvFriends.setPinnedHeaderView(pinnedHeader);
		// The adapter is also the scroll listener, so the pinned header is reconfigured on every
		// scroll.
		plvFriends.setOnScrollListener(mAdapter);
		plvFriends.setOnItemClickListener(this);
		
		btnFriend.setOnClickListener(this);
		
		topUserTask = new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... params) {
				// doInBackground runs off the UI thread and replaces the topUsers reference that
				// the adapter iterates.
				topUsers = mDataManager.getTopUsers(20);
				
				HashMap<String, SPUser> map = new HashMap<String, SPUser>();
				ArrayList<String> ids = new ArrayList<String>();
				
				for (SPUser u : topUsers) {
					// Status 1 marks popular users; refreshListThread sets 0 on friends.
					u.setStatus(1);
					
					String id = u.getId();
					String imageSource = OAuthUtil.getUserPictureURI(u.getType(), id);
					// Image type 0 is an avatar and type 1 a video thumbnail; getUserView decodes
					// with the same id and type pairs.
					mImageChacher.add(id, 0, imageSource);
					
					map.put(id, u);
					ids.add(id);
				}
				
				// Published before the slower recent-view lookup, so the popular section appears
				// at once and gains its last videos once onPostExecute redraws. The value 0 is not
				// read.
				publishProgress(0);
				
				ArrayList<SPUser> userClipViewRecent = mDataManager.getUserClipViewRecent(ids);
				
				// Entries whose id is not among the top users get null from the map and are
				// skipped.
				for (SPUser u : userClipViewRecent) {
					String id = u.getId();
					SPUser user = map.get(id);
					
					if (user != null) {
						user.setLastViewDate(u.getLastViewDate());
						String videoID = u.getLastView();
						user.setLastView(videoID);
						
						SPVideoInfo v = mDataManager.getVideoInfo(videoID);
						
						if (v != null) 
							synchronized (videoMap) { videoMap.put(v.getId(), v); }
						
					}
				}
				
				ArrayList<SPVideoInfo> videos;
				// A snapshot is copied under the lock so thumbnails can be queued without holding
				// it while refreshListThread may be adding entries.
				synchronized (videoMap) {
					videos = new ArrayList<SPVideoInfo>(videoMap.values());
				}
				
				for (SPVideoInfo video : videos) {
					
					if (video != null) {
						mImageChacher.add(video.getId(), 1, video.getImgThumb());
					}
				}
	            
				return null;
			};
			
			// onProgressUpdate runs on the UI thread, so isTopUserLoaded flips there before the
			// rows are rebuilt.
			protected void onProgressUpdate(Object... values) {
				isTopUserLoaded = true;
				mAdapter.notifyDataSetChanged();
			};
			
			@Override
			protected void onPostExecute(Object result) {
				// Rebuilds once more so the rows pick up the video info added after the progress
				// update.
				mAdapter.notifyDataSetChanged();
			}
		};
		
		topUserTask.execute();
	}

	/**
	 * The friend button is hidden when no one is signed in, and also when the access token type is
	 * "MD" or "YZ", even for a signed-in user.
	 */
	public void onResume() {
		tracker.trackingView("friends", null);
		
		if (mLoginManager.getCurrentUser() == null) {
			tracker.trackingView("signin", "select");
			btnFriend.setVisibility(View.GONE);
		} else {
			btnFriend.setVisibility(View.VISIBLE);
		}
		
		AccessToken accessToken = SPLoginManager.get(mContext).getAccessToken();
		
		if (accessToken != null) {
			if ("MD".equals(accessToken.getType()) || "YZ".equals(accessToken.getType())) {
				btnFriend.setVisibility(View.GONE);
			}
		}
		
		// Rebuilds the rows so a login state change since the last resume shows at once.
		mAdapter.notifyDataSetChanged();
		
		// Only on resumes after the first and only when signed in; the updated list arrives
		// through the listener registered below.
		if (mLoginManager.getCurrentUser() != null && !isFirstLoad) 
			mLoginManager.refreshFriendList();
		
		mLoginManager.setOnFriendsUpdateListener(new SPLoginManager.OnFriendsUpdateListener() {
			public void OnUpdated() {
				refreshListThread();
			}
		});
		
		// Any image that finishes loading rebuilds every row, so avatars and thumbnails replace
		// their default drawables.
		mImageChacher.setOnUpdateListener(new SPImageCacher.OnUpdateListener() {
			public void onUpdate(String id, int type, Bitmap bmp) {
				mAdapter.notifyDataSetChanged();
			}
		});
        
        
		// Runs on every resume, signed in or not; the adapter shows the login row anyway while no
		// user is signed in.
		refreshListThread();
		
		isFirstLoad = false;
	}
	
	/**
	 * Cancels the previous loader cooperatively: the interrupt flag is only checked before the
	 * loop and after each user, so a thread already past its loop still posts its list.
	 */
	private void refreshListThread() {
		if (friendThread != null)
			friendThread.interrupt();
		
		friendThread = new Thread(new Runnable() {
			public void run() {
				// Thread.interrupted also clears the flag, so a later check sees only new
				// interrupts.
				if (!Thread.interrupted()) {
					final ArrayList<SPUser> list = new ArrayList<SPUser>();
					mLoginManager.friendKeySet(list);
					
					// Sorts by last view date, newest first. Dates 300, 100, 200 become 300, 200,
					// 100; equal dates return 0 and keep their order, since Collections.sort is
					// stable.
					Collections.sort(list, new Comparator<SPUser>() {
						public int compare(SPUser lhs, SPUser rhs) {
							// most recently viewed first
							if (rhs.getLastViewDate() > lhs.getLastViewDate()) {
								return 1;
							}
							if (rhs.getLastViewDate() < lhs.getLastViewDate()) {
								return -1;
							}
							return 0;
						}
					});
					
					for (SPUser u : list) {
						// Status 0 marks friends, as opposed to 1 for popular users.
						u.setStatus(0);
						
						String id = u.getId();
						String imageSource = OAuthUtil.getUserPictureURI(u.getType(), id);
						mImageChacher.add(id, 0, imageSource);
						
						String videoID = u.getLastView();
						// A null result leaves the user without a last video, so the row shows an
						// empty video slot.
						SPVideoInfo v = mDataManager.getVideoInfo(videoID);
						
						if (v != null) {
							synchronized (videoMap) {
								videoMap.put(v.getId(), v);
							}
							mImageChacher.add(v.getId(), 1, v.getImgThumb());
						}
						
						// Returning here skips the post, so friends and isFriendLoaded keep their
						// previous values.
						if (Thread.interrupted()) {
							return;
						}
					}
					
					// The loaded list is handed to the UI thread, which refreshes the rows.
					SPFriendsView.this.post(new Runnable() {
						public void run() {
							// friends is replaced only on the UI thread, so the adapter never
							// iterates a half-built list.
							friends = list;
							isFriendLoaded = true;
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
		
		friendThread.start();
	}
	
	/**
	 * Only the friend loader is stopped; the top-user task and the registered listeners stay
	 * active.
	 */
	public void onPause() {
		if (friendThread != null)
			friendThread.interrupt();
	}
	
	
	/**
	 * cancel(true) also interrupts the task's background thread if it is running.
	 */
	public void onDestroy() {
		topUserTask.cancel(true);
	}

	/**
	 * Dispatches on view id; any other view is treated as a row whose tag holds an SPUser.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btnLoginFB) {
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
		} else if (v.getId() == R.id.btnInvite) {
			showInviteView();
		} else if (v.getId() == R.id.ivVideo) {
			// The video tag is set in getUserView only for rows that have a last video.
			SPVideoInfo spVideoInfo = (SPVideoInfo) v.getTag();
			
			if (spVideoInfo != null) {
				showVideoDetail(spVideoInfo);
			}
		} else if (v.getId() == R.id.tvVideo) {
			SPVideoInfo spVideoInfo = (SPVideoInfo) v.getTag();
			
			if (spVideoInfo != null) {
				showVideoDetail(spVideoInfo);
			}
		} else if (v.getId() == R.id.btnFriend) {
			showInviteView();
		} else {
			SPUser spUser = (SPUser) v.getTag();
			
			if (spUser != null) {
				tracker.trackingEvent("friends", "friendlist");
				
				showUserDetail(spUser);
			}
		}
	}
	
	private void showInviteView() {
		tracker.trackingEvent("friends", "invite");
		
		SPInviteDialog dialog = new SPInviteDialog(mContext);
		dialog.show();
	}

	@SuppressWarnings("deprecation")
	private void showVideoDetail(SPVideoInfo video) {
		SPVideoDetailDialog dialog = new SPVideoDetailDialog(mContext, video.getId());
		String name = video.getName();
		int frequency = video.getFrequency();
		if (frequency > 0) {
			dialog.setTitle(String.format(
					mContext.getString(R.string.sp_common_watch_video_frequency),
					name, Util.numberFormat(frequency)));
		} else {
			dialog.setTitle(name);
		}
		
		dialog.show();
	}
	
	@SuppressWarnings("deprecation")
	private void showUserDetail(SPUser user) {
		SPUserDetailDialog dialog = new SPUserDetailDialog(mContext, user);
		dialog.show();
	}

	/**
	 * The position indexes mAdapter's rows directly; login, invite and loading rows carry a null
	 * item, so clicking them opens nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PinnedItem pitem = (PinnedItem) mAdapter.getItem(position);
		SPUser item = (SPUser) pitem.item;
		
		if (item != null) {
			SPUserDetailDialog dialog = new SPUserDetailDialog(mContext, item);
			dialog.show();
		}
	}

	/**
	 * Stored as the pinned header's tag so configurePinnedHeader looks up the title view only
	 * once.
	 */
	static final class PinnedHeaderCache {
	    public TextView titleView;
	    public ColorStateList textColor;
	}
	
	/**
	 * One list row. section 0 is friends and 1 is popular; type indexes the layouts array in
	 * getView, so the four constants must stay 0 to 3 in that order.
	 */
	static final class PinnedItem {
		public static final int TYPE_USER = 0;
		public static final int TYPE_LOGIN = 1;
		public static final int TYPE_INVITE = 2;
		public static final int TYPE_LOADING = 3;
		
		public int section;
		public int type;
		
		/**
		 * An SPUser for TYPE_USER rows, null for every other type.
		 */
		public Object item;
		
		public PinnedItem (int section, int type, Object item) {
			this.section = section;
			this.type = type;
			this.item = item;
		}
	}

	/**
	 * Flattens both sections into mItems; PinnedItem.section values 0 and 1 index the sections
	 * array below.
	 */
	private final class SPUserListAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter  {
		ArrayList<PinnedItem> mItems;
		
		/**
		 * Built during construction, so mContext must already be set.
		 */
		private String sections[] = {
				mContext.getString(R.string.sp_friends_friends), 
				mContext.getString(R.string.sp_friends_popular)
		};
		
		public SPUserListAdapter() {
			mItems = new ArrayList<PinnedItem>();
		}
		
		@Override
		public void notifyDataSetChanged() {
			mItems.clear();
			
			if (mLoginManager.getCurrentUser() == null) {
				mItems.add(new PinnedItem(0, PinnedItem.TYPE_LOGIN, null));
			} else if (!isFriendLoaded) {
				mItems.add(new PinnedItem(0, PinnedItem.TYPE_LOADING, null));
			} else {
				if (friends.size() == 0) {
					mItems.add(new PinnedItem(0, PinnedItem.TYPE_INVITE, null));
				} else {
					for (SPUser user : friends) {
						mItems.add(new PinnedItem(0, PinnedItem.TYPE_USER, user));
					}
				}
			}
			
			if (!isTopUserLoaded) {
				mItems.add(new PinnedItem(1, PinnedItem.TYPE_LOADING, null));
			} else {
				for (SPUser user : topUsers) {
					mItems.add(new PinnedItem(1, PinnedItem.TYPE_USER, user));
				}
			}
			
			// Notifies the list only after mItems is rebuilt, so it never reads a partial list.
			super.notifyDataSetChanged();
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		/**
		 * Ids are just positions and change whenever the rows are rebuilt.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row starts a section at position 0 or when the previous row's section differs; in the
		 * 23-row example, positions 0 and 3 do.
		 */
		private boolean isSectionStart(int position) {
			boolean b = true;
			
			if (position == 0) {
				b = true;
			} else {
				PinnedItem prev = (PinnedItem) getItem(position - 1);
				PinnedItem cur = (PinnedItem) getItem(position);
				
				if(prev.section == cur.section) {
					b = false;
				}
			}
			
			return b;
		}
		
		/**
		 * Each inflated row is tagged with its type, so a recycled view of another type is dropped
		 * and a matching layout is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			int[] layouts = {R.layout.sp_row_child_friend, R.layout.sp_row_login, R.layout.sp_row_invite_menu, R.layout.sp_row_loading};
			
			PinnedItem item = (PinnedItem) getItem(position);
			
			int type = item.type;
			
			if (convertView != null && (Integer) convertView.getTag() != type) {
				convertView = null;
			}
			
			if (convertView == null) {
				convertView = View.inflate(mContext, layouts[type], null);
				convertView.setTag(type);
			}
			
			if (type == PinnedItem.TYPE_USER) {
				getUserView(position, convertView, item);
			} else {
				getMenuView(position, convertView, type);
			}
			
			return convertView;
		}

		private void getMenuView(int position, View convertView, int type) {
			// Placeholder rows also draw the inline section header when they open a section, as
			// the single section 0 row always does.
			boolean sectionStart = isSectionStart(position);
			
			RelativeLayout header = (RelativeLayout) convertView.findViewById(R.id.vgRowHeader);
			
			if (sectionStart) {
				TextView headerView = (TextView) header.findViewById(R.id.tvTitle);
				String section = (String) sections[getSectionForPosition(position)];
				headerView.setText(section);
				header.setVisibility(View.VISIBLE);
			} else {
				header.setVisibility(View.GONE);
			}
			
			// Only providers the platform enables get a visible button and a click listener; the
			// others keep their layout visibility.
			if (type == PinnedItem.TYPE_LOGIN) {
				SmartPlatform tvingAir = SmartPlatform.get();
				
				if (tvingAir.hasFacebookLogin()) {
					Button btnLoginFB = (Button) convertView.findViewById(R.id.btnLoginFB);
					btnLoginFB.setOnClickListener(SPFriendsView.this);
					btnLoginFB.setVisibility(View.VISIBLE);
				}
				
				if (tvingAir.hasTwitterLogin()) {
					Button btnLoginTW = (Button) convertView.findViewById(R.id.btnLoginTW);
					btnLoginTW.setOnClickListener(SPFriendsView.this);
					btnLoginTW.setVisibility(View.VISIBLE);
				}
				
				if (tvingAir.hasNateLogin()) {
					Button btnLoginNT = (Button) convertView.findViewById(R.id.btnLoginNT);
					btnLoginNT.setOnClickListener(SPFriendsView.this);
					btnLoginNT.setVisibility(View.VISIBLE);
				}
				
				if (tvingAir.hasMe2dayLogin()) {
					Button btnLoginMD = (Button) convertView.findViewById(R.id.btnLoginMD);
					btnLoginMD.setOnClickListener(SPFriendsView.this);
					btnLoginMD.setVisibility(View.VISIBLE);
				}
				
				if (tvingAir.hasYozmLogin()) {
					Button btnLoginYZ = (Button) convertView.findViewById(R.id.btnLoginYZ);
					btnLoginYZ.setOnClickListener(SPFriendsView.this);
					btnLoginYZ.setVisibility(View.VISIBLE);
				}
			} else if (type == PinnedItem.TYPE_INVITE) {
				convertView.findViewById(R.id.btnInvite).setOnClickListener(SPFriendsView.this);
				
				// The same "MD" or "YZ" token rule as the friend button in onResume hides the
				// invite button here.
				AccessToken accessToken = SPLoginManager.get(mContext).getAccessToken();
				
				if (accessToken != null) {
					if ("MD".equals(accessToken.getType()) || "YZ".equals(accessToken.getType())) {
						convertView.findViewById(R.id.btnInvite).setVisibility(View.GONE);
					}
				}
			}
		}

		private void getUserView(int position, View convertView, PinnedItem item) {
			// Draws the inline header the same way as getMenuView, then fills the user's fields.
			boolean sectionStart = isSectionStart(position);
			
			RelativeLayout header = (RelativeLayout) convertView.findViewById(R.id.vgRowHeader);
			
			if (sectionStart) {
				TextView headerView = (TextView) header.findViewById(R.id.tvTitle);
				String section = (String) sections[getSectionForPosition(position)];
				headerView.setText(section);
				header.setVisibility(View.VISIBLE);
			} else {
				header.setVisibility(View.GONE);
			}
			
			ImageView ivThumbnail = (ImageView) convertView.findViewById(R.id.ivThumbnail);
			TextView tvNickname = (TextView) convertView.findViewById(R.id.tvNickname);
			TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
			TextView tvViewCount = (TextView) convertView.findViewById(R.id.tvViewCount);
			ImageView ivVideo = (ImageView) convertView.findViewById(R.id.ivVideo);
			TextView tvVideo = (TextView) convertView.findViewById(R.id.tvVideo);
			
			SPUser user = (SPUser) item.item;
			
			// Type 0 decodes the avatar cached for this user id, with a default image until it
			// loads.
			Bitmap bm = mImageChacher.decodeChacheFile(user.getId(), 0);
			
			if (bm != null) {
				ivThumbnail.setImageBitmap(bm);
			} else {
				ivThumbnail.setImageResource(R.drawable.ic_default_96_96);
			}
			
			tvNickname.setText(user.getNickname());
			tvName.setText(user.getName());
			tvViewCount.setText(R.string.sp_friends_view);
			// The video count is appended after the label with one space, formatted by
			// Util.numberFormat.
			tvViewCount.append(" " + Util.numberFormat(user.getVideoCount()));
			
			SPVideoInfo spVideoInfo;
			synchronized (videoMap) {
				// Null when the user has no last view or its info has not been loaded into the map
				// yet.
				spVideoInfo = (SPVideoInfo) videoMap.get(user.getLastView());
			}
			
			if (spVideoInfo != null) {
				String name = spVideoInfo.getName();
				int frequency = spVideoInfo.getFrequency();
				if (frequency > 0) {
					tvVideo.setText(String.format(
							mContext.getString(R.string.sp_common_watch_video_frequency),
							name, Util.numberFormat(frequency)));
				} else {
					tvVideo.setText(name);
				}
				
				Bitmap bmVideo = mImageChacher.decodeChacheFile(user.getLastView() , 1);
				
				if (bmVideo != null) {
					ivVideo.setImageBitmap(bmVideo);
				} else {
					ivVideo.setImageResource(R.drawable.ic_default_121_72);
				}
				
				// The tags and this view as listener let onClick open the video detail for this
				// row's video.
				ivVideo.setTag(spVideoInfo);
				tvVideo.setTag(spVideoInfo);
				ivVideo.setOnClickListener(SPFriendsView.this);
				tvVideo.setOnClickListener(SPFriendsView.this);
			} else {
				// Cleared so a recycled row does not keep the previous user's video text and
				// image.
				tvVideo.setText("");
				ivVideo.setImageBitmap(null);
			}
		}

		/**
		 * In the 23-row example, position 2 is the last friend row before section 1 starts at 3,
		 * so it returns 2; rows in the last section find no next section and return 1.
		 */
		public int getPinnedHeaderState(int position) {
			int realPosition = position;
			int section = getSectionForPosition(realPosition);
			int nextSectionPosition = getPositionForSection(section + 1);
			
			// 2: header pushed up by the next section, 1: header visible
			if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) {
				return 2;
			}
			
			return 1;
		}

		/**
		 * Sets the pinned header's title from the section of the given position; an out-of-range
		 * position gives -1 and leaves the title as it was.
		 */
		public void configurePinnedHeader(View header, int position, int alpha) {
	        PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
	        
	        if (cache == null) {
	            cache = new PinnedHeaderCache();
	            cache.titleView = (TextView) header.findViewById(R.id.tvTitle);
	            cache.textColor = cache.titleView.getTextColors();
	            header.setTag(cache);
	        }
	        
	        int section;
	        int realPosition = position;
	        section = getSectionForPosition(realPosition);
	        
	        if (section >= 0) {
	            String title = (String) getSections()[section];
	            cache.titleView.setText(title);
	        }
	    }

		/**
		 * Linear scan returning the first row of the section, or -1 when the section has no rows,
		 * such as section 2.
		 */
		public int getPositionForSection(int section) {
			int count = this.getCount();
			int position = 0;
			
			for (int i = 0; i < count; i++) {
				PinnedItem item = (PinnedItem) getItem(i);
				int s = item.section;
				
				if (s == section) {
					position = i;
					return position;
				}
			}
			
			position = -1;
			return position;
		}

		/**
		 * Returns -1 for positions outside the current rows instead of throwing.
		 */
		public int getSectionForPosition(int position) {
			int count = this.getCount();
			int section = -1;
			
			if (position >= 0 && position < count) {
				PinnedItem item = (PinnedItem) getItem(position);
				section = item.section;
			}
			
			return section;
		}

		public Object[] getSections() {
			return sections;
		}

		/**
		 * Passes the first visible row so the list can position and title its pinned header.
		 */
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (view instanceof PinnedHeaderListView) {
	            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
	        }
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) { }
	}
}
