/*
 * Holds one program's channel, name, code and clip and episode counts, all given once to the
 * constructor and read through getters; the counts stay strings and are parsed to int on each
 * read.
 */
package com.ralromex.air.data;

public class SPProgram {
	
	private String channelCode;
	private String clipCount;
	
	private String programName;
	private String episodeCount;
	private String programCode;
	private String channelName;
	
	public SPProgram(String channelCode, String clipCount, String programName, String episodeCount, String programCode, String channelName) {
		this.channelCode = channelCode;
		this.clipCount = clipCount;
		this.programName = programName;
		this.episodeCount = episodeCount;
		this.programCode = programCode;
		this.channelName = channelName;
	}

	public String getChannelCode() {
		return channelCode;
	}

	public int getClipCount() {
		// A null or non-numeric clipCount throws NumberFormatException here, not at construction;
		// getEpisodeCount behaves the same.
		return Integer.parseInt(clipCount);
	}

	public String getProgramName() {
		return programName;
	}

	public int getEpisodeCount() {
		return Integer.parseInt(episodeCount);
	}

	public String getProgramCode() {
		return programCode;
	}

	public String getChannelName() {
		return channelName;
	}
	
	@Override
	public String toString() {
		return "[" + programCode + "]" + programName;
	}
	
}
