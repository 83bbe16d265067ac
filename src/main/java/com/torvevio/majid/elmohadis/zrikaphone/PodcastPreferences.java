/*
 * Reads the stream mode saved by enum name, STREAM when unset.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
	public static StreamMode getStreamMode(Context context)
	{
		String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_mode", StreamMode.STREAM.name());
		// A stored name matching no constant makes valueOf throw.
		return StreamMode.valueOf(mode);
	}
}
