// Stand-in (host side) for the app's mail API (https://api.example/noco/zimly/user/mail/...): sendPCLink mails the
// PC client's download link, send a message from a user, sendInviteLink an invitation. It sends nothing out: each
// mail it accepts lands in its outbox, which a test reads. A request without a well-formed "to" address is refused.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MailApi implements HttpHandler {
	public static final String PATH = "/noco/zimly/user/mail/";

	/** One accepted mail: the request's kind (sendPCLink, send, sendInviteLink) and its JSON fields. */
	public static final class Mail {
		public final String kind;
		public final JSONObject fields;

		Mail(String kind, JSONObject fields) {
			this.kind = kind;
			this.fields = fields;
		}
	}

	private final List<Mail> mOutbox = new ArrayList<>();

	public synchronized List<Mail> outbox() {
		return new ArrayList<>(mOutbox);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String kind = exchange.getRequestURI().getPath().substring(PATH.length());
		JSONObject answer = new JSONObject();
		try {
			if (!kind.matches("sendPCLink|send|sendInviteLink") || !exchange.getRequestMethod().equals("POST")) {
				answer.put("resCode", "404").put("message", "no such mail");
			} else {
				JSONObject fields = new JSONObject(LocalServer.body(exchange));
				if (!fields.optString("to").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					answer.put("resCode", "400").put("message", "bad address");
				} else {
					synchronized (this) {
						mOutbox.add(new Mail(kind, fields));
					}
					answer.put("resCode", "200").put("message", "sent to " + fields.getString("to"));
				}
			}
		} catch (JSONException e) {
			LocalServer.reply(exchange, 400, "application/json", "{\"resCode\":\"400\",\"message\":\"bad request\"}");
			return;
		}
		LocalServer.reply(exchange, 200, "application/json; charset=UTF-8", answer.toString());
	}
}
