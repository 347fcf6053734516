/*
 * Runs a login through NateOAuth inside a WebView dialog. onCreate clears cookies and starts a
 * thread that builds the authorize URL, which is then loaded on the UI thread. When a page on the
 * callback URL's host starts loading, WebViewClientImpl stops it and starts a second thread. That
 * thread trades the callback URL for an access token, looks up the user, and then either stores
 * the user and cancels the dialog or posts a signup, duplicate or error message to mHanlder. The
 * cancel listener reports the outcome to SPLoginManager and the LoginListener, and onStop
 * interrupts both threads.
 */
package com.ralromex.air.internal.dialog;

import android.annotation.SuppressLint;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.sns.AccessToken;
import com.tortetro.util.sns.NateOAuth;
import com.ralromex.air.R;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.dialog.SPLoginDialog;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPLoginManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SPLoginNTDialog extends SPAbsDialog {

	/**************************************************
	 * Private global variable
	 **************************************************/
	private static final int MSG_ERROR = -1;
	private static final int MSG_LOAD_SIGNUP_PAGE = 1;
	private static final int MSG_LOAD_SIGNUP_DUPLICATE = 2;

	/**
	 * Set on the load thread before the authorize page is loaded. onPageStarted and onPageFinished
	 * compare each page's host against it.
	 */
	private String callbackHost;
	private String mAppId;
	private String mSecret;
	private String mCallbackUrl;
	/**
	 * Token exchange and user lookup; started from onPageStarted each time a callback-host page
	 * starts.
	 */
	private Thread mAuthThread;
	private Thread mLoadThread;
	private CookieSyncManager mCookieSyncManager;
	/**
	 * Created in onCreate, so its messages are handled on that thread's looper. Both worker
	 * threads use it to reach the UI.
	 */
	private Handler mHanlder;
	/**
	 * Written by the auth thread and read by the cancel listener and the signup dialog.
	 */
	private AccessToken mAccessToken;
	/**
	 * Stays null unless the auth thread finds an existing user with a non-zero status. The cancel
	 * listener calls SPLoginManager only when it is set, but always notifies the LoginListener.
	 */
	private SPUser mUser;
	private SPLoginDialog.LoginListener mLoginListener;
	private SPDataManager mDataManager;
	/**
	 * Non-null only through the three-argument constructor. When set, the auth thread calls
	 * changeUserId before looking up the user.
	 */
	private String userEmail;

	/**************************************************
	 * UI
	 **************************************************/

	private WebView wvContent;
	/**
	 * Overlay shown while pages load; it consumes every touch, so the WebView cannot be used while
	 * it is visible.
	 */
	private View vgProgress;

	/**************************************************
	 * Constructor
	 **************************************************/

	public SPLoginNTDialog(Context context, SPLoginDialog.LoginListener loginlistener) {
		super(context);
		mLoginListener = loginlistener;
		// Called on every cancel path except signup, where the handler removes this listener
		// first.
		setOnCancelListener(new OnCancelListener() {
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
	 * Same as the other constructor, but also records userEmail for the changeUserId step.
	 */
	public SPLoginNTDialog(Context context, SPLoginDialog.LoginListener loginlistener, String userEmail) {
		super(context);
		this.mLoginListener = loginlistener;
		this.userEmail = userEmail;
		setOnCancelListener(new OnCancelListener() {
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

	/**************************************************
	 * Override
	 **************************************************/

	@Override
	protected void initializeWindowFeature() {
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested after content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_webview);
		super.initializeWindowFeature();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDataManager = SPDataManager.get();

		/*** UI ***/
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		tvTitle.setText(R.string.sp_stubloginnt_login);
		vgProgress = (View) findViewById(R.id.vgProgress);

		wvContent = (WebView) findViewById(R.id.wvContent);
		wvContent.setVerticalScrollbarOverlay(true);
		WebSettings settings = wvContent.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		vgProgress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		SPSettings spSettings = SmartPlatform.get().getSettings();
		// App id, secret and callback URL under the "NT" key; the load and auth threads need all
		// three.
		mAppId = spSettings.getSNSAppId("NT");
		mSecret = spSettings.getSNSSecret("NT");
		mCallbackUrl = spSettings.getSNSCallback("NT");

		mHanlder = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MSG_LOAD_SIGNUP_PAGE:
						// Removes the cancel listener so cancel() does not report a login. The
						// signup dialog receives the listener and token instead.
						setOnCancelListener(null);
						SPSignupDialog dialog = new SPSignupDialog(mContext, mLoginListener, mAccessToken, 2);
						dialog.show();
						cancel();
						break;
					case MSG_ERROR:
						// loadLoginPage sends 1, which shows the toast. The auth thread sends an
						// exception's code or -3, so a non-positive code closes the dialog
						// silently.
						if (msg.arg1 > 0) {
							Toast.makeText(mContext, R.string.sp_network_fail_msg, Toast.LENGTH_SHORT).show();
						}
						cancel();
						break;
					case MSG_LOAD_SIGNUP_DUPLICATE:
						// The cancel listener stays attached, so cancel() notifies the
						// LoginListener with mUser still null.
						SPSignupDuplicateDialog diag = new SPSignupDuplicateDialog(mContext);
						diag.show();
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
		// Removes all cookies and syncs, so the login page opens with no session left from earlier
		// logins.
		mCookieSyncManager = CookieSyncManager.createInstance(mContext);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		mCookieSyncManager.sync();
		cookieManager.setAcceptCookie(true);
		wvContent.setWebViewClient(new WebViewClientImpl());

		/*** Launch login page load thread ***/
		mLoadThread.start();
	}

	private void loadLoginPage() {
		// Derived before the URL is posted, so it is ready before any page callback can compare
		// against it.
		callbackHost = Uri.parse(mCallbackUrl).getHost();
		String url = null;
		try {
			url = NateOAuth.getAuthorizeURI(mAppId, mSecret, mCallbackUrl);
		} catch (NateOAuth.OAuthException e) {
			e.printStackTrace();
		}
		// Interrupted clears the flag; if onStop interrupted the thread, nothing is loaded and no
		// error is sent. A null URL means getAuthorizeURI threw.
		if (!Thread.interrupted()) {
			if (url != null) {
				final String authorizeUrl = url;
				// A WebView may only be used on its UI thread, so the load is posted to it.
				wvContent.post(new Runnable() {
					@Override
					public void run() {
						wvContent.loadUrl(authorizeUrl);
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

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Interrupting lets each worker skip its remaining steps at its next interrupted check.
		mCookieSyncManager.sync();
		wvContent.stopLoading();

		if (mAuthThread != null) {
			mAuthThread.interrupt();
		}
		if (mLoadThread != null) {
			mLoadThread.interrupt();
		}
	}

	/**************************************************
	 * Inner Class
	 **************************************************/

	private class WebViewClientImpl extends WebViewClient {

		/**
		 * First path segments whose links leave the WebView and open through an ACTION_VIEW
		 * intent.
		 */
		private HashSet<String> overridingLoadingSet = new HashSet<String>(5);

		public WebViewClientImpl() {
			overridingLoadingSet.add("home.php");
			overridingLoadingSet.add("click.php");
			overridingLoadingSet.add("reset.php");
			overridingLoadingSet.add("r.php");
			overridingLoadingSet.add("language.php");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			boolean ret = false;
			if (uri == null) {
				ret = super.shouldOverrideUrlLoading(view, url);
			} else {
				String firstSegment = null;

				List<String> pathSegments = uri.getPathSegments();
				if (pathSegments.size() > 0) {
					firstSegment = pathSegments.get(0);
				}

				if (overridingLoadingSet.contains(firstSegment)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					mContext.startActivity(intent);
					ret = true;
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}
			}

			return ret;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			vgProgress.setVisibility(View.VISIBLE);
			Uri uri = Uri.parse(url);
			if (uri != null) {
				// A page on the callback host carries the OAuth result in its URL. It is not
				// shown; the URL is passed to the auth thread instead.
				if (uri.getHost() != null && uri.getHost().equals(callbackHost)) {
					/*** 1. Stop url loading ***/
					view.stopLoading();

					/*** 2. request user auth to NT ***/
					mAuthThread = new Thread(new ExtendedRunnable(url) {
						@Override
						public void run() {
							// Kept if getAccessToken returns null without throwing.
							int errorCode = -3;
							String url = (String) params[0];
							try {
								NateOAuth oAuth = new NateOAuth(mAppId, mSecret, url);
								mAccessToken = oAuth.getAccessToken();
								if (Thread.interrupted()) {
									return;
								}
							} catch (NateOAuth.OAuthException e) {
								e.printStackTrace();
								errorCode = e.getErrorCode();
							}

							if (mAccessToken != null) {
								if (userEmail != null) {// 웹에서 기존 계정 변경
									mDataManager.changeUserId(userEmail, mAccessToken.getUserId(), 2, 1);
								}

								/*** 2. user authorized. So, get user info ***/
								SPUser user = mDataManager.getUserInfo(mAccessToken.getUserId());
								if (Thread.interrupted()) {
									return;
								}

								// No user means signup, status 0 means duplicate, and any other
								// status completes the login.
								if (user == null) {
									/*** 2-1. user info does not exist. Show signup dialog ***/
									mHanlder.sendEmptyMessage(MSG_LOAD_SIGNUP_PAGE);
								} else if (user.getStatus() == 0) {
									/*** 2-2. duplicated signup use ***/
									mHanlder.sendEmptyMessage(MSG_LOAD_SIGNUP_DUPLICATE);
								} else {
									/*** 2-3. user info exist. So, approve login ***/
									/*** 2-3-1. append user status to user info ***/
									ArrayList<String> userIDs = new ArrayList<String>();
									userIDs.add(mAccessToken.getUserId());
									// A second lookup supplies counts and last-view fields that
									// are copied onto the user. A null or empty result keeps the
									// user as it is.
									ArrayList<SPUser> viewUsers = mDataManager.getUserInfo(userIDs, 1, 1, 0, 0);
									if (Thread.interrupted()) {
										return;
									}
									if (viewUsers != null && viewUsers.size() > 0) {
										SPUser viewUser = viewUsers.get(0);
										if (viewUser != null) {
											user.setAppCount(viewUser.getAppCount());
											user.setLastView(viewUser.getLastView());
											user.setLastViewDate(viewUser.getLastViewDate());
											user.setVideoCount(viewUser.getVideoCount());
										}
									}

									/*** 2-3-2. set user info ***/
									mUser = user;

									/*** 2-3-3. request user token ***/
									mDataManager.getUserToken(mUser);

									/*** 3. close dialog to complete login ***/
									cancel();
								}
							} else {
								Message msg = new Message();
								msg.arg1 = errorCode;
								msg.what = MSG_ERROR;
								mHanlder.sendMessage(msg);
								return;
							}
						}

					});
					mAuthThread.start();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Uri uri = Uri.parse(url);
			if (uri != null) {
				// On a callback-host page the overlay stays up, covering the WebView while the
				// auth thread runs.
				if (uri.getHost() == null || !uri.getHost().equals(callbackHost)) {
					vgProgress.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only these two codes replace the page with the network-failure string; other errors
			// keep the WebView's default handling.
			if (errorCode == -8 || errorCode == -6) {
				wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_network_fail_msg), "text/html", "utf-8", null);
			}
		}
	}
}
