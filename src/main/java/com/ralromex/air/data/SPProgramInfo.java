/*
 * Holds one program's id, image, channel and program names, broadcast date string and actor array,
 * set once in the constructor and exposed only through getters.
 */
package com.ralromex.air.data;

public class SPProgramInfo {
	private String id;
	private String programImage;
	private String channelName;
	private String programName;
	private String broadDt;
	private String[] actor;

	public SPProgramInfo(String id, String programImage, String channelName, String programName, String broadDt, String[] actor) {
		super();
		this.id = id;
		this.programImage = programImage;
		this.channelName = channelName;
		this.programName = programName;
		this.broadDt = broadDt;
		this.actor = actor;
	}

	public String getId() {
		return id;
	}

	public String getProgramImage() {
		return programImage;
	}
	
	public String getChannelName() {
		return channelName;
	}

	public String getProgramName() {
		return programName;
	}

	public String getBroadDt() {
		return broadDt;
	}
	
	/**
	 * Returns the constructor's array itself, so a caller's edits to it show here too.
	 */
	public String[] getActor() {
		return actor;
	}
	
}
