/*
 * Shows one user's profile as a dialog: a header with nickname, name and thumbnail above a
 * pinned-section list of that user's watched videos and apps. The user arrives either as an SPUser
 * or as a bare ID string. onStart resolves the ID and sets the buttons by the user's relation to
 * the logged-in user. It then starts a background thread that fetches the user if needed, then the
 * video and app lists, filling the list and status instances it shares with the adapter. The
 * thread posts messages to a Handler built in onCreate, which updates views on the UI thread, and
 * the image cacher's update listener refreshes the thumbnail and counts; onStop interrupts the
 * thread.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetro.util.sns.OAuthUtil;
import com.tortetro.view.PinnedHeaderListView;
import com.ralromex.air.R;
import com.ralromex.air.common.Util;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPAppInfo;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.data.SPVideo;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;
import com.ralromex.air.internal.SPUserDetailAdapter;

import java.util.ArrayList;

public class SPUserDetailDialog extends SPAbsDialog implements View.OnClickListener {
	/**
	 * Value 1 is what the handler's case 1 matches, so the loader sending this constant makes the
	 * list visible.
	 */
	protected static final int MSG_RESULT_EMAIL_CHANGE = 1;
	protected static final int MSG_RESULT_USER_DELETE = 3;

	/**
	 * Null when built from an ID only, until the loader thread assigns the fetched user.
	 */
	private SPUser user;
	private ArrayList<SPVideoInfo> videos;
	private ArrayList<SPAppInfo> apps;
	/**
	 * Handles what -1 (error dialog), 1 (show list) and 0 (fill header); created in onCreate, so
	 * it exists before onStart or the loader send to it.
	 */
	private Handler mHandler;
	private SPDataManager mDataManager;
	private SPImageCacher mImageChacher;
	private PinnedHeaderListView plvList;
	private SPUserDetailAdapter mAdapter;

	private ImageView ivThumbnail;
	private Button btnAddFriend;
	private TextView tvNickname;
	private TextView tvName;

	private TextView tvTitle;
	private View btnSetting;
	private View btnLogout;

	/**
	 * Three slots handed to the adapter: [0] video count, [1] app count, [2] 0 while loading and 1
	 * once the loader has filled both lists.
	 */
	private int[] mStatus;
	/**
	 * Set by the string constructor, or copied from user in onStart; also the key for the user's
	 * thumbnail in the image cacher.
	 */
	private String userID;
	private SPLoginManager mLoginManager;
	/**
	 * The current loader; replaced on each onStart and interrupted on stop.
	 */
	private Thread loadThread;
	private SPGoogleAnalytics tracker;

	public SPUserDetailDialog(Context context, OnCancelListener cancelListener, SPUser user) {
		super(context, cancelListener);
		this.user = user;
		mContext = context;
	}

	public SPUserDetailDialog(Context context, SPUser user) {
		super(context);
		this.user = user;
		mContext = context;
	}

	/**
	 * Only the ID is known here; the loader fetches the full user later.
	 */
	public SPUserDetailDialog(Context context, String user) {
		super(context);
		userID = user;
		mContext = context;
	}

	@Override
	protected void initializeWindowFeature() {
		// requestWindowFeature must come before setContentView, or Android throws once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_user_detail);
		super.initializeWindowFeature();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageChacher = SPImageCacher.get();
		mDataManager = SPDataManager.get();
		mLoginManager = SPLoginManager.get(mContext);
		mStatus = new int[3];
		mStatus[2] = 0;

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnSetting = findViewById(R.id.btnSetting);
		btnLogout = findViewById(R.id.btnLogout);
		tvTitle.getPaint().setFakeBoldText(true);
		tracker = SPGoogleAnalytics.get();

		View header = View.inflate(mContext, R.layout.sp_row_header_user_detail, null);
		tvNickname = (TextView) header.findViewById(R.id.tvNickname);
		tvName = (TextView) header.findViewById(R.id.tvName);
		Button btnProfile = (Button) header.findViewById(R.id.btnProfile);
		btnAddFriend = (Button) header.findViewById(R.id.btnAddFriend);
		ivThumbnail = (ImageView) header.findViewById(R.id.ivThumbnail);

		btnProfile.getPaint().setFakeBoldText(true);
		btnAddFriend.getPaint().setFakeBoldText(true);
		btnProfile.setOnClickListener(this);
		btnAddFriend.setOnClickListener(this);
		if (user != null && user.getType() > 1) {
			btnProfile.setVisibility(View.GONE);
		}

		videos = new ArrayList<SPVideoInfo>();
		apps = new ArrayList<SPAppInfo>();

		plvList = (PinnedHeaderListView) findViewById(R.id.plvUserDetail);
		// The header is added before setAdapter, which older ListView versions require; it also
		// shifts item positions by one.
		plvList.addHeaderView(header);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against the list for its layout params but not attached, since the list pins it
		// itself.
		View pinnedHeader = inflater.inflate(R.layout.sp_row_section, plvList, false);
		plvList.setDivider(null);

		// The adapter gets the same videos, apps and mStatus instances, so the loader's in-place
		// fills show after the next notifyDataSetChanged.
		mAdapter = new SPUserDetailAdapter(mContext, videos, apps, mStatus, this, 2);
		plvList.setAdapter(mAdapter);
		plvList.setPinnedHeaderView(pinnedHeader);
		plvList.setOnScrollListener(mAdapter);
		plvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is offset by the list header view
				if (position < 1) {
					return;
				}
				// Position 1 maps to adapter item 0, e.g. position 3 gives item 2. Type 2 rows
				// open the full list, section 0 for videos and any other section for apps.
				SPUserDetailAdapter.PinnedItem item = (SPUserDetailAdapter.PinnedItem) mAdapter.getItem(position - 1);
				if (item.type == 2) {
					if (item.section == 0) {
						showVideoMore();
					} else {
						showAppMore();
					}
				} else {
					if (item.type == 0) {
						tracker.trackingEvent("myinfo", "watched");
						SPVideoInfo video = (SPVideoInfo) item.item;
						Dialog dialog = new SPVideoDetailDialog(mContext, video.getId());
						String name = video.getName();
						int frequency = video.getFrequency();
						// With a frequency of 12 the title uses the frequency format string with
						// the name and the formatted 12; zero or less gives the bare name.
						if (frequency > 0) {
							dialog.setTitle(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), name, Util
									.numberFormat(frequency)));
						} else {
							dialog.setTitle(name);
						}
						dialog.show();
					} else if (item.type == 1) {
						tracker.trackingEvent("myinfo", "app");
						SPAppInfo app = (SPAppInfo) item.item;
						Dialog dialog = new SPAppDetailDialog(mContext, app);
						dialog.setTitle(app.getName());
						dialog.show();
					}
				}
			}
		});

		// A supplied SPUser fills the header at once; the ID-only case waits for handler message
		// 0.
		if (user != null) {
			plvList.setVisibility(View.VISIBLE);
			tvTitle.setText(user.getNickname());
			tvNickname.setText(user.getNickname());
			tvName.setText(user.getName());
		}
		mAdapter.notifyDataSetChanged();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case -1:
						SPErrorDialog errorDialog = new SPErrorDialog(mContext, mContext
								.getString(R.string.sp_user_detail_dialog_error));
						errorDialog.show();
						break;
					case 1:
						plvList.setVisibility(View.VISIBLE);
						break;
					case 0:
						if (user != null) {
							tvTitle.setText(user.getNickname());
							tvNickname.setText(user.getNickname());
							tvName.setText(user.getName());
							// Thumbnails are cached under userID with type 0; on a miss the
							// default image shows and addFront queues the download, whose bitmap
							// later arrives through the OnUpdateListener set in onStart.
							Bitmap bmp = mImageChacher.decodeChacheFile(userID, 0);
							if (bmp != null) {
								ivThumbnail.setImageBitmap(bmp);
							} else {
								ivThumbnail.setImageResource(R.drawable.ic_default_96_96);
								String imageSource = OAuthUtil.getUserPictureURI(user.getType(), user.getId());
								mImageChacher.addFront(userID, 0, imageSource);
							}
						}
						break;
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		// userID is always derived from user when one exists; with neither, the error shows and
		// the dialog cancels before any thread starts.
		if (user != null) {
			userID = user.getId();
		} else {
			if (userID == null) {
				mHandler.sendEmptyMessage(-1);
				cancel();
				return;
			}
		}

		layoutButtons();

		// The header is refreshed only for this user's type-0 image, but the counts in mStatus are
		// refreshed on any update, including video and app thumbnails.
		mImageChacher.setOnUpdateListener(new SPImageCacher.OnUpdateListener() {
			@Override
			public void onUpdate(String id, int type, Bitmap bmp) {
				if (user != null && id != null && id.equals(user.getId()) && type == 0) {
					if (bmp != null) {
						ivThumbnail.setImageBitmap(bmp);
					}
					tvTitle.setText(user.getNickname());
					tvNickname.setText(user.getNickname());
					tvName.setText(user.getName());
				}
				if (user != null) {
					mStatus[0] = user.getVideoCount();
					mStatus[1] = user.getAppCount();
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		// Interrupting the old loader keeps two threads from filling the same lists; interrupt
		// only sets a flag that the loader checks between steps.
		if (loadThread != null) {
			loadThread.interrupt();
		}

		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Single-user lookup for the ID-only case; an empty result leaves user null.
				if (user == null) {
					ArrayList<String> userIDs = new ArrayList<String>();
					userIDs.add(userID);
					ArrayList<SPUser> users = mDataManager.getUserInfo(userIDs, 1, 1, 0, 0);
					if (users.size() > 0) {
						user = users.get(0);
					}
				}

				// Thread.interrupted also clears the flag, so each check sees only interrupts
				// since the previous one.
				if (Thread.interrupted()) {
					return;
				}

				// cancel() is called here from the background thread, after queuing the error
				// message.
				if (user == null) {
					mHandler.sendEmptyMessage(-1);
					cancel();
				} else {
					// Messages are handled in order: first the list is shown, then the header is
					// filled.
					mHandler.sendEmptyMessage(MSG_RESULT_EMAIL_CHANGE);
					mHandler.sendEmptyMessage(0);

					// Each video log is resolved to its full info; entries whose info comes back
					// null are dropped.
					ArrayList<SPVideo> videoLogs = mDataManager.getVideoListForUser(user.getId(), 1, 5, -1);
					if (Thread.interrupted()) {
						return;
					}
					videos.clear();
					for (SPVideo videoLog : videoLogs) {
						SPVideoInfo videoInfo = mDataManager.getVideoInfo(videoLog.getId());
						if (videoInfo != null) {
							videos.add(videoInfo);
						}
					}

					// Same pattern for apps: IDs are resolved to SPAppInfo and nulls skipped.
					ArrayList<String> appLogs = mDataManager.getAppList(user.getId(), 1, 2, -1);
					if (Thread.interrupted()) {
						return;
					}
					apps.clear();
					for (String appLog : appLogs) {
						SPAppInfo appInfo = mDataManager.getAppInfo(appLog);
						if (appInfo != null) {
							apps.add(appInfo);
						}
					}

					// Thumbnails are queued by ID with type 1 for videos and type 2 for app icons,
					// the types the adapter's images are keyed by.
					for (SPVideoInfo video : videos) {
						mImageChacher.add(video.getId(), 1, video.getImgThumb());
					}
					for (SPAppInfo app : apps) {
						// rebuild the icon URL with an encoded path
						mImageChacher.add(app.getId(), 2, Util.encodeUrl(app.getIcon()));
					}
					// The done flag is set before the cacher is notified, so the resulting updates
					// see loading as finished.
					mStatus[2] = 1;
					mImageChacher.notiftDataSetChanged();
				}
			}
		});
		loadThread.start();
	}

	/**
	 * Three cases: own profile shows setting and logout, a friend hides all three, anyone else
	 * sees add friend. Runs again after settings close and after logout, so the buttons follow the
	 * login state; needs userID non-null, as onStart ensures.
	 */
	private void layoutButtons() {
		SPUser currentUser = mLoginManager.getCurrentUser();
		if (currentUser != null && userID.equals(currentUser.getId())) {
			btnAddFriend.setVisibility(View.GONE);
			btnSetting.setVisibility(View.VISIBLE);
			btnLogout.setVisibility(View.VISIBLE);
			btnSetting.setOnClickListener(this);
			btnLogout.setOnClickListener(this);
			tracker.trackingView("myinfo", null);
		} else {
			if (currentUser != null && mLoginManager.isUserFriend(userID)) {
				btnAddFriend.setVisibility(View.GONE);
				btnSetting.setVisibility(View.GONE);
				btnLogout.setVisibility(View.GONE);
				tracker.trackingView("userinfo", null);
			} else {
				btnAddFriend.setVisibility(View.VISIBLE);
				btnSetting.setVisibility(View.GONE);
				btnLogout.setVisibility(View.GONE);
				tracker.trackingView("userinfo", null);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Header buttons, the bullet (tag holds a video ID) and the more rows have fixed IDs; any
		// other view is expected to carry a PinnedItem tag and is handled like a list click,
		// tracked under "userinfo".
		int viewId = v.getId();
		if (viewId == R.id.btnProfile) {
			tracker.trackingEvent("userinfo", "profile");
			showWebProfile();
		} else if (viewId == R.id.btnAddFriend) {
			tracker.trackingEvent("userinfo", "addfriend");
			showAddFriend();
		} else if (viewId == R.id.btnLogout) {
			showLogout();
		} else if (viewId == R.id.btnSetting) {
			showSetting();
		} else if (viewId == R.id.btnBullet) {
			String videoId = (String) v.getTag();
			SmartPlatform.get().startPlayer(mContext, videoId);
		} else if (viewId == R.id.vgMore) {
			tracker.trackingEvent("userinfo", "watchedall");
			showVideoMore();
		} else if (viewId == R.id.vgAllMore) {
			tracker.trackingEvent("userinfo", "appall");
			showAppMore();
		} else {
			SPUserDetailAdapter.PinnedItem item = (SPUserDetailAdapter.PinnedItem) v.getTag();
			if (item.type == 2) {
				if (item.section == 0) {
					showVideoMore();
				} else {
					showAppMore();
				}
			} else {
				if (item.type == 0) {
					tracker.trackingEvent("userinfo", "watched");
					SPVideoInfo video = (SPVideoInfo) item.item;
					Dialog dialog = new SPVideoDetailDialog(mContext, video.getId());
					String name = video.getName();
					int frequency = video.getFrequency();
					if (frequency > 0) {
						dialog.setTitle(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), name, Util
								.numberFormat(frequency)));
					} else {
						dialog.setTitle(name);
					}
					dialog.show();
				} else if (item.type == 1) {
					tracker.trackingEvent("userinfo", "app");
					SPAppInfo app = (SPAppInfo) item.item;
					Dialog dialog = new SPAppDetailDialog(mContext, app);
					dialog.setTitle(app.getName());
					dialog.show();
				}
			}
		}
	}

	private void showSetting() {
		SPUser currentUser = mLoginManager.getCurrentUser();
		if (currentUser != null) {
			SPMySettingDialog dialog = new SPMySettingDialog(mContext, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					layoutButtons();
				}
			});
			dialog.show();
		}
	}

	private void showLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.sp_common_logout_question));
		builder.setPositiveButton(mContext.getString(R.string.sp_common_question_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After logout getCurrentUser is read again, so if it returns null the buttons
				// fall to the add-friend case.
				mLoginManager.onLogout();
				layoutButtons();
			}
		})
				.setNegativeButton(mContext.getString(R.string.sp_common_question_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	private void showVideoMore() {
		// Does nothing until the user is known, so a click before loading finishes is ignored.
		if (user != null) {
			SPUserVideoListDialog dialog = new SPUserVideoListDialog(mContext, user.getId());
			dialog.show();
		}
	}

	private void showAppMore() {
		if (user != null) {
			SPUserAppListDialog dialog = new SPUserAppListDialog(mContext, user.getId());
			dialog.show();
		}
	}

	private void showWebProfile() {
		// The profile and add-friend buttons both open this same SNS user dialog for user.
		SPSnsUserInfoDialog dialog = new SPSnsUserInfoDialog(mContext, user);
		dialog.setTitle(user.getNickname());
		dialog.show();
	}

	private void showAddFriend() {
		SPSnsUserInfoDialog dialog = new SPSnsUserInfoDialog(mContext, user);
		dialog.setTitle(user.getNickname());
		dialog.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The loader stops only at its next interrupted check; a fetch already running completes
		// first.
		if (loadThread != null) {
			loadThread.interrupt();
		}
	}
}
