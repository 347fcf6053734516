/*
 * Checks two readings in SPVideoInfo: a length in seconds read as clock text, and a release date
 * read from an eight-digit year-month-day number.
 */
package com.ralromex.air.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

public class SPVideoInfoTest {
	@Test
	public void timeReadsAsAClockWithHoursOnlyWhenThereAreAny() {
		// 3723 = 3600 + 120 + 3 reads as 1:02:03. 123 has no full hour, so it shows only minutes
		// and seconds, each with two digits.
		assertEquals("1:02:03", SPVideoInfo.timeToString(3723));
		assertEquals("02:03", SPVideoInfo.timeToString(123));
	}

	@Test
	public void releaseDateIsTheBroadcastDayOrNone() {
		Calendar day = Calendar.getInstance();
		day.setTime(video(20240105).getReleaseDate());
		assertEquals(2024, day.get(Calendar.YEAR));
		assertEquals(Calendar.JANUARY, day.get(Calendar.MONTH));
		assertEquals(5, day.get(Calendar.DAY_OF_MONTH));
		// A release date of 0 gives no date at all.
		assertNull(video(0).getReleaseDate());
	}

	private static SPVideoInfo video(int releaseDate) {
		// Only the release date varies, and every other argument is fixed.
		return new SPVideoInfo("V1", "Title", null, null, null, null, null, null, 0, 60, 0, 1, releaseDate, "");
	}
}
