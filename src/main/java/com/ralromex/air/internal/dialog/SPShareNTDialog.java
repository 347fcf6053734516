/*
 * Shows a compose dialog that shares one video through the NateOAuth client, using the same
 * load-then-initialize flow as the other share dialogs. A thread fetches the video info by ID and
 * posts MSG_INITIALIZE to a Handler that pre-fills the message. Pressing share builds a link from
 * the ID on a worker thread and passes the trimmed text and the link to publishFeed. That thread
 * maps the returned result code to one message constant. The handler then either closes the dialog
 * or shows an alert for the code and then closes it.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.tortetro.util.sns.AccessToken;
import com.tortetro.util.sns.NateOAuth;
import com.ralromex.air.R;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPLoginManager;

public class SPShareNTDialog extends SPAbsDialog implements View.OnClickListener {
	public static final int MSG_INITIALIZE = 0;
	/**
	 * Each error constant's value matches the digits of the result code it stands for, so E01 maps
	 * to 1, E90 to 90, E91 to 91 and E96 to 96; the handler switches on these values.
	 */
	public static final int MSG_ERROR_01 = 1;
	/**
	 * Sent when publishFeed returns S; it closes the dialog exactly as MSG_COMPLETE does.
	 */
	public static final int MSG_FEED_COMPLETE = -1;
	public static final int MSG_ERROR_90 = 90;
	public static final int MSG_ERROR_91 = 91;
	public static final int MSG_ERROR_96 = 96;
	public static final int MSG_COMPLETE = 20;
	
	/**
	 * Start of the character counter; after 9 typed characters it shows 100, and it can go below
	 * zero because nothing here limits input length.
	 */
	private static final int MAX_LENGTH = 109;

	private Thread mLoadThread;
	private Handler mHandler;
	private SPVideoInfo mVideo;
	private EditText etMessage;
	private TextView tvCount;
	private View vgProgress;
	@SuppressWarnings("unused")
	private boolean isSuccess;
	private String videoID;

	public SPShareNTDialog(Context context, String videoID) {
		super(context, false);
		this.videoID = videoID;
	}

	@Override
	protected void initializeWindowFeature() {
		// 타이틀 바 없애기
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.initializeWindowFeature();

		Window window = getWindow();
		LayoutParams lp = window.getAttributes();
		lp.softInputMode &= ~LayoutParams.SOFT_INPUT_MASK_ADJUST;
		lp.softInputMode |= LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.flags |= LayoutParams.FLAG_FULLSCREEN;
		lp.windowAnimations = R.style.sp_window_open;
		lp.dimAmount = 0.0f;
		window.setAttributes(lp);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_dialog_share_nate);

		Window window = getWindow();
		LayoutParams lp = window.getAttributes();
		lp.softInputMode &= ~LayoutParams.SOFT_INPUT_MASK_ADJUST;
		lp.softInputMode |= LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

		etMessage = (EditText) findViewById(R.id.etMessage);
		tvCount = (TextView) findViewById(R.id.tvCount);
		vgProgress = findViewById(R.id.vgProgress);

		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnShare).setOnClickListener(this);

		vgProgress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 이벤트를 소비합니다.
				return true;
			}
		});

		etMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				tvCount.setText(String.valueOf(MAX_LENGTH - s.length()));
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		tvCount.setText(String.valueOf(MAX_LENGTH));

		// Created on the thread running onCreate, so error alerts and view changes run there; it
		// must exist before the load thread starts.
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				
				// A builder is made for every message but shown only in the error cases.
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_INITIALIZE:
					// Safe to read here because MSG_INITIALIZE is sent only after mVideo was found
					// non-null.
					int freq = mVideo.getFrequency();
					String desc;

					if (freq > 0) {
						desc = mContext.getString(
								R.string.sp_common_watch_video_frequency,
								mVideo.getName(), freq);
					}
					else desc = mVideo.getName();

					etMessage.setText(desc);
					etMessage.setSelection(0);

					vgProgress.setVisibility(View.GONE);
					break;

				case MSG_FEED_COMPLETE:
					cancel();
					break;

				case MSG_COMPLETE:
					cancel();
					break;
					
				// Each error case shows its own alert, then cancels this dialog; the alert is a
				// separate dialog, so it stays on screen after this one closes.
				case MSG_ERROR_01:
					alert.setMessage(R.string.sp_nate_share_code_error_01);
					alert.setPositiveButton(R.string.sp_common_complet, null);
					alert.show();
					cancel();
					break;

				case MSG_ERROR_90:
					alert.setMessage(R.string.sp_nate_share_code_error_90);
					alert.setPositiveButton(R.string.sp_common_complet, null);
					alert.show();
					cancel();
					break;

				case MSG_ERROR_91:

					alert.setMessage(R.string.sp_nate_share_code_error_91);
					alert.setPositiveButton(R.string.sp_common_complet, null);
					alert.show();
					cancel();
					break;

				case MSG_ERROR_96:
					alert.setMessage(R.string.sp_nate_share_code_error_96);
					alert.setPositiveButton(R.string.sp_common_complet, null);
					alert.show();
					cancel();
					break;
				}
			}
		};

		// Fetches the video info off the thread running onCreate; on success the UI update is
		// passed to the handler instead of touching views from this thread.
		mLoadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 동영상 정보를 가져옵니다.
				mVideo = SPDataManager.get().getVideoInfo(videoID);

				// 동영상 정보를 가져오는데 실패한다면, 다이얼로그를 닫습니다.
				if (mVideo == null) cancel();
				else {
					// 초기화 상태 전환 메시지를 전송합니다.
					mHandler.sendEmptyMessage(MSG_INITIALIZE);
				}
			}
		});

		mLoadThread.start();
	}

	@Override
	public void onWindowAttributesChanged(LayoutParams params) {
		super.onWindowAttributesChanged(params);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Requests interruption of the load thread when the dialog stops.
		if (mLoadThread != null) mLoadThread.interrupt();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.btnCancel) {
			cancel();
		} else if (id == R.id.btnShare) {
			vgProgress.setVisibility(View.VISIBLE);
			// 공유하기 요청을 발생 시킵니다.
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					SmartPlatform sp = SmartPlatform.get();
					SPSettings settings = sp.getSettings();

					StringBuilder sbMessage = new StringBuilder();
					String message = etMessage.getText().toString().trim();
					String hashTag = mContext.getString(R.string.sp_dialog_share_hash_tag);
					String videoUrl = null;

					// 앱 키를 가져옵니다.
					String appKey = settings.getAppID();

					// An ID starting with C must split into exactly three slash-separated parts,
					// placed first, third, second; Cx/y/z gives the path Cx/z/y with an .rt
					// suffix.
					if (videoID.startsWith("C")) {
						String[] temp = videoID.split("/");

						if (temp.length == 3) {
							videoUrl = String.format("http://share-link.example/%s/%s/%s.rt?appkey=%s",
									temp[0], temp[2], temp[1], appKey);
						}
					}
					else {
						// A video with no code gets the .vod suffix, and one with a code gets .tv;
						// both carry the app key as a query parameter.
						if (mVideo.getCode() == null) {
							videoUrl = String.format("http://share-link.example/%s.vod?appkey=%s", videoID, appKey);
						}
						else {
							videoUrl = String.format("http://share-link.example/%s.tv?appkey=%s", videoID, appKey);
						}
					}

					// Joins the message and link with nothing between them; publishFeed below is
					// given the message and link as separate arguments.
					sbMessage.append(message);
					sbMessage.append("");
					sbMessage.append(videoUrl);

					SPLoginManager lm = SPLoginManager.get(mContext);
					AccessToken accessToken = lm.getAccessToken();

					String feed_result = "";
					// Default for any result not matched below, so an unknown result still closes
					// the dialog; a publishFeed that throws reports that the message was not sent.
					int msg_code = MSG_COMPLETE;


					try {
						// This client needs both the SNS app ID and the secret stored under NT,
						// plus the login manager's access token.
						NateOAuth oauth = new NateOAuth(settings.getSNSAppId("NT"), settings.getSNSSecret("NT"), accessToken);
						feed_result = oauth.publishFeed(message, videoUrl);
					} catch (NateOAuth.OAuthException e) {

						// A failed publish logs the user out and reports error 01; feed_result
						// stays empty, so none of the checks below replace that code.
						lm.onLogout();
						msg_code = MSG_ERROR_01;

						e.printStackTrace();
					}

					// Only exact matches count: E01, E90, E91 and E96 pick their alerts and S
					// picks MSG_FEED_COMPLETE, while any other text leaves msg_code as it was.
					if("E01".equals(feed_result)) {
						msg_code = MSG_ERROR_01;
					}
					else if ("E90".equals(feed_result)) {
						msg_code = MSG_ERROR_90;
					}
					else if ("E91".equals(feed_result)) {
						msg_code = MSG_ERROR_91;
					}
					else if ("E96".equals(feed_result)) {
						msg_code = MSG_ERROR_96;
					}
					else if ("S".equals(feed_result)) {
						msg_code = MSG_FEED_COMPLETE;
					}

					// 요청 결과를 리포트 합니다.
					mHandler.sendEmptyMessage(msg_code);
				}
			}).start();
		}
	}
}
