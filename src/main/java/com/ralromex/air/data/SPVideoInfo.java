package com.ralromex.air.data;

import java.util.Date;

/**
 * A video (VOD episode or clip) as the SP server describes it.
 */
public class SPVideoInfo {
	private String id;
	private String name;
	private String imgThumb;
	private String imgPreview;
	private String synop;
	private String genre;
	private String actor;
	private String code;
	private int viewerCount;
	private int duration;
	private int price;
	private int frequency;
	private int releaseDate;
	private String vodType;

	/**
	 * @param duration in seconds
	 * @param frequency the episode number
	 * @param releaseDate the broadcast day as yyyyMMdd, 0 when unknown
	 */
	public SPVideoInfo(String id, String name, String imgThumb, String imgPreview, String synop, String genre,
			String actor, String code, int viewerCount, int duration, int price, int frequency, int releaseDate,
			String vodType) {
		this.id = id;
		this.name = name;
		this.imgThumb = imgThumb;
		this.imgPreview = imgPreview;
		this.synop = synop;
		this.genre = genre;
		this.actor = actor;
		this.code = code;
		this.viewerCount = viewerCount;
		this.duration = duration;
		this.price = price;
		this.frequency = frequency;
		this.releaseDate = releaseDate;
		this.vodType = vodType;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImgThumb() {
		return imgThumb;
	}

	public String getImgPreview() {
		return imgPreview;
	}

	public String getGenre() {
		return genre;
	}

	public String getActor() {
		return actor;
	}

	public String getCode() {
		return code;
	}

	public int getViewerCount() {
		return viewerCount;
	}

	public void setViewerCount(int viewerCount) {
		this.viewerCount = viewerCount;
	}

	public int getDuration() {
		return duration;
	}

	public int getPrice() {
		return price;
	}

	public int getFrequency() {
		return frequency;
	}

	public String getVodType() {
		return vodType;
	}

	/** The broadcast day, or null when unknown. */
	@SuppressWarnings("deprecation")
	public Date getReleaseDate() {
		// 0 or a negative value means no date.
		if (releaseDate <= 0) {
			return null;
		}
		// Splits yyyyMMdd. For 20120315: the year is 2012 - 1900 = 112, since Date counts from
		// 1900. The month is 3 - 1 = 2, since Date's months start at 0. The day is 15.
		return new Date(releaseDate / 10000 - 1900, releaseDate / 100 % 100 - 1, releaseDate % 100);
	}

	/** Seconds as a clock: "1:02:03", or "02:03" under an hour. */
	public static String timeToString(int seconds) {
		// 3723 s gives h 1, m 2, s 3, which is "1:02:03". 123 s gives h 0, which is "02:03".
		int h = seconds / 3600;
		int m = seconds / 60 % 60;
		int s = seconds % 60;
		if (h > 0) {
			return String.format("%d:%02d:%02d", h, m, s);
		}
		return String.format("%02d:%02d", m, s);
	}
}
