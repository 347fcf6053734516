/*
 * Wraps a playlist id string by passing it to YouTubeId.
 */
package com.torbezo.swplayer;

public class PlaylistId extends YouTubeId
{
	public PlaylistId( String pId )
	{
		super( pId );
	}
}
