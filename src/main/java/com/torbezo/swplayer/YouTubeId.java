package com.torbezo.swplayer;

/**
 * The id of a YouTube item; VideoId and PlaylistId tell which kind it is.
 */
public class YouTubeId
{
	/**
	 * Kept as given; protected, so subclasses and this package read it.
	 */
	protected String mId;

	public YouTubeId( String pId )
	{
		mId = pId;
	}
}
