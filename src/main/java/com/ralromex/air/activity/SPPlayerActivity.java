/*
 * Plays one on-demand or live video full screen through a MediaPlayer that draws into a
 * SurfaceView. A message posted 100 ms after creation calls initialize, which starts a LoadThread;
 * the thread fetches play info for the intent's video id, builds an AllowMode from it, and then
 * shows a block alert, shows an error dialog, or calls prepare, after which onPrepared seeks,
 * sizes the display and starts. Fields such as isLive, mVideoId, mVideoUrl and mAllowMode are
 * written on background threads and read on the main thread, and alert and error UI from those
 * threads is posted through mHandler. For live video a repeating MSG_CHECK_PROGRAM_CODE message
 * rebuilds the program id at each program boundary, and pausing resets the player so the next
 * start reloads it. The alert layer listener drives the login, age certification and billing
 * dialogs and reloads or resumes playback when they succeed.
 */
package com.ralromex.air.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tortetro.util.ByteUtils;
import com.tortetro.util.EncriptionUtils;
import com.tortetro.util.menu.OptionMenu;
import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.dialog.SPLoginDialog;
import com.ralromex.air.internal.SPChannelManager;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPLoginManager;
import com.ralromex.air.internal.dialog.SPBillingDialog;
import com.ralromex.air.internal.dialog.SPCertificationAgeDialog;
import com.ralromex.air.internal.dialog.SPCertificationSSNDialog;
import com.ralromex.air.internal.dialog.SPDialogManager;
import com.ralromex.air.internal.view.SPAlertLayerGroup;
import com.ralromex.air.internal.view.SPInfoLayerGroup;
import com.ralromex.air.internal.view.SPPlayerControllerView;

import org.json.JSONException;
import org.json.JSONObject;

public class SPPlayerActivity extends Activity 
		implements View.OnClickListener,
				SurfaceHolder.Callback,
				MediaPlayer.OnCompletionListener,
				MediaPlayer.OnPreparedListener,
				MediaPlayer.OnErrorListener,
				MediaPlayer.OnBufferingUpdateListener,
				MediaPlayer.OnSeekCompleteListener,
				SPPlayerControllerView.MediaControl,
				OptionMenu.OnMenuItemSelectedListener
{
	/** 미디어 플레이어에서 활용되는 상수값들 **/
	public static final String EXTRA_VIDEO_ID = SPPlayerActivity.class.getName() + ".EXTRA_VIDEO_ID";// 비디오 id를 받기위한 Key

	/**
	 * Both keys are written only while the player is prepared, so a state saved before preparation
	 * restores through Bundle defaults: position 0 and wasPlaying false.
	 */
	private static final String BUNDLE_LAST_TIME = SPPlayerActivity.class.getName() + ".BUNDLE_LAST_TIME";
	private static final String BUNDLE_LAST_PLAY_STATUS = SPPlayerActivity.class.getName() + ".BUNDLE_LAST_PLAY_STATUS.";

	/**
	 * Message codes dispatched by the switch in mHandler.handleMessage.
	 */
	private static final int MSG_ON_RESET = 0;// 온인리셋 메시지
	private static final int MSG_CHANGE_PROGRAM = 1;// 프로그램 체인지 메시지
	private static final int MSG_SHOW_ERROR_DIALOG = 2;// 에러다이알로그 보여주는 메시지
	private static final int MSG_CHANGE_LOADING_MESSAGE = 3;// 로딩 메시지를 바꾸는 메시지
	private static final int MSG_PREPARE_MEDIAPLAYER = 4;// 미디어 플레이어를 준비하는 메시지
	private static final int MSG_SHOW_ALERT_LAYER = 5;// 경고를 보여주는 레이어
	private static final int MSG_CHECK_PROGRAM_CODE = 6;// 프로그램 코드를 체크하라는 메시지
	private static final int MSG_LAYOUT_DISPLAY = 7;// 디스플레이 쪽을 보여주라는 메시지
	private static final int MSG_AD_WACHTING = 8;
	private static final int MSG_RETRY_PREPARE = 9;// prepares the media player again after a network error

	// 티빙 앱으로 연결할 딥링크 url 형태
	private static final String DEEP_LINK_VOD = "tvingapp://player?type=vod&apiver=V1.0&epi_cd=%s&hd_yn=%s";
	/**
	 * Filled in onTvingClick: the live link takes the first two parts of a three-part live id, the
	 * clip link is used when the deep link code starts with "S", and the VOD link gets the code
	 * plus a "Y" or "N" HD flag.
	 */
	private static final String DEEP_LINK_LIVE = "tvingapp://player?type=live&apiver=V1.0&ch_cd=%s&pgm_cd=%s";
	private static final String DEEP_LINK_CLIP = "tvingapp://player?type=clip&apiver=V1.0&shortclip_cd=%s";

	private int checkADFreeView = 4; // 연속 무료 시청 제한
	private int videoPrice = 0; // 광고제거 가격

	private int duration = 3;// 광고시간
	/**
	 * The loader currently running; initialize interrupts the previous one before starting
	 * another, and LoadThread checks for interruption only once, right after the play-info request
	 * returns.
	 */
	private LoadThread mLoadThread;
	/**
	 * Buffered length in milliseconds, computed in onBufferingUpdate and reset to 0 by initialize.
	 */
	private int mBufferSize;
	private SPInfoLayerGroup cvInfoLayer;
	private SPAlertLayerGroup cvAlertLayer;
	private SPPlayerControllerView cvController;// 비디오 뷰를 조작하는 부분

	private OptionMenu mOptionMenu;

	private MediaPlayer mMediaPlayer;
	private String mVideoUrl;// 동영상을 재생하기 위한 url
	private String mVideoId;// 동영상 정보를 조회하기 위한 id
	private SPDataManager mDataManager;// 데이터를 로드하기 위해서 필요한 데이터 매니저
	/**
	 * Position in milliseconds to seek to once prepared; 0 means start from the beginning, and
	 * onPrepared ignores it for live video.
	 */
	private int mLastPlayedTime;// 마지막에 플레이 했던 시간
	/**
	 * Whether playback should start when the player becomes prepared or the window regains focus;
	 * a user pause and a normal completion clear it.
	 */
	private boolean wasPlaying;// 이전에 플레이 했던 내용
	/**
	 * Set true only in onPrepared; prepare, a live pause, a live completion and onDestroy clear
	 * it, and start, pause and the display layout check it before touching the player.
	 */
	private boolean isPrepared;// 프리페어가 되었는지 여부
	/**
	 * Set by LoadThread from the id prefix: ids starting with "C" are live channels.
	 */
	private boolean isLive;// 라이브 여부

	private TextView tvLoadingMessage;// 로딩화면에 대한 메시지 출력
	/**
	 * Index into the three loading texts; getPlayerLoadingMessageResourceId clamps it to 0..2.
	 */
	private int mPlayerLoadingMessageLevel;// 로딩화면의 메시지가 표시되어야 하는 상태

	private View vgContent;
	private SurfaceView svDisplay;
	private View vgLoading;
	private View vgLoadingLogo;

	/**
	 * mDeviceWidth holds the longer screen side and mDeviceHeigt the shorter, whatever the
	 * orientation at creation; layoutDisplay chooses between them by orientation.
	 */
	private int mDeviceWidth;
	private int mDeviceHeigt;

	/**
	 * With three texts, the loading message changes 3 s and 6 s after loading starts and then
	 * stays.
	 */
	private final int playerLoadingMessageInterval = 3000;// 로딩 메시지를 바꿔가면서 보여질 간격
	private Handler mHandler;

	private PowerManager mPowerManager;
	private BroadcastReceiver mReceiver;

	private SPLoginManager mLoginManager;
	private SPChannelManager mChannelManager;
	/**
	 * Both are filled from the play info's deepLink object; mDeepLinkHD is "N" when the hd value
	 * is the string "null" and "Y" otherwise.
	 */
	private String mDeepLinkCode;
	private String mDeepLinkHD;

	/**
	 * Replaced by LoadThread, by the post-login fetch in onBillingClick and by the live program
	 * check thread, so it holds whatever was parsed last.
	 */
	private AllowMode mAllowMode;

	/* 광고 관련 변수 */
	// 광고 플레이 모드를 결정하는 상수값
	private static final int AD_PLAY_MODE_FREE = 0x01; // 무료 비디오를 시청하려고 할 경우
	private static final int AD_PLAY_MODE_PAID = 0x02; // 유료 비디오를 시청하려고 할 경우
	private static final int AD_PLAY_MODE_LIVE = 0x03; // 라이브를 시청하려고 할 경우

	private int nowADPlayMode;
	private boolean wasADPlay;// 광고 플레이 여부
	/**
	 * When all three flags are true, onCompletion ends playback normally; otherwise it reports the
	 * imp key and prepares the same URL again.
	 */
	private boolean wasFreePlayVideo;// 무료 비디오 플레이 여부를 나타내며 T 일 경우 무료 비디오를 플레이
										// 가능
	private boolean wasLivePlayVideo;// LIVE 비디오 플레이 여부 를 나타내며
										// T 일경우 LIVE 비디오를
										// 플레이 가능
	private boolean wasPaidPlayVideo;// 유료 비디오 플레이 여부를 나타내며
										// T 일경우 유료 비디오를
										// 플레이 가능
	private String imp = ""; // 광고 보내는 key 값

	private boolean checkADData;// 광고 데이터를 서버로 부터 정상적으로 받아 왔는지 체크
	private int freeVideoPlayCount = 0; // 현재 연속적으로 몇개 무료 비디오를 시청하는지 카운트
	// 광고 끝

	private SPGoogleAnalytics mTracker;
	private SmartPlatform smartPlatform;

	/**
	 * The current video is paused as a user action and this activity's dialogs are cancelled, then
	 * the new intent loads as a new video, which sets the position back to 0 and wasPlaying to
	 * true.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		pause(true);

		SPDialogManager.get().cancelAll(this);

		initialize(intent, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// fullscreen mode
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		// The theme is set before super.onCreate so that it applies to the window built for the
		// content view.
		super.onCreate(savedInstanceState);
		smartPlatform = SmartPlatform.get();

		// 디바이스 정보 생성
		DisplayMetrics dm = new DisplayMetrics();
		// The longer side is kept as width and the shorter as height, so 1080x1920 and 1920x1080
		// both give 1920 and 1080.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 디바이스의 가로/세로 사이즈를 저장
		mDeviceWidth = Math.max(dm.widthPixels, dm.heightPixels);
		mDeviceHeigt = Math.min(dm.widthPixels, dm.heightPixels);

		// 데이터 매니저 생성
		mDataManager = SPDataManager.get();
		mLoginManager = SPLoginManager.get(this);

		// 옵션 메뉴 생성
		mOptionMenu = new OptionMenu(this, this, getLayoutInflater());

		// 광고 처리 관련 정보 초기화

		wasFreePlayVideo = true;
		// wasFreePlayVideo always starts true, so these two login manager flags decide whether
		// onCompletion takes the ad path.
		wasPaidPlayVideo = mLoginManager.getPaidVideoPlay(); // 유료 비디오 광고 예외처리 여부
		wasLivePlayVideo = mLoginManager.getLiveVideoPlay(); // LIVE 비디오 광고 예외처리 여부

		wasADPlay = false;

		// 구글 통계 초기화
		mTracker = SPGoogleAnalytics.get();
		mTracker.trackingView("player", null);

		setContentView(R.layout.sp_activity_player);

		// input method 관련 레이아웃 조정 모드 설정
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The adjust bits are cleared before the new value is ORed in, because adjust modes share
		// SOFT_INPUT_MASK_ADJUST and ORing alone could combine two modes.
		lp.softInputMode &= ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
		lp.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED;

		// 마지막 플레이 했던 비디오 시간을 불러옴
		if (savedInstanceState == null)
		{
			// A fresh start plays as soon as the player is prepared; a restored one returns to the
			// saved position and play or pause state.
			wasPlaying = true;
		} else
		{
			mLastPlayedTime = savedInstanceState.getInt(BUNDLE_LAST_TIME);
			wasPlaying = savedInstanceState.getBoolean(BUNDLE_LAST_PLAY_STATUS);
		}

		vgContent = findViewById(R.id.vgContent);
		svDisplay = (SurfaceView) findViewById(R.id.svDisplay);
		cvController = (SPPlayerControllerView) findViewById(R.id.cvController);
		ivPlayerWatermark = findViewById(R.id.ivPlayerWatermark);

		tvLoadingMessage = (TextView) findViewById(R.id.tvLoadingMessage);
		vgLoading = findViewById(R.id.vgLoading);
		vgLoadingLogo = findViewById(R.id.vgLoadingLogo);

		cvInfoLayer = (SPInfoLayerGroup) findViewById(R.id.cvInfoLayer);
		// pause(false) leaves wasPlaying set, so playback resumes through onWindowFocusChanged
		// once the dialog closes.
		cvInfoLayer.setOnDialogShowListener(new SPInfoLayerGroup.InfoLayerListener()
		{
			@Override
			public void onDialogShow()
			{
				if (isPlaying())
				{
					pause(false);
				}
			}
		});

		cvAlertLayer = (SPAlertLayerGroup) findViewById(R.id.cvAlertLayer);
		cvAlertLayer.setAlertLayerListener(new SPAlertLayerGroup.AlertLayerListener()
		{
			// After a successful billing, a prepared player's position minus one second is kept
			// and the same intent reloads without resetting it; at 65,000 ms the reload seeks to
			// 64,000. wasPlaying is set true whether billing succeeded or not.
			DialogInterface.OnCancelListener onBillingCompletion = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					SPBillingDialog d = (SPBillingDialog) dialog;
					if (d.isSucceeded)
					{
						if (isPrepared)
						{
							mLastPlayedTime = getCurrentPosition() - 1000;
						}

						initialize(getIntent(), false);
					}
					wasPlaying = true;
				}
			};

			// On successful age certification the alert is removed, the controller is refreshed
			// with the current mode and playback starts.
			DialogInterface.OnCancelListener onAgeCompletion = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					SPCertificationAgeDialog d = (SPCertificationAgeDialog) dialog;
					if (d.isSucceeded)
					{
						cvAlertLayer.dismissAlertLayer();
						cvController.onPrepared(mVideoId, mAllowMode, isLive, wasADPlay);
						play();
					}
				}
			};

			@Override
			public void onLoginClick()
			{
				// Nothing happens for a user who is already logged in; the empty onLogin is enough
				// because the login dialog performs the login itself.
				SPUser user = mLoginManager.getCurrentUser();
				if (user == null)
				{
					SPLoginDialog.LoginListener loginListener = new SPLoginDialog.LoginListener()
					{
						@Override
						public void onLogin(Context mContext, SPUser user)
						{
							// login dialog에서 직접 로그인 과정이 일어남
						}
					};

					showLoginDialog(loginListener);
				}
			}

			@Override
			public void onCertificationAgeClick()
			{
				SPUser user = mLoginManager.getCurrentUser();
				if (user == null)
				{
					SPLoginDialog.LoginListener loginListener = new SPLoginDialog.LoginListener()
					{
						@Override
						public void onLogin(Context mContext, SPUser user)
						{
							if (user != null)
							{
								// Status 4 is the value MSG_CHANGE_PROGRAM also requires before
								// adult-restricted content keeps playing, so such a user plays at
								// once.
								if (user.getStatus() == 4)
								{
									cvAlertLayer.dismissAlertLayer();
									cvController.onPrepared(mVideoId, mAllowMode, isLive, wasADPlay);
									play();
								} else
								{
									SPCertificationAgeDialog dialog = new SPCertificationAgeDialog(
											SPPlayerActivity.this, onAgeCompletion);
									dialog.show();
								}
							}
						}
					};

					showLoginDialog(loginListener);
				} else
				{
					SPCertificationAgeDialog dialog = new SPCertificationAgeDialog(SPPlayerActivity.this,
							onAgeCompletion);
					dialog.show();
				}
			}

			@Override
			public void onBillingClick()
			{
				SPUser user = mLoginManager.getCurrentUser();
				if (user == null)
				{
					SPLoginDialog.LoginListener loginListener = new SPLoginDialog.LoginListener()
					{
						@Override
						public void onLogin(Context mContext, SPUser user)
						{
							if (user != null)
							{
								// After login, playback is held and a logo-less loading overlay is
								// shown while the play info is fetched again in the background to
								// get the new user's AllowMode; a failed fetch or parse leaves the
								// previous mAllowMode.
								wasPlaying = false;
								showLoading(false);

								new AsyncTask<Object, Object, Object>()
								{
									@Override
									protected Object doInBackground(Object... params)
									{
										String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
										String playUrl = getPlayInfo(videoId);

										if (playUrl != null)
										{
											try
											{
												JSONObject jObject = new JSONObject(playUrl).getJSONObject("info");
												mAllowMode = new AllowMode(jObject);
											} catch (JSONException err)
											{
											}
										}

										return null;
									}

									@Override
									protected void onPostExecute(Object result)
									{
										super.onPostExecute(result);
										dismissLoading();

										// A preview mode of BLOCK_NO_BILLING (0x11) means the user
										// still has to pay, so the certification and billing flow
										// runs; any other value lets playback start.
										if (mAllowMode.getPreviewMode() == AllowMode.BLOCK_NO_BILLING)
										{
											SPUser user = mLoginManager.getCurrentUser();
											showBillingCheck(user);
										} else
										{
											cvAlertLayer.dismissAlertLayer();
											cvController.onPrepared(mVideoId, mAllowMode, isLive, wasADPlay);
											play();
										}
									}
								}.execute();
							}
						}
					};

					showLoginDialog(loginListener);
				} else
				{
					// The pause counts as a user pause so that nothing restarts while the billing
					// dialogs are up.
					pause(true);
					showBillingCheck(user);
				}
			}

			private void showBillingCheck(SPUser user)
			{
				// Users with status below 2 go through SSN certification first, and the billing
				// dialog opens only if that certification succeeds.
				if (user.getStatus() < 2)
				{
					SPCertificationSSNDialog dialog = new SPCertificationSSNDialog(SPPlayerActivity.this);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (((SPCertificationSSNDialog) dialog).isSucceeded)
							{
								showBillingDialog();
							}
						}
					});
					dialog.show();
				} else
				{
					showBillingDialog();
				}
			}

			private void showBillingDialog()
			{
				SPBillingDialog dialog = new SPBillingDialog(SPPlayerActivity.this, onBillingCompletion);
				dialog.show();
			}

			// The login dialog pauses playback when it shows but keeps wasPlaying, so focus
			// returning restarts the video.
			private void showLoginDialog(SPLoginDialog.LoginListener loginListener)
			{
				SPLoginDialog dialog = new SPLoginDialog(SPPlayerActivity.this, loginListener);
				dialog.setListener(new SPLoginDialog.OnDialogShowListener()
				{
					@Override
					public void onDialogShow()
					{
						if (isPlaying())
						{
							pause(false);
						}
					}
				});
				dialog.show();
			}

			@Override
			public void onTvingClick()
			{
				String url = null;

				if (mVideoId != null)
				{
					// A live id becomes channel/program/start time in organizeVideoId; only an id
					// with exactly three parts yields a link, and other ids leave url null so
					// nothing opens.
					if (mVideoId.startsWith("C"))
					{// 라이브일때
						String[] ids = mVideoId.split("/");

						if (ids.length == 3)
						{
							url = String.format(DEEP_LINK_LIVE, ids[0], ids[1]);
						}
					}
					else
					{// 풀과 클립일때
						if (mDeepLinkCode != null && mDeepLinkCode.length() > 0)
						{
							if (mDeepLinkCode.startsWith("S"))
							{
								url = String.format(DEEP_LINK_CLIP, mDeepLinkCode);
							}
							else
							{
								url = String.format(DEEP_LINK_VOD, mDeepLinkCode, mDeepLinkHD);
							}
						}
					}
				}

				if (url != null)
				{
					// If no app handles the deep link, startActivity throws and a store listing
					// page is opened instead.
					try
					{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (Exception e)
					{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://market.android.com/details?id=net.cj.cjhv.gs.tving"));
						startActivity(intent);
						e.printStackTrace();
					}
				}
			}
		});

		// 서피스뷰의 홀더를 가져와 미디어플레이어를 연결
		SurfaceHolder holder = svDisplay.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);

		// 컨트롤러의 미디어 플레이어 연결
		cvController.setMediaPlayerControl(this);
		vgContent.setOnClickListener(this);

		// 미디어 플레이어 세팅
		mMediaPlayer = new MediaPlayer();
		// The activity itself receives all five player callbacks.
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);

		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Turning the screen off closes the player, and the finish broadcast also cancels every
		// dialog first; the receiver is unregistered in onDestroy.
		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();

				if (Intent.ACTION_SCREEN_OFF.equals(action))
				{
					finish();
				} else if (SPHomeActivity.ACTION_FINISH.equals(action))
				{
					SPDialogManager.get().cancelAll();
					finish();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(SPHomeActivity.ACTION_FINISH);
		registerReceiver(mReceiver, filter);

		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					// prepare posts this instead of touching the views itself, because prepare can
					// run on LoadThread.
					case MSG_ON_RESET:
						cvInfoLayer.dismissInfoLayer(255);
						cvAlertLayer.dismissAlertLayer();
						cvController.onReset();
						break;

					// When the mode blocks non-adults and the user is logged out or not at status
					// 4, alert code 256 is shown, which is BLOCK_NO_ADULT (0x100), and playback is
					// paused as a user pause.
					case MSG_CHANGE_PROGRAM:
						cvController.onPrepared(mVideoId, mAllowMode, isLive, wasADPlay);

						boolean allow = mAllowMode.allowNoAdult();
						if (!allow)
						{
							SPUser user = mLoginManager.getCurrentUser();
							if (user == null || user.getStatus() != 4)
							{// 비로그인이거나, 성인인증 안한 사람
								Message alertMsg = new Message();
								alertMsg.what = MSG_SHOW_ALERT_LAYER;
								alertMsg.arg1 = 256;
								sendMessage(alertMsg);

								pause(true);
							}
						}
						break;

					case MSG_SHOW_ERROR_DIALOG:
						showErrorDialog();
						break;

					// The level goes 0 to 1 at 3 s and 1 to 2 at 6 s; rescheduling stops once it
					// reaches 2.
					case MSG_CHANGE_LOADING_MESSAGE:
						mPlayerLoadingMessageLevel++;
						int messageId = getPlayerLoadingMessageResourceId(mPlayerLoadingMessageLevel);
						tvLoadingMessage.setText(messageId);

						if (mPlayerLoadingMessageLevel < 2)
						{
							sendEmptyMessageDelayed(MSG_CHANGE_LOADING_MESSAGE, playerLoadingMessageInterval);
						}
						break;

					// The start-up load, posted 100 ms after onCreate, treats the intent as a new
					// video.
					case MSG_PREPARE_MEDIAPLAYER:
						initialize(getIntent(), true);

						break;

					case MSG_SHOW_ALERT_LAYER:
						dismissLoading();
						cvAlertLayer.showAlertLayer(msg.arg1);
						break;

					// Runs on its own thread because the channel manager and data manager calls
					// may block. It rebuilds the live id for the current program, schedules the
					// next check, refreshes the AllowMode and posts MSG_CHANGE_PROGRAM; mVideoUrl
					// is not changed. With no current program it returns at once and schedules no
					// further check.
					case MSG_CHECK_PROGRAM_CODE:
						new Thread()
						{
							@Override
							public void run()
							{
								// 채널별 프로그램 정보 받아오기
								SPChannelManager.Program program = mChannelManager.getCurrentProgram();
								if (program == null)
								{
									return;
								}
								String channelCode = mChannelManager.getChannelCode();
								String programCode = program.getProgramCode();
								long startTime = program.getStartTime();

								// 비디오 아이디 새로 세팅
								mVideoId = String.format("%s/%s/%s", channelCode, programCode,
										SPChannelManager.timeToString(startTime));

								// MSG_CHECK_PROGRAM_CODE 메시지 반복
								long next = mChannelManager.getNextProgramTime() - System.currentTimeMillis();
								// If the next program starts in 90,000 ms, the check runs again in
								// 90 s; a boundary already in the past schedules nothing.
								if (next > 0)
								{
									mHandler.sendEmptyMessageDelayed(MSG_CHECK_PROGRAM_CODE, next);
								}

								// 라이브 URL 가져오기
								String playInfo = mDataManager.getLiveUrl(channelCode, programCode);
								if (playInfo != null)
								{
									try
									{
										JSONObject jRoot = new JSONObject(playInfo);
										if (isLive)
										{
											JSONObject jObject = jRoot.getJSONObject("info");
											AllowMode allowMode = new AllowMode(jObject);
											mAllowMode = allowMode;
										}
									} catch (Exception e)
									{
									}
								}

								mHandler.sendEmptyMessage(MSG_CHANGE_PROGRAM);
							}
						}.start();

						break;

					// A retry posted by layoutDisplay while the video size was still unknown.
					case MSG_LAYOUT_DISPLAY:
						layoutDisplay(msg.arg1);
						break;

					// A retry posted by onError 3 s after a network I/O error.
					case MSG_RETRY_PREPARE:
						prepare();
						break;
				}
			}
		};

		// 시작하지 않고 일정 시간 지난 후에 로드 시작, 너무 오랫동안 로드가 안 된 경우 안내 메시지를 띄워줌
		mHandler.sendEmptyMessageDelayed(MSG_PREPARE_MEDIAPLAYER, 100);
		
	}

	/**
	 * isNewVideo true resets the position to 0 and sets wasPlaying; false keeps the resume point,
	 * as the billing and surface reloads need. The buffer size is reset, any running loader is
	 * interrupted and the loading screen is restarted before the new LoadThread starts.
	 */
	private void initialize(Intent intent, boolean isNewVideo)
	{
		if (isNewVideo)
		{
			mLastPlayedTime = 0;
			wasPlaying = true;
		}
		mBufferSize = 0;

		String videoId = intent.getStringExtra(EXTRA_VIDEO_ID);

		// 로드 쓰레드 초기화
		if (mLoadThread != null)
		{
			mLoadThread.interrupt();
		}

		changedLoadingMessage();
		showLoading(true);

		mLoadThread = new LoadThread(videoId);
		mLoadThread.start();

		// Stored so that later reloads through getIntent, such as retries, billing and live
		// restarts, use this video id.
		setIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (mOptionMenu.isShowing())
		{
			// Lays the open option menu out again for the new configuration.
			mOptionMenu.onConfigurationChanged(vgContent, R.layout.sp_stub_menu);
		}

		// The display is resized only once prepared, since the video size is unknown before that.
		if (isPrepared)
		{
			layoutDisplay(newConfig.orientation);
		}

		cvInfoLayer.onConfigurationChanged(newConfig.orientation);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// One second is taken off the position so the resume replays a little; at 30,500 ms it
		// saves 29,500.
		if (isPrepared)
		{
			mLastPlayedTime = getCurrentPosition() - 1000;
			outState.putInt(BUNDLE_LAST_TIME, mLastPlayedTime);
			outState.putBoolean(BUNDLE_LAST_PLAY_STATUS, wasPlaying);
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The player draws into each new surface; when the screen is off the activity finishes
		// instead of reloading.
		mMediaPlayer.setDisplay(holder);

		// 화면이 꺼져 있으면 종료
		if (mPowerManager.isScreenOn())
		{
			// A surface that comes back while a video was already prepared reloads the same intent
			// and keeps its resume position.
			if (mVideoUrl != null && isPrepared)
			{
				initialize(getIntent(), false);
			}
		} else
		{
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Regaining focus, for example after a dialog closes, restarts playback unless the user
		// paused.
		if (hasFocus && wasPlaying)
		{
			start();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// A non-user pause keeps wasPlaying so the video resumes on return; for live video it also
		// resets the player.
		if (isPrepared)
		{
			pause(false);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// 핸들러 메시지 제거
		mHandler.removeMessages(MSG_ON_RESET);
		mHandler.removeMessages(MSG_CHANGE_PROGRAM);
		mHandler.removeMessages(MSG_SHOW_ERROR_DIALOG);
		mHandler.removeMessages(MSG_CHANGE_LOADING_MESSAGE);
		mHandler.removeMessages(MSG_PREPARE_MEDIAPLAYER);
		mHandler.removeMessages(MSG_SHOW_ALERT_LAYER);
		mHandler.removeMessages(MSG_CHECK_PROGRAM_CODE);
		mHandler.removeMessages(MSG_RETRY_PREPARE);
		SPDialogManager.get().cancelAll(this);

		// 리시버 제거
		unregisterReceiver(mReceiver);

		// 플레이어 변수 제거
		isPrepared = false;
		cvController.onCompletion();

		// 로드 쓰레드 제거
		if (mLoadThread != null)
		{
			mLoadThread.interrupt();
		}

		// 미디어 플레이어 제거
		if (mMediaPlayer != null)
		{
			// The reference is cleared after release so the null-guarded getters return false or 0
			// from now on.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * 미디어 플레이어를 초기화하고 현재 비디오 url로 비동기 준비를 시작한다.
	 */
	private void prepare()
	{
		try
		{
			// isPrepared goes false before the reset so start, pause and layout skip the player
			// until onPrepared or onError arrives; any exception here is only printed and the
			// loading screen stays up.
			isPrepared = false;
			mHandler.sendEmptyMessage(MSG_ON_RESET);

			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mVideoUrl);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		isPrepared = true;

		// Only a positive resume point is applied, and never for live video, which always starts
		// at the live point.
		if (mLastPlayedTime > 0)
		{
			if (!isLive)
			{
				seekTo(mLastPlayedTime);
			}
		}

		cvController.onPrepared(mVideoId, mAllowMode, isLive, wasADPlay);

		// 로딩 화면 숨김
		dismissLoading();

		// 화면 사이즈 조정
		Configuration config = getResources().getConfiguration();
		layoutDisplay(config.orientation);

		// A prepared video stays paused when the screen is off or the user paused, until start is
		// called.
		if (mPowerManager.isScreenOn() && wasPlaying)
		{
			start();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		if (isPrepared)
		{
			// With a duration of 600,000 ms and 25% buffered, this gives 150,000 ms.
			mBufferSize = mp.getDuration() * percent / 100;
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Hides the logo-less overlay that seekTo showed.
		dismissLoading();
	}

	@Override
	public void onCompletion(MediaPlayer mp) // 동영상 플레이 완료시 호출
	{
		// On a normal end, live is marked unprepared so the next start reloads it; the info layer
		// with code 8 is shown, the position is reset and the controller is told playback
		// finished.
		if (wasFreePlayVideo && wasPaidPlayVideo && wasLivePlayVideo) // 광고 조건이 모두 TRUE 일경우 광고 처리 안함
		{
			if (isLive)
			{
				isPrepared = false;
			}

			mTracker.trackingView("player", "end");
			cvInfoLayer.showInfoLayer(mVideoId, 8);
			mp.pause();
			mLastPlayedTime = 0;
			wasPlaying = false;
			cvController.onCompletion();
		}
		else
		// 광고 감상율을 서버로 전송
		{
			// On the ad path, the imp key is reported and the same mVideoUrl is prepared again
			// behind the loading screen.
			SPDataManager.get().sendADWatching(imp);

			changedLoadingMessage();
			showLoading(true);

			prepare();
		}
	}

	/** 광고 시청 완료 처리
	 */
	private void ADWatchComplet()
	{
		mLoginManager.setADPlayMode(nowADPlayMode);

		// 광고 시청 완료시 추가로 해야하는 부분은 아래와 같다.
		switch (nowADPlayMode)
		{
			case AD_PLAY_MODE_FREE:
				mLoginManager.setVideoPlayerCount(++freeVideoPlayCount);
				break;

			case AD_PLAY_MODE_PAID:
				mLoginManager.setPaidVideoPlay(false);
				break;

			case AD_PLAY_MODE_LIVE:
				mLoginManager.setLiveVideoPlay(false);
				break;
		}
	}

	// 로딩 메시지를 첫 단계로 되돌리고 일정 간격으로 바꿔가며 보여준다
	private void changedLoadingMessage()
	{
		// The pending change is removed first so only one timer chain runs; two chains would
		// advance the text twice as fast.
		mHandler.removeMessages(MSG_CHANGE_LOADING_MESSAGE);
		mPlayerLoadingMessageLevel = 0;

		int messageId = getPlayerLoadingMessageResourceId(mPlayerLoadingMessageLevel);
		tvLoadingMessage.setText(messageId);

		mHandler.sendEmptyMessageDelayed(MSG_CHANGE_LOADING_MESSAGE, playerLoadingMessageInterval);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		mTracker.trackingView("error", "network");

		// An I/O error retries preparation after 3 s, and any other error closes the player;
		// returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// for it.
		if (extra == MediaPlayer.MEDIA_ERROR_IO)
		{
			mLoginManager.setADPlayMode(nowADPlayMode);
			// While the network is down every try fails at once, so the next one waits three seconds.
			mHandler.sendEmptyMessageDelayed(MSG_RETRY_PREPARE, 3000);
		} else
		{
			finish();
		}

		return true;
	}

	@Override
	public void MenuItemSelectedEvent(int id)
	{
		// Quit closes the player, and every other item passes its own fixed code (16, 32, 48 or
		// 64) to smartPlatform.
		if (id == R.id.sp_option_menu_quit)
		{
			finish();
		} else if (id == R.id.sp_option_menu_home)
		{
			// 홈
			smartPlatform.startTvingAir(this, 16);
		} else if (id == R.id.sp_option_menu_friends)
		{
			// 같이본 친구들
			smartPlatform.startTvingAir(this, 32);
		} else if (id == R.id.sp_option_menu_recommend)
		{
			// 큐레이션 메뉴
			smartPlatform.startTvingAir(this, 48);
		} else if (id == R.id.sp_option_menu_myinfo)
		{
			// 내 티빙
			smartPlatform.startTvingAir(this, 64);
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		if (id == R.id.vgContent)
		{
			// Live video can be unprepared after a pause, so a live video with an id still lets a
			// tap toggle the controller.
			if (isPrepared || (isLive && mVideoId != null))
			{
				cvController.toggleController();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key toggles the option menu and back closes it while it is showing; both keys
		// are consumed, and all other keys go to the default handling.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			settingMenu();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && mOptionMenu.isShowing())
		{
			mOptionMenu.hide();
		} else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The key still goes to super after the controller is notified.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			cvController.onVolumeKeyUp(keyCode);
		}

		return super.onKeyUp(keyCode, event);
	}

	private int getPlayerLoadingMessageResourceId(int level)
	{
		int[] resourceId = {
			R.string.sp_player_loading_message_0s,// 가장 처음 시작
			R.string.sp_player_loading_message_4s,
			R.string.sp_player_loading_message_8s
		};

		int maxLevel = resourceId.length - 1;

		// Clamps the level into the table, so 5 gives index 2 and -1 gives index 0.
		return resourceId[Math.max(0, Math.min(maxLevel, level))];
	}

	private void settingMenu()
	{
		if (mOptionMenu.isShowing())
		{
			mOptionMenu.hide();
		} else
		{
			mOptionMenu.show(vgContent, R.layout.sp_stub_menu);
			mOptionMenu.hideQuieMenu();
		}
	}

	/**
	 * If the player is not prepared yet, wasPlaying still becomes true, so onPrepared starts
	 * playback later.
	 */
	public void play()
	{
		start();
		wasPlaying = true;
	}

	/**
	 * 비디오 비율과 화면 방향에 맞춰 디스플레이 크기를 조정한다.
	 * 비디오 크기를 아직 알 수 없으면 잠시 후 다시 시도한다.
	 * @param orientation
	 * @return void
	 */
	private void layoutDisplay(int orientation)
	{

		int videoWidth;
		int videoHeight;

		// Both ratios are height over width; a 1920x1080 screen gives 0.5625.
		float deviceRatio = (float) mDeviceHeigt / mDeviceWidth;
		float ratio = getRatio();

		// An unknown video size gives 0; 0.75 is used for now and the layout runs again 300 ms
		// later with the same orientation.
		if (ratio == 0)
		{
			ratio = 0.75F;

			Message msg = new Message();
			msg.what = MSG_LAYOUT_DISPLAY;
			msg.arg1 = orientation;
			mHandler.sendMessageDelayed(msg, 300);

		}

		// In landscape, a video taller in shape than the screen fills the height: 0.75 on a
		// 1920x1080 screen gives 1080 high and 1440 wide. Otherwise the width is filled, so 0.5625
		// in portrait gives 1080 wide and 607 high.
		if (deviceRatio < ratio && orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			videoHeight = mDeviceHeigt;
			videoWidth = (int) (videoHeight / ratio);
		} else
		{
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				videoWidth = mDeviceHeigt;
			} else
			{
				videoWidth = mDeviceWidth;
			}

			videoHeight = (int) (videoWidth * ratio);
		}

		// The new size is written into the existing layout params object of the surface view.
		ViewGroup.LayoutParams layoutParams = svDisplay.getLayoutParams();
		layoutParams.width = videoWidth;
		layoutParams.height = videoHeight;
	}

	/**
	 * Returns height over width, so 1280x720 gives 0.5625; 0 means the size is still unknown and
	 * -1 means the player has been released.
	 */
	private float getRatio()
	{
		if (mMediaPlayer == null)
		{
			return -1;
		}

		int videoWidth = mMediaPlayer.getVideoWidth();
		int videoHeight = mMediaPlayer.getVideoHeight();
		float ratio;

		if (videoWidth == 0)
		{
			ratio = 0F;
		} else
		{
			ratio = (float) videoHeight / videoWidth;
		}
		return ratio;
	}

	/**
	 * With the logo, the text and logo are shown and the message level restarts at 0; without it
	 * both are hidden, leaving a plain overlay, as seeks and the post-login fetch use.
	 */
	private void showLoading(boolean hasLogo)
	{
		vgLoading.setVisibility(View.VISIBLE);

		if (hasLogo)
		{
			mPlayerLoadingMessageLevel = 0;

			if (tvLoadingMessage.getVisibility() != View.VISIBLE)
			{
				tvLoadingMessage.setVisibility(View.VISIBLE);
			}

			if (vgLoadingLogo.getVisibility() != View.VISIBLE)
			{
				vgLoadingLogo.setVisibility(View.VISIBLE);
			}
		} else if (!hasLogo)
		{
			vgLoadingLogo.setVisibility(View.GONE);
			tvLoadingMessage.setVisibility(View.GONE);
		}
	}

	private void dismissLoading()
	{
		vgLoading.setVisibility(View.GONE);

		// The text is cleared so the next loading screen starts empty until changedLoadingMessage
		// sets it.
		if (tvLoadingMessage.getText().length() > 0)
		{
			tvLoadingMessage.setText("");
		}
	}

	/**
	 * Closing the dialog by either cancelling or pressing its button finishes the activity.
	 */
	private void showErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});

		builder.setMessage(R.string.sp_player_activity_player_error);
		builder.setPositiveButton(R.string.sp_common_complet, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		}).show();
	}

	/**
	 * A prepared player hides info layer 8, keeps the screen on and tells the controller it plays.
	 * An unprepared live video reloads the same intent keeping its position, and an unprepared
	 * on-demand video does nothing.
	 */
	@Override
	public void start()
	{
		if (isPrepared)
		{
			cvInfoLayer.dismissInfoLayer(8);
			mMediaPlayer.start();

			if (!wasADPlay)
			{
			}

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			cvController.onPlay();
		} else
		// 라이브는 한번 멈추면 다시 플레이
		{
			if (isLive)
			{
				wasPlaying = true;
				initialize(getIntent(), false);
			}
		}
	}

	@Override
	public void seekTo(int pos)
	{
		// Seeking is ignored during ad playback; otherwise a logo-less overlay stays up until
		// onSeekComplete.
		if (!wasADPlay)
		{
			showLoading(false);
			mMediaPlayer.seekTo(pos);
		}
	}

	/**
	 * A user pause clears wasPlaying so focus and preparation do not restart playback. Live video
	 * is stopped and reset, leaving it unprepared so start reloads it, while on-demand video just
	 * pauses; nothing happens unless the player is prepared.
	 */
	@Override
	public void pause(boolean fromUser)
	{
		if (isPrepared)
		{
			if (fromUser)
			{
				wasPlaying = false;
			}

			if (isPlaying())
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				if (isLive)
				{
					cvController.onStop();
					mMediaPlayer.reset();
					isPrepared = false;
				} else
				{
					cvController.onPause();
					mMediaPlayer.pause();
				}
			}
		}
	}

	@Override
	public boolean isPlaying()
	{
		// Guarded because the player is released and set to null in onDestroy.
		return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
	}

	@Override
	public int getDuration()
	{
		return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition()
	{
		return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getBufferSize()
	{
		return mBufferSize;
	}

	@Override
	public SPInfoLayerGroup getInfoLayer()
	{
		return cvInfoLayer;
	}

	@Override
	public SPAlertLayerGroup getAlertLayer()
	{
		return cvAlertLayer;
	}

	/**
	 * Found in onCreate and shown or hidden by the controller through toggleWatermark.
	 */
	private View ivPlayerWatermark;

	@Override
	public void toggleWatermark(boolean visible)
	{
		if (visible)
		{
			ivPlayerWatermark.setVisibility(View.VISIBLE);
		} else
		{
			ivPlayerWatermark.setVisibility(View.GONE);
		}
	}

	/**
	 * 비디오 아이디를 가지고 추가적인 정보를 얻어온다 */
	private class LoadThread extends Thread
	{
		private String videoCode;

		public LoadThread(String videoId)
		{
			videoCode = videoId;
		}

		/**
		 * Does nothing for a missing id. It fetches the play info, decrypts the stream URL and
		 * reads the deep link and AllowMode; a block shows the alert layer, a missing URL or bad
		 * JSON shows the error dialog, and otherwise prepare is called on this thread.
		 */
		@Override
		public void run()
		{
			if (videoCode == null)
			{
				return;
			}

			SPChannelManager.Program program = null;

			// 채널 코드면 라이브
			if (videoCode.startsWith("C"))
			{
				// isLive and mChannelManager must be set before getPlayInfo, which branches on
				// isLive and reads the live program from the channel manager.
				isLive = true;
				mChannelManager = new SPChannelManager(videoCode);
				program = mChannelManager.getCurrentProgram();
			} else
			{
				isLive = false;
			}

			// 동영상 정보 받아오기
			String playInfo = getPlayInfo(videoCode);

			// An interruption means a newer initialize replaced this thread, so its result is
			// dropped.
			if (isInterrupted())
			{
				return;
			}

			if (playInfo != null)
			{
				try
				{
					JSONObject jRoot = new JSONObject(playInfo);
					JSONObject jObject = jRoot.getJSONObject("info");

					String videoUrl = null;

					String encUrl = jObject.getString("encUrl");
					// The string "null" means no URL was sent; a decryption failure also leaves
					// videoUrl null, which leads to the error dialog when nothing is blocked.
					if (!"null".equals(encUrl))
					{
						try
						{
							byte[] src = ByteUtils.toBytes(encUrl);
							byte[] secret = "AES_KEY_16_BYTES".getBytes();
							byte[] iv = "AES_IV_16_BYTES_".getBytes();
							videoUrl = new String(EncriptionUtils.decryptAES(secret, iv, src)).trim();
						} catch (Exception e)
						{
						}
					}

					// A deepLink value of the string "null" leaves the previous code and HD flag
					// as they were.
					if (!"null".equals(jObject.getString("deepLink")))
					{
						JSONObject jDeep = jObject.getJSONObject("deepLink");
						mDeepLinkCode = jDeep.getString("code");

						if ("null".equals(jDeep.getString("hd")))
						{
							mDeepLinkHD = "N";
						} else
						{
							mDeepLinkHD = "Y";
						}
					}

					mAllowMode = new AllowMode(jObject);

					int blockMode = mAllowMode.getblockMode();
					// Any block bit in the upper 16 bits stops loading and shows the alert for
					// that code; allowNetwork "N" alone gives 0x110000.
					if (blockMode != 0)
					{
						// 차단 처리일때
						Message msg = new Message();
						msg.what = MSG_SHOW_ALERT_LAYER;
						msg.arg1 = blockMode;

						mHandler.sendMessage(msg);
					} else
					{
						// mVideoId is set before the URL check, so it is filled even when the
						// error dialog follows.
						organizeVideoId(program, videoUrl);

						if (videoUrl == null || "null".equals(videoUrl) || videoUrl.length() <= 0)
						{
							mHandler.sendEmptyMessage(MSG_SHOW_ERROR_DIALOG);
						} else
						{
							prepare();
						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_SHOW_ERROR_DIALOG);
				}
			} else
			{
				mHandler.sendEmptyMessage(MSG_SHOW_ERROR_DIALOG);
			}
		}

		/**
		 * Keeps the URL for prepare. A live id becomes channel/program/start time and schedules
		 * the first program check at the next boundary, while an on-demand id is used as given.
		 */
		private void organizeVideoId(SPChannelManager.Program program, String videoUrl)
		{
			mVideoUrl = videoUrl;

			if (isLive)
			{
				long startTime = program.getStartTime();

				// 비디오 아이디 새로 세팅
				mVideoId = String.format("%s/%s/%s", videoCode, program.getProgramCode(),
						SPChannelManager.timeToString(startTime));

				// MSG_CHECK_PROGRAM_CODE 메시지 반복
				long next = mChannelManager.getNextProgramTime() - System.currentTimeMillis();
				if (next > 0)
				{
					mHandler.sendEmptyMessageDelayed(MSG_CHECK_PROGRAM_CODE, next);
				}
			} else
			{
				mVideoId = videoCode;
			}
		}
	}

	/**
	 * 동영상 시청모드를 정의한 클래스 */
	public static class AllowMode
	{
		/**
		 * Block codes sit in the upper 16 bits read by getblockMode, preview codes in the low byte
		 * read by getPreviewMode, and BLOCK_NO_ADULT (0x100) is tested only by allowNoAdult.
		 */
		public static final int BLOCK_DEVICE = android.R.bool.config_sendPackageName;
		public static final int BLOCK_NATION = 0x11110000;
		public static final int BLOCK_NETWORK = 0x110000;
		public static final int BLOCK_PROGRAM = 0x10000;
		public static final int BLOCK_NO_ADULT = 0x100;
		public static final int BLOCK_NO_LOGIN = 0x01;
		public static final int BLOCK_NO_BILLING = 0x11;
		public static final int BLOCK_TVING = 0x21;

		/**
		 * Preview times are in milliseconds; the defaults stay when section is missing or cannot
		 * be parsed.
		 */
		private int mode = 0;
		private int previewStartTime = 0;
		private int previewEndTime = Integer.MAX_VALUE;

		/**
		 * Each key is read in its own try so a missing key is skipped; only "N" sets a bit, except
		 * allowNoBilling, where "T" sets 0x21 instead. An allowDevice "N" sets 0x1110000.
		 */
		public AllowMode(JSONObject jObject)
		{
			try
			{
				if ("N".equals(jObject.getString("allowNation")))
				{
					mode |= BLOCK_NATION;
				}
			} catch (JSONException e)
			{
			}
			try
			{
				if ("N".equals(jObject.getString("allowDevice")))
				{
					mode |= 0x1110000;
				}
			} catch (JSONException e)
			{
			}
			try
			{
				if ("N".equals(jObject.getString("allowNetwork")))
				{
					mode |= BLOCK_NETWORK;
				}
			} catch (JSONException e)
			{
			}
			try
			{
				if ("N".equals(jObject.getString("allowProgram")))
				{
					mode |= BLOCK_PROGRAM;
				}
			} catch (JSONException e)
			{
			}
			try
			{
				if ("N".equals(jObject.getString("allowNoAdult")))
				{
					mode |= BLOCK_NO_ADULT;
				}
			} catch (JSONException e)
			{
			}
			try
			{
				if ("N".equals(jObject.getString("allowNoLogin")))
				{
					mode |= BLOCK_NO_LOGIN;
				}
			} catch (JSONException e)
			{
			}
			try
			{
				if ("N".equals(jObject.getString("allowNoBilling")))
				{
					mode |= BLOCK_NO_BILLING;
				} else if ("T".equals(jObject.getString("allowNoBilling")))
				{
					mode |= BLOCK_TVING;
				}
			} catch (JSONException e)
			{
			}

			try
			{
				// Section holds seconds as "start/end", so "30/180" gives 30,000 and 180,000; if
				// only the end fails to parse, the start is still kept.
				String[] sections = jObject.getString("section").split("/");

				previewStartTime = Integer.parseInt(sections[0]) * 1000;
				previewEndTime = Integer.parseInt(sections[1]) * 1000;
			} catch (Exception e)
			{
			}
		}

		public int getblockMode()
		{
			// allowNation "N" with allowNetwork "N" gives 0x11110000, since the network bits are
			// already inside the nation code.
			return mode & 0xFFFF0000;
		}

		public int getPreviewMode()
		{
			// allowNoLogin "N" with allowNoBilling "N" gives 0x01 | 0x11 = 0x11, which is read as
			// BLOCK_NO_BILLING.
			return mode & 0xFF;
		}

		public boolean allowNoAdult()
		{
			// True unless allowNoAdult was "N".
			return (mode & BLOCK_NO_ADULT) != BLOCK_NO_ADULT;
		}

		public int getPreviewStartTime()
		{
			return previewStartTime;
		}

		public int getPreviewEndTime()
		{
			return previewEndTime;
		}
	}

	/**
	 * Live ids ask for the current program of mChannelManager, which LoadThread creates; this
	 * returns null for a null id or when no program is current.
	 */
	private String getPlayInfo(String videoCode)
	{
		String playInfo = null;

		if (videoCode != null)
		{
			if (isLive)
			{
				SPChannelManager.Program program = mChannelManager.getCurrentProgram();
				if (program != null)
				{
					String programCode = program.getProgramCode();
					playInfo = mDataManager.getLiveUrl(videoCode, programCode);
				}
			} else
			{
				playInfo = mDataManager.getVodUrl(videoCode);
			}
		}

		return playInfo;
	}

}
