package com.tortetro.util.sns;

/**
 * A friend on a sign-in service: its id there, name and picture URL.
 */
public class Friend {
	private String id;
	private String name;
	private String pictureUrl;

	/**
	 * The values are kept as given, with no null checks.
	 */
	public Friend(String id, String name, String pictureUrl) {
		this.id = id;
		this.name = name;
		this.pictureUrl = pictureUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
