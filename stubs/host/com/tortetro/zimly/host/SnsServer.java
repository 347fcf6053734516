// Stand-in (host side) for the older version's own servers, mounted on the local server: the SNS pages
// (app.example/sns/*.php: sign-in of a device's account, comments written, read by feed or by song, deleted), the
// lyrics server (lyrics.app.example/getSongInfo.php, the lyrics it holds by a song's fingerprint) and the TTS server
// (tts.app.example/TTS.php, which makes the spoken title at tts.voice-player.example/mp3/<filename>.mp3). It keeps
// users, comments, lyrics and spoken titles in memory and answers from them. Speaking is a renderer's work, so the
// spoken MP3 is a plain one: silent frames, a tenth of a second a letter.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnsServer implements HttpHandler {
	/** Comments a page holds. */
	public static final int PAGE = 10;

	/** One comment as the server keeps it. */
	public static final class Comment {
		public final int seq;
		public final String account;
		public final String name;
		public final String title;
		public final String artist;
		public final String album;
		public final String lang;
		public final String text;
		public final long date;

		Comment(int seq, String account, String name, String title, String artist, String album, String lang, String text,
				long date) {
			this.seq = seq;
			this.account = account;
			this.name = name;
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.lang = lang;
			this.text = text;
			this.date = date;
		}
	}

	/** The signed-in accounts and their Facebook ids ("" without). */
	public final Map<String, String> users = new HashMap<>();
	public final List<Comment> comments = new ArrayList<>();
	/** Lyrics by song fingerprint. */
	public final Map<String, String> lyrics = new HashMap<>();
	/** Each TTS request: title, filename, locale. */
	public final List<String[]> spoken = new ArrayList<>();
	private final Map<String, byte[]> mSpeech = new HashMap<>();

	public void mount(LocalServer server) {
		server.mount("app.example", "/sns/", this);
		server.mount("lyrics.app.example", "/", this);
		server.mount("tts.app.example", "/", this);
		server.mount("tts.voice-player.example", "/mp3/", this);
	}

	/** A comment written earlier by that account, with that Facebook id, the date in seconds. */
	public synchronized void add(String account, String facebookId, String name, String title, String artist,
			String text, long date) {
		users.put(account, facebookId);
		comments.add(new Comment(comments.size() + 1, account, name, title, artist, "", "en", text, date));
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = KpopServer.form(exchange);
		try {
			if (path.startsWith("/mp3/")) {
				byte[] mp3 = mSpeech.get(path.substring(5).replaceFirst("\\.mp3$", ""));
				LocalServer.reply(exchange, mp3 == null ? 404 : 200, "audio/mpeg", mp3 == null ? new byte[0] : mp3);
				return;
			}
			JSONObject answer = new JSONObject();
			String id = form.get("id");
			switch (path) {
			case "/sns/userconnect.php":
				if (id != null && !id.isEmpty()) {
					users.put(id, form.getOrDefault("id_fb", ""));
				}
				answer.put("return", users.containsKey(id) ? 1 : -1);
				break;
			case "/sns/commentwrite.php":
				if (users.containsKey(id) && !form.getOrDefault("comment", "").isEmpty()) {
					Comment c = new Comment(comments.size() + 1, id, form.getOrDefault("user_name", ""), form.get("title"),
							form.get("artist"), form.getOrDefault("album", ""), form.get("lang"), form.get("comment"),
							System.currentTimeMillis() / 1000);
					comments.add(c);
					answer.put("return", 1).put("url", "http://app.example/sns/comment.php?seq=" + c.seq);
				} else {
					answer.put("return", -1).put("url", "");
				}
				break;
			case "/sns/commentview.php":
			case "/sns/commentread.php":
				boolean song = path.endsWith("read.php");
				page(answer, form, song ? form.get("seq") : form.get("startIdx"), song ? form.get("seq") : form.get("endIdx"),
						song);
				break;
			case "/sns/commentdelete.php":
				boolean deleted = comments.removeIf((c) -> c.account.equals(id) && String.valueOf(c.seq).equals(form.get("seq")));
				answer.put("return", deleted ? 1 : -1);
				break;
			case "/getSongInfo.php":
				String lyric = users.containsKey(id) ? lyrics.get(form.get("songKey")) : null;
				answer.put("result", lyric == null ? 0 : 1).put("songLyric", lyric == null ? "" : lyric);
				break;
			case "/TTS.php":
				spoken.add(new String[] {form.get("title"), form.get("filename"), form.get("locale")});
				mSpeech.put(form.get("filename"), silence(form.get("title").trim().length()));
				LocalServer.reply(exchange, 200, "text/plain", "1");
				return;
			default:
				LocalServer.reply(exchange, 404, "text/plain", "not found");
				return;
			}
			LocalServer.reply(exchange, 200, "application/json", answer.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A page of the comments the request's filter picks (1 all, 2 the Facebook friends in "extra", 4 the account in
	 * "extra"; a song's by title, artist and album), in the request's language, newest first: a refresh (requestType 0)
	 * gives those newer than "after" (the newest page when it is 0), "more" (1) those older than "before".
	 */
	private void page(JSONObject answer, Map<String, String> form, String after, String before, boolean song)
			throws JSONException {
		int type = Integer.parseInt(form.getOrDefault("commentType", "1"));
		String extra = form.getOrDefault("extra", "");
		boolean more = "1".equals(form.get("requestType"));
		int from = Integer.parseInt(more ? before : after);
		List<String> friends = List.of(extra.split(","));
		JSONArray list = new JSONArray();
		for (int i = comments.size() - 1; i >= 0 && list.length() < PAGE; i--) {
			Comment c = comments.get(i);
			boolean shown = c.lang.equals(form.get("lang"))
					&& (type == 1 || type == 2 && friends.contains(users.get(c.account)) || type == 4 && c.account.equals(extra))
					&& (!song || c.title.equals(form.get("title")) && c.artist.equals(form.get("artist")))
					&& (more ? c.seq < from : c.seq > from);
			if (shown) {
				list.put(new JSONObject().put("seq", c.seq).put("account", c.account).put("display_name", c.name)
						.put("title", c.title).put("artist", c.artist).put("album", c.album).put("comment", c.text)
						.put("reg_date", c.date));
			}
		}
		answer.put("return", list.length() > 0 ? 1 : 0).put("comments", list);
	}

	/** An MP3 of silent frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz), a tenth of a second a letter. */
	private static byte[] silence(int letters) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < Math.max(1, letters) * 4; i++) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}
}
