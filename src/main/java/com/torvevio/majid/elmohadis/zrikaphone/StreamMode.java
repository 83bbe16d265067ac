/*
 * Enum with a single constant, STREAM, and no other members.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

public enum StreamMode
{
	STREAM
}
