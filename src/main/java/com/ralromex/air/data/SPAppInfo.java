package com.ralromex.air.data;

/**
 * An app that the SP server recommends or that a user uses.
 */
public class SPAppInfo {
	/**
	 * Set only in the constructor and with no setters, so an instance keeps the values it was
	 * given.
	 */
	private String id;
	private String name;
	private String developer;
	private String description;
	private String icon;
	private String link;
	private String statisticsPath;

	/**
	 * @param icon the icon's image URL
	 * @param link the market or download URL
	 */
	public SPAppInfo(String id, String name, String developer, String description, String icon, String link,
			String statisticsPath) {
		// Nothing is checked; any value may be null.
		this.id = id;
		this.name = name;
		this.developer = developer;
		this.description = description;
		this.icon = icon;
		this.link = link;
		this.statisticsPath = statisticsPath;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDeveloper() {
		return developer;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public String getLink() {
		return link;
	}
}
