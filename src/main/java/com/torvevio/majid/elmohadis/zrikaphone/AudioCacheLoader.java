package com.torvevio.majid.elmohadis.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from private storage and registers its map with AudioCacheService, replacing
 * any map registered for that file, then broadcasts LOADED, FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE flag of the request goes back with the result.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_MERGE_AND_DELETE = "com.example.elmohadis.zrikaphone.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_PREFIX = "com.example.elmohadis.zrikaphone.AudioCacheLoader.broadcast.";
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		try {
			InputStream in = openFileInput(file);
			try {
				AudioCacheService.putCache(file, AudioCacheMap.read(in));
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
		broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
