package com.torvevio.majid.elmohadis.zrikaphone;

/**
 * What a metadata task found about a track: a stream server's status, or a file's tags.
 */
public class TrackInfo
{
	private static final TrackInfo EMPTY = new TrackInfo();

	public int online;
	public int listeners;
	public int maxListeners;
	public int peakListeners;
	public int serverMaxListeners;
	public int bitrate;
	public String artist;
	public String album;
	public String genre;
	String songTitle;

	/**
	 * The one shared instance that stands for "nothing found"; callers compare by identity.
	 */
	public static TrackInfo empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return (songTitle != null) ? songTitle : "";
	}
}
