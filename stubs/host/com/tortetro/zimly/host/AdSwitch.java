// Stand-in (host side) for the ad server's switch (https://api.example/noco/zimly/ad/info), which tells the app
// whether to show ads by language. Ads are not rebuilt here: it answers off for every language.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class AdSwitch implements HttpHandler {
	public static final String PATH = "/noco/zimly/ad/";

	private int mRequests;

	/** How many times the app asked. */
	public synchronized int requests() {
		return mRequests;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().equals(PATH + "info")) {
			synchronized (this) {
				mRequests++;
			}
			LocalServer.reply(exchange, 200, "application/json; charset=UTF-8", "{\"naver_ko\":\"off\",\"naver_en\":\"off\"}");
		} else {
			LocalServer.reply(exchange, 404, "text/plain", "not found");
		}
	}
}
