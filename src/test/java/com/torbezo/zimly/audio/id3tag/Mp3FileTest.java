/*
 * Checks that the tag writer swaps an ID3 tag of version 2.2 or 2.3 for a new tag with edited text
 * frames and leaves the audio bytes as they were. For each version the test writes a small file
 * with mp3(), reads it through Mp3File, sets two frames and commits. It then reopens the file and
 * compares every byte from getMp3StartPosition() to the end against AUDIO.
 */
package com.torbezo.zimly.audio.id3tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The song details' tag writer: a v2.2 or v2.3 tag is replaced by the edited v2.3 tag, the audio kept whole. */
public class Mp3FileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * After a rewrite, the file must end with exactly these 16 bytes.
	 */
	private static final byte[] AUDIO = {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

	@Test
	public void rewritesV22AndV23TagsKeepingTheAudio() throws Exception {
		for (int version : new int[] {2, 3}) {
			File file = folder.newFile("song" + version + ".mp3");
			Files.write(file.toPath(), mp3(version, version == 2 ? "TT2" : "TIT2", "Old Title"));
			Mp3File tag = new Mp3File(file.getPath());
			// A v2.2 tag keeps its title under TT2, so asking for the v2.3 title id gives an empty
			// value; only the v2.3 file shows "Old Title".
			assertEquals(version == 2 ? "" : "Old Title", tag.getTextValue(FrameHeaderV03.TAG_ID_TITLE).trim());

			tag.setTextFrame(FrameHeaderV03.TAG_ID_TITLE, "New Title");
			tag.setTextFrame(FrameHeaderV03.TAG_ID_GENRE, "Folk");
			tag.commit();
			Mp3File saved = new Mp3File(file.getPath());
			// Saved text comes back with a leading U+FEFF, so the writer stores text with a byte
			// order mark.
			assertEquals("\uFEFFNew Title", saved.getTextValue(FrameHeaderV03.TAG_ID_TITLE));
			assertEquals("\uFEFFFolk", saved.getTextValue(FrameHeaderV03.TAG_ID_GENRE));
			byte[] bytes = Files.readAllBytes(file.toPath());
			// getMp3StartPosition must point just past the new tag; one stray or missing byte
			// breaks the match.
			assertArrayEquals(AUDIO, Arrays.copyOfRange(bytes, saved.getMp3StartPosition(), bytes.length));
		}
	}

	/** A tag of the given version with one Latin-1 text frame, then the audio. */
	private static byte[] mp3(int version, String id, String text) throws Exception {
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		// The size counts the encoding byte written below plus the text, so "Old Title" gives 10.
		int size = value.length + 1;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(id.getBytes(StandardCharsets.ISO_8859_1));
		if (version == 2) {
			// A v2.2 frame header has a 3-letter id and a 3-byte size; a v2.3 header has a
			// 4-letter id, a 4-byte size and two flag bytes.
			frame.write(new byte[] {(byte) (size >> 16), (byte) (size >> 8), (byte) size});
		} else {
			frame.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0});
		}
		frame.write(0);
		frame.write(value);
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		// Only the last of the four tag size bytes is set, which works while the frame is under
		// 128 bytes: 16 for v2.2 (3 + 3 + 10), 20 for v2.3 (4 + 6 + 10).
		mp3.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0, 0, 0, 0, (byte) frame.size()});
		frame.writeTo(mp3);
		mp3.write(AUDIO);
		return mp3.toByteArray();
	}
}
