// Stand-in (host side) for the device media scanner's tag reading, used by the media provider
// stand-in: title, artist, album, genre, track number, album art and duration of an MP3 file from its ID3v2 (2.2-2.4) or
// ID3v1 tag and its MPEG audio frames, and the duration of an MP4 video from its movie header.
package com.tortetro.zimly.host;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

class MediaTags {
	String title;
	String artist;
	String album;
	String genre;
	/** The track number (TRCK "3" or "3/12"), 0 when none. */
	int track;
	/** The picture of an APIC/PIC frame, or null. */
	byte[] art;
	/** Milliseconds; 0 when unknown. */
	long duration;

	private static final int[][] BITRATES = { // kbit/s by [MPEG-1 L1, L2, L3, MPEG-2/2.5 L1, L2/L3][index]
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

	static MediaTags readMp3(Path file) throws IOException {
		byte[] data = Files.readAllBytes(file);
		MediaTags tags = new MediaTags();
		int audioStart = 0;
		if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			audioStart = 10 + synchsafe(data, 6);
			tags.readId3v2(data, data[3], data[5], Math.min(audioStart, data.length));
		}
		int audioEnd = data.length;
		if (data.length >= 128 && data[data.length - 128] == 'T' && data[data.length - 127] == 'A'
				&& data[data.length - 126] == 'G') {
			audioEnd -= 128;
			int v1 = data.length - 125;
			if (tags.title == null) tags.title = latin1(data, v1, 30);
			if (tags.artist == null) tags.artist = latin1(data, v1 + 30, 30);
			if (tags.album == null) tags.album = latin1(data, v1 + 60, 30);
		}
		if (tags.duration == 0) {
			tags.duration = mpegDuration(data, audioStart, audioEnd);
		}
		return tags;
	}

	private void readId3v2(byte[] data, int version, int flags, int end) {
		boolean v22 = version == 2;
		int pos = 10;
		if ((flags & 0x40) != 0 && !v22) { // extended header
			pos += version == 4 ? synchsafe(data, pos) : 4 + int32(data, pos);
		}
		int header = v22 ? 6 : 10;
		while (pos + header <= end && data[pos] != 0) {
			String id = new String(data, pos, v22 ? 3 : 4, StandardCharsets.ISO_8859_1);
			int size = v22 ? (data[pos + 3] & 0xff) << 16 | (data[pos + 4] & 0xff) << 8 | (data[pos + 5] & 0xff)
					: version == 4 ? synchsafe(data, pos + 4) : int32(data, pos + 4);
			int body = pos + header;
			if (size <= 0 || body + size > end) {
				break;
			}
			switch (id) {
				case "TIT2": case "TT2": title = text(data, body, size); break;
				case "TPE1": case "TP1": artist = text(data, body, size); break;
				case "TALB": case "TAL": album = text(data, body, size); break;
				case "TCON": case "TCO": genre = text(data, body, size); break;
				case "TRCK": case "TRK":
					try {
						track = Integer.parseInt(text(data, body, size).split("/")[0].trim());
					} catch (NumberFormatException | NullPointerException e) {
					}
					break;
				case "TLEN": case "TLE":
					try {
						duration = Long.parseLong(text(data, body, size).trim());
					} catch (NumberFormatException | NullPointerException e) {
					}
					break;
				case "APIC": case "PIC": art = picture(data, body, size, v22); break;
			}
			pos = body + size;
		}
	}

	/** A text frame: an encoding byte, then the text (ISO-8859-1, UTF-16 with BOM, UTF-16BE or UTF-8). */
	private static String text(byte[] data, int pos, int size) {
		String text = new String(data, pos + 1, size - 1, charset(data[pos]));
		int nul = text.indexOf('\0');
		text = nul >= 0 ? text.substring(0, nul) : text;
		return text.isEmpty() ? null : text;
	}

	/** APIC: encoding, MIME type, picture type, description, picture; PIC has a 3-byte format for the type. */
	private static byte[] picture(byte[] data, int pos, int size, boolean v22) {
		int end = pos + size;
		int encoding = data[pos];
		int p = pos + 1;
		if (v22) {
			p += 3;
		} else {
			while (p < end && data[p] != 0) p++;
			p++;
		}
		p++; // picture type
		boolean wide = encoding == 1 || encoding == 2;
		while (p < end && (data[p] != 0 || (wide && data[p + 1] != 0))) p += wide ? 2 : 1;
		p += wide ? 2 : 1;
		return p < end ? Arrays.copyOfRange(data, p, end) : null;
	}

	private static Charset charset(byte encoding) {
		switch (encoding) {
			case 1: return StandardCharsets.UTF_16;
			case 2: return StandardCharsets.UTF_16BE;
			case 3: return StandardCharsets.UTF_8;
			default: return StandardCharsets.ISO_8859_1;
		}
	}

	/** Walks the MPEG audio frames from start to end and sums their samples. */
	private static long mpegDuration(byte[] data, int start, int end) {
		long micros = 0;
		int pos = start;
		while (pos + 4 <= end) {
			int h = int32(data, pos);
			int version = (h >> 19) & 3; // 0: 2.5, 2: 2, 3: 1
			int layer = 4 - ((h >> 17) & 3); // 1, 2 or 3
			int bitrateIndex = (h >> 12) & 15;
			int rateIndex = (h >> 10) & 3;
			if ((h & 0xffe00000) != 0xffe00000 || version == 1 || layer == 4 || bitrateIndex == 0
					|| bitrateIndex == 15 || rateIndex == 3) {
				if (micros > 0) break;
				pos++; // no frame yet: keep looking for the first one
				continue;
			}
			int padding = (h >> 9) & 1;
			int rate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			int bitrate = 1000 * BITRATES[version == 3 ? layer - 1 : layer == 1 ? 3 : 4][bitrateIndex];
			int samples = layer == 1 ? 384 : layer == 3 && version != 3 ? 576 : 1152;
			int length = layer == 1 ? (12 * bitrate / rate + padding) * 4 : samples / 8 * bitrate / rate + padding;
			micros += samples * 1000000L / rate;
			pos += length;
		}
		return micros / 1000;
	}

	/** Duration of an MP4/3GP file from its moov/mvhd box; 0 when there is none. */
	static long mp4Duration(Path file) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
			long pos = 0, end = in.length();
			while (pos + 8 <= end) {
				in.seek(pos);
				long size = in.readInt() & 0xffffffffL;
				int type = in.readInt();
				if (type == 0x6d6f6f76) { // moov: descend into its boxes
					end = pos + size;
					pos += 8;
				} else if (type == 0x6d766864) { // mvhd
					boolean v1 = in.readByte() == 1;
					in.skipBytes(v1 ? 19 : 11);
					long timescale = in.readInt();
					long duration = v1 ? in.readLong() : in.readInt() & 0xffffffffL;
					return timescale == 0 ? 0 : duration * 1000 / timescale;
				} else if (size < 8) {
					break;
				} else {
					pos += size;
				}
			}
		}
		return 0;
	}

	private static int synchsafe(byte[] b, int i) {
		return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
	}

	private static int int32(byte[] b, int i) {
		return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
	}

	private static String latin1(byte[] b, int i, int length) {
		String s = new String(b, i, length, StandardCharsets.ISO_8859_1);
		int nul = s.indexOf('\0');
		s = (nul >= 0 ? s.substring(0, nul) : s).trim();
		return s.isEmpty() ? null : s;
	}
}
