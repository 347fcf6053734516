/*
 * Shows the signed-in user's profile screen, or other content when nobody is signed in. The
 * profile screen is a header with nickname, name, thumbnail and profile and voucher actions, above
 * a pinned-header list of the user's videos and apps. onCreate inflates the layout, wires the
 * login buttons the platform enables, and builds the list, adapter and shared lists. onResume
 * needs onCreate to have run: it re-reads the current user, picks the logged-in or logged-out
 * layout, registers an image-cache listener and starts loadData. loadData fetches videos and apps
 * on a worker thread and swaps them into the adapter's lists on the UI thread; onPause and
 * onDestroy interrupt that thread. Clicks on buttons and rows go to onClick and onItemClick, which
 * open dialogs.
 */
package com.ralromex.air.internal.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.tortetro.util.sns.AccessToken;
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
import com.ralromex.air.internal.dialog.SPAppDetailDialog;
import com.ralromex.air.internal.dialog.SPLoginFBDialog;
import com.ralromex.air.internal.dialog.SPLoginMDDialog;
import com.ralromex.air.internal.dialog.SPLoginNTDialog;
import com.ralromex.air.internal.dialog.SPLoginTWDialog;
import com.ralromex.air.internal.dialog.SPLoginYZDialog;
import com.ralromex.air.internal.dialog.SPLogintvingAirDialog;
import com.ralromex.air.internal.dialog.SPMySettingDialog;
import com.ralromex.air.internal.dialog.SPSnsUserInfoDialog;
import com.ralromex.air.internal.dialog.SPUserAppListDialog;
import com.ralromex.air.internal.dialog.SPUserVideoListDialog;
import com.ralromex.air.internal.dialog.SPVideoDetailDialog;
import com.ralromex.air.internal.dialog.SPVoucherDialog;

import java.util.ArrayList;

/**
 * Acts as the click listener for its own buttons and is also handed to SPUserDetailAdapter, so any
 * view that adapter wires to it arrives in onClick.
 */
public class SPMyDetailView extends SPAbsComponentView implements View.OnClickListener {

	private PinnedHeaderListView plvList;
	private SPUserDetailAdapter mAdapter;
	private View mHeader;
	private TextView tvNickname;
	private TextView tvName;
	private ImageView ivThumbnail;

	private Button btnLogout;
	private Button btnSetting;
	private Button btnLoginFB;
	private Button btnLoginTW;
	private Button btnLoginNT;
	private Button btnLoginMD;
	private Button btnLoginYZ;
	private Button btnProfile;
	private TextView tvLoginOtherly;
	private ViewAnimator vaContent;
	/**
	 * Shared with the adapter by reference. Slots 0 and 1 take the user's video and app counts on
	 * each image-cache update, and slot 2 goes from 0 to 1 once loadData has published its lists.
	 */
	private int[] mStatus;

	private TextView tvMyPass;

	// Utilities
	private SPGoogleAnalytics tracker;
	private SPLoginManager spLoginManager;
	private SPUser currentUser;
	private SPImageCacher mImageChacher;
	private SPDataManager dataManager;
	private Context mContext;
	/**
	 * The one worker started by loadData. A new load interrupts the previous one, and onPause and
	 * onDestroy interrupt it too.
	 */
	private Thread loadThread;

	/**
	 * These are the same list objects the adapter was built with. They are only cleared and
	 * refilled on the UI thread, never reassigned, so the adapter keeps seeing them.
	 */
	private ArrayList<SPVideoInfo> videos;
	private ArrayList<SPAppInfo> apps;

	@Override
	public void onCreate(Context context) {
		mContext = context;
		tracker = SPGoogleAnalytics.get();
		spLoginManager = SPLoginManager.get(mContext);
		mImageChacher = SPImageCacher.get();
		dataManager = SPDataManager.get();

		// Slot 2 starts at 0 until a load finishes; slots 0 and 1 keep Java's default 0 until the
		// first image-cache update.
		mStatus = new int[3];
		mStatus[2] = 0;
		currentUser = spLoginManager.getCurrentUser();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = (View) inflater.inflate(R.layout.sp_view_my_detail, null, false);
		vaContent = (ViewAnimator) contentView.findViewById(R.id.vaContent);

		btnLogout = (Button) contentView.findViewById(R.id.btnLogout);
		btnSetting = (Button) contentView.findViewById(R.id.btnSetting);

		TextView tvTitle = (TextView) contentView.findViewById(R.id.tvTitle);

		tvLoginOtherly = (TextView) contentView.findViewById(R.id.tvLogin);
		tvLoginOtherly.setText(Html.fromHtml(mContext.getString(R.string.sp_dialog_my_detail_login_otherly)));

		View rvTvingLogin = contentView.findViewById(R.id.rvTvingLogin);
		rvTvingLogin.setOnClickListener(this);

		tvTitle.getPaint().setFakeBoldText(true);
		btnLogout.getPaint().setFakeBoldText(true);
		btnSetting.getPaint().setFakeBoldText(true);

		btnLogout.setOnClickListener(this);
		btnSetting.setOnClickListener(this);

		// Each login button is looked up and wired only when the platform enables that login, so
		// the button fields stay null otherwise.
		SmartPlatform tvingAir = SmartPlatform.get();
		if (tvingAir.hasFacebookLogin()) {
			btnLoginFB = (Button) contentView.findViewById(R.id.btnLoginFB);
			btnLoginFB.setOnClickListener(this);
			btnLoginFB.setVisibility(View.VISIBLE);
		}
		if (tvingAir.hasTwitterLogin()) {
			btnLoginTW = (Button) contentView.findViewById(R.id.btnLoginTW);
			btnLoginTW.setOnClickListener(this);
			btnLoginTW.setVisibility(View.VISIBLE);

		}
		if (tvingAir.hasNateLogin()) {
			btnLoginNT = (Button) contentView.findViewById(R.id.btnLoginNT);
			btnLoginNT.setOnClickListener(this);
			btnLoginNT.setVisibility(View.VISIBLE);

		}
		if (tvingAir.hasMe2dayLogin()) {
			btnLoginMD = (Button) contentView.findViewById(R.id.btnLoginMD);
			btnLoginMD.setOnClickListener(this);
			btnLoginMD.setVisibility(View.VISIBLE);

		}
		if (tvingAir.hasYozmLogin()) {
			btnLoginYZ = (Button) contentView.findViewById(R.id.btnLoginYZ);
			btnLoginYZ.setOnClickListener(this);
			btnLoginYZ.setVisibility(View.VISIBLE);

		}

		videos = new ArrayList<SPVideoInfo>();
		apps = new ArrayList<SPAppInfo>();

		// 리스트뷰 초기화
		plvList = (PinnedHeaderListView) contentView.findViewById(R.id.plvMyDetail);
		mHeader = inflater.inflate(R.layout.sp_row_header_my_detail, plvList, false);
		tvNickname = (TextView) mHeader.findViewById(R.id.tvNickname);
		tvName = (TextView) mHeader.findViewById(R.id.tvName);
		ivThumbnail = (ImageView) mHeader.findViewById(R.id.ivThumbnail);
		tvMyPass = (TextView) mHeader.findViewById(R.id.tvFreepass);
		btnProfile = (Button) mHeader.findViewById(R.id.btnProfile);
		// The profile button is shown when any of the FB, TW, NT or MD logins is enabled (YZ alone
		// does not count), then hidden below for NT, MD and YZ tokens. The worker in loadData
		// later sets its visibility again from the user type.
		if (tvingAir.hasFacebookLogin() || tvingAir.hasTwitterLogin() || tvingAir.hasNateLogin()
				|| tvingAir.hasMe2dayLogin()) {
			btnProfile.getPaint().setFakeBoldText(true);
			btnProfile.setOnClickListener(this);
			btnProfile.setVisibility(View.VISIBLE);
		}

		AccessToken accessToken = SPLoginManager.get(mContext).getAccessToken();

		if (accessToken != null
				&& ("NT".equals(accessToken.getType()) || "MD".equals(accessToken.getType()) || "YZ".equals(accessToken.getType())))
			btnProfile.setVisibility(View.GONE);

		tvMyPass.setOnClickListener(this);

		plvList.addHeaderView(mHeader);
		View pinnedHeader = inflater.inflate(R.layout.sp_row_section, plvList, false);

		plvList.setDivider(null);
		mAdapter = new SPUserDetailAdapter(context, videos, apps, mStatus, this, 1);
		plvList.setAdapter(mAdapter);
		plvList.setPinnedHeaderView(pinnedHeader);
		plvList.setOnScrollListener(mAdapter);

		plvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// position - 1: the list header occupies the first row
				if (position < 1) {
					return;
				}
				SPUserDetailAdapter.PinnedItem pin = (SPUserDetailAdapter.PinnedItem) mAdapter.getItem(position - 1);
				// item types: 0 = video, 1 = app, 2 = "more" row
				if (pin.type == 2) {
					if (pin.section == 0) {
						showVideoMore();
					} else {
						showAppMore();
					}
				} else if (pin.type == 0) {
					tracker.trackingEvent("myinfo", "watched");
					SPVideoInfo videoInfo = (SPVideoInfo) pin.item;
					Dialog dialog = new SPVideoDetailDialog(mContext, videoInfo.getId());
					String title = videoInfo.getName();
					int freq = videoInfo.getFrequency();
					// A positive frequency fills the frequency format with the title and
					// Util.numberFormat(freq); 0 or less uses the bare title.
					if (freq > 0)
						dialog.setTitle(String.format(mContext.getString(R.string.sp_common_watch_video_frequency),
								title, Util.numberFormat(freq)));
					else
						dialog.setTitle(title);
					dialog.show();
				} else if (pin.type == 1) {
					tracker.trackingEvent("myinfo", "app");
					SPAppInfo appInfo = (SPAppInfo) pin.item;
					Dialog dialog = new SPAppDetailDialog(mContext, appInfo);
					dialog.setTitle(appInfo.getName());
					dialog.show();
				}
			}
		});

		addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

	}

	@Override
	public void onResume() {

		// Because the user is re-read here, calling onResume again after logout re-lays out the
		// view for the new state.
		currentUser = spLoginManager.getCurrentUser();
		mAdapter.notifyDataSetChanged();
		if (currentUser != null) {
			layoutOnLoggedin();
			tracker.trackingView("myinfo", null);
		} else {
			layoutOnLoggedOut();
			tracker.trackingView("myinfo", "signout");
		}

		// The cacher's listener is replaced on each resume. Any update, not only the user's own
		// image, copies the video and app counts into mStatus and refreshes the list; the header
		// image is swapped only when the id equals the user id.
		mImageChacher.setOnUpdateListener(new SPImageCacher.OnUpdateListener() {

			@Override
			public void onUpdate(String id, int type, Bitmap bmp) {
				if (currentUser != null) {
					String userId = currentUser.getId();
					if (userId != null && userId.equals(id)) {
						ImageView ivThumbnail = (ImageView) mHeader.findViewById(R.id.ivThumbnail);
						ivThumbnail.setImageBitmap(bmp);
					}
					mStatus[0] = currentUser.getVideoCount();
					mStatus[1] = currentUser.getAppCount();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		

		loadData();

	}

	private void loadData() {
		// Interrupting only sets a flag. The old thread stops at its next Thread.interrupted()
		// check, and that check clears the flag as it reads it.
		if (loadThread != null) {
			loadThread.interrupt();
		}
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// With no user the thread does nothing, so the lists and mStatus[2] keep whatever
				// they held.
				if (currentUser != null) {

					// Reads the user type on the worker thread and changes the button's visibility on
					// the UI thread.
					final int userType = currentUser.getType();
					btnProfile.post(new Runnable() {

						@Override
						public void run() {
							// Users of type 0 or 1 see the profile button; types 2 and up do not.
							// Because this post runs after layoutOnLoggedin, it overrides the NT
							// check made there and the choice made in onCreate.
							if (userType > 1) {
								btnProfile.setVisibility(View.GONE);
							} else {
								btnProfile.setVisibility(View.VISIBLE);
							}
						}
					});

					ArrayList<SPVideo> tmpVideo = dataManager.getVideoListForUser(currentUser.getId(), 1, 5, -1);
					if (Thread.interrupted()) {
						// downloading stopped
						return;
					}
					// The lists are replaced on the UI thread only after the whole load completes,
					// so an interrupted load leaves the earlier items in place.
					final ArrayList<SPVideoInfo> newVideos = new ArrayList<SPVideoInfo>();
					for (SPVideo temp : tmpVideo) {
						if (Thread.interrupted()) {
							// downloading stopped
							return;
						}
						SPVideoInfo videoInfo = dataManager.getVideoInfo(temp.getId());
						if (videoInfo != null) {
							newVideos.add(videoInfo);
						}
					}

					ArrayList<String> tmpApp = dataManager.getAppList(currentUser.getId(), 1, 2, -1);
					if (Thread.interrupted()) {
						// downloading stopped
						return;
					}
					final ArrayList<SPAppInfo> newApps = new ArrayList<SPAppInfo>();
					for (String temp : tmpApp) {
						SPAppInfo appInfo = dataManager.getAppInfo(temp);
						if (appInfo != null) {
							newApps.add(appInfo);
						}
					}

					// image cache targets: 1 = video thumbnail, 2 = app icon
					for (SPVideoInfo info : newVideos) {
						mImageChacher.add(info.getId(), 1, info.getImgThumb());
					}
					for (SPAppInfo info : newApps) {
						mImageChacher.add(info.getId(), 2, Util.encodeUrl(info.getIcon()));
					}
					// Publishes the lists and marks the load as finished for the adapter on the UI
					// thread; the cacher is told to refresh from here.
					plvList.post(new Runnable() {

						@Override
						public void run() {
							videos.clear();
							videos.addAll(newVideos);
							apps.clear();
							apps.addAll(newApps);
							mStatus[2] = 1;
							mAdapter.notifyDataSetChanged();
						}
					});
					// This runs on the worker right after the post, so it may fire before the UI
					// thread has copied the new lists.
					mImageChacher.notiftDataSetChanged();
				}
			}
		});
		loadThread.start();
	}

	@Override
	public void onPause() {
		// Stops the load when the view pauses; a post already queued still runs and fills the
		// lists.
		if (loadThread != null) {
			loadThread.interrupt();
		}
	}

	@Override
	public void onDestroy() {
		if (loadThread != null) {
			loadThread.interrupt();
		}
	}

	private void layoutOnLoggedOut() {
		btnLogout.setVisibility(View.INVISIBLE);
		btnSetting.setVisibility(View.INVISIBLE);
		// Child 1 is the logged-out content and child 0 the logged-in content; layoutOnLoggedin
		// switches back to 0.
		vaContent.setDisplayedChild(1);
	}

	private void layoutOnLoggedin() {
		btnLogout.setVisibility(View.VISIBLE);
		btnSetting.setVisibility(View.VISIBLE);
		tvNickname.setText(currentUser.getNickname());
		tvName.setText(currentUser.getName());
		// image cache target 0 = user thumbnail
		Bitmap bmp = mImageChacher.decodeChacheFile(currentUser.getId(), 0);
		if (bmp != null) {
			ivThumbnail.setImageBitmap(bmp);
		} else {
			ivThumbnail.setImageResource(R.drawable.ic_default_96_96);
			String imageSource = OAuthUtil.getUserPictureURI(currentUser.getType(), currentUser.getId());
			mImageChacher.addFront(currentUser.getId(), 0, imageSource);
		}
		vaContent.setDisplayedChild(0);
		AccessToken accessToken = SPLoginManager.get(mContext).getAccessToken();
		// Only NT is checked here, while onCreate also hides the button for MD and YZ.
		if (accessToken != null && "NT".equals(accessToken.getType()))
			btnProfile.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnLoginFB) {
			Dialog dlg = new SPLoginFBDialog(mContext, null);
			dlg.show();
		} else if (id == R.id.btnLoginTW) {
			Dialog dlg = new SPLoginTWDialog(mContext, null);
			dlg.show();
		} else if (id == R.id.btnLoginNT) {
			Dialog dlg = new SPLoginNTDialog(mContext, null);
			dlg.show();
		} else if (id == R.id.btnLoginMD) {
			Dialog dlg = new SPLoginMDDialog(mContext, null);
			dlg.show();
		} else if (id == R.id.btnLoginYZ) {
			Dialog dlg = new SPLoginYZDialog(mContext, null);
			dlg.show();
		} else if (id == R.id.rvTvingLogin) {
			Dialog dlg = new SPLogintvingAirDialog(mContext, null);
			dlg.show();
		} else if (id == R.id.btnLogout) {
			tracker.trackingEvent("myinfo", "signout");
			showLogout();
		} else if (id == R.id.btnProfile) {
			tracker.trackingEvent("myinfo", "profile");
			showWebProfile();
		} else if (id == R.id.btnSetting) {
			showSetting();
		} else if (id == R.id.btnBullet) {
			String videoID = (String) v.getTag();
			SmartPlatform.get().startPlayer(mContext, videoID);
		} else if (id == R.id.vgMore) {
			tracker.trackingEvent("myinfo", "watchedall");
			showVideoMore();
		} else if (id == R.id.vgAllMore) {
			tracker.trackingEvent("myinfo", "appall");
			showAppMore();
		} else if (id == R.id.tvFreepass) {
			showMyFreepass();
		} else {
			// Any other view must carry a PinnedItem tag. A null tag fails at the field read and a
			// tag of another type fails the cast; otherwise the handling matches onItemClick.
			SPUserDetailAdapter.PinnedItem pin = (SPUserDetailAdapter.PinnedItem) v.getTag();
			if (pin.type == 2) {
				if (pin.section == 0) {
					showVideoMore();
				} else {
					showAppMore();
				}
			} else if (pin.type == 0) {
				tracker.trackingEvent("myinfo", "watched");
				SPVideoInfo videoInfo = (SPVideoInfo) pin.item;
				Dialog dialog = new SPVideoDetailDialog(mContext, videoInfo.getId());
				String title = videoInfo.getName();
				int freq = videoInfo.getFrequency();
				if (freq > 0)
					dialog.setTitle(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), title,
							Util.numberFormat(freq)));
				else
					dialog.setTitle(title);
				dialog.show();
			} else if (pin.type == 1) {
				tracker.trackingEvent("myinfo", "app");
				SPAppInfo appInfo = (SPAppInfo) pin.item;
				Dialog dialog = new SPAppDetailDialog(mContext, appInfo);
				dialog.setTitle(appInfo.getName());
				dialog.show();
			}
		}
	}

	private void showWebProfile() {
		// This and the show helpers below do nothing when no user is signed in.
		if (currentUser != null) {
			SPSnsUserInfoDialog dialog = new SPSnsUserInfoDialog(mContext, currentUser);
			dialog.setTitle(currentUser.getNickname());
			dialog.show();
		}
	}

	private void showVideoMore() {
		if (currentUser != null) {
			SPUserVideoListDialog dialog = new SPUserVideoListDialog(mContext, currentUser.getId());
			dialog.show();
		}
	}

	private void showAppMore() {
		if (currentUser != null) {
			SPUserAppListDialog dialog = new SPUserAppListDialog(mContext, currentUser.getId());
			dialog.show();
		}
	}

	private void showSetting() {
		if (currentUser != null) {
			SPMySettingDialog dialog = new SPMySettingDialog(mContext);
			dialog.show();
		}
	}

	private void showMyFreepass() {
		if (currentUser != null) {
			SPVoucherDialog dialog = new SPVoucherDialog(mContext);
			dialog.show();
		}
	}

	private void showLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.sp_common_logout_question))
				.setPositiveButton(mContext.getString(R.string.sp_common_question_yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Calling onResume after onLogout re-reads the current user and
								// re-lays out the view for whatever state onLogout left; the no
								// button only closes the dialog.
								spLoginManager.onLogout();
								onResume();
							}
						})
				.setNegativeButton(mContext.getString(R.string.sp_common_question_no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
	}

	/**
	 * The constructors only call the superclass. Fields are filled in onCreate, which must run
	 * before onResume or any click.
	 */
	public SPMyDetailView(Context context) {
		super(context);
	}

	public SPMyDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

}
