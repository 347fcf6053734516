// Stand-in (host side) for the relay server (https://relay.example) that signs the app in and names the user's PC
// media servers: access-token sign-in per service (facebook, google, zimlycloud: the sign-in services are
// stand-ins that sign one test user in, so a non-empty token is that service's user), PIN sign-in with the PIN a
// PC server was given and its optional passcode, and the streaming servers a relay token reaches. State in memory:
// the servers the PC side registered, their PINs, the tokens handed out.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Relay implements HttpHandler {
	/** The sign-in services and the name of the user each signs in. */
	private static final Map<String, String> USERS = Map.of(
			"facebook", "Facebook Test User", "google", "Google Test User", "zimlycloud", "Guest");

	/** A registered PC media server with its PIN and optional passcode. */
	private static final class PcEntry {
		final PcServer pc;
		final String pin;
		final String passcode;

		PcEntry(PcServer pc, String pin, String passcode) {
			this.pc = pc;
			this.pin = pin;
			this.passcode = passcode;
		}
	}

	private final Map<String, PcEntry> mServers = new LinkedHashMap<>();
	/** Relay token → the ids of the servers it reaches. */
	private final Map<String, List<String>> mTokens = new HashMap<>();
	private final Random mRandom = new Random();

	/**
	 * A PC server signs in with the users' accounts and gets a PIN (six digits) for the devices that sign in with
	 * it; passcode null for none.
	 */
	public synchronized String register(PcServer pc, String passcode) {
		String pin;
		do {
			pin = String.format("%06d", mRandom.nextInt(1000000));
		} while (byPin(pin) != null);
		mServers.put(pc.id, new PcEntry(pc, pin, passcode));
		return pin;
	}

	/** The PC server of that id if the relay token reaches it (the library's start asks), else null. */
	public synchronized PcServer reach(String token, String serverId) {
		List<String> ids = token == null ? null : mTokens.get(token);
		return ids != null && ids.contains(serverId) ? mServers.get(serverId).pc : null;
	}

	/** The registered PC server of that id, or null. */
	public synchronized PcServer server(String serverId) {
		PcEntry entry = mServers.get(serverId);
		return entry == null ? null : entry.pc;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONObject answer;
		try {
			synchronized (this) {
				if (path.startsWith("/access_token_auth/") && exchange.getRequestMethod().equals("POST")) {
					answer = accessTokenAuth(path.substring("/access_token_auth/".length()),
							new JSONObject(LocalServer.body(exchange)));
				} else if (path.equals("/pin/auth") && exchange.getRequestMethod().equals("POST")) {
					answer = pinAuth(new JSONObject(LocalServer.body(exchange)));
				} else if (path.equals("/user/streaming_server_list") && exchange.getRequestMethod().equals("GET")) {
					answer = serverList(exchange.getRequestHeaders().getFirst("ZC-AuthToken"));
				} else {
					LocalServer.reply(exchange, 404, "application/json", "{\"status\":\"NOT_FOUND\"}");
					return;
				}
			}
		} catch (JSONException e) {
			LocalServer.reply(exchange, 400, "application/json", "{\"status\":\"BAD_REQUEST\"}");
			return;
		}
		LocalServer.reply(exchange, 200, "application/json; charset=UTF-8", answer.toString());
	}

	private JSONObject accessTokenAuth(String service, JSONObject request) throws JSONException {
		String user = USERS.get(service);
		String accessToken = request.optString("accessToken");
		if (user == null || accessToken.isEmpty() || !"Client".equals(request.optString("type"))
				|| request.optString("id").isEmpty()) {
			return new JSONObject().put("status", user == null ? "UNKNOWN_SERVICE" : "INVALID_ACCESS_TOKEN");
		}
		// The user's account reaches every registered PC server (the PC side signed in with it).
		String token = issue(new ArrayList<>(mServers.keySet()));
		return new JSONObject().put("status", "OK").put("name", user)
				.put("email", user.toLowerCase(java.util.Locale.ROOT).replace(' ', '.') + "@example.com")
				.put("deviceAuthInfoList", new JSONArray().put(new JSONObject().put("authToken", token)));
	}

	private JSONObject pinAuth(JSONObject request) throws JSONException {
		PcEntry entry = byPin(request.optString("pin"));
		if (entry == null || request.optString("deviceId").isEmpty()) {
			return new JSONObject().put("status", "PIN_NOT_FOUND");
		}
		if (entry.passcode != null && !entry.passcode.equals(request.optString("passcode", null))) {
			return new JSONObject().put("status", "PASSCODE_NOT_MATCHED");
		}
		List<String> ids = new ArrayList<>();
		ids.add(entry.pc.id);
		return new JSONObject().put("status", "OK").put("authToken", issue(ids));
	}

	private JSONObject serverList(String token) throws JSONException {
		List<String> ids = token == null ? null : mTokens.get(token);
		if (ids == null) {
			return new JSONObject().put("status", "INVALID_AUTH_TOKEN");
		}
		JSONArray list = new JSONArray();
		for (String id : ids) {
			PcServer pc = mServers.get(id).pc;
			list.put(new JSONObject().put("id", pc.id).put("name", pc.name).put("ver", pc.version));
		}
		return new JSONObject().put("status", "OK").put("streamingServerList", list);
	}

	private String issue(List<String> serverIds) {
		String token = UUID.randomUUID().toString();
		mTokens.put(token, serverIds);
		return token;
	}

	private PcEntry byPin(String pin) {
		for (PcEntry entry : mServers.values()) {
			if (entry.pin.equals(pin)) {
				return entry;
			}
		}
		return null;
	}
}
