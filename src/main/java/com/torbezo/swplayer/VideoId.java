/*
 * Wraps a video id string by passing it to YouTubeId.
 */
package com.torbezo.swplayer;

public class VideoId extends YouTubeId
{
	public VideoId( String pId )
	{
		super( pId );
	}
}
