package com.torvevio.majid.elmohadis.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request at a time, broadcasting
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the
 * request's extras. A Content-Type on the UNACCEPTABLE_MIME_TYPES list is refused.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.example.elmohadis.zrikaphone.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.example.elmohadis.zrikaphone.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.example.elmohadis.zrikaphone.extra.";
	
	/**
	 * The time of the last cancel of each uri. A request for the uri made at or before that time
	 * is cancelled, whether it is running or still queued.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Runs on the main thread, so a cancel is seen while a download runs on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelTimes.get(fromUri);
		return cancelTime != null && cancelTime >= timestamp;
	}
	
	private void broadcast(String result, Intent request, String message) {
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request);
		if (message != null) {
			broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File toFile = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
		if (isCancelled(fromUri, timestamp)) {
			broadcast("CANCELLED", intent, null);
			return;
		}
		broadcast("DOWNLOADING", intent, null);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcast("ERROR", intent, String.valueOf(code));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptables != null && unacceptables.contains(type.split(";")[0].trim())) {
				broadcast("ERROR", intent, type);
				return;
			}
			long total = Math.max(connection.getContentLength(), 0);
			long bytes = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(fromUri, timestamp)) {
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					// At most two progress broadcasts a second.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						Intent progress = new Intent(intent);
						progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes);
						progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
						broadcast("PROGRESS", progress, null);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (isCancelled(fromUri, timestamp)) {
				toFile.delete();
				broadcast("CANCELLED", intent, null);
			} else {
				broadcast("DOWNLOADED", intent, null);
			}
		} catch (IOException e) {
			toFile.delete();
			broadcast("ERROR", intent, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
