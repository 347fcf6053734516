/*
 * Holds a social network user's OAuth token and profile fields as a serializable value, set once
 * in the constructor and then only read through getters. FacebookOAuth fills one with type "FB",
 * no token secret, and a single extra data slot holding the user's email or an empty string.
 */
package com.tortetro.util.sns;

import java.io.Serializable;

public class AccessToken implements Serializable {
// ------------------------------------------------------------------------------------------------
// CONSTANTS
// ------------------------------------------------------------------------------------------------

	public static final String KEY_TOKEN = AccessToken.class.getName() + ".KEY_TOKEN";
	/**
	 * Both key names are prefixed with the fully qualified class name, keeping them distinct from
	 * keys defined by other classes.
	 */
	public static final String KEY_SECRET = AccessToken.class.getName() + ".KEY_SECRET";
	
	private static final long serialVersionUID = -941582512739008750L;

// ------------------------------------------------------------------------------------------------
// MEMBERS
// ------------------------------------------------------------------------------------------------
	
	private String oauthToken;
	private String userId;
	private String name;
	private String[] extraUserData;
	private String oauthTokenSecret;
	private String type;
	
	/**
	 * No argument is checked; any field may be null, and extraUserData is kept as the array passed
	 * in.
	 */
	public AccessToken(String oauthToken, String userId, String name, String[] extraUserData, String oauthTokenSecret, String type) 
	{
		this.oauthToken = oauthToken;
		this.userId = userId;
		this.name = name;
		this.extraUserData = extraUserData;
		this.oauthTokenSecret = oauthTokenSecret;
		this.type = type;
	}
	
	public String getType() {
		return type;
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

	public String getName() {
		return name;
	}

	public String[] getExtraUserData() {
		return extraUserData;
	}

}
