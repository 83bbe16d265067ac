/*
 * Runs as a background task over one asset file descriptor. It points a MediaMetadataRetriever at
 * that descriptor and returns the tags readTags gets from it, or an empty TrackInfo when the
 * retriever rejects the source.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track; closes the descriptor when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
	public AssetMetadataTask(MetadataListener listener)
	{
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An asset descriptor covers a slice of the packaged file, so the start offset and
			// length keep the retriever on this track's bytes alone.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			release(retriever);
			try
			{
				descriptor.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
