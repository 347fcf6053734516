package com.torbezo.zimly.sns.oauth;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 request signing (HMAC-SHA1). The secret is the whole signing key,
 * "consumer secret&token secret" (the token secret empty before there is a token).
 */
public class OAuth {
	private OAuth() {
	}

	public static String getSignature(String method, String uri, LinkedHashMap<String, String> params, String secret) {
		StringBuilder normalized = new StringBuilder();
		// The TreeMap sorts parameters by name, so the signature does not depend on the order
		// callers put them in.
		for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(encode(param.getKey())).append('=')
					.append(encode(param.getValue()));
		}
		// The parameter string is encoded a second time here, e.g. a=b%20c becomes a%3Db%2520c.
		String base = method.toUpperCase() + "&" + encode(uri) + "&" + encode(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
			// NO_WRAP keeps the signature on one line with no trailing newline.
			return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Percent-encoding as OAuth 1.0 has it (RFC 3986 unreserved characters kept). */
	private static String encode(String value) {
		try {
			// URLEncoder writes form encoding; the replacements turn it into RFC 3986 form, e.g.
			// "a b*~" becomes a%20b%2A~.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
