/*
 * Reads a remote URL's tags in the background and hands them, or empty info on failure, to the
 * listener.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file by its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String>
{
	public RemoteMetadataTask(MetadataListener listener)
	{
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			// Runs whether reading succeeded or threw.
			release(retriever);
		}
	}
}
