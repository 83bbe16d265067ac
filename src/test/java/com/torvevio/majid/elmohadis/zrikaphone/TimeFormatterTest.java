/*
 * Checks that TimeFormatter.formatTime turns milliseconds into m:ss below an hour and h:mm:ss from
 * an hour up, dropping leftover milliseconds.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void minutesAndSecondsBelowAnHourThenHours() {
		// 999 ms is under one second, so it shows as zero seconds.
		assertEquals("0:00", TimeFormatter.formatTime(999));
		assertEquals("1:05", TimeFormatter.formatTime(65000));
		assertEquals("59:59", TimeFormatter.formatTime(3599999));
		assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
		// 7384000 ms is 7384 s, which is 2 hours, 3 minutes and 4 seconds.
		assertEquals("2:03:04", TimeFormatter.formatTime(7384000));
	}
}
