/*
 * Single-method callback that hands a TrackInfo result to its implementer.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
