/*
 * Receives the track info a MetadataTask delivers on the main thread.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

public interface MetadataListener
{
	void onMetadataLoaded(TrackInfo trackInfo);
}
