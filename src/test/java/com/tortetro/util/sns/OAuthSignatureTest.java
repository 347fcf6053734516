package com.tortetro.util.sns;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The OAuth 1.0a signatures of the Twitter, Nate and Yozm clients: HMAC-SHA1 over the signature base string (method,
 * address and parameters, each percent-encoded), in Base64. The request is the worked example of Twitter's OAuth
 * documentation, whose signature is known.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignatureTest {
	private static final String ADDRESS = "https://api.twitter.com/1.1/statuses/update.json";
	/**
	 * The signing key is the consumer secret and the token secret joined by "&".
	 */
	private static final String KEY = "kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw&LswwdoUaIvS8ltyTt5jkRh4J50vUPVVHtR2YPi5kE";
	private static final String SIGNATURE = "hCtSmYh+iHYCEqBWrE7C7hYmtUk=";

	/** The parameters in ascending key order, as the clients' callers put them. */
	private static LinkedHashMap<String, String> params() {
		// A LinkedHashMap keeps the order in which the parameters were put.
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("include_entities", "true");
		params.put("oauth_consumer_key", "xvz1evFS4wEEPTGEFPHBog");
		params.put("oauth_nonce", "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg");
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", "1318622958");
		params.put("oauth_token", "379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd");
		params.put("oauth_version", "1.0");
		// The space, "+", "," and "!" must all be percent-encoded in the base string, "+" as %2B
		// and not as a space.
		params.put("status", "Hello Ladies + Gentlemen, a signed OAuth request!");
		return params;
	}

	@Test
	public void twitterNateAndYozmSignTheBaseStringWithHmacSha1InBase64() {
		// All three clients must give the same signature for the same request.
		assertEquals(SIGNATURE, TwitterOAuth.getSignature("POST", ADDRESS, params(), KEY));
		assertEquals(SIGNATURE, NateOAuth.getSignature("POST", ADDRESS, params(), KEY));
		assertEquals(SIGNATURE, YozmOAuth.getSignature("POST", ADDRESS, params(), KEY));
	}
}
