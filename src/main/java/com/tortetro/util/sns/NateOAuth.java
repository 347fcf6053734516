/*
 * Implements an OAuth 1.0a client with HMAC-SHA1 signing for one provider's token endpoints and
 * REST APIs. getAuthorizeURI first obtains a request token through RequestToken, keeps its secret
 * in the static requestSecret and returns the authorize URL. The callback constructor then trades
 * the returned token and verifier for an access token, and makeAccessToken fetches the profile to
 * build an AccessToken. Once an AccessToken exists from either constructor, getFriends,
 * publishFeed and sendDirectMessage sign their requests with getSignature and send them through
 * postMessage, which turns failures into OAuthException codes. Because requestSecret is static,
 * getAuthorizeURI must run before the callback constructor in the same process.
 */
package com.tortetro.util.sns;

import android.net.Uri;
import android.util.Log;

import com.tortetro.util.Base64;
import com.tortetro.util.HttpUtils;
import com.ralromex.air.core.SmartPlatform;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NateOAuth {

	/**
	 * Posts signed parameters to the request-token endpoint and keeps the token, secret and
	 * callback flag parsed from the first line of the reply, which is read as &-separated
	 * key=value pairs.
	 */
	public static class RequestToken {

		private String	mOAuthToken;
		private String	mOAuthTokenSecret;
		private boolean mOAuthCallbackConfirmed;

		public RequestToken(String httpMethod, String uri, LinkedHashMap<String, String> params, String secret) throws IOException, HttpUtils.BadStatusException {

			// getSignature signs the pairs in the map's insertion order and does not sort them, so
			// callers must insert keys alphabetically.
			String signature = getSignature(httpMethod, uri, params, secret);

			// The signature goes into a new map, so the caller's map gains no oauth_signature
			// entry.
			LinkedHashMap<String, String> newParams = new LinkedHashMap<String, String>();
			newParams.putAll(params);
			newParams.put("oauth_signature", signature);

			InputStream is = HttpUtils.requestPost(uri, newParams, 0);
			DataInputStream dis = new DataInputStream(is);

			// Only the first line of the body is read, so any pairs on later lines are ignored.
			String result = dis.readLine();

			StringTokenizer st = new StringTokenizer(result, "&");

			while(st.hasMoreTokens()) {

				String nextToken = st.nextToken();

				// "oauth_token_secret=" cannot match this test because the character after
				// "oauth_token" is '_', so the test order is safe. For example,
				// "oauth_token=abc&oauth_token_secret=xyz" gives "abc" and "xyz".
				if ( nextToken.startsWith("oauth_token=")) {
					mOAuthToken = nextToken.substring( nextToken.indexOf('=') + 1 );
				} else if ( nextToken.startsWith("oauth_token_secret=") ) {
					mOAuthTokenSecret = nextToken.substring( nextToken.indexOf('=') + 1 );
				} else if ( nextToken.startsWith("oauth_callback_confirmed=") ) {

					// Any value other than exactly "true" gives false, and the field also stays
					// false when the key is absent.
					if ("true".equals(nextToken.substring( nextToken.indexOf('=') + 1 ))) {
						mOAuthCallbackConfirmed = true;
					} else {
						mOAuthCallbackConfirmed = false;
					}
				}
			}

			dis.close();
			is.close();
		}

		public String getOauthToken() {
			return mOAuthToken;
		}

		public String getOauthTokenSecret() {
			return mOAuthTokenSecret;
		}

		public boolean isOauthCallbackConfirmed() {

			return mOAuthCallbackConfirmed;

		}

	}

	/**
	 * Set by either constructor, and every public API method checks it for null first.
	 */
	private AccessToken accessToken;
	private String appId;
	private String appSecret;

	private final static String URI_FRIENDSHIP_LOOKUP = "https://api.twitter.com/1/friendships/lookup.json";
	private final static String URI_UPDATE = "https://api.twitter.com/1/statuses/update.json";

	/**
	 * Sent as svc_cd in publishFeed.
	 */
	private static final String NATE_SVC_CD = "209";

	private static final String URI_REQUEST_TOKEN = "https://oauth.nate.com/OAuth/GetRequestToken/V1a";
	private static final String URI_AUTHORIZE = "https://oauth.nate.com/OAuth/Authorize/V1a";
	private static final String URI_ACCESS_TOKEN = "https://oauth.nate.com/OAuth/GetAccessToken/V1a";
	private static final String URI_SEND_NOTE = "https://openapi.nate.com/OApi/RestApiSSL/CY/200110/csp_if_recommend_action_ssl/v1";
	private static final String URI_USER_SHOW = "https://openapi.nate.com/OApi/RestApiSSL/ON/250020/nateon_GetProfile/v1";
	private static final String URI_FRIENDS_IDS = "https://openapi.nate.com/OApi/RestApiSSL/ON/250020/nateon_GetBuddyList/v1";

	private static final String URI_SEND_MAIL = "https://openapi.nate.com/OApi/SendMailRestApi/ON/250040/nateon_msgsend/v1";
	private static final String URI_SEND_DIRECT_MESSAGE = "https://openapi.nate.com/OApi/RestApiSSL/ON/250060/nateon_SendNote/v1";

	private final static String URI_USER_PICTURE = "https://static.example/images/nate/status_online.png";

	/**
	 * The array built in makeAccessToken must have this length and the same index order.
	 */
	private final static int EXTRA_USER_DATA_SIZE = 2; // 순서대로
														// 1. nateId(id),
														// 2.SSO

	public static class OAuthException extends Exception {

		/**
		 * postMessage throws the literal codes -1 and -2, which equal these constants.
		 */
		public final static int ERROR_NETWORK = -1;
		public final static int ERROR_UNAUTHORIZED = -2;
		public final static int ERROR_SERVER = -3;

		private static final long serialVersionUID = 1L;

		private int errorCode;

		public OAuthException(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}

	private final static String OAUTH_VERSION = "1.0";
	private static final String SIGNATURE_METHOD = "HMAC-SHA1";

	/**
	 * Shared by all instances. getAuthorizeURI sets it and the callback constructor reads it.
	 * While it is still the initial empty string, the signing key reduces to appSecret + "&".
	 */
	private static String requestSecret = "";

	/**
	 * Rejects a null token with ERROR_UNAUTHORIZED, so a built instance always has a token.
	 */
	public NateOAuth(String appId, String appSecret, AccessToken accessToken) throws OAuthException {
		if (accessToken == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}

		this.appId = appId;
		this.appSecret = appSecret;
		this.accessToken = accessToken;
	}

	/**
	 * Parses the callback URI and needs both oauth_token and oauth_verifier in its query. If
	 * either is missing, it throws ERROR_UNAUTHORIZED before any request is made.
	 */
	public NateOAuth(String appId, String appSecret, String receivedURI) throws OAuthException {
		if (receivedURI == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}

		Uri callbackUri = Uri.parse(receivedURI);

		if (callbackUri == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}

		String oauthToken = callbackUri.getQueryParameter("oauth_token");
		String oauthVerifier = callbackUri.getQueryParameter("oauth_verifier");

		if (oauthToken == null || oauthVerifier == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}

		this.appId = appId;
		this.appSecret = appSecret;

		// The key is the consumer secret joined with the request-token secret that getAuthorizeURI
		// stored earlier.
		String currentSecret = this.appSecret + "&" + requestSecret;
		String timestamp = getTimestamp();

		// Keys are inserted alphabetically because getSignature signs them in insertion order.
		LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();

		header.put("oauth_consumer_key", this.appId);
		header.put("oauth_nonce", getNonce(currentSecret));
		header.put("oauth_signature_method", SIGNATURE_METHOD);
		header.put("oauth_timestamp", timestamp);
		header.put("oauth_token", oauthToken);
		header.put("oauth_verifier", oauthVerifier);
		header.put("oauth_version", OAUTH_VERSION);

		// The signature is computed before it is added to the map, so it does not cover itself.
		String signature = getSignature("POST", URI_ACCESS_TOKEN, header, currentSecret);
		header.put("oauth_signature", signature);

		// The same map serves as both signature input and header, with no separate body
		// parameters.
		String result = postMessage(URI_ACCESS_TOKEN, header);

		StringTokenizer st = new StringTokenizer(result, "&");

		String oauthToken2 = null;
		String oauthTokenSecret = null;
		String SSO = null;

		while (st.hasMoreTokens()) {
			String nextToken = st.nextToken();

			if (nextToken.startsWith("oauth_token=")) {
				oauthToken2 = nextToken.substring(nextToken.indexOf('=') + 1);
			} else if (nextToken.startsWith("oauth_token_secret=")) {
				oauthTokenSecret = nextToken.substring(nextToken.indexOf('=') + 1);
			} else if (nextToken.startsWith("SSO=")) {
				SSO = nextToken.substring(nextToken.indexOf('=') + 1);
			} else if (nextToken.startsWith("NK=")) {
				nextToken.substring(nextToken.indexOf('=') + 1);
			} else if (nextToken.startsWith("CK=")) {
				nextToken.substring(nextToken.indexOf('=') + 1);
			}

		}

		// A second signed request fetches the profile, and it uses the new token secret.
		accessToken = makeAccessToken(oauthToken2, oauthTokenSecret, SSO);

	}

	/**
	 * Signs a profile request with the access-token secret and reads the text after the id and
	 * name tags, where a later tag overwrites an earlier one. Any parse exception is swallowed and
	 * leaves those values null. addPrefix(null) returns null, so the AccessToken then carries a
	 * null id.
	 */
	private AccessToken makeAccessToken(String oauthToken, String oauthTokenSecret, String SSO) throws OAuthException {
		String currentSecret = appSecret + "&" + oauthTokenSecret;
		String timestamp = getTimestamp();

		LinkedHashMap<String, String> _params = new LinkedHashMap<String, String>();

		_params.put("oauth_consumer_key", this.appId);
		_params.put("oauth_nonce", getNonce(currentSecret));
		_params.put("oauth_signature_method", SIGNATURE_METHOD);
		_params.put("oauth_timestamp", timestamp);
		_params.put("oauth_token", oauthToken);

		String signature = getSignature("POST", URI_USER_SHOW, _params, currentSecret);

		_params.put("oauth_signature", signature);

		String result = postMessage(URI_USER_SHOW, _params);

		String id = null;
		String name = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(result));

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if ("id".equals(xpp.getName())) {
						// The next event after the start tag is the element's text, and the outer
						// next() then moves past it.
						eventType = xpp.next();
						id = xpp.getText();
					} else if ("name".equals(xpp.getName())) {
						eventType = xpp.next();
						name = xpp.getText();
					}

					break;

				}

				eventType = xpp.next();
			}

		} catch (Exception e) {

		}

		// Index 0 holds the unprefixed id and index 1 holds the SSO value from the token reply.
		String[] extraUserData = new String[EXTRA_USER_DATA_SIZE];
		extraUserData[0] = id;
		extraUserData[1] = SSO;

		return new AccessToken(oauthToken, addPrefix(id), name, extraUserData, oauthTokenSecret, "NT");
	}

	private String postMessage(String uri, LinkedHashMap<String, String> header) throws OAuthException {
		return postMessage(uri, header, null);
	}

	/**
	 * Reads the whole body line by line and joins the lines without newlines. ErrorCode becomes 1
	 * on success, -1 on an IOException or -2 on a bad status, and any value other than 1 is thrown
	 * as an OAuthException after the streams close.
	 */
	private String postMessage(String uri, LinkedHashMap<String, String> header, LinkedHashMap<String, String> params) throws OAuthException {

		StringBuffer retVal = new StringBuffer();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		int ErrorCode = -999;

		try {
			is = HttpUtils.requestPostAuth(uri, header, params, 10000);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);

			String buf;

			while ((buf = br.readLine()) != null) {
				retVal.append(buf);
			}

			ErrorCode = 1;
		} catch (IOException e) {
			e.printStackTrace();

			ErrorCode = -1;

		} catch (HttpUtils.BadStatusException e) {
			// Logs and closes the error body stream that comes with the bad-status exception.
			onBadStatus(e);

			ErrorCode = -2;

		} finally {

			// Each close is guarded separately, so one failing close does not skip the others.
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}

			if (isr != null) {
				try {
					isr.close();
				} catch (Exception e) {
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		if (ErrorCode != 1) {
			throw new OAuthException(ErrorCode);
		}

		return retVal.toString();
	}

	/**
	 * Whole seconds since the epoch; for example, 1700000000999 ms gives "1700000000".
	 */
	private static String getTimestamp() {
		return String.valueOf(System.currentTimeMillis() / 1000l);
	}

	/**
	 * The nonce is the Base64 HMAC-SHA1 of the current nanoTime string keyed by the secret, so it
	 * changes whenever nanoTime changes.
	 */
	private static String getNonce(String secret) {

		String val = String.valueOf(System.nanoTime());

		return encryptHmacSHA1(secret, val);
	}

	/**
	 * Signs with appSecret + "&", since no token secret exists yet, and inserts the parameters
	 * alphabetically. On success it stores the request secret and returns the authorize URL with
	 * the token appended, e.g. URI_AUTHORIZE + "?oauth_token=abc".
	 */
	public static String getAuthorizeURI(String appId, String appSecret, String callbackURI) throws OAuthException {

		String secret = appSecret + "&";
		String timestamp = getTimestamp();
		RequestToken requestToken = null;

		LinkedHashMap<String, String> _params = new LinkedHashMap<String, String>();

		_params.put("oauth_callback", callbackURI);
		_params.put("oauth_consumer_key", appId);
		_params.put("oauth_nonce", getNonce(secret));
		_params.put("oauth_signature_method", SIGNATURE_METHOD);
		_params.put("oauth_timestamp", timestamp);
		_params.put("oauth_version", OAUTH_VERSION);

		// 1 marks success. The catches replace it with a negative OAuthException code.
		int ErrorCode = 1;

		try {
			requestToken = new RequestToken("POST", URI_REQUEST_TOKEN, _params, secret);
		} catch (IOException e) {
			e.printStackTrace();
			ErrorCode = OAuthException.ERROR_NETWORK;
		} catch (HttpUtils.BadStatusException e) {
			e.printStackTrace();

			// On a bad status, the error body stream is closed without being read.
			InputStream is = e.getInputStream();

			try {
				is.close();
			} catch (IOException e1) {
			}

			ErrorCode = OAuthException.ERROR_UNAUTHORIZED;
		}

		if (ErrorCode != 1) {
			throw new OAuthException(ErrorCode);
		}

		// Overwrites the shared secret, so a second call before the callback replaces the secret
		// the callback constructor will sign with.
		requestSecret = requestToken.getOauthTokenSecret();

		String loginStringBuilder = URI_AUTHORIZE + "?" + "oauth_token" + "=" + requestToken.getOauthToken();

		return loginStringBuilder;

	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * Fetches one page of friends ordered by name. The signature covers the oauth pairs and the
	 * order and range pairs merged alphabetically, but the oauth pairs go to postMessage as the
	 * header and order and range go as parameters. Returns total_count, or 0 if it is absent or
	 * parsing fails, and any friends parsed before a failure stay in recv.
	 */
	private int getFriends(int startIdx, int size, ArrayList<Friend> recv) throws OAuthException {

		String currentSecret = appSecret + "&" + accessToken.getOauthTokenSecret();
		String timestamp = getTimestamp();
		String nonce = getNonce(currentSecret);

		// The range is derived from a 1-based page. With size 90, page 1 gives "0,90" and page 2
		// gives "90,180".
		String startEndIdx = String.valueOf((startIdx - 1) * size) + "," + String.valueOf(startIdx * size);

		LinkedHashMap<String, String> _params = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> _params_get = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> _params_get_sig = new LinkedHashMap<String, String>();

		_params.put("oauth_consumer_key", appId);
		_params_get_sig.put("oauth_consumer_key", appId);

		_params.put("oauth_nonce", nonce);
		_params_get_sig.put("oauth_nonce", nonce);

		_params.put("oauth_signature_method", SIGNATURE_METHOD);
		_params_get_sig.put("oauth_signature_method", SIGNATURE_METHOD);

		_params.put("oauth_timestamp", timestamp);
		_params_get_sig.put("oauth_timestamp", timestamp);

		_params.put("oauth_token", accessToken.getOauthToken());
		_params_get_sig.put("oauth_token", accessToken.getOauthToken());

		_params_get.put("order", "name.asc"); // 이름순서대로
		_params_get_sig.put("order", "name.asc"); // 이름순서대로

		_params_get.put("range", startEndIdx);
		_params_get_sig.put("range", startEndIdx);

		String signature = getSignature("POST", URI_FRIENDS_IDS, _params_get_sig, currentSecret);

		_params.put("oauth_signature", signature);

		String result = postMessage(URI_FRIENDS_IDS, _params, _params_get);

		int totalCount = 0;

		try {
			String name = "";
			String id = "";

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(result));

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if ("total_count".equals(xpp.getName())) {
						eventType = xpp.next();
						String count = xpp.getText();
						totalCount = Integer.parseInt(count);
					} else if ("name".equals(xpp.getName())) {
						eventType = xpp.next();
						name = xpp.getText();
					} else if ("id".equals(xpp.getName())) {
						eventType = xpp.next();
						id = xpp.getText();
					}

					break;

				}

				// This runs after every event, so a Friend is added once both id and name are
				// seen, in either order, and both are then reset for the next entry.
				if (!"".equals(id) && !"".equals(name)) {
					Friend f = new Friend(id, name, "");

					recv.add(f);

					id = "";
					name = "";
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {

		}

		return totalCount;
	}

	/**
	 * Requests pages until size times page reaches the reported total. With a total of 200 and
	 * size 90: 200 > 90 fetches page 2, 200 > 180 fetches page 3, and 200 > 270 stops, for three
	 * requests.
	 */
	public ArrayList<Friend> getFriends() throws OAuthException {

		if (accessToken == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}

		ArrayList<Friend> friends = new ArrayList<Friend>();

		int page = 1;
		int size = 90;

		int totalCount = getFriends(page, size, friends);

		// Each call returns the total again, so a page that fails to parse returns 0 and ends the
		// loop.
		while (totalCount > size * page) {
			page++;
			totalCount = getFriends(page, size, friends);
		}

		return friends;
	}

	// URL
	public final static String getUserPictureURI(String snsId) {
		// 모든 사용자에게 같은 사진을 돌려준다
		return URI_USER_PICTURE;
	}

	public final static String getUserInfoURI(String snsId) {
		// The "nt" prefix is stripped before the id is formatted into the profile URI.
		String userId = removePrefix(snsId);

		return String.format(URI_USER_SHOW, userId);
	}

	public final static String addPrefix(String snsId) {
		// "12345" becomes "nt12345", while "nt12345" and null come back unchanged, so calling this
		// twice has no further effect.
		if (snsId != null && !snsId.startsWith("nt")) {
			String userId = "nt" + snsId;
			return userId;
		} else
			return snsId;
	}

	public final static String removePrefix(String snsId) {
		// This inverts addPrefix, so "nt12345" becomes "12345". Any id starting with "nt" loses
		// those two characters.
		if (snsId != null && snsId.startsWith("nt"))
			return snsId.substring(2);
		else
			return snsId;
	}

	/**
	 * Posts a recommendation in which the message is both the title and the comment. The signature
	 * covers the oauth pairs and the content pairs in one alphabetical map, while postMessage
	 * sends the two groups separately. Returns the "status" field of the JSON reply.
	 */
	public String publishFeed(String message, String link) throws OAuthException {

		if (accessToken == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}

		String currentSecret = appSecret + "&" + accessToken.getOauthTokenSecret();
		String timestamp = getTimestamp();
		String nonce = getNonce(currentSecret);

		LinkedHashMap<String, String> _params = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> _params_nonce = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> _params_nonce_sig = new LinkedHashMap<String, String>();

		_params.put("oauth_consumer_key", appId);
		_params.put("oauth_nonce", nonce);
		_params.put("oauth_signature_method", SIGNATURE_METHOD);
		_params.put("oauth_timestamp", timestamp);
		_params.put("oauth_token", accessToken.getOauthToken());
		_params.put("oauth_version", OAUTH_VERSION);

		_params_nonce_sig.put("act_type", "d");
		_params_nonce_sig.put("link_url", link);
		_params_nonce_sig.put("oauth_consumer_key", appId);
		_params_nonce_sig.put("oauth_nonce", nonce);
		_params_nonce_sig.put("oauth_signature_method", SIGNATURE_METHOD);
		_params_nonce_sig.put("oauth_timestamp", timestamp);
		_params_nonce_sig.put("oauth_token", accessToken.getOauthToken());
		_params_nonce_sig.put("oauth_version", OAUTH_VERSION);
		_params_nonce_sig.put("recmd_cmnt", message);
		_params_nonce_sig.put("src_gb", "in");
		_params_nonce_sig.put("svc_cd", NATE_SVC_CD);
		_params_nonce_sig.put("title", message);
		_params_nonce_sig.put("writer_nm", accessToken.getName());

		_params_nonce.put("act_type", "d");
		_params_nonce.put("link_url", link);
		_params_nonce.put("recmd_cmnt", message);
		_params_nonce.put("src_gb", "in");
		_params_nonce.put("svc_cd", NATE_SVC_CD);
		_params_nonce.put("title", message);
		_params_nonce.put("writer_nm", accessToken.getName());

		String signature = getSignature("POST", URI_SEND_NOTE, _params_nonce_sig, currentSecret);

		_params.put("oauth_signature", signature);

		String result = postMessage(URI_SEND_NOTE, _params, _params_nonce);

		try {
			JSONObject jObj = new JSONObject(result);
			// If the reply is not JSON or has no "status", the exception is caught and the raw
			// body is returned.
			result = jObj.getString("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends a note to the recipient given in ref. The signature map merges body, the oauth pairs
	 * and ref in alphabetical order. Returns true whenever postMessage returns, since failures
	 * arrive as exceptions.
	 */
	public boolean sendDirectMessage(String to, String message) throws OAuthException {

		if (accessToken == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}

		String currentSecret = appSecret + "&" + accessToken.getOauthTokenSecret();
		String timestamp = getTimestamp();
		String nonce = getNonce(currentSecret);

		LinkedHashMap<String, String> _params = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> _params_nonce = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> _params_nonce_sig = new LinkedHashMap<String, String>();

		_params_nonce.put("body", message);
		_params_nonce_sig.put("body", message);

		_params.put("oauth_consumer_key", appId);
		_params_nonce_sig.put("oauth_consumer_key", appId);

		_params.put("oauth_nonce", nonce);
		_params_nonce_sig.put("oauth_nonce", nonce);

		_params.put("oauth_signature_method", SIGNATURE_METHOD);
		_params_nonce_sig.put("oauth_signature_method", SIGNATURE_METHOD);

		_params.put("oauth_timestamp", timestamp);
		_params_nonce_sig.put("oauth_timestamp", timestamp);

		_params.put("oauth_token", accessToken.getOauthToken());
		_params_nonce_sig.put("oauth_token", accessToken.getOauthToken());

		_params.put("oauth_version", OAUTH_VERSION);
		_params_nonce_sig.put("oauth_version", OAUTH_VERSION);

		_params_nonce.put("ref", to);
		_params_nonce_sig.put("ref", to);

		String signature = getSignature("POST", URI_SEND_DIRECT_MESSAGE, _params_nonce_sig, currentSecret);

		_params.put("oauth_signature", signature);

		postMessage(URI_SEND_DIRECT_MESSAGE, _params, _params_nonce);

		return true;
	}

	private void onBadStatus(HttpUtils.BadStatusException e) {

		// Reads one line of the error body, only in debug mode, and always closes the streams.
		InputStream beis = e.getInputStream();

		try {
			DataInputStream bedis = new DataInputStream(beis);

			if ( SmartPlatform.get().isDebug() ) Log.d("oauthdbg", "onBadStatus:" + bedis.readLine());

			bedis.close();
			beis.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Builds the base string as method & encoded URI & encoded "k=v&k=v", where values pass
	 * through encodeFirst and keys are not encoded. Pairs keep the map's order. params must be
	 * non-empty, because substring(1) on an empty string throws.
	 */
	public final static String getSignature(String httpMethod, String command, LinkedHashMap<String, String> params, String currentSecret) {

		StringBuilder baseStringBuffer = new StringBuilder();

		baseStringBuffer.append(httpMethod);
		baseStringBuffer.append("&");
		baseStringBuffer.append(Uri.encode(command));
		baseStringBuffer.append("&");

		if ( SmartPlatform.get().isDebug() ) Log.d("oauthdbg", "==============================");

		StringBuilder paramString = new StringBuilder();

		for (String key : params.keySet()) {
			if ( SmartPlatform.get().isDebug() ) Log.d("oauthdbg", key);

			paramString.append("&");
			paramString.append(key);
			paramString.append("=");
			paramString.append(encodeFirst(params.get(key)));
		}

		String secret = currentSecret.toString();

		// substring(1) drops the leading '&'. For {a:"x y"}, paramString is "&a=x%20y", which
		// becomes "a%3Dx%2520y" after Uri.encode.
		baseStringBuffer.append(Uri.encode(paramString.substring(1)));
		String baseString = baseStringBuffer.toString();

		return encryptHmacSHA1(secret, baseString);
	}

	// URLEncoder 결과를 OAuth 퍼센트 인코딩 형식(%2A, %20, ~)으로 바꾼다
	private final static String encodeFirst(String s) {
		// URLEncoder turns a space into '+', leaves '*' and encodes '~' as %7E. For example, "a
		// b*~" encodes to "a+b*%7E", which the loop then rewrites to "a%20b%2A~".
		String encoded = null;

		try {
			encoded = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		StringBuffer buf = new StringBuffer(encoded.length());
		char focus;

		for (int i = 0; i < encoded.length(); i++) {
			focus = encoded.charAt(i);
			if (focus == '*') {
				buf.append("%2A");
			} else if (focus == '+') {
				buf.append("%20");
			} else if (focus == '%' && (i + 1) < encoded.length() && encoded.charAt(i + 1) == '7' && encoded.charAt(i + 2) == 'E') {
				buf.append('~');
				i += 2;
			} else {
				buf.append(focus);
			}
		}

		return buf.toString();
	}

	/**
	 * Keys the MAC with the key's bytes, signs the base string's bytes in the platform default
	 * charset and Base64-encodes the 20-byte digest. Returns null if the algorithm or the key is
	 * rejected.
	 */
	private static String encryptHmacSHA1(String key, String baseString) {
		String signature = null;

		try {
			SecretKey secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");

			mac.init(secretKey);

			byte[] digest = mac.doFinal(baseString.getBytes());

			signature = new String(Base64.encodeBase64(digest));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		return signature;
	}

}
