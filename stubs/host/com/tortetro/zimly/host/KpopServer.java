// Stand-in (host side) for the older version's K-pop video servers, mounted on the local server: the chart
// (POST app.example/sns/video/vlist/, "email=" of the user), the related list of a video
// (gdata.youtube.com/feeds/api/videos/<id>/related), the watch report (POST video-service.example/sns/video/watch/,
// "youtube_id=") and the videos' pages that the player opens (www.youtube.com/watch?v=<id>, the entry's MP4 file).
// It holds its entries in memory: the chart ranks them by the day's watch count, which watch reports raise and
// which starts again from zero at 10:00 each day.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KpopServer implements HttpHandler {
	private static final int CHART_SIZE = 30;

	/** One video the servers know. */
	public static final class Entry {
		final String videoId;
		final String title;
		final File video;
		final int retweets;
		int total;
		int daily;

		Entry(String videoId, String title, File video, int total, int daily, int retweets) {
			this.videoId = videoId;
			this.title = title;
			this.video = video;
			this.total = total;
			this.daily = daily;
			this.retweets = retweets;
		}
	}

	private final List<Entry> mEntries = new ArrayList<>();
	/** The accounts that asked for the chart. */
	public final Set<String> accounts = new LinkedHashSet<>();
	private long mNextReset = nextReset(System.currentTimeMillis());

	/** Adds a video: its id, title, MP4 file, watch counts in all and today, and its retweets. */
	public synchronized void add(String videoId, String title, File video, int total, int daily, int retweets) {
		mEntries.add(new Entry(videoId, title, video, total, daily, retweets));
	}

	/** The entry of that video id, or null. */
	public synchronized Entry entry(String videoId) {
		for (Entry e : mEntries) {
			if (e.videoId.equals(videoId)) {
				return e;
			}
		}
		return null;
	}

	/** The total watch count of that video. */
	public synchronized int watchCount(String videoId) {
		return entry(videoId).total;
	}

	private static long nextReset(long now) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (cal.getTimeInMillis() <= now) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return cal.getTimeInMillis();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = form(exchange);
		try {
			synchronized (this) {
				long now = System.currentTimeMillis();
				if (now >= mNextReset) {
					for (Entry e : mEntries) {
						e.daily = 0;
					}
					mNextReset = nextReset(now);
				}
			}
			if (path.startsWith("/sns/video/vlist")) {
				accounts.add(String.valueOf(form.get("email")));
				json(exchange, chart());
			} else if (path.startsWith("/sns/video/watch")) {
				json(exchange, watched(form.get("youtube_id")));
			} else if (path.startsWith("/feeds/api/videos/") && path.endsWith("/related")) {
				JSONObject related = related(path.split("/")[4]);
				if (related == null) {
					LocalServer.reply(exchange, 404, "text/plain", "no such video");
				} else {
					json(exchange, related);
				}
			} else if (path.equals("/watch") && entry(form.get("v")) != null && entry(form.get("v")).video.isFile()) {
				byte[] video = Files.readAllBytes(entry(form.get("v")).video.toPath());
				LocalServer.reply(exchange, 200, "video/mp4", video);
			} else {
				LocalServer.reply(exchange, 404, "text/plain", "not found");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized JSONObject chart() throws JSONException {
		List<Entry> ranked = new ArrayList<>(mEntries);
		ranked.sort(Comparator.comparingInt((Entry e) -> -e.daily));
		JSONArray data = new JSONArray();
		for (Entry e : ranked.subList(0, Math.min(CHART_SIZE, ranked.size()))) {
			data.put(new JSONObject().put("total_watch_count", e.total).put("day_watch_count", e.daily)
					.put("title", e.title).put("youtube_id", e.videoId).put("thumbnail_url", thumbnail(e))
					.put("numretweet", e.retweets));
		}
		return new JSONObject().put("status", "success").put("data", data);
	}

	/** Not served: the app shows no thumbnail when it cannot fetch one. */
	private static String thumbnail(Entry e) {
		return "http://i1.ytimg.com/vi/" + e.videoId + "/default.jpg";
	}

	/** The other videos, most watched first, in the feed form the related list has. */
	private synchronized JSONObject related(String videoId) throws JSONException {
		if (entry(videoId) == null) {
			return null;
		}
		List<Entry> others = new ArrayList<>(mEntries);
		others.remove(entry(videoId));
		others.sort(Comparator.comparingInt((Entry e) -> -e.total));
		JSONArray entries = new JSONArray();
		for (Entry e : others) {
			JSONObject group = new JSONObject().put("yt$videoid", new JSONObject().put("$t", e.videoId))
					.put("media$thumbnail", new JSONArray().put(new JSONObject().put("url", thumbnail(e))));
			entries.put(new JSONObject().put("title", new JSONObject().put("$t", e.title)).put("media$group", group)
					.put("yt$statistics", new JSONObject().put("viewCount", e.total)));
		}
		return new JSONObject().put("feed", new JSONObject().put("entry", entries));
	}

	private synchronized JSONObject watched(String videoId) throws JSONException {
		Entry e = videoId == null ? null : entry(videoId);
		if (e == null) {
			return new JSONObject().put("status", "fail");
		}
		e.total++;
		e.daily++;
		return new JSONObject().put("status", "success");
	}

	private static void json(HttpExchange exchange, JSONObject body) throws IOException {
		LocalServer.reply(exchange, 200, "application/json", body.toString());
	}

	/** The query's and the form body's fields. */
	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String text : new String[] {query, body}) {
			if (text == null || text.isEmpty()) {
				continue;
			}
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return fields;
	}
}
