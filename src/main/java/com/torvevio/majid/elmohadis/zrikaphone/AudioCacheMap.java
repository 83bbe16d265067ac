package com.torvevio.majid.elmohadis.zrikaphone;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of one cache file, keyed by uri. Setters create a missing item. Access to the
 * items is synchronized because the helper services read and write maps on their own threads.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteFinished(String fromUri, String toPath, boolean succeeded);
	}
	
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	
	public DeleteListener deleteListener;
	public CacheListener.StatusListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<>();
	
	public AudioCacheMap(DeleteListener listener) {
		deleteListener = listener;
	}
	
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}
	
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}
	
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}
	
	public CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}
	
	public void setStatus(String uri, CacheItem.Status status) {
		synchronized (this) {
			item(uri).status = status;
		}
		CacheListener.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}
	
	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}
	
	public boolean isCached(String uri) {
		return getItem(uri).saved;
	}
	
	public synchronized void setCached(String uri, boolean cached) {
		item(uri).saved = cached;
	}
	
	public String createFileName(String uri) {
		return UUID.randomUUID().toString();
	}
	
	public synchronized void setFileName(String uri, String fileName) {
		item(uri).fileName = fileName;
	}
	
	/**
	 * Returns "" for an item without a file name.
	 */
	public String getPath(String uri) {
		String fileName = getItem(uri).fileName;
		return (fileName.length() > 0) ? getDirectory() + "/" + fileName : "";
	}
	
	/**
	 * The app's cache folder on external storage, the one Context.getExternalCacheDir names.
	 */
	public String getDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.torvevio.majid.elmohadis.zrikaphone/cache";
	}
	
	/**
	 * Copies in every item of other. An item in both maps takes other's item, because other is
	 * the map that was in use, so its state is the newer.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
	}
	
	static AudioCacheMap read(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String uri = keys.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = map.item(uri);
			item.saved = entry.getBoolean("saved");
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.fileName = entry.getString("fileName");
			item.progress = entry.getInt("progress");
		}
		return map;
	}
	
	synchronized void write(OutputStream out) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
						.put("saved", item.saved)
						.put("status", item.status.name())
						.put("fileName", item.fileName)
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		out.write(json.toString().getBytes("UTF-8"));
	}
}
