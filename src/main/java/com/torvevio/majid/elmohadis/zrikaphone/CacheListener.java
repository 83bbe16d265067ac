/*
 * Callback reporting a new cache status for the item under key.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

public interface CacheListener {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
