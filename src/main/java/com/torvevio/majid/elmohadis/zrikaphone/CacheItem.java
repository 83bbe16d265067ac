package com.torvevio.majid.elmohadis.zrikaphone;

/**
 * The cache's record of one uri: its status, whether its file is saved, the file name in the
 * cache directory and the playback progress.
 */
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }
	
	public boolean saved;
	public Status status = Status.NONE;
	public String fileName = "";
	public int progress;
	
	public static CacheItem empty() {
		return new CacheItem();
	}
}
