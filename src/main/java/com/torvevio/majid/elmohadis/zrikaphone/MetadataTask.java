package com.torvevio.majid.elmohadis.zrikaphone;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Finds a track's metadata off the main thread and hands it to the listener on the main thread.
 * A cancelled task delivers nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
	private final MetadataListener listener;

	protected MetadataTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		if (listener != null)
			listener.onMetadataLoaded(trackInfo);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		TrackInfo trackInfo = new TrackInfo();
		trackInfo.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		return trackInfo;
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
		}
	}
}
