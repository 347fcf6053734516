// Stand-in (host side) for the user's PC media server: a folder of media files on this machine (-Dzimly.pc) that
// the libzimly stand-in (ShadowZCore) reaches once the relay has let it in. Its catalogue is the folder's audio
// and video files and their folders, each with a fixed id; song tags and album art come from the files' ID3 tags
// (else from their names). It renders no video, so a video's thumbnail is a plain picture in a colour of its own.
package com.tortetro.zimly.host;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class PcServer {
	/** The PC client's version (the app takes servers above 3.24). */
	public static final String VERSION = "3.29.318";

	/** One entry of the catalogue: a folder ('D'), an audio ('A') or a video ('V') file. */
	static final class Entry {
		long id;
		char type;
		Path file;
		String name, parentPath, path, pathHash;
		String title, artist, album;
		byte[] art;
		long duration;
	}

	public final String id;
	public final String name;
	/** The version the PC client reports to the relay. */
	public String version = VERSION;
	private final Path mFolder;
	private List<Entry> mEntries = new ArrayList<>();
	private List<String> mListing = new ArrayList<>();
	/** Each file's id, kept across rescans (a file gone or added renumbers no other). */
	private final java.util.Map<Path, Long> mIds = new java.util.HashMap<>();
	/** Bytes the PC's link still passes before it stalls; negative: no limit. */
	private long mAllowance = -1;
	/** Transfers waiting on the stalled link. */
	private int mWaiting;
	/** The bookmarks (seconds) the app keeps on the PC, by file id. */
	final java.util.Map<Long, Integer> bookmarks = new java.util.HashMap<>();

	public PcServer(java.io.File folder) {
		mFolder = folder.toPath().toAbsolutePath();
		byte[] digest = md5(mFolder.toString());
		id = String.format("%02x:%02x:%02x:%02x:%02x:%02x", digest[0], digest[1], digest[2], digest[3], digest[4],
				digest[5]);
		name = folder.getName();
		rescan();
	}

	/** Reads the folder again; true when its files changed since the last reading. */
	public synchronized boolean rescan() {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(mFolder)) {
			files = walk.filter((p) -> Files.isDirectory(p) || type(p) != 0).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			files = new ArrayList<>();
		}
		List<String> listing = new ArrayList<>();
		for (Path file : files) {
			listing.add(file + " " + file.toFile().lastModified());
		}
		if (listing.equals(mListing)) {
			return false;
		}
		List<Entry> entries = new ArrayList<>();
		for (Path file : files) {
			if (file.equals(mFolder)) {
				continue;
			}
			Entry entry = new Entry();
			entry.id = mIds.computeIfAbsent(file, (f) -> mIds.size() + 1L);
			entry.file = file;
			entry.type = Files.isDirectory(file) ? 'D' : type(file);
			entry.name = file.getFileName().toString();
			entry.path = "/" + mFolder.relativize(file).toString().replace('\\', '/');
			entry.parentPath = entry.path.substring(0, entry.path.lastIndexOf('/'));
			entry.pathHash = hex(md5(entry.parentPath.isEmpty() ? "/" : entry.parentPath));
			entry.parentPath = entry.parentPath.isEmpty() ? "/" : entry.parentPath;
			readTags(entry);
			entries.add(entry);
		}
		mEntries = entries;
		mListing = listing;
		return true;
	}

	synchronized List<Entry> entries() {
		return mEntries;
	}

	synchronized Entry entry(long id) {
		return mEntries.stream().filter((entry) -> entry.id == id).findFirst().orElse(null);
	}

	/** The album's art (JPEG or PNG bytes from a song's tag), or null. */
	synchronized byte[] albumArt(String album, String artist) {
		for (Entry entry : mEntries) {
			if (entry.art != null && album.equals(entry.album) && artist.equals(entry.artist)) {
				return entry.art;
			}
		}
		return null;
	}

	/** A video's thumbnail as JPEG, or null for no such video. */
	byte[] thumbnail(long id) {
		Entry entry = entry(id);
		if (entry == null || entry.type != 'V') {
			return null;
		}
		BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics graphics = image.getGraphics();
		graphics.setColor(Color.getHSBColor((md5(entry.path)[0] & 0xff) / 255f, 0.5f, 0.7f));
		graphics.fillRect(0, 0, 160, 90);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	/** The PC's link passes that many more bytes to the device, then stalls until allowed more; negative: no limit. */
	public synchronized void allow(long bytes) {
		mAllowance = bytes;
		notifyAll();
	}

	/** True when the link is stalled with that many transfers waiting on it. */
	synchronized boolean stalled(int transfers) {
		return mAllowance == 0 && mWaiting >= transfers;
	}

	/** Waits until the link passes some bytes (at most max) and gives how many; 0 once cancelled. */
	synchronized int pass(int max, java.util.function.BooleanSupplier cancelled) {
		mWaiting++;
		try {
			while (mAllowance == 0 && !cancelled.getAsBoolean()) {
				wait(20);
			}
		} catch (InterruptedException e) {
			return 0;
		} finally {
			mWaiting--;
		}
		if (cancelled.getAsBoolean()) {
			return 0;
		}
		int n = mAllowance < 0 ? max : (int) Math.min(max, mAllowance);
		mAllowance -= mAllowance < 0 ? 0 : n;
		return n;
	}

	private static void readTags(Entry entry) {
		if (entry.type == 'D') {
			return;
		}
		String base = entry.name.contains(".") ? entry.name.substring(0, entry.name.lastIndexOf('.')) : entry.name;
		MediaTags tags = new MediaTags();
		try {
			if (entry.name.toLowerCase(Locale.ROOT).endsWith(".mp3")) {
				tags = MediaTags.readMp3(entry.file);
			} else if (entry.type == 'V') {
				tags.duration = MediaTags.mp4Duration(entry.file);
			}
		} catch (IOException | RuntimeException e) {
			// an unreadable file is listed by its name
		}
		entry.title = tags.title != null ? tags.title : base;
		entry.artist = tags.artist != null ? tags.artist : "Unknown artist";
		entry.album = tags.album != null ? tags.album : entry.file.getParent().getFileName().toString();
		entry.art = tags.art;
		entry.duration = tags.duration;
	}

	private static char type(Path file) {
		String name = file.getFileName().toString();
		String mime = MediaProvider.mimeType(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		return mime == null ? 0 : mime.startsWith("audio/") ? 'A' : 'V';
	}

	static byte[] md5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
