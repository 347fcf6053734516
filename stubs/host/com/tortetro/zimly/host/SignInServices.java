// Stand-in (host side) for the sign-in services the older version's SNS screens and the SP SDK call (Facebook,
// Twitter, Nate, me2day, Yozm, Weibo, Douban), mounted on the local server. Sign-in services are not rebuilt: each signs one test
// user in at once. The consent page answers with the redirect to the app's callback (a code, a request token's
// verifier, or a token), the token endpoints exchange those for tokens made here, and the profile endpoints answer
// for a token they gave: Facebook's user, her friends (FRIENDS), Weibo's screen name, Nate's,
// me2day's and Yozm's profiles and friends.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInServices implements HttpHandler {
	public static final String FACEBOOK_ID = "100001";
	public static final String FACEBOOK_NAME = "Facebook Test User";
	/** The Facebook test user's friends' ids. */
	public static final List<String> FRIENDS = List.of("100002", "100003");
	public static final String TWITTER_NAME = "twitter_test_user";
	public static final String TWITTER_ID = "200001";
	/** The Twitter test user's one friend (they follow each other). */
	public static final String TWITTER_FRIEND = "200002";
	public static final String WEIBO_UID = "300001";
	public static final String WEIBO_NAME = "weibo_test_user";
	public static final String DOUBAN_ID = "400001";
	public static final String NATE_ID = "500001";
	public static final String NATE_NAME = "Nate Test User";
	/** The Nate test user's one buddy. */
	public static final String NATE_FRIEND = "500002";
	public static final String ME2DAY_ID = "600001";
	public static final String ME2DAY_NAME = "me2day Test User";
	/** The me2day test user's one friend. */
	public static final String ME2DAY_FRIEND = "600002";
	public static final String YOZM_ID = "yozmuser";
	public static final String YOZM_NAME = "Yozm Test User";
	/** The Yozm test user's one friend (her page's name). */
	public static final String YOZM_FRIEND = "yozmfriend";

	/** What the services accepted from their test users (posts, messages): each request's form, "service" naming it. */
	private final List<Map<String, String>> mPosts = new ArrayList<>();
	/** Codes, verifiers and tokens given out and not yet used (codes) or still valid (tokens). */
	private final Set<String> mCodes = new HashSet<>();
	private final Set<String> mTokens = new HashSet<>();
	/** The callback address each Twitter request token was asked for with. */
	private final Map<String, String> mCallbacks = new HashMap<>();

	/** Mounts the services' paths on the server. */
	public void mount(LocalServer server) {
		server.mount("www.facebook.com", "/dialog/oauth", this);
		server.mount("graph.facebook.com", "/", this);
		server.mount("m.facebook.com", "/dialog/feed", this);
		server.mount("www.facebook.com", "/dialog/send", this);
		server.mount("api.twitter.com", "/oauth/", this);
		server.mount("api.twitter.com", "/1/", this);
		server.mount("api.weibo.com", "/", this);
		server.mount("www.douban.com", "/service/auth2/", this);
		server.mount("oauth.nate.com", "/OAuth/", this);
		server.mount("openapi.nate.com", "/OApi/", this);
		server.mount("me2day.net", "/api/", this);
		server.mount("apis.daum.net", "/", this);
		server.mount("yozm.daum.net", "/", this);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = KpopServer.form(exchange);
		header(exchange, form);
		try {
			switch (host + path) {
			case "www.facebook.com/dialog/oauth":
				if ("token".equals(form.get("response_type"))) { // the SP SDK's sign-in: the token in the fragment
					redirect(exchange, form.get("redirect_uri") + "#access_token=" + give(mTokens) + "&expires_in=0");
					break;
				}
				// fall through
			case "www.douban.com/service/auth2/auth":
				if ("token".equals(form.get("response_type"))) { // the SP SDK's sign-in takes the token at once
					redirect(exchange, form.get("redirect_uri") + "#access_token=" + give(mTokens) + "&expires_in=0");
					break;
				}
				// Any state parameter in the request is dropped here, though an OAuth 2.0 server
				// must return it unchanged with the code.
				redirect(exchange, form.get("redirect_uri") + "?code=" + give(mCodes));
				break;
			case "m.facebook.com/dialog/feed": // the test user shares the link, or sends the message, at once
			case "www.facebook.com/dialog/send":
				form.put("service", "facebook");
				mPosts.add(form);
				redirect(exchange, form.get("redirect_uri") + "?post_id=" + FACEBOOK_ID + "_" + mPosts.size());
				break;
			case "api.weibo.com/oauth2/authorize":
				redirect(exchange, form.get("redirect_uri") + "#access_token=" + give(mTokens)
						+ "&remind_in=86400&expires_in=86400&uid=" + WEIBO_UID);
				break;
			case "oauth.nate.com/OAuth/Authorize/V1a":
			case "api.twitter.com/oauth/authorize":
				redirect(exchange, mCallbacks.getOrDefault(form.get("oauth_token"), "zimly-auth://twitter") + "?oauth_token="
						+ form.get("oauth_token") + "&oauth_verifier=" + give(mCodes));
				break;
			case "graph.facebook.com/oauth/access_token":
				// Only the code is checked. The client_id, client_secret and redirect_uri that
				// Facebook's token endpoint requires are ignored here.
				if (take(form.get("code"))) {
					LocalServer.reply(exchange, 200, "text/plain", "access_token=" + give(mTokens) + "&expires=5183999");
				}
				break;
			case "www.douban.com/service/auth2/token":
				if (take(form.get("code"))) {
					json(exchange, new JSONObject().put("access_token", give(mTokens)).put("douban_user_id", DOUBAN_ID));
				}
				break;
			case "apis.daum.net/oauth/requestToken":
			case "oauth.nate.com/OAuth/GetRequestToken/V1a":
			case "api.twitter.com/oauth/request_token":
				if (signed(form)) {
					String token = give(mCodes);
					if (form.get("oauth_callback") != null) {
						mCallbacks.put(token, form.get("oauth_callback"));
					}
					LocalServer.reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
							+ UUID.randomUUID() + "&oauth_callback_confirmed=true");
				}
				break;
			case "api.twitter.com/oauth/access_token":
				// Any unused code passes as the verifier, because request tokens, verifiers and
				// codes share one set here. An OAuth 1.0 server accepts only the verifier issued
				// for that request token.
				if (signed(form) && take(form.get("oauth_token")) && take(form.get("oauth_verifier"))) {
					LocalServer.reply(exchange, 200, "text/plain", "oauth_token=" + give(mTokens) + "&oauth_token_secret="
							+ UUID.randomUUID() + "&user_id=" + TWITTER_ID + "&screen_name=" + TWITTER_NAME);
				}
				break;
			case "apis.daum.net/oauth/authorize": // out of band: the page shows the verifier the user brings back
				LocalServer.reply(exchange, 200, "text/html", "<p id=\"OAuthCode\">" + give(mCodes) + "</p>");
				break;
			case "apis.daum.net/yozm/v1_0/user/joined.json":
				if (signed(form) && mTokens.contains(form.get("oauth_token"))) {
					json(exchange, new JSONObject().put("joined", true).put("result_msg", "joined"));
				}
				break;
			case "apis.daum.net/yozm/v1_0/user/show.json":
				if (signed(form) && mTokens.contains(form.get("oauth_token"))) {
					json(exchange, new JSONObject().put("user", new JSONObject().put("url_name", YOZM_ID)
							.put("profile_img_url", "http://yozm.daum.net/images/" + YOZM_ID + ".png")
							.put("user_identity", new JSONObject().put("real_name", YOZM_NAME))));
				}
				break;
			case "yozm.daum.net/" + YOZM_ID + "/api/GetFriendsList.json": // the people she follows, as HTML rows
				json(exchange, new JSONObject().put("list", new JSONArray().put("<a href=\"/" + YOZM_FRIEND
						+ "\"><img src=\"http://yozm.daum.net/images/" + YOZM_FRIEND + ".png\"/><strong>Yozm Friend</strong></a>")));
				break;
			case "apis.daum.net/oauth/accessToken":
			case "oauth.nate.com/OAuth/GetAccessToken/V1a":
				if (signed(form) && take(form.get("oauth_token")) && take(form.get("oauth_verifier"))) {
					LocalServer.reply(exchange, 200, "text/plain", "oauth_token=" + give(mTokens) + "&oauth_token_secret="
							+ UUID.randomUUID() + "&SSO=" + UUID.randomUUID());
				}
				break;
			case "openapi.nate.com/OApi/RestApiSSL/ON/250020/nateon_GetProfile/v1":
				if (signed(form) && mTokens.contains(form.get("oauth_token"))) {
					LocalServer.reply(exchange, 200, "text/xml", "<result><id>" + NATE_ID + "</id><name>" + NATE_NAME
							+ "</name></result>");
				}
				break;
			case "openapi.nate.com/OApi/RestApiSSL/ON/250020/nateon_GetBuddyList/v1":
				if (signed(form) && mTokens.contains(form.get("oauth_token"))) {
					LocalServer.reply(exchange, 200, "text/xml", "<result><total_count>1</total_count><buddy><id>"
							+ NATE_FRIEND + "</id><name>Nate Buddy</name></buddy></result>");
				}
				break;
			case "apis.daum.net/yozm/v1_0/message/add.json":
			case "openapi.nate.com/OApi/RestApiSSL/CY/200110/csp_if_recommend_action_ssl/v1":
			case "openapi.nate.com/OApi/RestApiSSL/ON/250060/nateon_SendNote/v1":
				if (signed(form) && mTokens.contains(form.get("oauth_token"))) {
					boolean yozm = host.equals("apis.daum.net");
					form.put("service", yozm ? "yozm" : "nate");
					mPosts.add(form);
					json(exchange, new JSONObject().put("status", yozm ? "200" : "S"));
				}
				break;
			case "me2day.net/api/get_auth_url.json": // a token the user then accepts on the page at its address
				String token = give(mCodes);
				json(exchange, new JSONObject().put("token", token).put("url", "https://me2day.net/api/start_auth?token=" + token));
				break;
			case "me2day.net/api/start_auth": // the test user accepts at once: the page says so to the app's script
				LocalServer.reply(exchange, 200, "text/html", "<meta name=\"X-ME2API-AUTH-RESULT\" content=\"accepted\" />");
				break;
			case "me2day.net/api/get_full_auth_token.json":
				if ("zimly".equals(exchange.getRequestHeaders().getFirst("me2_application_key")) && take(form.get("token"))) {
					json(exchange, new JSONObject().put("auth_token", give(mTokens)).put("user_id", ME2DAY_ID));
				}
				break;
			case "me2day.net/api/get_person/" + ME2DAY_ID + ".json":
				json(exchange, new JSONObject().put("realname", ME2DAY_NAME).put("nickname", "me2user").put("email", "null")
						.put("face", "https://me2day.net/images/" + ME2DAY_ID + ".png"));
				break;
			case "me2day.net/api/get_friends/" + ME2DAY_ID + ".json":
				json(exchange, new JSONObject().put("friends", new JSONArray().put(new JSONObject().put("id", ME2DAY_FRIEND)
						.put("realname", "me2day Friend").put("nickname", "me2friend").put("face", "null"))));
				break;
			case "me2day.net/api/create_post/" + ME2DAY_ID + ".json": // signed with the user's full auth token
				String basic = exchange.getRequestHeaders().getFirst("Authorization");
				String[] auth = basic == null ? new String[0] : new String(java.util.Base64.getDecoder().decode(
						basic.replaceFirst("^Basic ", "")), java.nio.charset.StandardCharsets.UTF_8).split(":full_auth_token ");
				if (auth.length == 2 && ME2DAY_ID.equals(auth[0]) && mTokens.contains(auth[1])) {
					form.put("service", "me2day");
					mPosts.add(form);
					json(exchange, new JSONObject().put("post_id", mPosts.size()));
				}
				break;
			case "graph.facebook.com/me":
				if (mTokens.contains(form.get("access_token"))) {
					json(exchange, new JSONObject().put("id", FACEBOOK_ID).put("name", FACEBOOK_NAME));
				}
				break;
			case "graph.facebook.com/me/friends":
				if (mTokens.contains(form.get("access_token"))) {
					JSONArray data = new JSONArray();
					for (String id : FRIENDS) {
						data.put(new JSONObject().put("id", id).put("name", "Friend " + id));
					}
					json(exchange, new JSONObject().put("data", data));
				}
				break;
			case "api.twitter.com/1/users/show.json":
				if (TWITTER_ID.equals(form.get("user_id"))) {
					json(exchange, new JSONObject().put("id_str", TWITTER_ID).put("name", "Twitter Test User")
							.put("screen_name", TWITTER_NAME));
				}
				break;
			case "api.twitter.com/1/direct_messages/new.json":
			case "api.twitter.com/1/statuses/update.json":
				if (signed(form) && mTokens.contains(form.get("oauth_token"))) {
					form.put("service", "twitter");
					mPosts.add(form);
					json(exchange, new JSONObject().put("id", mPosts.size()).put("text", form.get("status")));
				}
				break;
			case "api.twitter.com/1/friends/ids.json":
				if (authorized(exchange) && TWITTER_ID.equals(form.get("user_id"))) {
					json(exchange, new JSONObject().put("ids", new JSONArray().put(TWITTER_FRIEND)));
				}
				break;
			case "api.twitter.com/1/friendships/lookup.json":
				if (authorized(exchange) && TWITTER_FRIEND.equals(form.get("user_id"))) {
					LocalServer.reply(exchange, 200, "application/json", new JSONArray().put(new JSONObject()
							.put("id_str", TWITTER_FRIEND).put("name", "Twitter Friend")
							.put("connections", new JSONArray().put("following").put("followed_by"))).toString());
				}
				break;
			case "api.weibo.com/2/users/show.json":
				if (mTokens.contains(form.get("access_token")) && WEIBO_UID.equals(form.get("uid"))) {
					json(exchange, new JSONObject().put("id", WEIBO_UID).put("screen_name", WEIBO_NAME));
				}
				break;
			default:
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		if (exchange.getResponseCode() == -1) {
			LocalServer.reply(exchange, 400, "application/json", "{\"error\":\"invalid request\"}");
		}
	}

	/** The posts and messages the services accepted, oldest first. */
	public synchronized List<Map<String, String>> posts() {
		return new ArrayList<>(mPosts);
	}

	private static String give(Set<String> set) {
		String value = UUID.randomUUID().toString().replace("-", "");
		set.add(value);
		return value;
	}

	private boolean take(String code) {
		return code != null && mCodes.remove(code);
	}

	/** An OAuth 1.0 request of the app: its consumer key and a signature. */
	private static boolean signed(Map<String, String> form) {
		// Only the presence of a signature is checked, not its value. An OAuth 1.0 server
		// recomputes the signature from the request and rejects a mismatch.
		return "zimly".equals(form.get("oauth_consumer_key")) && form.get("oauth_signature") != null;
	}

	/** Adds the fields of a request's OAuth Authorization header, if any, to its form. */
	private static void header(HttpExchange exchange, Map<String, String> form) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			java.util.regex.Matcher field = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (field.find()) {
				form.putIfAbsent(field.group(1), java.net.URLDecoder.decode(field.group(2), "UTF-8"));
			}
		}
	}

	/** A Twitter API request signed with a token given here, in its OAuth Authorization header. */
	private boolean authorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		java.util.regex.Matcher token = java.util.regex.Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(header == null ? "" : header);
		return header != null && header.startsWith("OAuth ") && header.contains("oauth_signature=\"") && token.find()
				&& mTokens.contains(token.group(1));
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		LocalServer.reply(exchange, 302, "text/html", "");
	}

	private static void json(HttpExchange exchange, JSONObject body) throws IOException {
		LocalServer.reply(exchange, 200, "application/json", body.toString());
	}
}
