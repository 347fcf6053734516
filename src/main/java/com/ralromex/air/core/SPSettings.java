package com.ralromex.air.core;

import java.util.Map;

/**
 * The host app's SP settings: its SP app key (also the scheme of the SP pages' custom links) and, per sign-in
 * service code ("FB", "TW", "NT", "MD", "YZ"), its key, secret and callback URL. A service without an entry is off.
 */
public class SPSettings {
	/** Sign-in service codes by SP login type (0 Facebook, 1 Twitter, 2 Nate, 3 me2day, 4 Yozm). */
	public static String[] LoginType = { "FB", "TW", "NT", "MD", "YZ" };

	private final String appID;
	/**
	 * Held as passed: later changes the caller makes to this map show here.
	 */
	private final Map<String, String[]> sns;

	/** @param sns per service code: { key, secret, callback } */
	public SPSettings(String appID, Map<String, String[]> sns) {
		this.appID = appID;
		this.sns = sns;
	}

	public String getAppID() {
		return appID;
	}

	/**
	 * A code counts as on as soon as it is a key, even when its array or values are null.
	 */
	boolean hasSNS(String code) {
		return sns.containsKey(code);
	}

	private String get(String code, int index) {
		String[] values = sns.get(code);
		// A code with no entry gives null for every field. An array shorter than index + 1 throws
		// ArrayIndexOutOfBoundsException.
		return values == null ? null : values[index];
	}

	public String getSNSAppId(String code) {
		return get(code, 0);
	}

	public String getSNSSecret(String code) {
		return get(code, 1);
	}

	public String getSNSCallback(String code) {
		return get(code, 2);
	}

	public String getFacebookAppId() {
		return getSNSAppId("FB");
	}

	public String getFacebookCallback() {
		return getSNSCallback("FB");
	}

	public String getTwitterAppId() {
		return getSNSAppId("TW");
	}

	public String getTwitterSecret() {
		return getSNSSecret("TW");
	}

	public String getTwitterCallback() {
		return getSNSCallback("TW");
	}
}
