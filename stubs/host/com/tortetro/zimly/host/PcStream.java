// Stand-in (host side) for the PC media server's streaming over the network, on the local server: GET
// /pc/<server id>/<file id>/<name> sends the file from the PC's folder (whole, or the byte range asked for), as the
// libzimly stand-in's stream addresses name it.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PcStream implements HttpHandler {
	public static final String PATH = "/pc/";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	/** The address of a file of the PC server. */
	static String url(PcServer pc, PcServer.Entry entry) {
		return "http://" + LocalServer.current().address().getHostAddress() + PATH + pc.id + "/" + entry.id + "/"
				+ java.net.URLEncoder.encode(entry.name, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
		PcServer pc = parts.length < 2 ? null : LocalServer.current().handler(Relay.class).server(parts[0]);
		PcServer.Entry entry = pc == null || !parts[1].matches("\\d+") ? null : pc.entry(Long.parseLong(parts[1]));
		if (entry == null || entry.type == 'D') {
			LocalServer.reply(exchange, 404, "text/plain", "not found");
			return;
		}
		long size = Files.size(entry.file);
		long from = 0, to = size - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null ? null : RANGE.matcher(range);
		if (matcher != null && matcher.matches()) {
			from = Long.parseLong(matcher.group(1));
			to = matcher.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(matcher.group(2)));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
		}
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.getResponseHeaders().set("Content-Type",
				MediaProvider.mimeType(entry.name.substring(entry.name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT)));
		exchange.sendResponseHeaders(matcher != null && matcher.matches() ? 206 : 200, to - from + 1);
		try (InputStream in = Files.newInputStream(entry.file); OutputStream out = exchange.getResponseBody()) {
			in.skip(from);
			out.write(in.readNBytes((int) (to - from + 1)));
		}
	}
}
