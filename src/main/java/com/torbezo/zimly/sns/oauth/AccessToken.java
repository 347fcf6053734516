/*
 * Holds the credentials of one signed-in account: token, token secret, user id, screen name and
 * comma-joined friend ids. One constructor signs the given parameters with OAuth.getSignature,
 * POSTs them, and parses a single response line of &-separated key=value pairs into the fields.
 * The other constructor takes values already obtained elsewhere. Fields are read back only through
 * getters, and any field the response does not name stays null.
 */
package com.torbezo.zimly.sns.oauth;

import com.torbezo.util.HttpUtils.BadStatusException;
import com.torbezo.util.HttpUtils;
import com.torbezo.zimly.ZimlyLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class AccessToken {
	private String oauthToken;
	private String oauthTokenSecret;
	private String userId;
	private String screenName;
	private String serializedFriends; // with , separator
	
	/**
	 * The signature base is always built with "POST", whatever method holds. It is added as
	 * oauth_signature to a new map, so the caller's params map gets no signature entry.
	 */
	public AccessToken(String method, String uri, LinkedHashMap<String, String> params, String oauthTokenSecret) {
		String signature = OAuth.getSignature("POST", uri, params, oauthTokenSecret);
		LinkedHashMap<String, String> newParams = new LinkedHashMap<String, String>();
		newParams.putAll(params);
		newParams.put("oauth_signature", signature);
		
		InputStream inputStream = null;
		try {
			inputStream = HttpUtils.requestPost(uri, newParams, 0);
			
			DataInputStream dis = new DataInputStream(inputStream);
			// Only the first line of the body is parsed. An empty body makes readLine return null,
			// and StringTokenizer then throws NullPointerException.
			StringTokenizer stringTokenizer = new StringTokenizer(dis.readLine(), "&");
			String token;
			while (stringTokenizer.hasMoreTokens()) {
				token = stringTokenizer.nextToken();
				// The '=' in each prefix keeps the keys apart: "oauth_token_secret=x" does not
				// start with "oauth_token=". The value is everything after the first '=', so
				// "oauth_token=ab=c" yields "ab=c". Unknown keys are ignored, and a repeated key
				// keeps its last value.
				if (token.startsWith("oauth_token=")) {
					this.oauthToken = token.substring(token.indexOf('=') + 1);
				}
				else if (token.startsWith("oauth_token_secret=")) {
					this.oauthTokenSecret = token.substring(token.indexOf('=') + 1);
				}
				else if (token.startsWith("user_id=")) {
					this.userId = token.substring(token.indexOf('=') + 1);
				}
				else if (token.startsWith("screen_name=")) {
					this.screenName = token.substring(token.indexOf('=') + 1);
				}
			}
			dis.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadStatusException e) {
			// On a non-success status nothing is assigned, so every field of this instance stays
			// null.
			onBadStatus(e);
		}
	}

	/**
	 * Reads the error body line by line until readLine returns null and logs each line under the
	 * "devtag" tag, then closes both streams.
	 */
	private void onBadStatus(BadStatusException e) {
		InputStream inputStream = e.getInputStream();
		DataInputStream dis;
		String response;
		try {
			dis = new DataInputStream(inputStream);
			while ((response = dis.readLine()) != null) {
				ZimlyLog.d("devtag", "Access error: " + response);
			}
			dis.close();
			inputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public AccessToken(String oauthToken, String oauthTokenSecret, String userId, String screenName, String serializedFriends) {
		this.oauthToken = oauthToken;
		this.oauthTokenSecret = oauthTokenSecret;
		this.userId = userId;
		this.screenName = screenName;
		this.serializedFriends = serializedFriends;
	}
	
	public String getOauthToken() {
		return oauthToken;
	}
	
	public String getOauthTokenSecret() {
		return oauthTokenSecret;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getScreenName() {
		return screenName;
	}
	
	public String getSerializedFriends() {
		return serializedFriends;
	}
}
