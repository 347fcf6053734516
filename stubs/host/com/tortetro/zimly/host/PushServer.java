// Stand-in (host side) for the push server (https://push.example/app/push/device/add) that keeps the GCM
// registration ids of the app's installs: a form POST of deviceType, deviceToken and locale adds (or renews) the
// device; it pushes nothing.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PushServer implements HttpHandler {
	public static final String PATH = "/app/push/device/add";

	/** Registration id → the device's fields (deviceType, locale). */
	private final Map<String, Map<String, String>> mDevices = new LinkedHashMap<>();

	public synchronized Map<String, Map<String, String>> devices() {
		return new LinkedHashMap<>(mDevices);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : LocalServer.body(exchange).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String token = form.remove("deviceToken");
		if (!exchange.getRequestMethod().equals("POST") || token == null || token.isEmpty()) {
			LocalServer.reply(exchange, 400, "application/json", "{\"resCode\":\"400\"}");
			return;
		}
		synchronized (this) {
			mDevices.put(token, form);
		}
		LocalServer.reply(exchange, 200, "application/json", "{\"resCode\":\"200\"}");
	}
}
