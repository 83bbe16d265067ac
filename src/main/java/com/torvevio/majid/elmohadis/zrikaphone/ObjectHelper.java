/*
 * Null-safe equality: a null first argument equals only a null second.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

public final class ObjectHelper
{
	public static boolean areEqual(Object a, Object b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}
}
