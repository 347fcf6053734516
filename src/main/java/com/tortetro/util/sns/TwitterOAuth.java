/*
 * Implements an OAuth 1.0 HMAC-SHA1 client for the Twitter REST API. getAuthorizeURI gets a
 * request token and builds the user authorization address. The first constructor swaps the
 * callback's token and verifier for an AccessToken and then looks up the display name. The second
 * constructor reuses a stored token. The instance methods all follow one pattern: build oauth_*
 * parameters, sign them with getSignature using the key consumerSecret&tokenSecret, send them
 * through HttpUtils, and parse the first response line. getSignature walks the LinkedHashMap in
 * insertion order, so every caller inserts keys in alphabetical order.
 */
package com.tortetro.util.sns;

import android.net.Uri;

import com.tortetro.util.Base64;
import com.tortetro.util.HttpUtils;
import com.tortetro.util.HttpUtils.BadStatusException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterOAuth {
	/**
	 * Carries one of the negative ERROR_ codes. Callers use the positive value 1 as a local "no
	 * error" marker, so it never collides with a real code.
	 */
	public static class OAuthException extends Exception {
		private static final long serialVersionUID = 1L;
		public static final int ERROR_NETWORK = -1;
		public static final int ERROR_UNAUTHORIZED = -2;
		public static final int ERROR_SERVER = -3;
		private int errorCode;
		public OAuthException(int errorCode) {
			this.errorCode = errorCode;
		}
		public int getErrorCode() {
			return errorCode;
		}
	};
	
	/**
	 * Consumer key. It is sent as oauth_consumer_key on every signed request.
	 */
	private String mAppId;
	/**
	 * Consumer secret with "&" already appended. Appending the access token secret gives the full
	 * signing key, and on its own it is the key for token-less requests.
	 */
	private String mAppSecret;
	/**
	 * Null only if unset. Every API method checks it and throws ERROR_UNAUTHORIZED before signing.
	 */
	private AccessToken accessToken;
	
	public static class RequestToken {
		private String mOAuthToken;
		private String mOAuthTokenSecret;
		private boolean mOAuthCallbackConfirmed;
		
		/**
		 * The signature is added to a copy, so the caller's map stays unsigned. The copy is
		 * posted, and the first response line is parsed as key=value pairs joined by "&". A key
		 * missing from the reply leaves its field null, or false for the callback flag.
		 */
		public RequestToken(String httpMethod, String uri, LinkedHashMap<String, String> params, String secret) throws IOException, BadStatusException {
			String signature = TwitterOAuth.getSignature(httpMethod, uri, params, secret);
			LinkedHashMap<String, String> newParams = new LinkedHashMap<String, String>();
			newParams.putAll(params);
			newParams.put("oauth_signature", signature);
			
			InputStream is = HttpUtils.requestPost(uri, newParams, 0);
			DataInputStream dis = new DataInputStream(is);
			// Only the first line is read. The token reply is one form-encoded line.
			StringTokenizer st = new StringTokenizer(dis.readLine(), "&");
			while (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				if (nextToken.startsWith("oauth_token=")) {
					// indexOf('=') + 1 keeps everything after the first "=". For
					// "oauth_token=abc", the result is "abc".
					mOAuthToken = nextToken.substring(nextToken.indexOf('=') + 1);
				} else if (nextToken.startsWith("oauth_token_secret=")) {
					mOAuthTokenSecret = nextToken.substring(nextToken.indexOf('=') + 1);
				} else if (nextToken.startsWith("oauth_callback_confirmed=")) {
					if ("true".equals(nextToken.substring(nextToken.indexOf('=') + 1))) {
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
	 * Size of the extra user data array passed to AccessToken. Slot 0 holds the screen name.
	 */
	private static final int EXTRA_USER_DATA_SIZE = 1;
	
	private final static String OAUTH_VERSION = "1.0";
	private final static String SIGNATURE_METHOD = "HMAC-SHA1";
	
	private static final String URI_REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
	private static final String URI_AUTHORIZE = "https://api.twitter.com/oauth/authorize";
	private static final String URI_ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";
	private static final String URI_UPDATE = "https://api.twitter.com/1/statuses/update.json";
	private static final String URI_FRIENDSHIP_LOOKUP = "https://api.twitter.com/1/friendships/lookup.json";
	private static final String URI_FRIENDS_IDS = "https://api.twitter.com/1/friends/ids.json";
	private static final String URI_SEND_DIRECT_MESSAGE = "https://api.twitter.com/1/direct_messages/new.json";
	private static final String URI_USER_SHOW = "https://api.twitter.com/1/users/show.json?user_id=%s";
	private static final String URI_USER_PICTURE = "https://api.twitter.com/1/users/profile_image?user_id=%s&size=bigger";
	
	/**
	 * Performs the access token exchange. It fails with ERROR_UNAUTHORIZED when the callback URI,
	 * its oauth_token or its oauth_verifier is absent.
	 */
	public TwitterOAuth(String appId, String appSecret, String receivedURI) throws OAuthException {
		if (receivedURI == null) { 
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}
		Uri callbackUri = Uri.parse(receivedURI);
		if (callbackUri == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}
		
		mAppId = appId;
		mAppSecret = appSecret + "&";
		String oauthToken = callbackUri.getQueryParameter("oauth_token");
		String oauthVerifier = callbackUri.getQueryParameter("oauth_verifier");
		if (oauthToken == null || oauthVerifier == null) {
			// Callback lacks the token or the verifier
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}
		// OAuth timestamps are in seconds, so milliseconds are divided by 1000.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("oauth_consumer_key", appId);
		// The nonce is an HMAC of the timestamp under the consumer key. Two calls in the same
		// second therefore produce the same nonce.
		params.put("oauth_nonce", encryptHmacSHA1(mAppSecret, timestamp));
		params.put("oauth_signature_method", SIGNATURE_METHOD);
		params.put("oauth_timestamp", timestamp);
		params.put("oauth_token", oauthToken);
		params.put("oauth_verifier", oauthVerifier);
		params.put("oauth_version", OAUTH_VERSION);

		// Signed with the consumer secret alone. No token secret exists yet, so the key ends with
		// the bare "&".
		String signature = getSignature("POST", URI_ACCESS_TOKEN, params, mAppSecret);
		params.put("oauth_signature", signature);
		 
		InputStream is = null;
		InputStreamReader	isr = null;
		BufferedReader br = null;
		// Stays 1 unless a catch block stores an error code. The check after the try turns any
		// other value into an OAuthException.
		int result = 1;
		
		String token = null;
		String accessTokenSecret = null;
		String id = null;
		String screenName = null;
		String name = null;
		
		String extraUserData[] = new String[EXTRA_USER_DATA_SIZE]; 
		
		try {
			is = HttpUtils.requestPost(URI_ACCESS_TOKEN, params, 0);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String readLine = br.readLine();

			StringTokenizer st = new StringTokenizer(readLine, "&");
			
			while (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				if (nextToken.startsWith("oauth_token=")) {
					token = nextToken.substring(nextToken.indexOf('=') + 1);
				} else if (nextToken.startsWith("oauth_token_secret=")) {
					accessTokenSecret = nextToken.substring(nextToken.indexOf('=') + 1);
				} else if (nextToken.startsWith("user_id=")) {
					id = nextToken.substring(nextToken.indexOf('=') + 1);
				} else if (nextToken.startsWith("screen_name=")) {
					screenName =  nextToken.substring(nextToken.indexOf('=') + 1);
					// The screen name becomes the default display name. It survives if the later
					// users/show lookup returns unparsable JSON.
					name = screenName;
				}
			}
			br.close();
			isr.close();
			is.close();
			
			is = HttpUtils.requestGet(getUserInfoURI(id), 0);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			readLine = br.readLine();
			
			try {
				JSONObject obj = new JSONObject(readLine);	
				name = obj.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			extraUserData[0] = screenName;
			// The id gets the "tw" prefix before storage. Methods that send it back to Twitter
			// strip it again with removePrefix.
			accessToken = new AccessToken(token, addPrefix(id), name, extraUserData, accessTokenSecret, "TW");
			
			br.close();
			isr.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			result = OAuthException.ERROR_NETWORK;
		} catch (BadStatusException e) {
			// A bad status on either request maps to ERROR_UNAUTHORIZED after its error stream is
			// closed.
			onBadStatus(e);
			result = OAuthException.ERROR_UNAUTHORIZED;
		}
		
		if (result != 1) {
			throw new OAuthException(result);
		}
	}
	
	/**
	 * Wraps a previously obtained token without any network call. A null token is rejected so
	 * later methods can rely on accessToken.
	 */
	public TwitterOAuth(String appId, String appSecret, AccessToken token) throws OAuthException {
		if (token == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}
		mAppId = appId;
		mAppSecret = appSecret + "&";
		accessToken = token;
	}
	
	/**
	 * 
	 * @param	appId	consumer key
	 * @param	appSecret	consumer secret
	 * @param	callbackURI	callback URL
	 * @return	URI to authorize access
	 * @throws	OAuthException
	 */
	
	public static String getAuthorizeURI(String appId, String appSecret, String callbackURI) throws OAuthException {
		// Request-token signing uses the consumer secret plus "&" with an empty token secret.
		String secret = appSecret + "&";
		int result = 1;
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// oauth_callback comes first because the keys must be in alphabetical order for the
		// signature base string.
		params.put("oauth_callback", callbackURI);
		params.put("oauth_consumer_key", appId);
		params.put("oauth_nonce", encryptHmacSHA1(secret, timestamp));
		params.put("oauth_signature_method", SIGNATURE_METHOD);
		params.put("oauth_timestamp", timestamp);
		params.put("oauth_version", OAUTH_VERSION);
		
		RequestToken requestToken = null;
		InputStream is = null;
		try {
			 requestToken = new RequestToken("POST", URI_REQUEST_TOKEN, params, secret);
		} catch (IOException e) {
			e.printStackTrace();
			result = OAuthException.ERROR_NETWORK;
		} catch (BadStatusException e) {
			e.printStackTrace();
			is = e.getInputStream();
			try { is.close();} catch (IOException e1) {};
			result = OAuthException.ERROR_UNAUTHORIZED;
		}
		if (result != 1) {
			throw new OAuthException(result);
		}
	
		// Only the request token is appended. The user opens this address, and the later callback
		// carries oauth_token and oauth_verifier to the first constructor.
		return "https://api.twitter.com/oauth/authorize?oauth_token=" + requestToken.getOauthToken();
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
	
	/**
	 * Returns the raw ids the current user follows, or null on a network, status or JSON failure.
	 */
	private List<String> getFriendsIds() throws OAuthException {
		if (accessToken == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}
		String userId = removePrefix(accessToken.getUserId());
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();
		header.put("oauth_consumer_key", mAppId);
		header.put("oauth_nonce", encryptHmacSHA1(mAppSecret, timestamp));
		header.put("oauth_signature_method", SIGNATURE_METHOD);
		header.put("oauth_timestamp", timestamp);
		header.put("oauth_token", accessToken.getOauthToken());
		header.put("oauth_version", OAUTH_VERSION);

		// The signed set is the header parameters plus the user_id query parameter, because GET
		// query parameters must be signed. Only the oauth fields go into the Authorization header,
		// and user_id travels in the URL.
		LinkedHashMap<String, String> baseString = new LinkedHashMap<String, String>();
		baseString.putAll(header);
		baseString.put("user_id", userId);
		// Full signing key: consumer secret, then "&", then the token secret.
		String signature = getSignature("GET", URI_FRIENDS_IDS, baseString, mAppSecret + accessToken.getOauthTokenSecret());
		header.put("oauth_signature", signature);
		List<String> idList = new LinkedList<String>();
		try {
			String url = URI_FRIENDS_IDS + "?user_id=" + userId;
			InputStream is = HttpUtils.requestGetAuth(url, header, 0);
			DataInputStream dis = new DataInputStream(is);
			String line = dis.readLine();
			JSONObject idsObject = new JSONObject(line);
			JSONArray idsArray = idsObject.optJSONArray("ids");
			int length = idsArray.length();
			for (int i = 0; i < length; i++) {
				String id = idsArray.getString(i);
				idList.add(id);
			}
			dis.close();
			is.close();
			return idList;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadStatusException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * True only when the array has exactly two entries, "following" and "followed_by", in either
	 * order. Each entry sets one bit, and mutual following gives state 3.
	 * ["following","following"] gives 1 and returns false. Any other string, other length or null
	 * also returns false.
	 */
	private boolean isFriend(JSONArray connectionArray) {
		boolean result = false;
		if (connectionArray != null) {
			int length = connectionArray.length();
			if (length == 2) {
				String connections[] = new String[2];
				try {
					connections[0] = connectionArray.getString(0);
					connections[1] = connectionArray.getString(1);
				} catch (JSONException e) {
					return false;
				}
				int state = 0;
				for (int i = 0; i < length; i++) {
					if (connections[i].equals("following")) {
						state |= 1;
					} else if (connections[i].equals("followed_by")) {
						state |= 1 << 1;
					} else {
						return false;
					}
				}
				if (state == 3) {
					result = true;
				}
			}
		}
		return result;

	}
	
	/**
	 * Joins size ids from startIndex with commas. For ["7","8","9"], 0, 3 it returns "7,8,9". It
	 * needs size of at least 1 and startIndex + size no greater than the list size, which
	 * getFriends guarantees.
	 */
	private String createIdListString(List<String> idList, int startIndex, int size) {
		StringBuilder sb = new StringBuilder();
		String id = idList.get(startIndex);
		sb.append(id);
		for (int i = startIndex + 1; i < startIndex + size; i++) {
			id = idList.get(i);
			sb.append(",");
			sb.append(id);
		}
		return sb.toString();
	}
	
	/**
	 * Returns the mutual followers as Friend objects. It returns null if the id list failed or is
	 * empty. A page whose request fails is logged and skipped, so the result can be partial.
	 */
	public ArrayList<Friend> getFriends() throws OAuthException {
		if (accessToken == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}
		List<String> idList = getFriendsIds();
		if (idList == null) {
			return null;
		}
		int idCount = idList.size();
		if (idCount == 0) {
			return null;
		}
		ArrayList<Friend> friends = new ArrayList<Friend>();
		
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();
		header.put("oauth_consumer_key", mAppId);
		header.put("oauth_nonce", encryptHmacSHA1(mAppSecret, timestamp));
		header.put("oauth_signature_method", SIGNATURE_METHOD);
		header.put("oauth_timestamp", timestamp);
		header.put("oauth_token", accessToken.getOauthToken());
		header.put("oauth_version", OAUTH_VERSION);

		LinkedHashMap<String, String> baseString = new LinkedHashMap<String, String>();
		baseString.putAll(header);
		// The ids are looked up in pages of at most 100 using ceiling division. For 250 ids,
		// pageCount is 2 + 1 = 3, with pages starting at 0, 100 and 200 and sizes 100, 100 and 50.
		int pageCount = idCount / 100;
		if (idCount % 100 > 0) {
			pageCount++;
		}
		
		for (int page = 0; page < pageCount; page++) {
			int startIndex = 100 * page;
			int size = Math.min(idCount - startIndex, 100);
			String ids = createIdListString(idList, startIndex, size);
			// user_id, the timestamp and the nonce are renewed on each page and the signature is
			// recomputed.
			timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			// Appending the page number keeps nonces distinct when several pages fall in the same
			// second. For example, timestamp "1000" on page 1 hashes "10001".
			String nonce = encryptHmacSHA1(mAppSecret, timestamp + page);
			header.put("oauth_nonce", nonce);
			header.put("oauth_timestamp", timestamp);
			// baseString keeps its own copy of the changing fields. The new nonce, timestamp and
			// user_id overwrite the previous page's values before re-signing.
			baseString.put("oauth_nonce", nonce);
			baseString.put("oauth_timestamp", timestamp);
			baseString.put("user_id", ids);
			String signature = getSignature("GET", URI_FRIENDSHIP_LOOKUP, baseString, mAppSecret + accessToken.getOauthTokenSecret());
			// The put replaces the earlier page's signature, so the header carries only the one
			// matching this request.
			header.put("oauth_signature", signature);
			try {
				String url = URI_FRIENDSHIP_LOOKUP + "?user_id=" + ids;
				InputStream is = HttpUtils.requestGetAuth(url, header, 0);
				// Decoded as UTF-8 because display names may contain non-ASCII characters.
				BufferedReader dis = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				
				String line = dis.readLine();
				JSONArray userObjectArray = new JSONArray(line);
				
				int length = userObjectArray.length();
				JSONObject userObject;
				JSONArray connectionArray;
				for (int i = 0; i < length; i++) {
					userObject = (JSONObject)userObjectArray.get(i);
					connectionArray = userObject.getJSONArray("connections");
					if (isFriend(connectionArray)) {
						// id_str is used because it carries the id as text.
						String id = userObject.getString("id_str");
						String name = userObject.getString("name");
						Friend friend = new Friend(id, name, getUserPictureURI(id));
						friends.add(friend);
					}
				}
				
				dis.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BadStatusException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return friends;
	}
	
	/**
	 * Accepts prefixed or unprefixed ids, because removePrefix leaves a bare id unchanged.
	 */
	public final static String getUserPictureURI(String userId) {
		return String.format(URI_USER_PICTURE, removePrefix(userId));
	}
	
	public final static String getUserInfoURI(String userId) {
		return String.format(URI_USER_SHOW, removePrefix(userId));
	}
	
	/* Adds the "tw" prefix to the id unless it already has it.
	 */
	public final static String addPrefix(String snsId) {
		// Null is returned as null. "tw123" stays "tw123", and "123" becomes "tw123".
		if (snsId != null && !snsId.startsWith("tw")) {
			return "tw" + snsId;
		}
		return snsId;
	}
	
	/* Strips the "tw" prefix so the id can be sent to Twitter.
	 */
	public final static String removePrefix(String userId) {
		// "tw123" becomes "123". Null and unprefixed ids are returned unchanged.
		if (userId != null && userId.startsWith("tw")) {
			return userId.substring("tw".length());
		}
		return userId;
	}

	/**
	 * Posts a status update. Every oauth field and the status go together as POST parameters, and
	 * all are signed. It returns true only when the JSON reply contains "id". It returns false on
	 * any I/O, status or JSON failure.
	 */
	public boolean publishFeed(String message) throws OAuthException {
		if (accessToken == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}
		boolean result = false;
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("oauth_consumer_key", mAppId);
		params.put("oauth_nonce", encryptHmacSHA1(mAppSecret, timestamp));
		params.put("oauth_signature_method", SIGNATURE_METHOD);
		params.put("oauth_timestamp", timestamp);
		params.put("oauth_token", accessToken.getOauthToken());
		params.put("oauth_version", OAUTH_VERSION);
		// "status" sorts after the oauth_* keys, so the signing order still holds.
		params.put("status", message);
		
		String signature = getSignature("POST", URI_UPDATE, params, mAppSecret + accessToken.getOauthTokenSecret());		
		params.put("oauth_signature", signature);
		 
		try {
			InputStream is = HttpUtils.requestPost(URI_UPDATE, params, 0);
			DataInputStream dis = new DataInputStream(is);
			String line = dis.readLine();
			JSONObject jObj = new JSONObject(line);
			result = jObj.has("id");
			dis.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadStatusException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends a direct message to the given user id. The oauth fields go in the header and
	 * text/user_id go in the body. Both sets are signed together. Success means the JSON reply has
	 * "id".
	 */
	public boolean sendDirectMessage(String to, String message) throws OAuthException {
		if (accessToken == null) {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}
		boolean result = false;
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		
		LinkedHashMap<String, String> post = new LinkedHashMap<String, String>();
		post.put("text", message);
		post.put("user_id", to);

		LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();
		header.put("oauth_consumer_key", mAppId);
		header.put("oauth_nonce", encryptHmacSHA1(mAppSecret, timestamp));
		header.put("oauth_signature_method", SIGNATURE_METHOD);
		header.put("oauth_timestamp", timestamp);
		header.put("oauth_token", accessToken.getOauthToken());
		header.put("oauth_version", OAUTH_VERSION);

		LinkedHashMap<String, String> baseString = new LinkedHashMap<String, String>();
		baseString.putAll(header);
		// The body keys "text" and "user_id" sort after "oauth_version". Appending them last keeps
		// the base string alphabetical.
		baseString.putAll(post);
		String signature = getSignature("POST", URI_SEND_DIRECT_MESSAGE, baseString, mAppSecret + accessToken.getOauthTokenSecret());		
		header.put("oauth_signature", signature);
		 
		try {
			InputStream is = HttpUtils.requestPostAuth(URI_SEND_DIRECT_MESSAGE, header, post, 0);
			DataInputStream dis = new DataInputStream(is);
			String line = dis.readLine();
			JSONObject jObj = new JSONObject(line);
			result = jObj.has("id");
			dis.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadStatusException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Closes the error-body stream carried by the exception, logging any close failure.
	 */
	private void onBadStatus(BadStatusException e) {
		InputStream beis = e.getInputStream();
		try {
			DataInputStream bedis = new DataInputStream(beis);
			bedis.close();
			beis.close();
		} catch (IOException _e) {
			_e.printStackTrace();
		}
	}
	
	/**
	 * Builds METHOD&enc(uri)&enc(k1=v1&k2=v2...) and returns its Base64 HMAC-SHA1 under secret.
	 * Values are encoded by encodeFirst, and the joined string is encoded again by Uri.encode. For
	 * params a=1, b=2 the last part is "a%3D1%26b%3D2". Keys are used as given, in map order, so
	 * the caller controls the sorting.
	 */
	public final static String getSignature(String httpMethod, String uri, LinkedHashMap<String, String> params, String secret) {
		// Concatenates request elements to a signature base string.
		StringBuilder baseStringBuffer = new StringBuilder();
		baseStringBuffer.append(httpMethod);
		baseStringBuffer.append("&");
		baseStringBuffer.append(Uri.encode(uri));
		baseStringBuffer.append("&");
		StringBuilder paramString = new StringBuilder();
		for (String key : params.keySet()) {
			paramString.append("&");
			paramString.append(key);
			paramString.append("=");
			paramString.append(encodeFirst(params.get(key)));
		}
		// substring(1) drops the "&" added before the first pair. This needs at least one
		// parameter.
		baseStringBuffer.append(Uri.encode(paramString.substring(1)));
		String baseString = baseStringBuffer.toString();
		return encryptHmacSHA1(secret, baseString);
	}
	
	/**
	 * Turns URLEncoder output into RFC 3986 percent-encoding. For "a b*~", URLEncoder yields
	 * "a+b*%7E", which becomes "a%20b%2A~".
	 */
	private final static String encodeFirst(String str) {
		String encodedStr = null; 
		try {
			encodedStr = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// never happen
		}
        StringBuffer buf = new StringBuffer(encodedStr.length());
        for (int i=0; i<encodedStr.length(); i++) {
            char focus = encodedStr.charAt(i);
            if (focus == '*') {
            	buf.append("%2A");
            } else if (focus == '+') {
            	buf.append("%20");
            } else if (focus == '%' && (i+1) < encodedStr.length()
                && encodedStr.charAt(i+1) == '7' && encodedStr.charAt(i+2) == 'E') {
                buf.append('~');
                // Skips the "7E" digits, since the three-character escape was replaced by one '~'.
                i += 2;
            } else {
                buf.append(focus);
            }
        }
        return buf.toString();
	}
	
	/**
	 * Returns the Base64 HMAC-SHA1 of baseString keyed by secret. Both are converted with the
	 * platform default charset. It returns null if the algorithm is unavailable or the key is
	 * rejected. The same routine produces the nonces.
	 */
	private static String encryptHmacSHA1(String secret, String baseString) {
		String signature = null;
		try {
			SecretKey key = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);

			byte[] doFinal = mac.doFinal(baseString.getBytes());
			signature = new String(Base64.encodeBase64(doFinal));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return signature;
	}
	
}
