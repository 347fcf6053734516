/*
 * Signs a user in through the Me2dayOAuth flow inside a WebView dialog and turns the result into
 * an SPUser. onCreate sets up the WebView, clears cookies and starts mLoadThread, which fetches a
 * request token and posts its login URL to the WebView. After each page finishes, an injected
 * script hands the page HTML to MyJavaScriptInterface, which looks for an auth-result line. On
 * acceptance, mAuthThread exchanges the token and looks up the user. Outcomes reach the UI through
 * mHanlder, which opens a signup or duplicate dialog or reports an error, or by setting mUser and
 * calling cancel(), so the cancel listener reports the login.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.HttpUtils;
import com.tortetro.util.sns.AccessToken;
import com.tortetro.util.sns.Me2dayOAuth;
import com.ralromex.air.R;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.dialog.SPLoginDialog;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPLoginManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 미투데이 로그인 창을 생성.
 */
public class SPLoginMDDialog extends SPAbsDialog {

	/**
	 * Handler message codes; for MSG_ERROR, an arg1 above zero also shows a network-failure toast
	 * before the dialog closes.
	 */
	private static final int MSG_ERROR = -1;

	private static final int MSG_LOAD_SIGNUP_PAGE = 1;

	private static final int MSG_LOAD_SIGNUP_DUPLICATE = 2;

	/**
	 * Progress overlay; onCreate gives it a touch listener that consumes every touch, so the
	 * WebView beneath cannot be used while it is visible.
	 */
	private View vgProgress;

	private WebView wvContent;

	/**
	 * Set by loadLoginPage on mLoadThread and read later by the auth thread; stays null if
	 * getAuthorizeURI throws, which leads to MSG_ERROR.
	 */
	private Me2dayOAuth.RequestToken mRequestToken = null;

	private AccessToken mAccessToken;

	/**
	 * Stays null until the auth thread finds an existing user with a non-zero status; the cancel
	 * listener calls SPLoginManager.onLogin only when it is set, while the login listener gets it
	 * either way, with null meaning no login.
	 */
	private SPUser mUser;

	private String mAppId;

	private String mSecret;

	private String mCallbackUrl;

	private CookieSyncManager mCookieSyncManager;

	/**
	 * Host of mCallbackUrl, computed in loadLoginPage; onPageFinished keeps the progress overlay
	 * visible while a page on this host is shown.
	 */
	private String callbackHost;

	private SPDataManager mDataManager;

	/**
	 * Created in onCreate, so messages sent from the worker threads are handled on the thread that
	 * built the dialog.
	 */
	private Handler mHanlder;

	private SPLoginDialog.LoginListener mLoginListener;

	/**
	 * Both threads are interrupted in onStop; each checks Thread.interrupted() before touching the
	 * UI or passing results on, so a stopped dialog skips those steps.
	 */
	private Thread mLoadThread;

	private Thread mAuthThread;

	/**
	 * When not null, the auth thread calls changeUserId with it before looking the user up; only
	 * the three-argument constructor sets it.
	 */
	private String userEmail;

	/**
	 * 생성자
	 * 
	 * @param context
	 *            문맥
	 * @param loginListener
	 *            로그인 후에 호출되는 리스너
	 */
	public SPLoginMDDialog(Context context, SPLoginDialog.LoginListener loginListener) {
		super(context);
		mLoginListener = loginListener;

		// Cancel is the single exit for both success and failure: with mUser set it records the
		// login, and the listener is told the outcome.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mUser != null) {
					SPLoginManager loginManager = SPLoginManager.get(mContext);
					loginManager.onLogin(mAccessToken, mUser);
				}
				if (mLoginListener != null) {
					mLoginListener.onLogin(mContext, mUser);
				}
			}
		});
	}

	/**
	 * 생성자
	 * 
	 * @param context
	 *            문맥
	 * @param loginListener
	 *            로그인 후에 호출되는 리스너
	 * @param userEmail
	 *            사용자가 변경하고자 하는 이메일 주소.
	 */
	public SPLoginMDDialog(Context context, SPLoginDialog.LoginListener loginListener,
			String userEmail) {
		super(context);
		mLoginListener = loginListener;
		this.userEmail = userEmail;

		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mUser != null) {
					SPLoginManager loginManager = SPLoginManager.get(mContext);
					loginManager.onLogin(mAccessToken, mUser);
				}
				if (mLoginListener != null) {
					mLoginListener.onLogin(mContext, mUser);
				}
			}
		});
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.ralromex.air.internal.dialog.SPAbsDialog#initializeWindowFeature()
	 */
	@Override
	protected void initializeWindowFeature() {
		// A window feature must be requested before the content view is set, so
		// requestWindowFeature comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_webview);

		super.initializeWindowFeature();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 초기화 작업을 수행.
		super.onCreate(savedInstanceState);
		mDataManager = SPDataManager.get();

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		tvTitle.setText(R.string.sp_stubloginmd_login);
		vgProgress = findViewById(R.id.vgProgress);
		wvContent = (WebView) findViewById(R.id.wvContent);
		wvContent.setVerticalScrollbarOverlay(true);

		WebSettings webSettings = wvContent.getSettings();
		// JavaScript is needed because onPageFinished injects a script that calls back into the
		// HTMLOUT interface.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		vgProgress.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// App id, secret and callback URL are all read under the "MD" key.
		SPSettings settings = SmartPlatform.get().getSettings();
		mAppId = settings.getSNSAppId("MD");
		mSecret = settings.getSNSSecret("MD");
		mCallbackUrl = settings.getSNSCallback("MD");

		mHanlder = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_LOAD_SIGNUP_PAGE:
					// Clearing the cancel listener keeps the following cancel() from reporting a
					// login, leaving the signup dialog to carry on with mLoginListener and the
					// access token.
					setOnCancelListener(null);
					SPSignupDialog diag = new SPSignupDialog(mContext,
							mLoginListener, mAccessToken, 3);
					diag.show();
					cancel();
					break;
				case MSG_LOAD_SIGNUP_DUPLICATE:
					SPSignupDuplicateDialog diag1 = new SPSignupDuplicateDialog(
							mContext);
					diag1.show();
					cancel();
					break;
				case MSG_ERROR:
					// A failed load sends arg1 1, which shows the toast; the auth thread sends -3,
					// so a failed token exchange closes the dialog without a toast.
					if (msg.arg1 > 0) {
						Toast.makeText(mContext, R.string.sp_network_fail_msg,
								Toast.LENGTH_SHORT).show();
					}
					cancel();
					break;
				}
			}
		};
		mLoadThread = new Thread() {

			@Override
			public void run() {
				loadLoginPage();
			}
		};

		vgProgress.setVisibility(View.VISIBLE);
		// Cookies are removed and synced before the first load, so the login page is requested
		// with no stored cookies.
		mCookieSyncManager = CookieSyncManager.createInstance(mContext);
		CookieManager manager = CookieManager.getInstance();
		manager.removeAllCookie();
		mCookieSyncManager.sync();
		manager.setAcceptCookie(true);

		// The client is set before the load thread starts, so the posted loadUrl already goes
		// through WebViewClientImpl.
		wvContent.setWebViewClient(new WebViewClientImpl());
		mLoadThread.start();
	}

	/**
	 * Runs on mLoadThread so the request-token call stays off the UI thread; the WebView calls are
	 * posted back to the UI thread, where WebView methods must run.
	 */
	private void loadLoginPage() {
		callbackHost = Uri.parse(mCallbackUrl).getHost();

		try {
			mRequestToken = Me2dayOAuth.getAuthorizeURI(mAppId);
		} catch (Me2dayOAuth.OAuthException e) {
			e.printStackTrace();
		}
		// Thread.interrupted() also clears the flag; if onStop interrupted the thread, nothing is
		// loaded and no error is sent.
		if (!Thread.interrupted()) {
			if (mRequestToken != null && mRequestToken.getmLoginUri() != null) {
				final String loginUri = mRequestToken.getmLoginUri();
				wvContent.post(new Runnable() {
					@Override
					public void run() {
						// Registered as HTMLOUT before the login URL loads, matching the name used
						// by the script in onPageFinished.
						wvContent.addJavascriptInterface(new MyJavaScriptInterface(),
								"HTMLOUT");
						wvContent.loadUrl(loginUri);
					}
				});
			} else {
				Message msg = new Message();
				msg.what = MSG_ERROR;
				msg.arg1 = 1;
				mHanlder.sendMessage(msg);
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Loading stops and both worker threads are interrupted, so their later interrupted()
		// checks skip posting results to the closing dialog.
		mCookieSyncManager.sync();
		wvContent.stopLoading();

		if (mAuthThread != null) {
			mAuthThread.interrupt();
		}
		if (mLoadThread != null) {
			mLoadThread.interrupt();
		}
	}

	/**
	 * 로그인 페이지의 HTML을 받아 인증 결과를 확인하는 자바스크립트 인터페이스.
	 */
	class MyJavaScriptInterface {

		@JavascriptInterface
		public void showHTML(String html) {
			BufferedReader reader = new BufferedReader(
					new StringReader(html));

			String subString;
			try {
				while (null != (subString = reader.readLine())) {
					if (subString.indexOf("X-ME2API-AUTH-RESULT") != -1) {
						if (subString.indexOf("accepted") != -1) {
							mAuthThread = new Thread(
									new ExtendedRunnable() {

										@Override
										public void run() {
											// Sent as arg1 when no access token was obtained;
											// since it is not above zero, the error toast is
											// suppressed.
											int resultCode = -3;
											try {
												Me2dayOAuth oauth = new Me2dayOAuth(
														mAppId,
														mRequestToken.getmToken());
												mAccessToken = oauth
														.getAccessToken();
											} catch (IOException e) {
												e.printStackTrace();
											} catch (HttpUtils.BadStatusException e) {
												e.printStackTrace();
											}

											if (!Thread.interrupted()) {
												if (mAccessToken != null) {
													if (userEmail != null) {
														mDataManager.changeUserId(
																userEmail,
																mAccessToken.getUserId(),
																3,
																1);
													}
													SPUser user = mDataManager
															.getUserInfo(mAccessToken
																	.getUserId());
													if (!Thread
															.interrupted()) {
														// With no user record for this id, message 1
														// (MSG_LOAD_SIGNUP_PAGE) opens the signup dialog.
														if (user == null) {
															mHanlder.sendEmptyMessage(1);
														} else {
															// A status of 0 routes to the duplicate-signup
															// dialog instead of a login.
															if (user.getStatus() == 0) {
																mHanlder.sendEmptyMessage(MSG_LOAD_SIGNUP_DUPLICATE);
															} else {
																// Get
																// View
																// data.
																ArrayList<String> userIDs = new ArrayList<String>();
																userIDs.add(mAccessToken.getUserId());
																// A second lookup for view data; its counts and
																// last-view fields are copied onto the first record,
																// and the login still goes ahead if it returns
																// nothing.
																ArrayList<SPUser> views = mDataManager
																		.getUserInfo(
																				userIDs,
																				1,
																				1,
																				0,
																				0);
																if (!Thread
																		.interrupted()) {
																	if (views != null
																			&& views.size() > 0) {
																		// Copy
																		// View
																		// data.
																		SPUser userView = views
																				.get(0);
																		if (userView != null) {
																			user.setAppCount(userView
																					.getAppCount());
																			user.setLastView(userView
																					.getLastView());
																			user.setLastViewDate(userView
																					.getLastViewDate());
																			user.setVideoCount(userView
																					.getVideoCount());
																		}
																	}

																	// Setting mUser before cancel() makes the cancel
																	// listener record the login with mAccessToken and
																	// pass this user to the listener.
																	mUser = user;
																	mDataManager
																			.getUserToken(mUser);
																	cancel();
																}
															}
														}
													}
												}
												else {
													Message msg = new Message();
													msg.arg1 = resultCode;
													msg.what = MSG_ERROR;
													mHanlder.sendMessage(msg);
												}
											}
										}
									});
							mAuthThread.start();
						} else {
							cancel();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 일부 페이지는 외부 브라우저로 열고, 로딩 상태를 표시하는 WebViewClient.
	 */
	private class WebViewClientImpl extends WebViewClient {

		/**
		 * First path segments whose pages open in an external browser instead of in the dialog.
		 */
		private HashSet<String> overridingLoadingSet;

		public WebViewClientImpl() {
			overridingLoadingSet = new HashSet<String>(5);
			overridingLoadingSet.add("home.php");
			overridingLoadingSet.add("click.php");
			overridingLoadingSet.add("reset.php");
			overridingLoadingSet.add("r.php");
			overridingLoadingSet.add("language.php");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			Uri uri = Uri.parse(url);
			if (uri == null) {
				result = super.shouldOverrideUrlLoading(view, url);
			} else {
				String key = null;
				List<String> segments = uri.getPathSegments();
				if (segments.size() > 0) {
					key = segments.get(0);
				}

				if (overridingLoadingSet.contains(key)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					mContext.startActivity(intent);
					result = true;
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
			}
			return result;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			vgProgress.setVisibility(View.VISIBLE);

			Uri uri = Uri.parse(url);
			if (uri != null && uri.getHost() != null && uri.getHost().equals(callbackHost)) {
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Uri uri = Uri.parse(url);

			// Runs after every page: the script wraps the html element's inner HTML in head tags
			// and passes it to showHTML, which is how the auth-result line reaches Java.
			view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

			// The overlay is hidden only for pages off the callback host, so a callback page keeps
			// it visible while the auth thread works.
			if (uri != null && (uri.getHost() == null || !uri.getHost().equals(callbackHost))) {
				vgProgress.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only timeout and connection errors replace the page with the network-failure text;
			// other errors leave the WebView's own error page in place.
			if (errorCode == ERROR_TIMEOUT
					|| errorCode == ERROR_CONNECT) {
				wvContent
						.loadDataWithBaseURL(null, mContext
								.getString(R.string.sp_network_fail_msg),
								"text/html", "utf-8", null);
			}
		}
	}
}
