// Stand-in (host side) for the PC media server's streaming to a cast device on the local network, on the local
// server at the PC's local address: GET /<file hash>/hd/<file hash>.m3u8 gives a video of the connected PC as an HLS
// playlist of the video's length, its one segment the whole file at PcStream's address (the PC here transcodes
// nothing; a file no longer in its folder is not found); GET /subtitle?hash=<file hash>&type=vtt gives its SRT captions as WebVTT.
package com.tortetro.zimly.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PcHls implements HttpHandler {
	private static final Pattern PLAYLIST = Pattern.compile("/(\\w+)/hd/\\1\\.m3u8");
	private static final Pattern CAPTIONS = Pattern.compile("hash=(\\w+)&type=vtt");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Matcher playlist = PLAYLIST.matcher(exchange.getRequestURI().getPath());
		String query = exchange.getRequestURI().getQuery();
		Matcher captions = CAPTIONS.matcher(query == null ? "" : query);
		PcServer pc = ShadowZCore.connected();
		String hash = playlist.matches() ? playlist.group(1) : captions.matches() ? captions.group(1) : null;
		PcServer.Entry video = null;
		for (PcServer.Entry entry : pc == null || hash == null ? java.util.List.<PcServer.Entry>of() : pc.entries()) {
			if (entry.type == 'V' && hash.equals(PcServer.hex(PcServer.md5(entry.path)))) {
				video = entry;
			}
		}
		File srt = video == null ? null : ShadowZCore.caption(video);
		if (video != null && playlist.matches() && Files.isRegularFile(video.file)) {
			LocalServer.reply(exchange, 200, "application/x-mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:"
					+ (video.duration + 999) / 1000 + "\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:" + video.duration / 1000.0
					+ ",\n" + PcStream.url(pc, video) + "\n#EXT-X-ENDLIST\n");
		} else if (srt != null && srt.getName().endsWith(".srt") && exchange.getRequestURI().getPath().equals("/subtitle")) {
			String text = new String(Files.readAllBytes(srt.toPath()), StandardCharsets.UTF_8).replace("\r", "");
			LocalServer.reply(exchange, 200, "text/vtt",
					"WEBVTT\n\n" + text.replaceAll("(\\d\\d:\\d\\d:\\d\\d),(\\d\\d\\d)", "$1.$2"));
		} else {
			LocalServer.reply(exchange, 404, "text/plain", "not found");
		}
	}
}
