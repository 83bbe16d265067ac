package com.torvevio.majid.elmohadis.zrikaphone;

/**
 * A loaded status page, read as the track info it gives.
 */
public class PageResult extends TrackInfo
{
}
