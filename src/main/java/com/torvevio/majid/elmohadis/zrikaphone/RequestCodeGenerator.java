/*
 * Hands out request codes 1, 2, 3 and on, atomically across threads.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodeGenerator
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	public static int next()
	{
		return lastCode.incrementAndGet();
	}
}
