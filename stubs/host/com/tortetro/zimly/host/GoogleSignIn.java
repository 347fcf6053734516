// Stand-in (host side) for Google's web sign-in (https://accounts.google.com/o/oauth2/auth), a sign-in service, so
// a plain stand-in: it signs the test user in at once and sends the browser back to the client's redirect_uri with
// an authorization code (and the client's state), or with error=invalid_request when the request lacks
// client_id, redirect_uri or response_type=code.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleSignIn implements HttpHandler {
	public static final String PATH = "/o/oauth2/auth";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String redirect = query.get("redirect_uri");
		if (redirect == null) {
			LocalServer.reply(exchange, 400, "text/plain", "redirect_uri missing");
			return;
		}
		// Google shows an error page without client_id rather than redirecting; this stub
		// redirects with error=invalid_request.
		String answer = query.get("client_id") == null || !"code".equals(query.get("response_type"))
				? "error=invalid_request" : "code=" + UUID.randomUUID();
		if (query.get("state") != null) {
			answer += "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
		exchange.sendResponseHeaders(302, -1);
	}
}
