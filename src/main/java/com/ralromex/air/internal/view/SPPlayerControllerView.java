/*
 * Bottom control bar for a video player: it inflates its layout, wires the timeline seek bar, play
 * button, volume bar and menu groups, and drives the player only through the MediaControl set by
 * setMediaPlayerControl. The hosting player reports its lifecycle through onPrepared, onPlay,
 * onPause, onStop, onCompletion and onReset, which set the isPrepared, isPlaying and isLive flags
 * that the click, seek and tick logic branch on. One ControllerHandler runs a tick about once a
 * second. The tick converts player time into an offset from the allow mode's preview start and
 * blocks playback past the preview limit. The same handler runs the auto-hide timer, delayed
 * login-data sends and the live force-block flag, and sendLoginData hands its background results
 * back through it.
 */
package com.ralromex.air.internal.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortetro.util.sns.AccessToken;
import com.tortetro.util.sns.OAuthUtil;
import com.tortetro.view.CustomSeekBar;
import com.ralromex.air.R;
import com.ralromex.air.activity.SPPlayerActivity;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.dialog.SPLoginDialog;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;
import com.ralromex.air.internal.dialog.SPShareDialog;

import java.util.ArrayList;

/**
 * 하단 컨트롤러 메뉴.
 * 
 * 타임라인,재생버튼,볼륨조절바,시청자,정보,공유,로그인 및 마이정보로 이루어져 있다.
 */
public class SPPlayerControllerView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	/**
	 * Holds the inflated layout; every child view and menu group is looked up inside it.
	 */
	private View contentView;
	private SeekBar sbTimeLine;
	private TextView tvTimeElapsed, tvTimeRemained;
	private TextView tvMyInfo;
	private ImageView ivViewer;
	private CustomSeekBar cvVolume;
	private ImageButton ibPlayPause;
	private View vgVolumeBar, vMockTimeLine;

	private Context mContext;
	private SPDataManager mDataManager;
	/**
	 * Dereferenced without null checks in the tick, click, prepare and focus paths, so it must be
	 * set before the view is prepared, shown or focused.
	 */
	private MediaControl mMediaPlayerControl;
	private SPGoogleAnalytics mTracker;
	private SPLoginManager mLoginManager;
	/**
	 * Set in onPrepared; getPreviewMode and convertToLogicalTime read it without a null check, so
	 * ticks and seeks rely on onPrepared having run.
	 */
	private SPPlayerActivity.AllowMode mAllowMode;

	private AudioManager mAudioManager;

	private ControllerHandler mHandler;

	private static final int CONTROLLER_DISMISS_DURATION = 5000; // 컨트롤바 지속시간
	/**
	 * Free preview length in ms; for VOD, reaching this logical position blocks playback when a
	 * preview mode applies, and a non-zero preview mode also caps the timeline at this length.
	 */
	private static final int PREVIEW_DURATION = 90000;

	/**
	 * Handler message codes; each value differs, so hasMessages and removeMessages act on one kind
	 * only.
	 */
	private static final int MSG_SEND_LOGIN_DATA = 0x010000;
	private static final int MSG_DISMISS_CONTROLLER = 0x0100;
	private static final int MSG_TICK_MEDIA = 0x01;

	private static final int MSG_SHOW_FRIEND_PICTURE = 0x01000;

	private static final int MSG_UPDATE_VIEWERS = 0x01000000;

	/**
	 * 메시지큐를 이용해 TICK_MEDIA 일경우 미디어플레이어 데이터를 컨트롤 한다.
	 */
	private class ControllerHandler extends Handler {

		/**
		 * Runs on the thread whose looper the handler was created on, so results of the background
		 * friend lookup reach the views here.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_TICK_MEDIA:
				int position = mMediaPlayerControl.getCurrentPosition();
				int buffer = mMediaPlayerControl.getBufferSize();

				if (isPlaying) {
					// Aligns the next tick to the next whole second of playback: at 12,345 ms the
					// delay is 1000 - 345 = 655 ms. The chain stops itself once isPlaying is
					// false.
					sendEmptyMessageDelayed(MSG_TICK_MEDIA, 1000 - position % 1000);
				}

				// From here both values are on the same scale as mDuration and the seek bar,
				// relative to the preview start.
				position = convertToLogicalTime(position);
				buffer = convertToLogicalTime(buffer);

				// Past the end of the timeline, live streams pause only when a preview mode
				// applies, while VOD always pauses and opens info layer mode 8.
				if (position > mDuration) {
					if (isLive) {
						if (isLive) {
							int previewMode = getPreviewMode();
							if (previewMode != 0) {
								mMediaPlayerControl.pause(true);
								mMediaPlayerControl.getAlertLayer().showAlertLayer(previewMode);
							}
						}
					} else {
						mMediaPlayerControl.pause(true);
						mMediaPlayerControl.getInfoLayer().showInfoLayer(mVideoId, 8);
					}
				} else {
					// A negative logical position, as when the player is still before the preview
					// start, leaves the seek bar untouched.
					if (position > -1) {
						updateSeekbar(position, buffer);
					}

					// Parsed as (position >= PREVIEW_DURATION && !isLive) || forceBlock, so for
					// live streams only the force-block flag triggers this, and the block still
					// needs a non-zero preview mode.
					if (position >= PREVIEW_DURATION && !isLive || forceBlock) {

						int previewMode = getPreviewMode();
						if (previewMode != 0) {
							mMediaPlayerControl.pause(true);
							mMediaPlayerControl.getAlertLayer().showAlertLayer(previewMode);
						}
					}
				}
				break;
			case MSG_DISMISS_CONTROLLER:
				// Auto-hide is skipped while a bar is being dragged or when paused, so a paused
				// controller stays on screen.
				if (!isControlling && isPlaying) {
					dismissController();
				}
				break;
			case MSG_SHOW_FRIEND_PICTURE:
				Resources resources = mContext.getResources();
				int size = Math.round(resources.getDimension(R.dimen.spPlayerFriendPic));

				Bitmap bm = (Bitmap) msg.obj;
				// Scales the bitmap to a square of the rounded dimension size without filtering;
				// CENTER_CROP then fills the view.
				ivViewer.setImageBitmap(Bitmap.createScaledBitmap(bm, size, size, false));
				ivViewer.setScaleType(ImageView.ScaleType.CENTER_CROP);
				break;
			case MSG_SEND_LOGIN_DATA:
				sendLoginData();
				break;
			case MSG_UPDATE_VIEWERS:
				mMediaPlayerControl.getInfoLayer().refreshData();
				break;
			case MSG_FORCE_BLOCK:
				// Only sets the flag; the block itself happens on the next tick or the next play
				// press.
				forceBlock = true;
				break;
			}
		}
	}

	/**
	 * 라이브 재생 후 일정 시간이 지나면 재생을 차단하기 위한 신호
	 */
	private static final int MSG_FORCE_BLOCK = 0x0100000;

	/**
	 * isControlling marks a touch in progress on a bar; isPrepared is set by onPrepared and
	 * cleared by onReset, onStop and live completion; isLive becomes true only when onPrepared
	 * also gets wasPlayVideo.
	 */
	private boolean isControlling, isPrepared, isPlaying, isLive, wasPlayVideo, forceBlock;
	
	private String mVideoId;
	/**
	 * Logical timeline length in ms, set by setProgressMax and used as the seek bar maximum and
	 * the end-of-play limit.
	 */
	private int mDuration;

	/**
	 * Both constructors run init, so the layout exists whether the view comes from XML or from
	 * code.
	 */
	public SPPlayerControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SPPlayerControllerView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * 컨트롤러 초기화
	 */
	public void init(Context context) {
		mContext = context;

		isControlling = false;
		isPrepared = false;
		forceBlock = false;

		mTracker = SPGoogleAnalytics.get();
		mDataManager = SPDataManager.get();
		mLoginManager = SPLoginManager.get(mContext);

		// Created here, so the handler binds to the looper of the thread that builds the view, and
		// every timer and message later runs on that thread.
		mHandler = new ControllerHandler();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		// controller layout inflate
		contentView = View.inflate(context, R.layout.sp_view_controller, null);
		addView(contentView);

		// find view by ids
		sbTimeLine = (SeekBar) contentView.findViewById(R.id.sbTimeLine);
		ibPlayPause = (ImageButton) contentView.findViewById(R.id.ibPlayPause);
		tvTimeElapsed = (TextView) contentView.findViewById(R.id.tvTimeElapsed);
		tvTimeRemained = (TextView) contentView.findViewById(R.id.tvTimeRemained);
		tvMyInfo = (TextView) contentView.findViewById(R.id.tvMyInfo);
		ivViewer = (ImageView) contentView.findViewById(R.id.ivViewer);
		cvVolume = (CustomSeekBar) contentView.findViewById(R.id.cvVolume);

		vgVolumeBar = contentView.findViewById(R.id.vgVolumeBar);
		vMockTimeLine = contentView.findViewById(R.id.vMockTimeLine);
		// setOnClickLisnener
		ibPlayPause.setOnClickListener(this);
		contentView.findViewById(R.id.ibVolume).setOnClickListener(this);
		contentView.findViewById(R.id.vgViewer).setOnClickListener(this);
		contentView.findViewById(R.id.vgInfo).setOnClickListener(this);
		contentView.findViewById(R.id.vgShare).setOnClickListener(this);
		contentView.findViewById(R.id.vgMyInfo).setOnClickListener(this);

		sbTimeLine.setOnSeekBarChangeListener(this);

		// The volume bar uses the music stream's own scale, so each progress step is one stream
		// volume step.
		cvVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		cvVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		cvVolume.setOnSeekBarChangeListener(new CustomSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CustomSeekBar seekBar) {
				// Ending a volume drag rearms the hide timer that was held off while isControlling
				// was true.
				isControlling = false;
				resetDismissHandler();
			}

			@Override
			public void onStartTrackingTouch(CustomSeekBar seekBar) {
				isControlling = true;
			}

			@Override
			public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
				// Applied on every change, and FLAG_REMOVE_SOUND_AND_VIBRATE drops any queued
				// sound or vibration so dragging stays silent.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		});

		// The label depends on login state; onWindowFocusChanged and the login listener keep it
		// current afterwards.
		if (mLoginManager.getCurrentUser() == null) {
			tvMyInfo.setText(getResources().getString(R.string.sp_player_login));
		} else {
			tvMyInfo.setText(getResources().getString(R.string.sp_player_my_info));
		}

		// Starts hidden with the volume bar collapsed until showController runs.
		setVisibility(View.GONE);
		vgVolumeBar.setVisibility(View.GONE);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Only user drags update the labels live; the value is passed as buffer too, so the
			// secondary progress follows the thumb.
			updateSeekbar(progress, progress);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the tick during a drag so it does not move the thumb under the finger.
		stopTick();
		isControlling = true;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// 준비된 경우에만 Progress 설정
		if (isPrepared) {

			int progress = seekBar.getProgress();
			// Seek bar values are logical offsets, and the limit is one second before the end.
			// With a 190,000 ms timeline and a preview start of 60,000, a drop at 189,500 becomes
			// 249,500, which is over the max of 249,000, so the player seeks to 249,000.
			int max = seekBar.getMax() - 1000;
			
			// 프리뷰모드 일때는 시작시간을 더해준다.
			
			int previewStartTime = mAllowMode.getPreviewStartTime();
			if (previewStartTime > 0) {
				progress += previewStartTime;
				max += previewStartTime;
			}
			
			if (progress > max) {
				// 끝에서 1초 전까지만 seek
				mMediaPlayerControl.seekTo(max);
			} else {
				mMediaPlayerControl.seekTo(progress);
			}

			// Restarts the tick, then releases the controlling flag and rearms the hide timer.
			startTick();
			isControlling = false;
			resetDismissHandler();
		} else {
			//onPrepared 전에 seekbar터치할경우
			seekBar.setProgress(0);
		}
	}

	/**
	 * 각 모드별 클릭처리
	 */
	public void onClick(View v) {
		// Clicks are ignored until onPrepared has supplied a video id and allow mode.
		if (mVideoId != null && mAllowMode != null) {
			// Without allowNoAdult, a missing user or one whose status is not 4 gets alert layer
			// 256, and the click stops here without rearming the hide timer.
			if (!mAllowMode.allowNoAdult()) {
				SPUser user = mLoginManager.getCurrentUser();
				if (user == null || user.getStatus() != 4) {
					mMediaPlayerControl.getAlertLayer().showAlertLayer(256);
					return;
				}
			}
			
			// Any accepted click keeps the controller visible for another five seconds.
			resetDismissHandler();
			int id = v.getId();
	
			if (id == R.id.ibPlayPause) { // 재생 or 일시정지
				int previewMode = getPreviewMode();
	
				if (isPrepared) {
					if (isPlaying) { // 재생중일때
						mMediaPlayerControl.pause(true);
						// Pausing a live stream also opens info layer mode 8.
						if (isLive) {
							mMediaPlayerControl.getInfoLayer().showInfoLayer(mVideoId, 8);
						}
					} else {
						int position = mMediaPlayerControl.getCurrentPosition();
						position = convertToLogicalTime(position);
						if (position <= mDuration) {
							// Resuming inside the timeline is allowed before the preview limit or
							// when no preview mode applies; otherwise the alert is shown. For
							// example, logical 95,000 ms with preview mode 1 shows alert 1.
							if (position < PREVIEW_DURATION || previewMode == 0) {
								mMediaPlayerControl.start();
							} else {
								mMediaPlayerControl.getAlertLayer().showAlertLayer(previewMode);
							}
						} else { //재생이 끝까지 갔을 경우에 다시 재생하면 처음(시작시간)부터 시작.
							mMediaPlayerControl.seekTo(mAllowMode.getPreviewStartTime());
							mMediaPlayerControl.start();
						}
					}
				} else {
					// 사용자 클릭시만 block 확인
					if (isLive) {
						// Only live streams can start from the unprepared state, which
						// onCompletion sets for live. Once the force-block timer has fired, a
						// non-zero preview mode shows its alert instead.
						if (forceBlock && previewMode != 0) {
							mMediaPlayerControl.getAlertLayer().showAlertLayer(previewMode);
						} else {
							mMediaPlayerControl.start();
						}
					}
				}
			} else if (id == R.id.ibVolume) {
				// Toggles the volume bar; dismissController also collapses it.
				int visibility = vgVolumeBar.getVisibility();
				if (visibility == View.VISIBLE) {
					vgVolumeBar.setVisibility(View.GONE);
				} else {
					vgVolumeBar.setVisibility(View.VISIBLE);
				}
			} else if (id == R.id.vgViewer) {
				mTracker.trackingEvent("player", "viewer");
				mMediaPlayerControl.getInfoLayer().showInfoLayer(mVideoId, 1);
			} else if (id == R.id.vgInfo) {
				mTracker.trackingEvent("player", "info");
				mMediaPlayerControl.getInfoLayer().showInfoLayer(mVideoId, 2);
			} else if (id == R.id.vgShare) {
				mTracker.trackingEvent("player", "share");
	
				SmartPlatform tvingAir = SmartPlatform.get();
				AccessToken accessToken = SPLoginManager.get(mContext).getAccessToken();
	
				// Sharing needs at least one of the five login checks on SmartPlatform to be true;
				// otherwise a generic notice dialog is shown.
				if (tvingAir.hasFacebookLogin() || tvingAir.hasTwitterLogin() || tvingAir.hasNateLogin() || tvingAir.hasMe2dayLogin()
						|| tvingAir.hasYozmLogin()) {
					SPUser user = mLoginManager.getCurrentUser();
					if (user == null) {
						// With no logged-in user the share dialog is used, and it calls
						// pause(false) when it appears.
						SPShareDialog dialog = new SPShareDialog(mContext, mVideoId);
						dialog.setListener(new SPShareDialog.OnDialogShowListener() {
							
							@Override
							public void onDialogShow() {
								mMediaPlayerControl.pause(false);
							}
						});
						dialog.show();
					} else {
						// A logged-in user whose token carries exactly two extra data entries, the
						// second equal to "NO", gets a notice instead of the share dialog.
						if (accessToken.getExtraUserData().length == 2 && "NO".equals(accessToken.getExtraUserData()[1])) {
							AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
							alert.setMessage(R.string.sp_nate_share_not_connect);
							alert.setPositiveButton(R.string.sp_common_complet, null);
							alert.show();
						} else {
							showShareDialog(user);
						}
					}
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setTitle(R.string.sp_common_title);
					alert.setMessage(R.string.sp_common_working_msg);
					alert.setPositiveButton(R.string.sp_common_complet, null);
					alert.show();
				}
			} else if (id == R.id.vgMyInfo) {
				// My-info opens the login dialog when logged out, otherwise info layer mode 4.
				if (mLoginManager.getCurrentUser() == null) {
					showLoginDialog();
				} else {
					mTracker.trackingEvent("player", "myinfo");
					mMediaPlayerControl.getInfoLayer().showInfoLayer(mVideoId, 4);
				}
			}
		}
	}

	private void showShareDialog(SPUser user) {
		// OAuthUtil picks the share dialog from the user's login type, for the current video.
		Dialog diag = OAuthUtil.getDialaog(user.getType(), mContext, mVideoId);
		diag.show();
	}
	
	/**
	 * mode중 가장 우선순위가 높은거 반환. 비로그인 여부도 포함
	 * 
	 * @return int
	 */
	private int getPreviewMode() {
		// Codes 17 and 33 pass through regardless of login. Any other non-zero code becomes 1 for
		// a logged-out user and 0 for a logged-in one, and 0 stays 0. For example, code 5 with no
		// user returns 1.
		int previewMode = mAllowMode.getPreviewMode();

		if (previewMode != 0) {
			SPUser user = mLoginManager.getCurrentUser();
			if (previewMode == 17) {
				return 17;
			} else if (previewMode == 33) {
				return 33;
			} else if (user == null) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * 비디오 재생 중지
	 */
	public void onReset() {
		stopTick();
		isPrepared = false;

		if (getVisibility() == View.VISIBLE) {
			dismissController();
		}
	}

	/**
	 * 비디오 로드 후.
	 * 
	 * @param videoId
	 *            비디오 식별용 id
	 */
	public void onPrepared(String videoId, SPPlayerActivity.AllowMode allowMode, boolean isLive, boolean wasPlayVideo) {
		// The id and allow mode stored here unlock onClick and feed every later time conversion.
		mVideoId = videoId;
		mAllowMode = allowMode;
		isPrepared = true;
		
		//wasPlayVideo가 아니면 무조건 false
		if (wasPlayVideo) {
			this.isLive = isLive; 
		} else {
			this.isLive = false;
		}
		
		// For live, the timeline is replaced by a placeholder with dashed labels, login data is
		// sent after 30 s, and the force-block flag is set after 90 s. Removing pending messages
		// first keeps one timer of each kind if onPrepared repeats.
		if (isLive && wasPlayVideo) {
			sbTimeLine.setVisibility(View.GONE);
			vMockTimeLine.setVisibility(View.VISIBLE);
			tvTimeElapsed.setText("-:--:--");
			tvTimeRemained.setText("-:--:--");

			mHandler.removeMessages(MSG_SEND_LOGIN_DATA);
			mHandler.sendEmptyMessageDelayed(MSG_SEND_LOGIN_DATA, 30000);

			mHandler.removeMessages(MSG_FORCE_BLOCK);
			mHandler.sendEmptyMessageDelayed(MSG_FORCE_BLOCK, 90000);
		} else {
			sbTimeLine.setVisibility(View.VISIBLE);
			vMockTimeLine.setVisibility(View.GONE);
			
			//처음시작일 경우에만 seek
			int position = mMediaPlayerControl.getCurrentPosition();
			// Only a fresh start at 0 jumps to the preview start, clamped to the media duration,
			// so a resumed video keeps its place. For example, a start of 60,000 with a duration
			// of 45,000 seeks to 45,000.
			if (position == 0) {
				int start = mAllowMode.getPreviewStartTime();
				int duration = mMediaPlayerControl.getDuration();
				mMediaPlayerControl.seekTo(Math.min(start, duration));
			}
			// VOD sends login data at once rather than after a delay.
			sendLoginData();
		}

		int previewMode = getPreviewMode();
		if (!this.wasPlayVideo) {
			previewMode = 0;
		}
		// Sizes the timeline before any alert appears, so the next tick compares against the new
		// mDuration.
		setProgressMax(previewMode);

		// Alert layer preprocess
		SPUser user = mLoginManager.getCurrentUser();
		// The adult check takes priority over the preview alert and also pauses the player.
		if (!mAllowMode.allowNoAdult() && (user == null || user.getStatus() != 4)) {
			mMediaPlayerControl.pause(true);
			mMediaPlayerControl.getAlertLayer().showAlertLayer(256);
		} else if (previewMode != 0) {
			mMediaPlayerControl.getAlertLayer().showAlertLayer(previewMode);
		}
	}

	/**
	 * prepare 호출시 seekbar max을 지정
	 * 
	 * @param previewMode
	 *            int (Allow Mode Constants)
	 */
	private void setProgressMax(int previewMode) {
		// Does nothing before onPrepared. A preview mode caps the timeline at the preview length;
		// otherwise it spans from the preview start to the earlier of preview end and media
		// duration. For example, start 60,000, end 300,000 and duration 250,000 give 190,000.
		if (isPrepared) {

			if (previewMode != 0) {
				mDuration = PREVIEW_DURATION;
			} else {
				int start = mAllowMode.getPreviewStartTime();
				int end = mAllowMode.getPreviewEndTime();
				int duration = mMediaPlayerControl.getDuration();
				mDuration = Math.min(end, duration) - start;
			}

			sbTimeLine.setMax(mDuration);
		}
	}

	/**
	 * Play
	 */
	public void onPlay() {
		if (isLive) {
			// Live playback shows a stop icon instead of a pause icon.
			ibPlayPause.setImageResource(R.drawable.sp_selector_player_stop);
		} else {
			ibPlayPause.setImageResource(R.drawable.sp_selector_player_pause);
		}

		// The tick is queued, not run, so when this is called on the handler's thread it is
		// handled after isPlaying below becomes true and keeps rescheduling.
		startTick();
		showController();
		isPlaying = true;
	}

	/**
	 * Pause
	 */
	public void onPause() {
		ibPlayPause.setImageResource(R.drawable.sp_selector_player_play);
		// Only the icon and flag change; the tick runs once more, sees isPlaying false and stops
		// rescheduling.
		isPlaying = false;
	}

	/**
	 * Stop VOD
	 */
	public void onStop() {
		ibPlayPause.setImageResource(R.drawable.sp_selector_player_play);
		isPlaying = false;
		// Unlike onPause, this also clears isPrepared, so timeline drags snap back to 0 until
		// onPrepared runs again.
		isPrepared = false;
	}

	/**
	 * Play button image 변경, controller 화면에 표시
	 */
	public void onCompletion() {
		if (isPrepared) {
			// Stops ticking and draws one last update so the bar shows the final position.
			stopTick();
			
			int position = mMediaPlayerControl.getCurrentPosition();
			int buffer = mMediaPlayerControl.getBufferSize();
			position = convertToLogicalTime(position);
			buffer = convertToLogicalTime(buffer);

			if (position > -1) {
				updateSeekbar(position, buffer);
			}
			// Stop인 경우
			if (isLive) {
				// Live completion drops isPrepared, which sends the next play press to the
				// unprepared branch of onClick that can start the stream again.
				isPrepared = false;
			}
			ibPlayPause.setImageResource(R.drawable.sp_selector_player_play);

			// With isPlaying false, the hide timer armed here will not hide the controller.
			showController();
			isPlaying = false;
			// Cancels any pending delayed login-data send.
			mHandler.removeMessages(MSG_SEND_LOGIN_DATA);
		}
	}

	public void onVolumeKeyUp(int keyEvent) {
		// Resyncs the volume bar with the music stream after a hardware volume key.
		cvVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * Calls when getting focuses You can get current user and reset alert
	 * layout.
	 * 
	 * @param hasWindowFocus
	 *            boolean
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus) {
			// When focus returns, the label, friend picture and alert layer are rebuilt from the
			// current user.
			SPUser user = mLoginManager.getCurrentUser();
			if (user == null) {
				tvMyInfo.setText(getResources().getString(R.string.sp_player_login));
				ivViewer.setImageResource(R.drawable.sp_ic_player_friend_default);
				// Logged out: the friend picture resets to the default and info layer 2 is
				// dismissed.
				mMediaPlayerControl.getInfoLayer().dismissInfoLayer(2);
			} else {
				tvMyInfo.setText(getResources().getString(R.string.sp_player_my_info));
			}

			if (mAllowMode != null) {
				int previewMode = getPreviewMode();
				if (!wasPlayVideo) {
					previewMode = 0;
				}
				// Same priority as onPrepared: the adult alert first, else the preview alert, else
				// any alert is dismissed. The adult branch never dismisses.
				if (!mAllowMode.allowNoAdult()) {
					if (user == null || user.getStatus() != 4) {
						mMediaPlayerControl.getAlertLayer().showAlertLayer(256);
					}
				} else {
					if (previewMode != 0) {
						mMediaPlayerControl.getAlertLayer().showAlertLayer(previewMode);
					} else {
						mMediaPlayerControl.getAlertLayer().dismissAlertLayer();
					}
				}
				// The timeline is resized because login state can change the preview mode.
				setProgressMax(previewMode);
			}
			
			//준비된 경우에만 tick 재시작
			if (isPrepared) {
				// Ticking restarts only for a prepared player.
				startTick();
			}
		}
	}

	/**
	 * Must be called before onPrepared, playback callbacks or window focus, since the controller
	 * uses this without checks.
	 */
	public void setMediaPlayerControl(MediaControl mediaPlayerControl) {
		mMediaPlayerControl = mediaPlayerControl;
	}

	/**
	 * The controller reads times in ms through this, sends play, pause and seek commands, and
	 * reaches the alert and info overlays.
	 */
	public static interface MediaControl {
		void start();

		void pause(boolean fromController);

		void seekTo(int msec);

		int getDuration();

		int getCurrentPosition();

		int getBufferSize();

		boolean isPlaying();

		void toggleWatermark(boolean fromController);

		SPAlertLayerGroup getAlertLayer();

		SPInfoLayerGroup getInfoLayer();
	}

	public void toggleController() {
		// Shows or hides the controller depending on its current visibility.
		if (getVisibility() == View.VISIBLE) {
			dismissController();
		} else {
			showController();
		}
	}

	/**
	 * 화면에 컨트롤러 showing
	 */
	private void showController() {
		// Showing rearms the hide timer and passes true to toggleWatermark; hiding passes false.
		setVisibility(View.VISIBLE);
		resetDismissHandler();
		mMediaPlayerControl.toggleWatermark(true);
	}

	/**
	 * 화면에 컨트롤러 hide
	 */
	private void dismissController() {
		setVisibility(View.GONE);
		// Hiding also collapses the volume bar so it is closed the next time the controller shows.
		vgVolumeBar.setVisibility(View.GONE);
		mMediaPlayerControl.toggleWatermark(false);
	}

	/**
	 * stop tick
	 */
	private void stopTick() {
		if (mHandler.hasMessages(MSG_TICK_MEDIA)) {
			mHandler.removeMessages(MSG_TICK_MEDIA);
		}
	}

	/**
	 * start tick
	 */
	private void startTick() {
		// Removing any queued tick first keeps a single tick chain; the new tick runs as soon as
		// the queue reaches it.
		if (mHandler.hasMessages(MSG_TICK_MEDIA)) {
			mHandler.removeMessages(MSG_TICK_MEDIA);
		}
		mHandler.sendEmptyMessage(MSG_TICK_MEDIA);
	}

	private int convertToLogicalTime(int absoluteTime) {
		// Subtracts a positive preview start: 75,000 ms with a start of 60,000 gives 15,000.
		// Positions before the start come out negative, and the callers skip those.
		int previewStartTime = mAllowMode.getPreviewStartTime();
		if (previewStartTime > 0) {
			absoluteTime = absoluteTime - previewStartTime;
		}
		
		return absoluteTime;
	}
	
	/**
	 * Seekbar update
	 * 
	 * @param position
	 *            int
	 * @param buffer
	 *            int
	 */
	private void updateSeekbar(int position, int buffer) {
		if (position >= 0) {
			// Live streams keep the placeholder labels, so for them only the secondary progress is
			// updated.
			if (!isLive) {
				sbTimeLine.setProgress(position);
				// Labels use whole seconds: position 15,500 passes 15. With mDuration 190,000 the
				// remainder of 174,500 passes 174 behind a minus sign, and a negative remainder is
				// clamped to zero.
				tvTimeElapsed.setText(SPVideoInfo.timeToString(position / 1000));

				int remained = mDuration - position;
				if (remained < 0) {
					remained = 0;
				}
				tvTimeRemained.setText("-" + SPVideoInfo.timeToString(remained / 1000));
			}
		}

		if (buffer >= 0) {
			if (buffer < position) {
				// Buffer를 앞설 경우에 대한 예외 처리
				sbTimeLine.setSecondaryProgress(position);
			} else {
				sbTimeLine.setSecondaryProgress(buffer);
			}
		}
	}

	// reset handler for auto dismiss
	private void resetDismissHandler() {
		// Replacing any pending hide message makes the five seconds count from the latest
		// interaction.
		if (mHandler.hasMessages(MSG_DISMISS_CONTROLLER)) {
			mHandler.removeMessages(MSG_DISMISS_CONTROLLER);
		}
		mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROLLER, CONTROLLER_DISMISS_DURATION);
	}

	/**
	 * Show login dialog
	 */
	private void showLoginDialog() {
		mTracker.trackingEvent("player", "login");

		// After login, the label changes, the friend list is refreshed, and a one-shot
		// friends-update listener sends login data when the list arrives.
		SPLoginDialog.LoginListener loginListener = new SPLoginDialog.LoginListener() {
			
			private SPLoginManager.OnFriendsUpdateListener updateListener = new SPLoginManager.OnFriendsUpdateListener() {
				public void OnUpdated() {
					// Unregisters itself first, so only the first update after this login triggers
					// a send.
					mLoginManager.setOnFriendsUpdateListener(null);
					//라이브는 30초 후에 로그인 데이터를 보내고, 라이브가 아니면 바로 갱신해준다.
					if (isLive) {
						mHandler.removeMessages(MSG_SEND_LOGIN_DATA);
						mHandler.sendEmptyMessageDelayed(MSG_SEND_LOGIN_DATA, 30000);
					} else {
						sendLoginData();
					}
				}
			};
			
			@Override
			public void onLogin(Context mContext, SPUser user) {
				if (user != null) {
					tvMyInfo.setText(getResources().getString(R.string.sp_player_my_info));
					mLoginManager.setOnFriendsUpdateListener(updateListener);

					// 아는사람수 갱신
					if (mLoginManager.getCurrentUser() != null) {
						mLoginManager.refreshFriendList();
					}
				}
			}
		};
		
		SPLoginDialog dialog = new SPLoginDialog(mContext, loginListener);
		dialog.setListener(new SPLoginDialog.OnDialogShowListener() {
			
			@Override
			public void onDialogShow() {
				// Pauses only if playing, passing false to pause.
				if (isPlaying) {
					mMediaPlayerControl.pause(false);
				}
			}
		});
		dialog.show();
	}

	private void sendLoginData() {
		// Worker thread: for a logged-in user it records the clip when allowNoAdult holds, picks a
		// random friend matched to the video and loads their picture, then updates the user and
		// asks the handler to refresh the info layer. It does nothing when logged out.
		new Thread(new Runnable() {
			public void run() {
				SPUser currentUser = mLoginManager.getCurrentUser();

				if (currentUser != null) {
					if (mAllowMode.allowNoAdult()) {
						mDataManager.addClipNew(currentUser.getId(), mVideoId);
					}
					ArrayList<SPUser> lovelist = new ArrayList<SPUser>();
					// friendKeySet fills the passed list; only the ids go to the data manager.
					mLoginManager.friendKeySet(lovelist);

					ArrayList<String> idlist = new ArrayList<String>();
					for (SPUser user : lovelist) {
						idlist.add(user.getId());
					}
					if (idlist.size() > 0) {
						ArrayList<SPUser> friends = mDataManager.getUserListForVideo(mVideoId, idlist, 1, 50, 1);
						int pick = friends != null ? friends.size() : 0;

						if (friends != null && pick > 0) {
							// Uniform index from 0 to pick-1: with 3 friends and a random 0.7 the
							// index is 2.
							SPUser friend = friends.get((int) (pick * Math.random()));
							if (friend != null) {

								String source = OAuthUtil.getUserPictureURI(friend.getType(), friend.getId());
								Bitmap bm = SPImageCacher.get().decode(friend.getId(), 0, source);
								if (bm != null) {
									Message msg = new Message();
									msg.what = MSG_SHOW_FRIEND_PICTURE;
									msg.obj = bm;
									// The bitmap goes through the handler so the image view is set
									// on the handler's thread, not on this worker.
									mHandler.sendMessage(msg);
								}
							}
						}
					}
					// Runs even when no friend matched, so the viewer info is still refreshed.
					mLoginManager.updateUser();
					mHandler.sendEmptyMessage(MSG_UPDATE_VIEWERS);
				}
			}
		}).start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops queued tick, hide, picture, login and viewer messages so they do not reach the
		// view after it leaves the window.
		mHandler.removeMessages(MSG_TICK_MEDIA);
		mHandler.removeMessages(MSG_DISMISS_CONTROLLER);
		mHandler.removeMessages(MSG_SHOW_FRIEND_PICTURE);
		mHandler.removeMessages(MSG_SEND_LOGIN_DATA);
		mHandler.removeMessages(MSG_UPDATE_VIEWERS);
		super.onDetachedFromWindow();
	}
	
	public void setNowViewController(boolean wasPlayVideo) {
		if (wasPlayVideo) {
			contentView.findViewById(R.id.vgTopBar).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.vgTopBarUnderLine).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.vgViewer).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.vgInfo).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.vgShare).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.vgMyInfo).setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the bar's layout space while hiding these groups.
			contentView.findViewById(R.id.vgTopBar).setVisibility(View.INVISIBLE);
			contentView.findViewById(R.id.vgTopBarUnderLine).setVisibility(View.INVISIBLE);
			contentView.findViewById(R.id.vgViewer).setVisibility(View.INVISIBLE);
			contentView.findViewById(R.id.vgInfo).setVisibility(View.INVISIBLE);
			contentView.findViewById(R.id.vgShare).setVisibility(View.INVISIBLE);
		}
	}

}
