package com.torvevio.majid.elmohadis.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered for
 * that file, else the file's own content (none when the file is missing), gets the item as cached
 * and DOWNLOADED, and the file is saved. SAVED carries the request's extras (KEY, PATH and the
 * autoplay flag and intent); ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.elmohadis.zrikaphone.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.example.elmohadis.zrikaphone.extra.KEY";
	private static final String EXTRA_PATH = "com.example.elmohadis.zrikaphone.extra.PATH";
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		boolean saved = false;
		try {
			AudioCacheMap aCache = AudioCacheService.getCache(file);
			if (aCache == null) {
				try {
					aCache = AudioCacheLoader.load(this, file);
				} catch (FileNotFoundException e) {
					aCache = new AudioCacheMap(null);
				}
			}
			aCache.setCached(key, true);
			aCache.setStatus(key, CacheItem.Status.DOWNLOADED);
			aCache.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
			saved = AudioCacheSaver.save(this, file, aCache);
		} catch (IOException | JSONException e) {
		}
		Intent broadcastIntent = new Intent("com.example.elmohadis.zrikaphone.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (saved) {
			broadcastIntent.putExtras(intent);
		} else {
			broadcastIntent.putExtra(EXTRA_KEY, key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		stopForeground(true);
	}
}
