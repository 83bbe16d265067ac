package com.torvevio.majid.elmohadis.zrikaphone;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered for a cache file to that file in private storage and broadcasts SAVED
 * or ERROR. It is started as a foreground service, so it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Not the id of AudioCacheService's download notification, so that stopForeground here
	 * leaves that one alone; AudioCacheUpdater's is the next one.
	 */
	static final int NOTIFICATION_ID = 2;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	/**
	 * On the channel AudioCacheService creates.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
	}
	
	static boolean save(Context context, String file, AudioCacheMap aCache) {
		if (aCache == null) {
			return false;
		}
		try {
			OutputStream out = context.openFileOutput(file, MODE_PRIVATE);
			try {
				aCache.write(out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		boolean saved = save(this, file, AudioCacheService.getCache(file));
		Intent broadcastIntent = new Intent("com.example.elmohadis.zrikaphone.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		stopForeground(true);
	}
}
