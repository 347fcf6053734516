// Stand-in (host side) for the SP API server (api.media.example, /TvingAir/api/... and /app/account/...) that the
// SP social SDK (com.ralromex.air, SPDataManager) calls. It keeps users, their apps and watched clips, the video
// and app catalogue, the tokens it gives out and the password mails it sends in memory, and answers each request
// in the JSON the SDK parses, computed from what it holds: users are named by the MD5 of their SNS id, passwords
// arrive as SHA-256 hex. It also serves the videos' streams (their play info carries the address AES-encrypted, as
// the player decrypts it) and the SP portal's pages (sp.portal.example/html/sp/...), whose links are the SDK's
// <appID>:// links. Videos that share a title make one programme: its episodes (numbered) and clips (unnumbered).
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPApiServer implements HttpHandler {
	private static final String API = "/TvingAir/api";
	private static final String STREAM = "/TvingAir/stream/";
	private static final String PAGES = "/html/sp/";
	/** The pass on sale: {product id, name, price}. */
	private static final String[] PASS = {"7", "Monthly pass", "9900"};
	/** The prefix of an SP id by its sign-in service (snsType): Facebook, Twitter, Nate, me2day, Yozm. */
	private static final String[] SNS_PREFIXES = {"", "tw", "nt", "md", "yz"};

	/** A user: signed up with an SNS id; state 0 once dropped. */
	public static final class User {
		public final String snsId;
		public String email, name, nickName, passwd;
		public final int snsType;
		public int state = 1, certState;
		final List<String> apps = new ArrayList<>();
		/** Watched clips: id to {view count, first watched, last watched}. */
		final Map<String, long[]> clips = new LinkedHashMap<>();

		User(String snsId, String email, String name, String nickName, String passwd, int snsType) {
			this.snsId = snsId;
			this.email = email;
			this.name = name;
			this.nickName = nickName;
			this.passwd = passwd;
			this.snsType = snsType;
		}
	}

	/** A video of the catalogue: {title, runtime in seconds, price, episode, broadcast day yyyyMMdd, genre}. */
	private final Map<String, Object[]> mVideos = new LinkedHashMap<>();
	/** The videos that are clips of a programme: their programme's code. */
	private final Map<String, String> mClips = new LinkedHashMap<>();
	/** An app of the catalogue: {name, developer, description}. */
	private final Map<String, String[]> mApps = new LinkedHashMap<>();
	private final Map<String, User> mUsers = new LinkedHashMap<>();
	private final Map<String, String> mTokens = new LinkedHashMap<>();
	private final List<String> mMails = new ArrayList<>();
	private final Set<String> mAdult = new HashSet<>();
	private final Set<String> mMembers = new HashSet<>();
	private final Set<String> mTvApp = new HashSet<>();
	/** Live channels: code to their programmes {code, title, start ms, runtime s}. */
	private final Map<String, List<Object[]>> mChannels = new LinkedHashMap<>();
	/** The passes bought, by content key: {product id, name, price, valid until}. */
	private final Map<String, List<String[]>> mPasses = new LinkedHashMap<>();
	/** Payments begun: their number to {content key, app id}; the content keys whose payments the card company approves. */
	private final List<String[]> mPayments = new ArrayList<>();
	private final Set<String> mApproved = new HashSet<>();
	private boolean mFailing;
	/** The headers of the request being answered. */
	private com.sun.net.httpserver.Headers mHeaders;

	/** The server's catalogue as it starts: three recommended videos, two recommended apps and the host app. */
	public SPApiServer() {
		addVideo("V1001", "Harbour Lights", 2730, 0, 3, 20240105, "Drama");
		addVideo("V1002", "Night Shift", 3125, 1500, 12, 20240212, "Thriller");
		addVideo("V1003", "Copper Sky", 1460, 0, 0, 0, "Documentary");
		mApps.put("A201", new String[] {"Tide Tables", "Lenz Apps", "Tides of every harbour"});
		mApps.put("A202", new String[] {"Rain Radio", "Voss Media", "Radio for rainy days"});
		mApps.put("zimly", new String[] {"Zimly", "Torbezo", "Music and videos on the device and your PC"});
	}

	public void addVideo(String id, String title, int runtime, int price, int episode, int broadDt, String genre) {
		mVideos.put(id, new Object[] {title, runtime, price, episode, broadDt, genre});
	}

	/** Makes a video of the catalogue a clip of the programme with the code. */
	public synchronized void clipOf(String id, String code) {
		mClips.put(id, code);
	}

	/** A programme of a live channel: its start (ms) and runtime (s); a channel's programmes are added in order. */
	public synchronized void addProgramme(String channel, String code, String title, long start, int runtime) {
		mChannels.computeIfAbsent(channel, (c) -> new ArrayList<>()).add(new Object[] {code, title, start, runtime});
	}

	/** The card company approves the payments made for this content key (the stand-in's payments fail until then). */
	public synchronized void cardApproves(String contentKey) {
		mApproved.add(contentKey);
	}

	/** While failing, the API answers every request with a server error (its pages and streams still serve). */
	public synchronized void failing(boolean failing) {
		mFailing = failing;
	}

	/** Marks a video of the catalogue as for adults only. */
	public synchronized void adultOnly(String id) {
		mAdult.add(id);
	}

	/** Marks a video of the catalogue as for signed-in users only (a guest sees its preview). */
	public synchronized void membersOnly(String id) {
		mMembers.add(id);
	}

	/** Marks a video of the catalogue as played whole in the TV app only (its play info links to it there). */
	public synchronized void tvAppOnly(String id) {
		mTvApp.add(id);
	}

	/** A user who signed up earlier, with the password as typed (kept as its SHA-256 hex, as the SDK sends it). */
	public synchronized User addUser(String snsId, String email, String name, String nickName, String password, int snsType) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			User user = new User(snsId, email, name, nickName, String.format("%064x", new BigInteger(1, digest)), snsType);
			mUsers.put(snsId, user);
			return user;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user with that SNS id, or null. */
	public synchronized User user(String snsId) {
		return mUsers.get(snsId);
	}

	/** A user that has watched clipId. */
	public synchronized void watch(String snsId, String clipId) {
		long now = System.currentTimeMillis();
		long[] clip = mUsers.get(snsId).clips.computeIfAbsent(clipId, (id) -> new long[] {0, now, now});
		clip[0]++;
		clip[2] = now;
	}

	/** A user that has the app appId. */
	public synchronized void install(String snsId, String appId) {
		mUsers.get(snsId).apps.add(appId);
	}

	/** The addresses a password mail went to. */
	public synchronized List<String> mails() {
		return new ArrayList<>(mMails);
	}

	/** Mounts the API on the local server. */
	public void mount(LocalServer server) {
		server.mount("api.media.example", API + "/", this);
		server.mount("api.media.example", "/app/account/", this);
		server.mount("api.media.example", STREAM, this);
		server.mount("sp.portal.example", PAGES, this);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = LocalServer.body(exchange);
		if (path.startsWith(STREAM)) {
			// the stream: as many bytes as the host's media player plays for the video's or programme's runtime
			int runtime = runtime(path.substring(STREAM.length()));
			// The body is runtime × 16000 zero bytes, not the encoded video a real streaming
			// server sends. For example, V1001's 2730 s gives 43,680,000 bytes.
			LocalServer.reply(exchange, runtime > 0 ? 200 : 404, "video/mp4", new byte[runtime * 16000]);
			return;
		}
		if (path.startsWith(PAGES)) {
			String page = page(path.substring(PAGES.length()), query(exchange.getRequestURI().getRawQuery()));
			LocalServer.reply(exchange, page == null ? 404 : 200, "text/html", page == null ? "not found" : page);
			return;
		}
		Object answer;
		try {
			synchronized (this) {
				mHeaders = exchange.getRequestHeaders();
				answer = answer(path.startsWith(API) ? path.substring(API.length()) : path, body.isEmpty() ? new JSONObject()
						: body.startsWith("{") ? new JSONObject(body) : new JSONObject(query(body)));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		if (mFailing) {
			LocalServer.reply(exchange, 500, "text/plain", "server error");
		} else if (answer == null) {
			LocalServer.reply(exchange, 404, "text/plain", "not found");
		} else {
			LocalServer.reply(exchange, 200, "application/json", answer.toString());
		}
	}

	private Object answer(String path, JSONObject p) throws JSONException {
		List<String> parts = new ArrayList<>(Arrays.asList(path.replaceFirst("^/", "").split("/")));
		switch (path.replaceFirst("/+$", "")) {
		case "/user/new":
			return addUser(p);
		case "/user/info":
			return result(usersJson(byHex(p.getString("param0")), true));
		case "/user/info/byEmail":
			return result(usersJson(byEmail(p.getString("param0")), true));
		case "/user/view":
			return result(usersJson(page(users(p.getString("param0")), p.getInt("param1"), p.getInt("param2")), false));
		case "/user/view/famous": {
			List<User> users = users("");
			users.sort(Comparator.comparingInt((User u) -> u.clips.size()).reversed());
			return result(usersJson(page(users, p.getInt("param1"), p.getInt("param2")), false));
		}
		case "/user/view/byClip": { // a clip's viewers: all ("*") or those listed (the SDK asks so for the user's own entry and friends)
			List<User> users = new ArrayList<>();
			List<String> listed = Arrays.asList(p.getString("param1").split(","));
			for (User user : mUsers.values()) {
				if (user.clips.containsKey(p.getString("param0")) && (listed.contains("*") || listed.contains(md5(user.snsId)))) {
					users.add(user);
				}
			}
			return result(usersJson(page(users, p.getInt("param2"), p.getInt("param3")), false));
		}
		case "/user/info/nickName":
			return change(p, "nickName");
		case "/user/info/email":
			return change(p, "email");
		case "/user/info/passwd":
			return change(p, "passwd");
		case "/user/info/state":
			return change(p, "state");
		case "/user/info/userId":
			return link(p);
		case "/user/info/certState":
			return change(p, "certState");
		case "/app/new": {
			List<User> users = byHex(p.getString("param0"));
			if (!users.isEmpty() && !users.get(0).apps.contains(p.getString("param1"))) {
				users.get(0).apps.add(p.getString("param1"));
			}
			return code(users.isEmpty() ? 500 : 100);
		}
		case "/app/view/count": {
			List<User> users = byHex(p.getString("param0"));
			return result(new JSONArray().put(users.isEmpty() ? 0 : users.get(0).apps.size()));
		}
		case "/app/view": {
			JSONArray apps = new JSONArray();
			for (User user : byHex(p.getString("param0"))) {
				for (String app : page(user.apps, p.getInt("param1"), p.getInt("param2"))) {
					apps.put(new JSONObject().put("appId", app));
				}
			}
			return result(apps);
		}
		case "/app/view/user": { // an app's owners among those listed (the SDK asks so for the user's friends)
			List<User> users = new ArrayList<>();
			List<String> listed = Arrays.asList(p.getString("param1").split(","));
			for (User user : mUsers.values()) {
				if (user.apps.contains(p.getString("param0")) && listed.contains(md5(user.snsId))) {
					users.add(user);
				}
			}
			return result(usersJson(users, false));
		}
		case "/clip/new":
			for (User user : byHex(p.getString("param0"))) {
				watch(user.snsId, p.getString("param1"));
				return code(100);
			}
			return code(500);
		case "/clip/view/userCount":
			return result(new JSONArray().put(watchers(p.getString("param0"))));
		case "/clip/view": {
			JSONArray clips = new JSONArray();
			for (User user : byHex(p.getString("param0"))) {
				List<String> ids = new ArrayList<>(user.clips.keySet());
				ids.sort(Comparator.comparingLong((String id) -> user.clips.get(id)[2]).reversed());
				for (String id : page(ids, p.getInt("param1"), p.getInt("param2"))) {
					clips.put(new JSONObject().put("clipId", id).put("viewCount", user.clips.get(id)[0])
							.put("regDate", date(user.clips.get(id)[1])));
				}
			}
			return result(clips);
		}
		case "/clip/info":
			for (User user : byHex(p.getString("param0"))) {
				return code(user.clips.remove(p.getString("param1")) != null ? 100 : 500);
			}
			return code(500);
		case "/clip/view/recent": {
			JSONArray recent = new JSONArray();
			for (User user : users(p.getString("param0"))) {
				String last = null;
				for (String id : user.clips.keySet()) {
					if (last == null || user.clips.get(id)[2] >= user.clips.get(last)[2]) {
						last = id;
					}
				}
				if (last != null) {
					recent.put(new JSONObject().put("snsId", user.snsId).put("clipId", last)
							.put("updDate", date(user.clips.get(last)[2])));
				}
			}
			return result(recent);
		}
		}
		String kind = parts.get(0);
		if (kind.equals("recommVODList") && parts.size() == 3) {
			JSONArray list = new JSONArray();
			for (String id : page(new ArrayList<>(mVideos.keySet()), Integer.parseInt(parts.get(1)), Integer.parseInt(parts.get(2)))) {
				Object[] v = mVideos.get(id);
				list.put(new JSONObject().put("link", id).put("title", v[0]).put("thumbnail", image(id))
						.put("img480_153", image(id)).put("watcherCount", watchers(id)).put("runtime", v[1])
						.put("price", v[2]));
			}
			return new JSONObject().put("list", list);
		}
		if (kind.equals("recommVODInfo") && parts.size() == 2 && mVideos.containsKey(parts.get(1))) {
			String id = parts.get(1);
			Object[] v = mVideos.get(id);
			return new JSONObject().put("info", new JSONObject().put("title", v[0]).put("thumbnail", image(id))
					.put("synop", "").put("genre", v[5]).put("actor", "[]").put("runtime", v[1]).put("price", v[2])
					.put("broadDt", v[4]).put("frequency", v[3]).put("code", mClips.getOrDefault(id, "null")).put("watchCount", watchers(id)));
		}
		if (kind.equals("relateVOD") && parts.size() == 4 && mVideos.containsKey(parts.get(1))) { // the other videos of its genre
			JSONArray list = new JSONArray();
			for (Map.Entry<String, Object[]> video : mVideos.entrySet()) {
				Object[] v = video.getValue();
				if (v[5].equals(mVideos.get(parts.get(1))[5]) && !video.getKey().equals(parts.get(1))) {
					list.put(new JSONObject().put("drmCode", video.getKey()).put("title", v[0]).put("thumbnail", image(video.getKey()))
							.put("synop", "").put("runtime", v[1]).put("price", v[2]).put("frequency", v[3])
							.put("watchCount", watchers(video.getKey())).put("broadDt", v[4]));
				}
			}
			return new JSONObject().put("list", list);
		}
		if ((kind.equals("episodeList") || kind.equals("shortClipList")) && parts.size() == 5) {
			return new JSONObject().put(kind.equals("episodeList") ? "episode" : "shortClip",
					programmeVideos(parts.get(1), kind.equals("episodeList"), Integer.parseInt(parts.get(2)),
							Integer.parseInt(parts.get(3)), parts.get(4)));
		}
		if (kind.equals("recommAPPList") && parts.size() == 4) {
			JSONArray list = new JSONArray();
			List<String> recommended = new ArrayList<>(mApps.keySet());
			recommended.remove("zimly");
			for (String id : page(recommended, Integer.parseInt(parts.get(2)), Integer.parseInt(parts.get(3)))) {
				list.put(appJson(id));
			}
			return new JSONObject().put("list", list);
		}
		if (kind.equals("appInfo") && parts.size() == 3 && mApps.containsKey(parts.get(2))) {
			return new JSONObject().put("list", appJson(parts.get(2)));
		}
		if (kind.equals("login") && parts.size() == 2) {
			String token = mTokens.computeIfAbsent(parts.get(1), (key) -> UUID.randomUUID().toString());
			return new JSONObject().put("token", token);
		}
		if (kind.equals("play") && parts.size() == 4 && mVideos.containsKey(parts.get(1))) {
			return new JSONObject().put("info", playInfo(parts.get(1), parts.get(2)));
		}
		if (kind.equals("billing")) {
			return billing(parts, p);
		}
		if (path.equals("/schedule/channel")) { // the channel's programmes that start on that day (Korean time)
			JSONArray records = new JSONArray();
			for (Object[] programme : mChannels.getOrDefault(p.getString("code"), new ArrayList<>())) {
				if (korean((Long) programme[2]).startsWith(p.getString("time"))) {
					records.put(new JSONObject().put("broad_st_dt", korean((Long) programme[2])).put("pgm_cd", programme[0]));
				}
			}
			return new JSONObject().put("schedule", new JSONObject().put("record", records));
		}
		if (kind.equals("live") && parts.size() == 5 && programme(parts.get(2)) != null) {
			return new JSONObject().put("info", new JSONObject().put("encUrl", encrypt("http://api.media.example" + STREAM
					+ parts.get(2))).put("deepLink", "null").put("allowNoAdult", "Y").put("allowNoBilling", "Y"));
		}
		if (kind.equals("liveInfo") && parts.size() == 4 && programme(parts.get(2)) != null) {
			Object[] programme = programme(parts.get(2));
			long start = (Long) programme[2];
			String end = korean(start + (Integer) programme[3] * 1000L);
			return new JSONObject().put("info", new JSONObject().put("programName", programme[1]).put("thumbnail",
					image(parts.get(2))).put("synop", "").put("cateName", "Live").put("actor", "null")
					.put("startDt", Long.parseLong(korean(start))).put("endDt", Long.parseLong(end))
					.put("broadDt", Integer.parseInt(end.substring(0, 8))).put("frequency", "null").put("watchCount", "null"));
		}
		if (path.startsWith("/app/account/sendPasswordChangeMail/") && parts.size() == 4) {
			boolean known = !byEmail(parts.get(3)).isEmpty();
			if (known) {
				mMails.add(parts.get(3));
			}
			return new JSONObject().put("result_code", known ? 0 : -1);
		}
		return null;
	}

	/**
	 * What the player needs to play a video: its stream's address, encrypted, and the allow flags ("N" where the
	 * content key may not watch it whole): an adult video says so, a paid one is allowed only once bought.
	 */
	private JSONObject playInfo(String id, String contentKey) throws JSONException {
		boolean paid = (Integer) mVideos.get(id)[2] > 0;
		return new JSONObject().put("encUrl", encrypt("http://api.media.example" + STREAM + id))
				.put("deepLink", mTvApp.contains(id) ? new JSONObject().put("code", id).put("hd", "null") : "null")
				.put("allowNation", "Y").put("allowDevice", "Y").put("allowNetwork", "Y").put("allowProgram", "Y")
				.put("allowNoAdult", mAdult.contains(id) ? "N" : "Y").put("allowNoLogin", mMembers.contains(id) && !mHeaders.getFirst("X-CJSP").contains(";userId=") ? "N" : "Y")
				.put("allowNoBilling", mTvApp.contains(id) ? "T" : paid && !mPasses.containsKey(contentKey) ? "N" : "Y");
	}

	/**
	 * A programme's episodes (its videos with an episode number) or clips (those without), from offset, sorted by
	 * the order's field ("-" before it: descending); a programme is named by the id of its first video, and its
	 * videos share that video's title.
	 */
	private JSONArray programmeVideos(String programme, boolean episodes, int offset, int limit, String order)
			throws JSONException {
		List<String> ids = new ArrayList<>();
		for (Map.Entry<String, Object[]> video : mVideos.entrySet()) {
			if (mVideos.containsKey(programme) && video.getValue()[0].equals(mVideos.get(programme)[0])
					&& ((Integer) video.getValue()[3] > 0) == episodes) {
				ids.add(video.getKey());
			}
		}
		Comparator<String> sort = Comparator.comparingLong((String id) -> order.endsWith("watchCount") ? watchers(id)
				: ((Integer) mVideos.get(id)[order.endsWith("broadDt") ? 4 : 3]).longValue());
		ids.sort(order.startsWith("-") ? sort.reversed() : sort);
		JSONArray list = new JSONArray();
		for (String id : ids.subList(Math.min(offset, ids.size()), Math.min(offset + limit, ids.size()))) {
			Object[] v = mVideos.get(id);
			list.put(new JSONObject().put("title", v[0]).put("thumbUrl", image(id)).put("synop", "").put("frequency", v[3])
					.put("watchCount", watchers(id)).put("runtime", v[1]).put("price", v[2]).put("broadDt", v[4])
					.put("device", new JSONArray().put(new JSONObject().put("drmCode", id))));
		}
		return list;
	}

	/** The pass on sale, a payment's page address, its end, and the passes a content key has bought. */
	private JSONObject billing(List<String> parts, JSONObject p) throws JSONException {
		String what = parts.size() > 1 ? parts.get(1) : "";
		if (what.equals("item")) {
			JSONArray genres = new JSONArray();
			for (Object[] video : mVideos.values()) {
				if ((Integer) video[2] > 0) {
					genres.put(new JSONObject().put("channelName", video[5]));
				}
			}
			return new JSONObject().put("billing", new JSONObject().put("itemId", PASS[0]).put("itemNm", PASS[1])
					.put("description", "Every paid video for 30 days").put("itemDiscountPrice", PASS[2])
					.put("tvingItemInfoes", genres));
		}
		if (what.equals("payment") && parts.size() == 2) {
			String contentKey = null;
			for (Map.Entry<String, String> token : mTokens.entrySet()) {
				if (token.getValue().equals(mHeaders.getFirst("X-CJSP-TOKEN"))) {
					contentKey = token.getKey();
				}
			}
			if (contentKey == null) {
				return new JSONObject().put("billing", new JSONObject().put("RESCODE", "9001"));
			}
			mPayments.add(new String[] {contentKey, mHeaders.getFirst("X-CJSP").replaceFirst("^appId=([^;]*).*", "$1")});
			return new JSONObject().put("redirecturl", "http://sp.portal.example" + PAGES + "payment.html?idx=" + mPayments.size());
		}
		if (what.equals("payment") && parts.size() == 4 && parts.get(2).equals("end")) {
			String[] payment = mPayments.get(Integer.parseInt(p.getString("idx")) - 1);
			boolean paid = p.getString("rescode").equals("0000") && mApproved.contains(payment[0]);
			if (paid && payment[0].equals(parts.get(3))) {
				String until = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
				mPasses.computeIfAbsent(payment[0], (key) -> new ArrayList<>()).add(new String[] {PASS[0], PASS[1], PASS[2], until});
			}
			return new JSONObject().put("billing", new JSONObject().put("RESCODE", paid ? "0000" : "9999"));
		}
		if (what.equals("namecheck") && parts.size() == 3) {
			return new JSONObject().put("billing", nameCheck(query(new String(crypt(Cipher.DECRYPT_MODE,
					java.util.HexFormat.of().parseHex(parts.get(2))), StandardCharsets.UTF_8))));
		}
		if (what.equals("paymentlist") && parts.size() == 3) {
			JSONArray list = new JSONArray();
			for (String[] pass : mPasses.getOrDefault(parts.get(2), new ArrayList<>())) {
				list.put(new JSONObject().put("PRODID", Integer.parseInt(pass[0])).put("PRODNAME", pass[1])
						.put("ITEMPRICE", pass[2]).put("CEXPDATE", pass[3]));
			}
			return new JSONObject().put("billing", new JSONObject().put("LIST", list));
		}
		return null;
	}

	/**
	 * The real-name check of the signed-in user (the X-CJSP header's userId): the name must be the account's, the
	 * resident number's first part a birth day (yyMMdd) whose century the second part's first digit gives; an adult is
	 * 19 or older.
	 */
	private JSONObject nameCheck(Map<String, String> form) throws JSONException {
		List<User> users = byHex(mHeaders.getFirst("X-CJSP").replaceFirst("^.*;userId=", ""));
		String ssn = form.getOrDefault("SSN1", "") + form.getOrDefault("SSN2", "");
		char sex = ssn.length() == 13 ? ssn.charAt(6) : 'x';
		String century = "1256".indexOf(sex) >= 0 ? "19" : "3478".indexOf(sex) >= 0 ? "20" : "90".indexOf(sex) >= 0 ? "18" : "";
		java.time.LocalDate born = null;
		try {
			born = java.time.LocalDate.parse(century + ssn.substring(0, 6), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
		} catch (RuntimeException e) {
			// not a day: the check fails
		}
		if (users.isEmpty() || born == null || !users.get(0).name.equals(form.get("USERNM"))) {
			return new JSONObject().put("RESCODE", "9001");
		}
		return new JSONObject().put("RESCODE", "0000").put("ADULT", !born.plusYears(19).isAfter(java.time.LocalDate.now()));
	}

	/** The SP portal's pages: the recommended videos and a video's detail, their links in the app's scheme. */
	private synchronized String page(String name, Map<String, String> query) {
		String app = query.get("appkey") + "://";
		StringBuilder html = new StringBuilder("<html><body>");
		if (name.equals("recommVODList.html")) {
			for (Map.Entry<String, Object[]> video : mVideos.entrySet()) {
				html.append(link(app + "video_detail/open/" + video.getKey(), (String) video.getValue()[0]));
			}
			for (Map.Entry<String, String[]> recommended : mApps.entrySet()) {
				html.append(link(app + "app_detail/open/" + recommended.getKey(), recommended.getValue()[0]));
			}
		} else if (name.equals("smart_detail.html") && mVideos.containsKey(query.get("id"))) {
			String id = query.get("id");
			Object[] v = mVideos.get(id);
			html.append("<h1>").append(v[0]).append("</h1><p>").append(v[5]).append(", ").append(v[1]).append(" s</p>")
					.append(link(app + "player/play/" + id, "Play")).append(link(app + "video_share/open/" + id, "Share"))
					.append(link(app + "viewer_list/open/" + id, "Viewers"))
					.append(link(app + "episode_list/open/" + programmeOf(v), "Episodes"))
					.append(link(app + "clip_list/open/" + programmeOf(v), "Clips"))
					.append(link(app + "video_detail/close", "Close"));
			for (User user : mUsers.values()) { // those who watched it
				if (user.clips.containsKey(id)) {
					html.append(link(app + "user_detail/open/" + user.snsId, user.nickName));
				}
			}
		} else if (name.equals("about.html")) {
			html.append("<h1>SP</h1><p>Videos and apps with your friends.</p>").append(link("mailto:help@sp.portal.example", "Contact"));
		} else if (name.equals("payment.html") && Integer.parseInt(query.get("idx")) <= mPayments.size()) {
			// the card company's page: its result link says paid only where the test's own call approved it
			String[] payment = mPayments.get(Integer.parseInt(query.get("idx")) - 1);
			html.append("<p>").append(PASS[1]).append(", ").append(PASS[2]).append("</p>").append(link(payment[1]
					+ "://billing/payment/end/" + query.get("idx") + (mApproved.contains(payment[0]) ? "/0000" : "/9999"), "Pay"));
		} else {
			return null;
		}
		return html.append("</body></html>").toString();
	}

	/** The programme a video belongs to: the id of the first video with its title. */
	private String programmeOf(Object[] video) {
		for (Map.Entry<String, Object[]> other : mVideos.entrySet()) {
			if (other.getValue()[0].equals(video[0])) {
				return other.getKey();
			}
		}
		return null;
	}

	/** A video's or live programme's runtime in seconds, 0 for an unknown id. */
	private synchronized int runtime(String id) {
		Object[] programme = programme(id);
		return mVideos.containsKey(id) ? (Integer) mVideos.get(id)[1] : programme != null ? (Integer) programme[3] : 0;
	}

	/** A live programme by its code, or null. */
	private Object[] programme(String code) {
		for (List<Object[]> programmes : mChannels.values()) {
			for (Object[] programme : programmes) {
				if (programme[0].equals(code)) {
					return programme;
				}
			}
		}
		return null;
	}

	/** A moment as the schedule writes it: yyyyMMddHHmmss in Korean time. */
	private static String korean(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(java.util.TimeZone.getTimeZone("GMT+9:00"));
		return format.format(new Date(millis));
	}

	private static String link(String href, String words) {
		return "<a href=\"" + href + "\">" + words + "</a>";
	}

	/** A URL's query or a form's fields. */
	private static Map<String, String> query(String query) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String field : query == null ? new String[0] : query.split("&")) {
			String[] pair = field.split("=", 2);
			fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
					pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** The form the player decrypts a stream's address from: AES (CBC) with the player's key and IV, in hex. */
	private static String encrypt(String url) {
		return java.util.HexFormat.of().formatHex(crypt(Cipher.ENCRYPT_MODE, url.getBytes(StandardCharsets.UTF_8)));
	}

	/** AES (CBC) with the SP key and IV, both ways (the SDK seals a name check's form so, AESCrypto). */
	private static byte[] crypt(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec("AES_IV_16_BYTES_".getBytes(StandardCharsets.UTF_8)));
			return cipher.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Signs a user up; a taken nickname, e-mail or SNS id is named in the answer instead. */
	private JSONObject addUser(JSONObject p) throws JSONException {
		String taken = null;
		for (User user : mUsers.values()) {
			if (user.state == 0) {
				continue;
			}
			if (user.nickName.equals(p.getString("param2"))) {
				taken = "nickName";
			} else if (user.email.equalsIgnoreCase(p.getString("param1"))) {
				taken = "email";
			} else if (user.snsId.equals(p.getString("param0"))) {
				taken = "userId";
			}
			if (taken != null) {
				return result(new JSONArray().put(taken));
			}
		}
		User user = new User(p.getString("param0"), p.getString("param1"), p.getString("param3"),
				p.getString("param2"), p.getString("param4"), p.getInt("param5"));
		mUsers.put(user.snsId, user);
		return result(new JSONArray().put(md5(user.snsId)));
	}

	/** Changes one field of a user: 500 when the user is unknown or the nickname or e-mail is another's. */
	private JSONObject change(JSONObject p, String field) throws JSONException {
		List<User> users = byHex(p.getString("param0"));
		if (users.isEmpty()) {
			return code(500);
		}
		User user = users.get(0);
		String value = p.getString("param1");
		for (User other : mUsers.values()) {
			if (other != user && other.state != 0 && (field.equals("nickName") && other.nickName.equals(value)
					|| field.equals("email") && other.email.equalsIgnoreCase(value))) {
				return code(500);
			}
		}
		switch (field) {
		case "nickName":
			user.nickName = value;
			break;
		case "email":
			user.email = value;
			break;
		case "passwd":
			user.passwd = value;
			break;
		case "state":
			user.state = Integer.parseInt(value);
			break;
		default:
			user.certState = Integer.parseInt(value);
		}
		return code(100);
	}

	/** Links the account of an e-mail address to an SNS id (the user signed in with it): 500 for an unknown address. */
	private JSONObject link(JSONObject p) throws JSONException {
		List<User> users = byEmail(p.getString("param0"));
		if (users.isEmpty()) {
			return code(500);
		}
		User old = users.get(0);
		User user = new User(p.getString("param1"), old.email, old.name, old.nickName, old.passwd, p.getInt("param2"));
		user.state = p.getInt("param3");
		user.certState = old.certState;
		user.apps.addAll(old.apps);
		user.clips.putAll(old.clips);
		mUsers.remove(old.snsId);
		mUsers.put(user.snsId, user);
		return code(100);
	}

	private List<User> byHex(String hex) {
		List<User> users = new ArrayList<>();
		for (User user : mUsers.values()) {
			if (md5(user.snsId).equals(hex)) {
				users.add(user);
			}
		}
		return users;
	}

	private List<User> byEmail(String email) {
		List<User> users = new ArrayList<>();
		for (User user : mUsers.values()) {
			if (user.state != 0 && user.email.equalsIgnoreCase(email)) {
				users.add(user);
			}
		}
		return users;
	}

	/**
	 * The users named by a comma-separated list of MD5 ids, of their SP id or of their id on their sign-in service
	 * (as the SDK names SNS friends: the SP id less its service's prefix); all users for an empty list.
	 */
	private List<User> users(String hexes) {
		List<User> users = new ArrayList<>();
		List<String> wanted = Arrays.asList(hexes.split(","));
		for (User user : mUsers.values()) {
			String prefix = user.snsType >= 0 && user.snsType < SNS_PREFIXES.length ? SNS_PREFIXES[user.snsType] : "";
			String serviceId = user.snsId.startsWith(prefix) ? user.snsId.substring(prefix.length()) : user.snsId;
			if (hexes.isEmpty() || wanted.contains(md5(user.snsId)) || wanted.contains(md5(serviceId))) {
				users.add(user);
			}
		}
		return users;
	}

	private JSONArray usersJson(List<User> users, boolean withPassword) throws JSONException {
		JSONArray array = new JSONArray();
		for (User user : users) {
			JSONObject json = new JSONObject().put("snsId", user.snsId).put("email", user.email)
					.put("userName", user.name).put("nickName", user.nickName).put("viewCount", user.clips.size())
					.put("appCount", user.apps.size()).put("state", user.state).put("certState", user.certState)
					.put("snsType", user.snsType);
			array.put(withPassword ? json.put("passwd", user.passwd) : json);
		}
		return array;
	}

	private JSONObject appJson(String id) throws JSONException {
		String[] app = mApps.get(id);
		return new JSONObject().put("registerCode", id).put("name", app[0]).put("production", app[1])
				.put("description", app[2]).put("image", image(id))
				.put("downlink", "market://details?id=example." + id).put("statisticsPath", "/apps/" + id);
	}

	private int watchers(String clipId) {
		int count = 0;
		for (User user : mUsers.values()) {
			count += user.clips.containsKey(clipId) ? 1 : 0;
		}
		return count;
	}

	/** Page number page (from 1) of count items. */
	private static <T> List<T> page(List<T> items, int page, int count) {
		int from = Math.max(0, (page - 1) * count);
		return items.subList(Math.min(from, items.size()), Math.min(from + count, items.size()));
	}

	private static String image(String id) {
		return "http://static.example/images/sp/" + id + ".png";
	}

	private static String date(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis)).substring(0, 21);
	}

	private static JSONObject result(JSONArray result) throws JSONException {
		return new JSONObject().put("result", result);
	}

	private static JSONObject code(int code) throws JSONException {
		return new JSONObject().put("code", String.valueOf(code));
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
