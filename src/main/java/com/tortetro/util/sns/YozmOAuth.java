/*
 * Implements an OAuth 1.0 HMAC-SHA1 client for one social service: it gets a request token and
 * authorize URL, exchanges the returned token and verifier for an access token, checks that the
 * user has joined, reads the profile, pages through the friend list and posts a message. Each
 * signed call builds an ordered parameter map, signs it with getSignature, adds oauth_signature,
 * and sends it through postMessage or getMessage. Those two map IOException to ERROR_NETWORK and a
 * bad HTTP status to ERROR_UNAUTHORIZED. Two statics carry state between calls: requestSecret, set
 * by getAuthorizeURI and read by the verifier constructor, so that call must come first; and
 * URI_USER_PICTURE, set by the stored-token constructor.
 */
package com.tortetro.util.sns;

import android.net.Uri;
import android.util.Log;

import com.tortetro.util.Base64;
import com.tortetro.util.HttpUtils;
import com.tortetro.util.HttpUtils.BadStatusException;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class YozmOAuth {

	/**
	 * Length of the extra-data array handed to AccessToken; slot 0 holds the raw url_name from the
	 * profile.
	 */
	private static final int EXTRA_USER_DATA_SIZE = 1;

	private static final String OAUTH_VERSION = "1.0";
	private static final String SIGNATURE_METHOD = "HMAC-SHA1";

	/**
	 * The request-token and access-token endpoints take signed POSTs; the authorize endpoint is
	 * only returned as a URL for the user to open.
	 */
	private static final String URI_REQUEST_TOKEN = "https://apis.daum.net/oauth/requestToken";
	private static final String URI_ACCESS_TOKEN = "https://apis.daum.net/oauth/accessToken";
	
	private static final String URI_AUTHORIZE = "https://apis.daum.net/oauth/authorize";
	
	/**
	 * Returns JSON whose boolean "joined" is read by checkedYozmRegister.
	 */
	private static final String URI_REGISTER_CHECK = "https://apis.daum.net/yozm/v1_0/user/joined.json";
	
	/**
	 * Profile endpoint, called by both getUserPicture and makeAccessToken.
	 */
	private static final String URI_USER_SHOW = "https://apis.daum.net/yozm/v1_0/user/show.json";
	
	private static final String URI_SEND_NOTE = "https://apis.daum.net/yozm/v1_0/message/add.json";

	/**
	 * Fill-ins in order: user id without the "yz" tag, zero-based page index, and rows per page.
	 * It is fetched without an OAuth signature.
	 */
	private static final String URI_FRIENDS_IDS = "http://yozm.daum.net/%s/api/GetFriendsList.json?mode=following&type=all&prefix=&page=%s&limit=%s";
	
	/**
	 * Shared by every instance. The stored-token constructor overwrites it through getUserPicture;
	 * it becomes null when that profile response cannot be parsed.
	 */
	private static String URI_USER_PICTURE = "";
	
	/**
	 * Carries one of the negative codes below, so callers can tell a network failure from a
	 * rejected request or an unregistered user.
	 */
	public static class OAuthException extends Exception {

		public static final int ERROR_NETWORK = -1;
		public static final int ERROR_UNAUTHORIZED = -2;
		public static final int ERROR_SERVER = -3;
		public static final int ERROR_NOT_REGISTER = -4;

		private static final long serialVersionUID = 1L;

		private int errorCode;

		public OAuthException(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}

	/**
	 * The constructor performs the whole request-token call itself: it signs, posts, and parses
	 * the reply into the three fields.
	 */
	public static class RequestToken {

		private String mOAuthToken;

		private String mOAuthTokenSecret;

		private boolean mOAuthCallbackConfirmed;

		public RequestToken(String httpMethod, String uri, LinkedHashMap<String, String> params, String secret)
				throws IOException, BadStatusException {
			// The signature covers the params without oauth_signature; the copy gets the
			// signature, so the caller's map is left as it was.
			String signature = YozmOAuth.getSignature(httpMethod, uri, params, secret);
			LinkedHashMap<String, String> newParams = new LinkedHashMap<String, String>();
			newParams.putAll(params);
			newParams.put("oauth_signature", signature);
			InputStream is = HttpUtils.requestPost(uri, newParams, 0);
			DataInputStream dis = new DataInputStream(is);
			// Only the first line is read. It is parsed as form pairs, for example
			// "oauth_token=abc&oauth_token_secret=xyz" gives token "abc" and secret "xyz". Values
			// are kept without URL-decoding.
			String result = dis.readLine();
			StringTokenizer st = new StringTokenizer(result, "&");
			while (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				// "oauth_token_secret=" never matches this test because its eleventh character is
				// '_' rather than '=', so the branch order is safe to keep. Cutting at the first
				// '=' keeps any later '=' inside the value.
				if (nextToken.startsWith("oauth_token=")) {
					mOAuthToken = nextToken.substring(nextToken.indexOf('=') + 1);
				} else if (nextToken.startsWith("oauth_token_secret=")) {
					mOAuthTokenSecret = nextToken.substring(nextToken.indexOf('=') + 1);
				} else if (nextToken.startsWith("oauth_callback_confirmed=")) {
					// Any value other than exactly "true" gives false, and so does a missing key,
					// because the field defaults to false.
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
	 * Second half of the signing key for the access-token exchange. It stays empty until
	 * getAuthorizeURI succeeds.
	 */
	static private String requestSecret="";
	

	public static String getAuthorizeURI(String appId, String appSecret, String callbackURI) throws OAuthException {
		// No token secret exists yet, so the key is the app secret followed by a bare '&', as
		// OAuth requires.
		String secret = appSecret + "&";
		
		// 1 marks success; every error code is negative, so the two cannot clash.
		int errorCode = 1; //success
		RequestToken requestToken = null;
		String timestamp = getTimestamp();
		// Keys go in alphabetical order because getSignature joins them in map order without
		// sorting. Any new parameter must be inserted in its sorted place, or the server's
		// signature will not match.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// "oob" asks the server to show a verifier to the user instead of redirecting.
		params.put("oauth_callback", "oob");
		params.put("oauth_consumer_key", appId);
		params.put("oauth_nonce", getNonce(secret));
		params.put("oauth_signature_method", SIGNATURE_METHOD);
		params.put("oauth_timestamp", timestamp);
		params.put("oauth_version", OAUTH_VERSION);
		try {
			requestToken = new RequestToken("POST", URI_REQUEST_TOKEN, params, secret);
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = OAuthException.ERROR_NETWORK;
		} catch (BadStatusException e) {
			e.printStackTrace();
			// The error body is closed to release the connection; a failure while closing is
			// ignored.
			InputStream is = e.getInputStream();
			try {
				is.close();
			} catch (IOException ie) {
			}
			errorCode = OAuthException.ERROR_UNAUTHORIZED;
		}
		if(errorCode != 1)
			throw new OAuthException(errorCode);
		
		// Saved for the verifier constructor, which signs the exchange with it.
		requestSecret=requestToken.getOauthTokenSecret();
		
		// For token "abc" this gives URI_AUTHORIZE + "?oauth_token=abc"; the token is appended as
		// received.
		return URI_AUTHORIZE + "?oauth_token=" + requestToken.getOauthToken();
	}

	/**
	 * Base64 of an HMAC-SHA1 over the current nanoTime string, so each call gets a different
	 * nonce. Its '+', '/' and '=' are percent-encoded later by encodeFirst.
	 */
	private static String getNonce(String secret) {
		String val = String.valueOf(System.nanoTime());
		return encryptHmacSHA1(secret, val);
	}

	/**
	 * Set by either constructor and read by getFriends and publishFeed.
	 */
	private AccessToken accessToken;
	private String appId;
	private String appSecret;

	/**
	 * Rebuilds a session from a saved token. It first checks registration and loads the profile
	 * picture, so it throws ERROR_NOT_REGISTER for users who have not joined, and network or
	 * status errors pass through.
	 */
	public YozmOAuth(String appId, String appSecret, AccessToken accessToken) throws OAuthException {
		if (accessToken == null)
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		this.appId = appId;
		this.appSecret = appSecret;
		this.accessToken = accessToken;
		getUserPicture(accessToken.getOauthToken(), accessToken.getOauthTokenSecret());
		
	}

	/**
	 * Completes authorization. receivedURI must carry an oauth_token query parameter, and
	 * oauthVerifier is the code from the authorize step; if either is missing it throws
	 * ERROR_UNAUTHORIZED.
	 */
	public YozmOAuth(String appId, String appSecret, String receivedURI, String oauthVerifier) throws OAuthException {
		if (receivedURI == null)
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		Uri callbackUri = Uri.parse(receivedURI);
		if (callbackUri != null) {
			String oauthToken = callbackUri.getQueryParameter("oauth_token");
			if (oauthToken != null && oauthVerifier != null) {
				this.appId = appId;
				this.appSecret = appSecret;
				// Pairs the app secret with the request-token secret that getAuthorizeURI stored
				// earlier in this process.
				String secret = this.appSecret + "&" + requestSecret;
                 
				String timestamp = getTimestamp();
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				params.put("oauth_consumer_key", this.appId);
				params.put("oauth_nonce", getNonce(secret));
				params.put("oauth_signature_method", SIGNATURE_METHOD);
				params.put("oauth_timestamp", timestamp);
				params.put("oauth_token", oauthToken);
				params.put("oauth_verifier", oauthVerifier);
				params.put("oauth_version", OAUTH_VERSION);

				String signature = getSignature("POST", URI_ACCESS_TOKEN, params, secret);
				params.put("oauth_signature", signature);
				String result = postMessage(URI_ACCESS_TOKEN, params);

				String oauth_token = null;
				String oauth_token_secret = null;
				// Parsed like RequestToken's reply. A missing key leaves null, which goes on to
				// makeAccessToken.
				StringTokenizer st = new StringTokenizer(result, "&");
				while (st.hasMoreTokens()) {
					String nextToken = st.nextToken();
					if (nextToken.startsWith("oauth_token=")) {
						oauth_token = nextToken.substring(nextToken.indexOf('=') + 1);
					} else if (nextToken.startsWith("oauth_token_secret=")) {
						oauth_token_secret = nextToken.substring(nextToken.indexOf('=') + 1);
					}
				}
				try {
					// makeAccessToken makes two more signed calls with the new token. The rethrow
					// keeps the same error code.
					this.accessToken = makeAccessToken(oauth_token, oauth_token_secret);
				} catch (OAuthException e) {
					throw new OAuthException(e.getErrorCode());
				}
			} else {
				throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
			}
		} else {
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		}
	}
	
	/**
	 * Returns the "joined" flag. It is false when the body is not JSON or lacks "joined"; once
	 * "joined" has been read, a missing result_msg no longer changes the result.
	 */
	private boolean checkedYozmRegister(String oauthToken, String oauthTokenSecret) throws OAuthException{
		 
		// Consumer secret and token secret joined by '&' form the HMAC key for every call made
		// with a user token.
		String secret = appSecret + "&" + oauthTokenSecret;
        
		String timestamp = getTimestamp();
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("oauth_consumer_key", appId);
		params.put("oauth_nonce", getNonce(secret));
		params.put("oauth_signature_method", SIGNATURE_METHOD);
		params.put("oauth_timestamp", timestamp);
		params.put("oauth_token", oauthToken);

		String signature = getSignature("POST", URI_REGISTER_CHECK, params, secret);
		params.put("oauth_signature", signature);
		String result = postMessage(URI_REGISTER_CHECK, params);
		
		boolean isRegister = false;
		try{
			JSONObject jRoot = new JSONObject(result);
			isRegister = jRoot.getBoolean("joined");
			String result_msg = jRoot.getString("result_msg");
		}catch(Exception e){

		}
		
		return isRegister;
	}
	
	/**
	 * 
	 * oauthToken, oauthTokenSecret을 이용하여 유저로 부터 프로필정보를 가져와 static 변수값으로 지정
	 * 
	 * @param oauthToken
	 * @param oauthTokenSecret
	 * @throws OAuthException
	 */
	private void getUserPicture(String oauthToken, String oauthTokenSecret) throws OAuthException {
		
		// Checks registration first, costing one extra round trip, so an unregistered user gets
		// ERROR_NOT_REGISTER before any profile request.
		if(!checkedYozmRegister(oauthToken, oauthTokenSecret)){
			throw new OAuthException(OAuthException.ERROR_NOT_REGISTER);
		}
		
		String secret = appSecret + "&" + oauthTokenSecret;
        
		String timestamp = getTimestamp();
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("oauth_consumer_key", appId);
		params.put("oauth_nonce", getNonce(secret));
		params.put("oauth_signature_method", SIGNATURE_METHOD);
		params.put("oauth_timestamp", timestamp);
		params.put("oauth_token", oauthToken);

		String signature = getSignature("POST", URI_USER_SHOW, params, secret);
		params.put("oauth_signature", signature);
		String result = postMessage(URI_USER_SHOW, params);
		
		// Stays null if any of user, user_identity, real_name or profile_img_url is missing, and
		// that null is what gets stored.
		String user_picture=null;
		try{
			JSONObject jRoot = new JSONObject(result);
			JSONObject jUser = jRoot.getJSONObject("user"); 
			JSONObject jUser_real_name = jUser.getJSONObject("user_identity"); 
			String user_name = jUser_real_name.getString("real_name");
			user_picture = jUser.getString("profile_img_url");
		}catch(Exception e){

		}
		
		URI_USER_PICTURE = user_picture;
	}
	

	/**
	 * Verifies registration, then reads the profile to build the token. For url_name "abc" the
	 * user id is "yzabc" and extraUserData[0] is "abc". If parsing fails, both id and name stay
	 * null, and addPrefix passes null through.
	 */
	private AccessToken makeAccessToken(String oauthToken, String oauthTokenSecret) throws OAuthException {
		
		if(!checkedYozmRegister(oauthToken, oauthTokenSecret)){
			throw new OAuthException(OAuthException.ERROR_NOT_REGISTER);
		}
		
		String secret = appSecret + "&" + oauthTokenSecret;
        
		String timestamp = getTimestamp();
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("oauth_consumer_key", appId);
		params.put("oauth_nonce", getNonce(secret));
		params.put("oauth_signature_method", SIGNATURE_METHOD);
		params.put("oauth_timestamp", timestamp);
		params.put("oauth_token", oauthToken);

		String signature = getSignature("POST", URI_USER_SHOW, params, secret);
		params.put("oauth_signature", signature);
		String result = postMessage(URI_USER_SHOW, params);
		
		String user_id=null,user_name=null;
		try{
			JSONObject jRoot = new JSONObject(result);
			JSONObject jUser = jRoot.getJSONObject("user"); 
			JSONObject jUser_real_name = jUser.getJSONObject("user_identity"); 
			user_name = jUser_real_name.getString("real_name");
			user_id = jUser.getString("url_name");
		}catch(Exception e){

		}
		
		String extraUserData[] = new String[EXTRA_USER_DATA_SIZE];
		extraUserData[0] = user_id;
		return new AccessToken(oauthToken, addPrefix(user_id), user_name, extraUserData, oauthTokenSecret, "YZ");
	}

	/**
	 * Same as the three-argument form with no extra body parameters.
	 */
	private String postMessage(String uri, LinkedHashMap<String, String> params) throws OAuthException {
		return postMessage(uri, params, null);
	}

	/**
	 * Joins every response line with no separators and passes a 10000 timeout to HttpUtils. The
	 * finally block closes the reader, stream reader and stream, ignoring close errors, before any
	 * OAuthException is thrown.
	 */
	private String postMessage(String uri, LinkedHashMap<String, String> params,
			LinkedHashMap<String, String> postparams) throws OAuthException {
		StringBuffer retVal = new StringBuffer();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		int errorCode = 1; //success
		try {
			is = HttpUtils.requestPostAuth(uri, params, postparams, 10000);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String buffer = null;
			while ((buffer = br.readLine()) != null) {
				retVal.append(buffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = OAuthException.ERROR_NETWORK;
		} catch (BadStatusException e) {
			// Logs and closes the error body before it is mapped to ERROR_UNAUTHORIZED.
			onBadStatus(e);
			errorCode = OAuthException.ERROR_UNAUTHORIZED;
		} finally {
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
		
		if(errorCode != 1)
			throw new OAuthException(errorCode);
		return retVal.toString();
	}
	
	
	/**
	 * GET counterpart of postMessage, with the same reading, error mapping and cleanup.
	 */
	private String getMessage(String uri, LinkedHashMap<String, String> params) throws OAuthException {

		StringBuffer retVal = new StringBuffer();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		int errorCode = 1; //success
		try {
			is = HttpUtils.requestGetAuth(uri, params,10000);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String buffer = null;
			while ((buffer = br.readLine()) != null) {
				retVal.append(buffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = OAuthException.ERROR_NETWORK;
		} catch (BadStatusException e) {
			onBadStatus(e);
			errorCode = OAuthException.ERROR_UNAUTHORIZED;
		} finally {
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
		
		if(errorCode != 1)
			throw new OAuthException(errorCode);
		return retVal.toString();
	}
	

	/**
	 * Whole seconds since the epoch as a decimal string, the OAuth timestamp form.
	 */
	private static String getTimestamp() {
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * Fetches one friends page and appends parsed Friend objects to the list. It returns the
	 * number of JSON list entries, not the number of friends added. Parse and network errors are
	 * printed and give 0 or the count reached so far.
	 */
	private int getFriends(int page,int linesPerPage, ArrayList<Friend> friends) throws OAuthException {
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		
		// The 1-based page becomes the URL's 0-based index; for page 1 with 90 rows it fills in
		// page=0 and limit=90.
		String url = String.format(URI_FRIENDS_IDS, removePrefix(accessToken.getUserId()), page-1, linesPerPage);
		int count = 0;
		 
		String[] friendArray = null;
		 
		
		try {
			InputStream is = HttpUtils.requestGet(url,params,0);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			// Only the first response line is parsed as JSON.
			String buffer = br.readLine();
			
			//json parsing
			JSONObject jRoot = new JSONObject(buffer);
			JSONArray jFriends = jRoot.getJSONArray("list"); 
			String list = jFriends.toString();
			
			// An empty list means the last page was passed. The count stays 0, which ends the
			// caller's loop.
			if(jFriends.length() == 0){
				//마지막페이지
			} else {
				
				count = jFriends.length();
				
				// Each list entry is an HTML fragment. Removing the brackets and splitting on ","
				// assumes no fragment itself holds a comma or bracket; each row's JSON quotes are
				// dropped, as the parser takes no text outside the fragment's root.
				list = list.replace("[", "");
				list = list.replace("]","");
				
				friendArray = list.split(",");
				
				/* 친구리스트 */
				
				for (String row : friendArray) {
					// Strips the row's surrounding quotes, unescapes \" and \/, and drops &nbsp;,
					// which the XML pull parser would not recognise as an entity.
					row = row.replaceAll("^\"|\"$", "");
					row=row.replace("\\\"", "\"");
					row = row.replace("\\/", "/");
					row = row.replace("&nbsp;", "");
					
					try {
						// A fresh parser is made for each row, so one bad fragment cannot affect
						// the next.
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						XmlPullParser xrp = factory.newPullParser();
						xrp.setInput(new StringReader(row));
						int eventType = xrp.getEventType();
						
						String friendName = "";
						String friendURL = "";
						String friendImg = "";
						
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
								case XmlPullParser.START_DOCUMENT:
									break;
								case XmlPullParser.START_TAG:
									String tagName = xrp.getName();
									if ("a".equals(tagName)) {
										String href = xrp.getAttributeValue("", "href");
										// Drops the first character of the href, so "/abc" becomes
										// "abc".
										friendURL = href.substring(1);
									} else if ("img".equals(tagName)) {
										friendImg = xrp.getAttributeValue("", "src");
									} else if("strong".equals(tagName)) {
										// 한줄넘어가서 친구이름  strong 태그이용
										eventType = xrp.next();
										friendName = xrp.getText();
										 
									}
									break;
							}
							
							// Checked after every event. When all three values are collected, a
							// Friend is added and the fields reset, so a fragment holding several
							// entries yields several friends.
							if(!"".equals(friendURL) && !"".equals(friendName) && !"".equals(friendImg)){
								 
								
								Friend friend = new Friend(friendURL, friendName, friendImg);
								friends.add(friend);
								
								friendURL = "";
								friendName = "";
								friendImg = "";
							}
							
							eventType = xrp.next();

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			isr.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadStatusException e) {
			 
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * Requests pages until the running total falls short of page times 90. For example, 90 on page
	 * 1 leads to page 2; 40 there makes 130, which is below 180, so the loop stops.
	 */
	public ArrayList<Friend> getFriends() throws OAuthException {
	
		if(accessToken == null)
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		
		ArrayList<Friend> friends = new ArrayList<Friend>();
		
		int page=1;
		// Pages hold 90 rows. The loop adds each page's count to totalCount and stops once a
		// page returns fewer than 90.
		int rowCount = 90;
		 
		int totalCount = getFriends(page,rowCount,friends); 
		
		 
		while(totalCount >= (page*rowCount)){
			page++;
			totalCount += getFriends(page,rowCount,friends);
			 
		}
		 
		
		return friends;
	}
	
	/**
	 * Returns the image URL stored by the latest stored-token constructor: empty before any, null
	 * if that profile parse failed.
	 */
	public static String getUserPictureURI(String userId) {
		return URI_USER_PICTURE;
	}
	
	public static final String getUserInfoURI(String userId) {
		return String.format(URI_USER_SHOW, removePrefix(userId));
	}

	/**
	 * "abc" becomes "yzabc"; ids already starting with "yz" and null are returned as given.
	 */
	public static final String addPrefix(String snsId) {
		return (snsId != null && !snsId.startsWith("yz")) ? "yz" + snsId : snsId;
	}
	
	/**
	 * Inverse of addPrefix: "yzabc" becomes "abc"; other values and null are returned unchanged.
	 */
	public static final String removePrefix(String userId) {
		return (userId != null && userId.startsWith("yz")) ? userId.substring(2) : userId;
	}

	/**
	 * Posts a message by signed GET. It returns the JSON "status" value, or the raw response body
	 * when that is not JSON or lacks "status".
	 */
	public String publishFeed(String message, String link) throws OAuthException {
		if(accessToken == null)
			throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
		
		String secret = appSecret + "&" + accessToken.getOauthTokenSecret();
		String timestamp = getTimestamp();
		// The nonce is computed once, so the signed map and the sent map carry the same value;
		// separate nonces would break the signature.
		String nonce = getNonce(secret);

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> quryParams = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
		
		params.put("oauth_consumer_key", appId);
		params.put("oauth_nonce", nonce);
		params.put("oauth_signature_method", SIGNATURE_METHOD);
		params.put("oauth_timestamp", timestamp);
		params.put("oauth_token", accessToken.getOauthToken());
		params.put("oauth_version", OAUTH_VERSION);
		
		// "message" is inserted first because it sorts before every oauth_ key, and the signature
		// needs sorted order.
		quryParams.put("message", message);
		quryParams.put("oauth_consumer_key", appId);
		quryParams.put("oauth_nonce", nonce);
		quryParams.put("oauth_signature_method", SIGNATURE_METHOD);
		quryParams.put("oauth_timestamp", timestamp);
		quryParams.put("oauth_token", accessToken.getOauthToken());
		quryParams.put("oauth_version", OAUTH_VERSION);
		

		// Signed over the oauth parameters plus message, while only the oauth parameters and the
		// signature go through getMessage; the message travels in the URL query.
		String signature = getSignature("GET", URI_SEND_NOTE, quryParams, secret);
		params.put("oauth_signature", signature);
		
		
		String rtnUrl = URI_SEND_NOTE + "?message="+URLEncoder.encode(message);
		
		String result = getMessage(rtnUrl, params);
		
		// Defaults to the raw body, so a non-JSON reply is still returned to the caller.
		String successStatus = result;
		
		try {
			JSONObject jRoot = new JSONObject(result);
			successStatus = jRoot.getString("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return successStatus;
	}

	/**
	 * Reads one line of the error body, logs it only when the platform debug flag is set, and
	 * closes both streams. A read error is only printed.
	 */
	private void onBadStatus(BadStatusException e) {
		InputStream beis = e.getInputStream();
		try {
			DataInputStream bedis = new DataInputStream(beis);
			if(SmartPlatform.get().isDebug())
				Log.d("siva6", "onBadStatus:" + bedis.readLine());
			bedis.close();
			beis.close();
		} catch (IOException _e) {
			_e.printStackTrace();
		}
	}

	/**
	 * Base string is METHOD&enc(uri)&enc(k1=v1&k2=v2...), with keys in map order. Values are
	 * encoded once by encodeFirst and then the whole parameter string again, so for {a: "x y"} the
	 * last part is "a%3Dx%2520y". The result is the Base64 HMAC-SHA1 of that string under secret.
	 */
	public static final String getSignature(String httpMethod, String uri, LinkedHashMap<String, String> params,
			String secret) {
		StringBuilder baseStringBuffer = new StringBuilder();
		baseStringBuffer.append(httpMethod);
		baseStringBuffer.append("&");
		baseStringBuffer.append(Uri.encode(uri));
		baseStringBuffer.append("&");
		if(SmartPlatform.get().isDebug()) {
			Log.d("siva6", "==============================");
		}
		StringBuilder paramString = new StringBuilder();
		for (String key : params.keySet()) {
			if(SmartPlatform.get().isDebug())
				Log.d("siva6", key + "->" + params.get(key));
			paramString.append("&");
			paramString.append(key);
			paramString.append("=");
			paramString.append(encodeFirst(params.get(key)));
		}
		// substring(1) drops the leading '&'; an empty map would make this throw
		// StringIndexOutOfBoundsException.
		baseStringBuffer.append(Uri.encode(paramString.substring(1)));
		String baseString = baseStringBuffer.toString();			
		return encryptHmacSHA1(secret, baseString);
	}

	/**
	 * Turns URLEncoder's form encoding into OAuth percent-encoding: '*' becomes %2A, '+' becomes
	 * %20, and %7E becomes '~'. "a b*~" encodes to "a+b*%7E" and then to "a%20b%2A~". A literal
	 * '+' was already %2B, so it is untouched.
	 */
	private static final String encodeFirst(String value) {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(value, "UTF-8");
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
			} else if (focus == '%' && (i + 1) < encoded.length() && encoded.charAt(i + 1) == '7'
					&& encoded.charAt(i + 2) == 'E') {
				buf.append('~');
				i += 2;
			} else {
				buf.append(focus);
			}
		}
		return buf.toString();
	}

	/**
	 * Base64 of the 20-byte MAC, which is 28 characters. It returns null if the algorithm or key
	 * is rejected.
	 */
	private static String encryptHmacSHA1(String secret, String baseString) {
		String signature = null;
		try {
			SecretKey key = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			byte[] macText = mac.doFinal(baseString.getBytes());
			signature = new String(Base64.encodeBase64(macText));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return signature;
	}
}
