/*
 * Lists the signed-in user's SNS friends who are not yet friends on the platform, each with a
 * thumbnail and an invite button. onCreate filters the friends, queues their pictures in
 * SPImageCacher and binds an adapter over the filtered list. A button press picks the channel by
 * the current user's type: 0 opens a Facebook send dialog, 2 sends a Nate message, anything else a
 * Twitter direct message, the last two on a background thread. mInvitedMap is shared by all three
 * paths and the adapter, hiding the button of anyone already invited. Between onStart and onStop a
 * cacher listener redraws rows as pictures arrive.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.sns.AccessToken;
import com.tortetro.util.sns.Friend;
import com.tortetro.util.sns.NateOAuth;
import com.tortetro.util.sns.OAuthUtil;
import com.tortetro.util.sns.TwitterOAuth;
import com.ralromex.air.R;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SPInviteDialog extends SPAbsDialog {

	public SPInviteDialog(Context context, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelListener);
	}

	public SPInviteDialog(Context context) {
		super(context);
	}

	private ListView lvList;

	private List<Friend> friends;
	private SPImageCacher mImageChacher;
	/**
	 * Twitter and Nate ids are added before their send starts and stay even if it fails; Facebook
	 * ids are added only after that dialog reports result 1. Nothing ever removes an id.
	 */
	private HashSet<String> mInvitedMap;
	private BaseAdapter adapter;
	private SPLoginManager mLoginManager;
	private SPUser mCurrentUser;
	private SPGoogleAnalytics tracker;

	@Override
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_list);
		super.initializeWindowFeature();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLoginManager = SPLoginManager.get(mContext);
		mImageChacher = SPImageCacher.get();
		mInvitedMap = new HashSet<String>();

		tracker = SPGoogleAnalytics.get();
		tracker.trackingView("friends", "invite");

		ArrayList<Friend> frs = mLoginManager.getSnsFriends();

		friends = new ArrayList<Friend>();

		// mCurrentUser is read again on each pass; with no current user no friend is added, and
		// with an empty friend list it stays null, which also disables every invite button.
		for (Friend fr : frs) {

			mCurrentUser = mLoginManager.getCurrentUser();

			if (mCurrentUser != null && !mLoginManager.isUserFriend(fr.getId())) {
				
				friends.add(fr);
				String uri = OAuthUtil.getUserPictureURI(mCurrentUser.getType(), fr.getId());

				// Type 0 here is the same type getView decodes and the onUpdate listener reacts
				// to.
				mImageChacher.addFront(fr.getId(), 0, uri);
			}
		}

		lvList = (ListView) findViewById(R.id.lvList);
		View emptyView = View.inflate(mContext, R.layout.sp_row_child_no_content, null);
		TextView tvMessage = (TextView) emptyView.findViewById(R.id.tvMessage);
		tvMessage.setText(R.string.sp_invite_dialog_not_friend);
		// Shown instead of rows whenever the filtered list is empty.
		lvList.setEmptyView(emptyView);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		tvTitle.setText(R.string.sp_invite_dialog_friend_invate);

		findViewById(R.id.vgLoading).setVisibility(View.GONE);
		findViewById(R.id.btnSetting).setVisibility(View.GONE);

		adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View v;

				// Rows are recycled, so each bind resets button visibility, listener and image
				// rather than trusting a freshly inflated layout.
				if (convertView == null) {
					v = View.inflate(mContext, R.layout.sp_row_invite, null);
				} else {
					v = convertView;
				}

				ImageView ivThumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
				TextView tvName = (TextView) v.findViewById(R.id.tvName);
				Button btnInvite = (Button) v.findViewById(R.id.btnInvite);
				final Friend spUser = friends.get(position);

				if (spUser != null) {

					if (mInvitedMap.contains(spUser.getId())) {
						btnInvite.setVisibility(View.GONE);
					} else {
						btnInvite.setVisibility(View.VISIBLE);
					}

					// The tag carries this row's friend, so the click handler acts on whichever
					// friend the recycled row shows at click time.
					btnInvite.setTag(spUser);
					btnInvite.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (mCurrentUser != null) {
								Friend user = (Friend) v.getTag();
								String id = user.getId();

								// user type 0: Facebook, 2: Nate, otherwise Twitter
								if (mCurrentUser.getType() == 0) {

									showFacebookSendDialog(id);

								} else if (mCurrentUser.getType() == 2) {

									sendNateMessage(id,user.getName());

								} else {

									sendTwiterMessage(id);
								}

							}
						}
					});

					// The picture may not be cached yet; the default image stays until onUpdate
					// triggers a redraw.
					Bitmap bm = mImageChacher.decodeChacheFile(spUser.getId(), 0);

					if (bm != null) {
						ivThumbnail.setImageBitmap(bm);
					} else {
						ivThumbnail.setImageResource(R.drawable.ic_default_96_96);
					}

					tvName.setText(spUser.getName());
				}

				return v;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return friends.get(position);
			}

			@Override
			public int getCount() {
				return friends.size();
			}
		};

		lvList.setAdapter(adapter);
	}

	private void showFacebookSendDialog(String id) {
		SPFacebookSendDialog diag = new SPFacebookSendDialog(mContext, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				SPFacebookSendDialog spDialog = (SPFacebookSendDialog) dialog;

				// Only result 1 counts as sent; the invited id is taken from the dialog's
				// getMessageTo, not from the id passed in.
				if (spDialog.getResult() == 1) {
					String id = spDialog.getMessageTo();
					mInvitedMap.add(id);
					adapter.notifyDataSetChanged();
				}
			}
		}, id);
		diag.setTitle(R.string.sp_invite_dialog_friend_invate);
		diag.show();
	}
	
	private void sendTwiterMessage(final String id) {
		// The button is hidden at once, before the network send begins.
		mInvitedMap.add(id);
		adapter.notifyDataSetChanged();

		new Thread(new ExtendedRunnable(id) {

			@Override
			public void run() {

				// The id comes back out of params as given to the runnable; the send runs on this
				// new thread, off the main thread.
				String id = (String) params[0];

				SmartPlatform sp = SmartPlatform.get();
				SPSettings settings = sp.getSettings();
				AccessToken accessToken = SPLoginManager.get(mContext).getAccessToken();

				try {
					TwitterOAuth oauth = new TwitterOAuth(settings.getTwitterAppId(), settings.getTwitterSecret(), accessToken);

					oauth.sendDirectMessage(id, mContext.getString(R.string.sp_invite) + " "
							+ mContext.getString(R.string.sp_invite_link));

				} catch (TwitterOAuth.OAuthException e) {
					// A Twitter failure is only printed; the friend stays marked invited.
					e.printStackTrace();
				}
			}

		}).start();
	}

	private void sendNateMessage(final String id, String name) {
		mInvitedMap.add(id);
		adapter.notifyDataSetChanged();

		// For name Ann and id x1 the recipient becomes "Ann"<x1>, while mInvitedMap keeps the bare
		// id x1 so it matches the row's getId.
		final String recipient = "\"" + name + "\"<" + id + ">";

		new Thread(new ExtendedRunnable(recipient) {

			@Override
			public void run() {

				String id = (String) params[0];

				SmartPlatform sp = SmartPlatform.get();
				SPSettings settings = sp.getSettings();
				AccessToken accessToken = SPLoginManager.get(mContext).getAccessToken();
				try {
					NateOAuth oauth = new NateOAuth(settings.getSNSAppId("NT"), settings.getSNSSecret("NT"),
							accessToken);

					oauth.sendDirectMessage(id, mContext.getString(R.string.sp_invite) + " "
							+ mContext.getString(R.string.sp_invite_link));

				} catch (NateOAuth.OAuthException e) {
					// Unlike the Twitter path, a Nate OAuth failure also logs the user out.
					SPLoginManager.get(mContext).onLogout();
					e.printStackTrace();
				}
			}

		}).start();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// A fresh listener is registered on each start and cleared in onStop, so cache updates
		// reach the adapter only while the dialog is started.
		mImageChacher.setOnUpdateListener(new SPImageCacher.OnUpdateListener() {

			@Override
			public void onUpdate(String id, int type, Bitmap bmp) {
				// Only type 0 updates matter here, the type used when the thumbnails were queued.
				if (type == 0) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();

		mImageChacher.removeOnDownloadedListener();

	}

}
