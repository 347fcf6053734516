/*
 * Runs an SNS OAuth login in a WebView and turns the verifier code shown on the authorize page
 * into a signed-in SPUser. onCreate reads the app id, secret and callback URL from SPSettings,
 * clears cookies and loads the authorize URL from YozmOAuth. When an authorize page finishes
 * loading, injected JavaScript hands the text of its OAuthCode element to MyJavaScriptInterface,
 * which exchanges it for an AccessToken on a worker thread. That thread looks the user up through
 * SPDataManager and then either posts a Handler message (signup, duplicate or error) or stores
 * mUser and cancels the dialog, so the cancel listener reports the result. mUri, mAccessToken and
 * mUser are shared between the WebView callbacks, the worker threads and that listener.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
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
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.sns.AccessToken;
import com.tortetro.util.sns.YozmOAuth;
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
 * Interne SNS-Anmeldeseite.
 *
 */
public class SPLoginYZDialog extends SPAbsDialog {

	/**
	 * Handler message codes. MSG_ERROR shows a network toast only when arg1 is above zero; the
	 * Handler also accepts raw error codes posted from YozmOAuth.OAuthException.
	 */
	private static final int MSG_ERROR = -1;
	private static final int MSG_LOAD_SIGNUP_PAGE = 1;
	private static final int MSG_LOAD_SIGNUP_DUPLICATE = 2;

	private WebView wvContent;
	private View vgProgress;

	/**
	 * Interrupted in onStop; loadLoginPage checks the flag before touching the WebView.
	 */
	private Thread mLoadThread;
	private Handler mHanlder;

	private String mAppId;
	private String mSecret;
	/**
	 * URL of the page most recently started in the WebView, set in onPageStarted. It gates
	 * showHTML and is passed to YozmOAuth for the token exchange.
	 */
	private String mUri;
	private String mCallbackUrl;
	/**
	 * Host of the callback URL; the progress overlay stays visible while a page on this host is
	 * shown.
	 */
	private String callbackHost;
	private String authorizeHost;

	private SPLoginDialog.LoginListener mLoginListener;
	private AccessToken mAccessToken;

	/**
	 * Holds the most recently started token-exchange thread so that onStop can interrupt it.
	 */
	private Thread mAuthThread;
	private SPDataManager mDataManager;
	/**
	 * Set by the worker thread only after a registered user with a non-zero status is found; it
	 * stays null on every other path.
	 */
	private SPUser mUser;
	/**
	 * Non-null only with the second constructor; the worker thread then links the SNS user id to
	 * this account before looking the user up.
	 */
	private String userEmail;

	private CookieSyncManager mCookieSyncManager;

	/**
	 * Normale Erzeugermethode. Für die SNS-Anmeldung auf TVING-ID Seite.
	 *
	 * @param context
	 *            Kontext
	 * @param loginListener
	 *            Ein Objekt der Anmeldeergebniserhalt Schnittstelle.
	 */
	public SPLoginYZDialog(Context context, SPLoginDialog.LoginListener loginListener) {
		super(context);

		this.mLoginListener = loginListener;

		// Every exit goes through cancel(), so this listener is the single place the result is
		// delivered. A found user is first handed to SPLoginManager with its token, then the
		// listener is called with mUser, which is null on failure.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (mUser != null) {
					SPLoginManager mLoginManager = SPLoginManager.get(mContext);
					mLoginManager.onLogin(mAccessToken, mUser);
				}

				if (mLoginListener != null) {
					mLoginListener.onLogin(mContext, mUser);
				}
			}
		});
	}

	/**
	 * Normale Erzeugermethode. Für die SNS-Anmeldung auf TVING-ID Seite, aber, diese gilt für das Ereignis, dessen Zweck um SNS mit dem vorhandenen TVING-ID zu verbinden.
	 *
	 * @param context
	 *            Kontext
	 * @param loginListener
	 *            Ein Objekt der Anmeldeergebniserhalt Schnittstelle.
	 * @param userEmail
	 *            TVING-ID
	 */
	public SPLoginYZDialog(Context context, SPLoginDialog.LoginListener loginListener, String userEmail) {
		super(context);

		this.mLoginListener = loginListener;
		this.userEmail = userEmail;

		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (mUser != null) {
					SPLoginManager mLoginManager = SPLoginManager.get(mContext);
					mLoginManager.onLogin(mAccessToken, mUser);
				}

				if (mLoginListener != null) {
					mLoginListener.onLogin(mContext, mUser);
				}

			}
		});
	}

	@Override
	protected void initializeWindowFeature() {
		// The window feature and content view have to be set here, before the base class finishes
		// window setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_webview);

		super.initializeWindowFeature();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDataManager = SPDataManager.get();
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		tvTitle.setText(R.string.sp_stubloginyz_login);

		vgProgress = findViewById(R.id.vgProgress);
		wvContent = (WebView) findViewById(R.id.wvContent);

		wvContent.setVerticalScrollbarOverlay(true);

		WebSettings ws = wvContent.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);

		// Consuming every touch on the overlay blocks input to the WebView underneath while a page
		// loads.
		vgProgress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		SPSettings settings = SmartPlatform.get().getSettings();
		mAppId = settings.getSNSAppId("YZ");
		mSecret = settings.getSNSSecret("YZ");
		mCallbackUrl = settings.getSNSCallback("YZ");

		// Runs on the thread that created it, so worker threads post here to show dialogs and
		// toasts.
		mHanlder = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				// Reached when a token exchange throws an OAuthException whose error code is -4;
				// sendEmptyMessage passes that code through unchanged as msg.what.
				case -4:
					Toast.makeText(mContext, R.string.sp_yozm_not_join, Toast.LENGTH_SHORT).show();
					cancel();
					break;
				case MSG_LOAD_SIGNUP_PAGE:
					// Clearing the listener first keeps cancel() from reporting a null user;
					// SPSignupDialog receives the login listener and the token instead.
					setOnCancelListener(null);
					SPSignupDialog diag = new SPSignupDialog(mContext, mLoginListener, mAccessToken, 4);
					diag.show();
					cancel();
					break;
				case MSG_LOAD_SIGNUP_DUPLICATE:
					SPSignupDuplicateDialog diag2 = new SPSignupDuplicateDialog(mContext);
					diag2.show();
					cancel();
					break;
				case MSG_ERROR:
					// Example: loadLoginPage sends arg1 1, which shows the toast; the worker
					// thread sends arg1 -3, which cancels without a toast.
					if (msg.arg1 > 0) {
						Toast.makeText(mContext, R.string.sp_network_fail_msg, Toast.LENGTH_SHORT).show();
					}
					cancel();
					break;
				default:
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
		mCookieSyncManager = CookieSyncManager.createInstance(mContext);
		CookieManager cookieManager = CookieManager.getInstance();
		// Removing all cookies forces a fresh login instead of reusing an earlier SNS session.
		cookieManager.removeAllCookie();
		mCookieSyncManager.sync();

		cookieManager.setAcceptCookie(true);
		wvContent.setWebViewClient(new WebViewClientImpl());

		// Renders JavaScript confirm and alert calls as native dialogs; returning true tells the
		// WebView the page's JsResult is handled here.
		wvContent.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onCloseWindow(WebView window) {
				cancel();
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(view.getContext())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						})
						.create().show();
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(mContext)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setCancelable(false).create().show();
				return true;
			}
		});

		// Calling run() directly executes loadLoginPage on the current thread rather than on a new
		// one.
		mLoadThread.run();
	}

	private void loadLoginPage() {

		// callbackHost is set before any page loads, so onPageFinished can compare against it.
		callbackHost = Uri.parse(mCallbackUrl).getHost();
		String uri = null;
		try {

			uri = YozmOAuth.getAuthorizeURI(mAppId, mSecret, mCallbackUrl);

		} catch (YozmOAuth.OAuthException e) {
		}

		// Thread.interrupted() reads and clears the current thread's interrupt flag; once onStop
		// has interrupted, nothing is loaded and no error is sent.
		if (!Thread.interrupted()) {
			if (uri != null) {
				authorizeHost = Uri.parse(uri).getHost();
				// The bridge is exposed as window.HTMLOUT, the name the script injected in
				// onPageFinished calls.
				wvContent.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
				wvContent.loadUrl(uri);
			} else {
				// A null URI means getAuthorizeURI threw; arg1 1 makes the Handler show the
				// network-failure toast before cancelling.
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
		// Syncs cookies and stops the page, then interrupts both threads so their interrupt checks
		// end them early.
		mCookieSyncManager.sync();
		wvContent.stopLoading();

		if (mAuthThread != null) {
			mAuthThread.interrupt();
		}

		if (mLoadThread != null) {
			mLoadThread.interrupt();
		}
	}

	private boolean isAuthorizePage(String url) {
		if (url == null || authorizeHost == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		String path = uri.getPath();
		return host != null && host.equalsIgnoreCase(authorizeHost)
				&& path != null && path.indexOf("authorize") != -1;
	}

	class MyJavaScriptInterface {

		@JavascriptInterface
		public void showHTML(String accessCode) {
			// Only text produced while the current page is an authorize page on the authorize host
			// is used.
			if (accessCode == null || !isAuthorizePage(mUri)) {
				return;
			}
			// Each line of the element's text is treated as one verifier and gets its own worker
			// thread.
			BufferedReader bufReader = new BufferedReader(new StringReader(accessCode));
			String subString;
			try {
				while ((subString = bufReader.readLine()) != null) {
					mAuthThread = new Thread(new ExtendedRunnable(subString) {
						@Override
						public void run() {
							// The verifier arrives through the ExtendedRunnable params, so every
							// thread keeps its own line.
							String OAuthVerifier = (String) params[0];
							try {
								YozmOAuth yzOAuth = new YozmOAuth(mAppId, mSecret, mUri, OAuthVerifier);
								mAccessToken = yzOAuth.getAccessToken();
							} catch (YozmOAuth.OAuthException e) {
								// The raw error code becomes msg.what; values the Handler does not
								// list fall through to its default case and are ignored.
								mHanlder.sendEmptyMessage(e.getErrorCode());
							}

							if (Thread.interrupted()) {
								return;
							}

							// With a token, the user id is linked (second constructor only) and
							// then looked up on the server.
							if (mAccessToken != null) {
								if (userEmail != null)
									mDataManager.changeUserId(userEmail, mAccessToken.getUserId(), 4, 1);
								SPUser registerUser = mDataManager.getUserInfo(mAccessToken.getUserId());
								if (Thread.interrupted()) {
									return;
								}
								// No account for this SNS id opens the signup dialog.
								if (registerUser == null) {
									mHanlder.sendEmptyMessage(MSG_LOAD_SIGNUP_PAGE);
								} else {
									int deviceCount = registerUser.getStatus();
									// A status of 0 opens the duplicate-signup dialog instead of
									// logging in.
									if (deviceCount == 0) {
										mHanlder.sendEmptyMessage(MSG_LOAD_SIGNUP_DUPLICATE);
									} else {
										// A second lookup for the same id fills in the app count,
										// last view, last view date and video count on
										// registerUser; when it returns nothing, registerUser is
										// used unchanged.
										ArrayList<String> users = new ArrayList<>();
										users.add(mAccessToken.getUserId());
										ArrayList<SPUser> userList = mDataManager.getUserInfo(users, 1, 1,
												0, 0);

										if (Thread.interrupted()) {
											return;
										}
										if (userList != null && userList.size() > 0) {
											SPUser user = userList.get(0);
											if (user != null) {
												registerUser.setAppCount(user.getAppCount());
												registerUser.setLastView(user.getLastView());
												registerUser.setLastViewDate(user.getLastViewDate());
												registerUser.setVideoCount(user.getVideoCount());
											}
										}

										// mUser is assigned before cancel() so the cancel listener
										// reports this user.
										mUser = registerUser;

										// Abrufen Sie das Server-Nutzertoken
										mDataManager.getUserToken(mUser);
										cancel();
									}
								}
							} else {
								Message msg = new Message();
								// arg1 -3 is not above zero, so the Handler cancels without the
								// network toast.
								msg.arg1 = -3;
								msg.what = MSG_ERROR;
								mHanlder.sendMessage(msg);
							}
						}
					});
					mAuthThread.start();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class WebViewClientImpl extends WebViewClient {

		/**
		 * First path segments whose pages open in an external browser instead of the WebView.
		 */
		private HashSet<String> overridingLoadingSet;

		public WebViewClientImpl() {
			// Seiten, die im externen Browser geöffnet werden
			overridingLoadingSet = new HashSet<>(5);
			overridingLoadingSet.add("home.php");
			overridingLoadingSet.add("click.php");
			overridingLoadingSet.add("reset.php");
			overridingLoadingSet.add("r.php");
			overridingLoadingSet.add("language.php");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			if (uri == null) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			String path = null;
			List<String> segments = uri.getPathSegments();
			if (segments.size() > 0) {
				path = segments.get(0);
			}

			if (overridingLoadingSet.contains(path)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				mContext.startActivity(intent);

				// Returning true stops the WebView from loading the URL that was handed to the
				// browser.
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			vgProgress.setVisibility(View.VISIBLE);
			Uri uri = Uri.parse(url);
			if (uri == null) {
				return;
			}

			// Recording the URL at page start lets showHTML and the token exchange see which page
			// produced the code.
			mUri = url;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Uri uri = Uri.parse(url);
			if (uri == null) {
				return;
			}

			String path = uri.getPath();
			// Authorize pages have their OAuthCode element read through the HTMLOUT bridge. The
			// text arrives on a WebView thread, which is why showHTML only starts worker threads.
			if (path != null && path.indexOf("authorize") != -1) {
				view.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementById('OAuthCode').innerHTML);");
			}

			String host = uri.getHost();
			// On the callback host the overlay stays up, covering the page while the token
			// exchange runs.
			if (host == null || !host.equals(callbackHost)) {
				vgProgress.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			// Only timeout and connection failures replace the page with the network-failure text.
			if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_CONNECT) {
				wvContent.loadDataWithBaseURL(null, mContext.getString(R.string.sp_network_fail_msg), "text/html", "utf-8", null);
			}
		}
	}
}
