// Stand-in (host side) for the lyrics server (http://lyrics.service.example/getSongInfo.php?songKey=<fingerprint>):
// it holds timed lyrics ("[mm:ss.cc]line<br>...") by song fingerprint, in memory, and answers
// {"result":1,"songLyric":...} for a fingerprint it holds, {"result":0} for any other. A test gives it its lyrics.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricsServer implements HttpHandler {
	public static final String PATH = "/getSongInfo.php";

	private final Map<String, String> mLyrics = new HashMap<>();
	private int mRequests;

	/** Holds the lyrics of the song with that fingerprint. */
	public synchronized void put(String fingerprint, String lyrics) {
		mLyrics.put(fingerprint, lyrics);
	}

	/** How many requests it has answered. */
	public synchronized int requests() {
		return mRequests;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String songKey = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("songKey=")) {
				songKey = URLDecoder.decode(pair.substring("songKey=".length()), StandardCharsets.UTF_8);
			}
		}
		JSONObject answer = new JSONObject();
		try {
			synchronized (this) {
				mRequests++;
				String lyrics = mLyrics.get(songKey);
				answer.put("result", lyrics == null ? 0 : 1);
				if (lyrics != null) {
					answer.put("songLyric", lyrics);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		LocalServer.reply(exchange, 200, "application/json; charset=UTF-8", answer.toString());
	}
}
