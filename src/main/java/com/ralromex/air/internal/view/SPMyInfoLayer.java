/*
 * Shows a small panel with the logged-in user's thumbnail, nickname, name and watched-video count,
 * all read from the login manager's current user. init inflates the layout and wires the clicks.
 * Every redraw goes through a single Handler message, which is sent by show, by the image cacher's
 * update callback, and after 150 ms by onConfigurationChanged. When no cached thumbnail exists, a
 * placeholder is shown and the picture URI is handed to the cacher. The close button hides the
 * layer, while the thumbnail and the info button log an event and then call the platform's
 * startTvingAir with 64.
 */
package com.ralromex.air.internal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetro.util.sns.OAuthUtil;
import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;

/**
 * 내 정보 레이어... (작은 버전-_-)
 */
public class SPMyInfoLayer extends LinearLayout implements View.OnClickListener {

	private Context mContext;
	private SPGoogleAnalytics mTracker;
	private SPImageCacher mImageChacher;
	private SPImageCacher.OnUpdateListener mOnDownloadedListener;
	private SPLoginManager mLoginManager;

	private View contentView;
	private View ibClose;
	private ImageView ivThumb;
	private TextView tvNickname;
	private TextView tvName;
	private TextView tvInfo;

	private Handler mHandler;

	public SPMyInfoLayer(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	public SPMyInfoLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}

	public void init(Context context) {
		mTracker = SPGoogleAnalytics.get();
		mLoginManager = SPLoginManager.get(context);
		mImageChacher = SPImageCacher.get();

		contentView = View.inflate(context, R.layout.sp_view_layer_my, null);
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ibClose = contentView.findViewById(R.id.ibClose);
		ivThumb = (ImageView) contentView.findViewById(R.id.ivThumb);
		tvNickname = (TextView) contentView.findViewById(R.id.tvNickname);
		tvName = (TextView) contentView.findViewById(R.id.tvName);
		tvInfo = (TextView) contentView.findViewById(R.id.tvInfo);

		ibClose.setOnClickListener(this);
		ivThumb.setOnClickListener(this);
		contentView.findViewById(R.id.btnMyInfo).setOnClickListener(this);

		// The callback only posts a message, so the views are touched from the handler's thread
		// rather than the cacher's calling thread; mHandler is assigned just below, before show
		// can register this listener.
		mOnDownloadedListener = new SPImageCacher.OnUpdateListener() {
			@Override
			public void onUpdate(String id, int type, Bitmap bmp) {
				mHandler.sendEmptyMessage(0);
			}
		};

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// With no logged-in user nothing is redrawn, and the views keep whatever they
				// showed before.
				SPUser user = mLoginManager.getCurrentUser();

				if (user != null) {
					// 프로필
					Bitmap bm = mImageChacher.decodeChacheFile(user.getId(), 0);
					if (bm != null) {
						ivThumb.setImageBitmap(bm);
					} else {
						String imageSource = OAuthUtil.getUserPictureURI(user
								.getType(), user.getId());
						// The URI is stored under type 0, the same type decoded above, so a later
						// redraw triggered by the update callback can find the bitmap.
						mImageChacher.addFront(user.getId(), 0, imageSource);
						ivThumb.setImageResource(R.drawable.ic_default_96_96);
					}

					Resources res = mContext.getResources();
					// The trailing space separates the label from the count, so a count of 12
					// renders as the label, a space, then 12.
					String watchedView = String.format("%s ", res
							.getString(R.string.sp_myinfo_watched_video));
					// 닉네임
					tvNickname.setText(user.getNickname());
					// 이름
					tvName.setText(user.getName());
					// 정보
					tvInfo.setText(watchedView + user.getVideoCount());
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ibClose) {
			setVisibility(View.GONE);
		} else if (v.getId() == R.id.btnMyInfo || v.getId() == R.id.ivThumb) {
			mTracker.trackingEvent("player", "myinfodetail");
			SmartPlatform.get().startTvingAir(mContext, 64);
		}
	}

	public void show(String videoID) {
		// The listener is registered on every show, before the first redraw can ask the cacher for
		// a download.
		mImageChacher.setOnUpdateListener(mOnDownloadedListener);
		mHandler.sendEmptyMessage(0);

		getLayoutParams().width = Math.round(mContext.getResources().getDimension(R.dimen.spInfoLayerWidthSmall));
		setVisibility(View.VISIBLE);
	}

	public void dismiss() {
		setVisibility(View.GONE);
	}

	public void onConfigurationChanged(int orientation) {
		getLayoutParams().width = Math.round(mContext.getResources().getDimension(R.dimen.spInfoLayerWidthSmall));
		// The width is recomputed from the dimension resource, which may resolve differently after
		// the change, and the redraw runs 150 ms later.
		mHandler.sendEmptyMessageDelayed(0, 150);
	}
}
