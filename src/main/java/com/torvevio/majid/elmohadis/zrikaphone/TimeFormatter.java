/*
 * Turns milliseconds into a clock string and drops partial seconds: 3725000 ms gives 3725 s, so
 * hours 1, minutes 2 and seconds 5, shown as "1:02:05".
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import java.util.Locale;

public final class TimeFormatter
{
	/**
	 * "m:ss" below one hour, "h:mm:ss" from one hour.
	 */
	public static String formatTime(int milliseconds)
	{
		int totalSeconds = milliseconds / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
