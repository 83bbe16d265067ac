/*
 * Keeps a map of cached audio items for one cache file and drives the download, load, save and
 * update work, which runs in other services and reports back by local broadcast. `cache` is the
 * map for `currentFile`, and the static `cacheMap` registry keeps maps by cache-file name across
 * service instances. A download goes from startDownload to a FileDownloader intent, then to
 * FileDownloaderReceiver, which updates the item status and counts the download off
 * `activeDownloads` and `pendingDownloads`. When the count reaches zero, the receiver saves if
 * needed and drops the foreground notification. onCreate must run before any broadcast or receiver
 * path, because it sets `broadcastManager`.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Stores a map in the static registry under a cache-file name, or removes the entry when
	 * aCache is null, so putCache(name, null) is how an entry is dropped. A null or empty name is
	 * ignored, and the ConcurrentHashMap is created lazily on first use.
	 */
	public static void putCache(String file, AudioCacheMap aCache) {
		if (file == null || file.length() <= 0) {
			return;
		}
		if (cacheMap == null) {
			cacheMap = new ConcurrentHashMap<>();
		}
		if (cacheMap != null) {
			if (aCache != null) {
				cacheMap.put(file, aCache);
			} else {
				cacheMap.remove(file);
			}
		}
	}
	
	/**
	 * Reads the "notfound_" flag for a cache file from this service's private preferences, and
	 * returns false for an empty name or a missing key. Unlike markNotFound, this does not check
	 * for null, so file must be non-null.
	 */
	static boolean isMarkedNotFound(Context context, String file) {
		boolean found = false;
		if (file.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				found = preferences.getBoolean("notfound_" + file, false);
			}
		}
		return found;
	}
	
	/**
	 * Starts a save of the current map only when some status change came after the last confirmed
	 * save.
	 */
	private void saveIfChanged() {
		if (isChanged()) {
			startSaving(currentFile, cache);
		}
	}
	
	/**
	 * Registers the map under the file name and then puts only the name in the saver intent, so
	 * the map itself is passed through the static registry. Setting savingFile before the service
	 * starts means a second request for the same name is dropped until the saver's SAVED,
	 * CANCELLED or ERROR broadcast clears it.
	 */
	private void startSaving(String file, AudioCacheMap aCache) {
		if ((file != null && file.length() > 0) && (aCache != null) && (!file.equals(savingFile))) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(file, aCache);
			intent.putExtra("com.example.elmohadis.zrikaphone.extra.FILENAME", file);
			savingFile = file;
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Returns null for a null or empty name, when no registry exists yet, or when no map is
	 * registered under that name.
	 */
	public static AudioCacheMap getCache(String file)
	{
		if (file != null && file.length() > 0) {
			if (cacheMap != null) {
				return cacheMap.get(file);
			}
		}
		return null;
	}
	
	/**
	 * Sets the "notfound_" flag that isMarkedNotFound reads. apply() writes asynchronously, and no
	 * shown path clears the flag again.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * lastChangeTime is stamped by itemListener and by the loader callbacks, and lastSaveTime only
	 * by a SAVED broadcast. Both start at 0, so a fresh service reports no change until some
	 * status changes. For example, a change at 1000 ms after a save at 900 ms makes this true.
	 */
	private boolean isChanged() {
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Builds the builder once and reuses it, so progress updates rebuild the same notification.
	 * The "audio_cache" id must match the channel created in onCreate on O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true);
			notificationBuilder.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * The receivers set the set back to null once it empties, so it is recreated here on the next
	 * download.
	 */
	private void addPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * Saves the current map under the given name, which may differ from currentFile.
	 */
	void saveCache(String file) {
		startSaving(file, cache);
	}
	
	/**
	 * Like the other item setters, this does nothing once onDestroy has set cache to null.
	 */
	public final void setItemProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}
	
	public final void setItemStatus(String fromUri, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}
	
	/**
	 * Sent only inside the process through LocalBroadcastManager, so it needs the broadcastManager
	 * set in onCreate.
	 */
	void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * If no map is registered for the file, a new empty map becomes current and a load is started
	 * for it. Otherwise the registered map takes over this service's listeners, so its deletions
	 * and status changes reach this instance.
	 */
	void setCurrentFile(String file, boolean merged) {
		AudioCacheMap aCache = getCache(file);
		if (aCache == null) {
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = itemListener;
			putCache(file, cache);
			startLoading(file);
		} else {
			aCache.deleteListener = mapListener;
			aCache.statusListener = itemListener;
			// With merged set, items collected in the previous map are merged into the registered
			// map before it replaces `cache`. If both are the same object, nothing is merged.
			if ((merged) && (cache != null) && (aCache != cache)) {
				aCache.mergeFrom(cache);
			}
			cache = aCache;
		}
		currentFile = file;
	}
	
	/**
	 * Returns true when the uri is already in flight, when it is cached and its file exists
	 * (sending ALREADY_IN_CACHE), or when a download was started. Returns false for an empty uri,
	 * a destroyed service, or no connectivity. overwrite=true only skips the cache check.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean play, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isCached(fromUri)) {
				String toPath = cache.getPath(fromUri);
				File toFile = new File(toPath);
				// A uri flagged as cached whose file is gone from disk falls through and is
				// downloaded again.
				if (toFile.exists()) {
					cache.setStatus(fromUri, CacheItem.Status.READY);
					// already in cache
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
					broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(broadcastIntent);
					return true;
				}
			}
			// Connectivity is checked only after the cache hit, so items already on disk are still
			// served offline.
			if (!ConnectivityChecker.isAvailable()) {
				return false;
			}
			cache.setStatus(fromUri, CacheItem.Status.QUEUED);
			// The mkdirs result is ignored; the call only makes sure the directory exists before
			// the downloader writes into it.
			File cachedir = new File(cache.getDirectory());
			cachedir.mkdirs();
			String filename = cache.createFileName(fromUri);
			cache.setFileName(fromUri, filename);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
			intent.putExtra("com.example.elmohadis.zrikaphone.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, play);
			// Tags the request with the current cache file. FileDownloaderReceiver compares this
			// tag with currentFile to decide whether the result updates the current map or goes to
			// AudioCacheUpdater.
			intent.putExtra("com.example.elmohadis.zrikaphone.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra("com.example.elmohadis.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}
			// The downloader always receives overwrite=false, whatever the argument was.
			intent.putExtra(EXTRA_OVERWRITE, false);
			// HTML responses are listed as unacceptable, so a web page returned in place of audio
			// is not stored as the file.
			ArrayList<String> unacceptables = new ArrayList<>();
			unacceptables.add("text/html");
			intent.putStringArrayListExtra("com.example.elmohadis.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// Each started download adds one here. Each DOWNLOADED, CANCELLED or ERROR for a
			// pending uri subtracts one, and reaching zero saves and stops the foreground state.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);
			startService(intent);
			addPending(fromUri);
			return true;
		}
		return false;
	}
	
	/**
	 * Refuses a load while the same name is already loading. loadingFile is cleared by the
	 * loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for a normal load.
	 */
	void startLoading(String file) {
		if ((file != null && file.length() > 0) && (!file.equals(loadingFile))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, file);
			loadingFile = file;
			startService(intent);
			if (file.equals(pendingLoad)) {
				pendingLoad = "";
			}
		}
	}
	
	void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DELETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public final void setItemFlag(String fromUri, boolean flag) {
		if (cache != null) {
			cache.setCached(fromUri, flag);
		}
	}
	
	public AudioCacheService() {
		super();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before any startDownload or deleteItem, which both call
		// ConnectivityChecker.isAvailable.
		ConnectivityChecker.init(getApplicationContext());
		IntentFilter intentFilter;
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The id here is the one
		// getNotificationBuilder passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(
					channelId,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
			
		// The field initializer already created a map. It is replaced here only if it is null or
		// the EMPTY map, and in either case it gets this service's status listener.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapListener);
		}
		cache.statusListener = itemListener;
		// Downloader
		if (downloaderReceiver == null) {
			intentFilter = new IntentFilter("com.example.elmohadis.zrikaphone.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		// Saver
		if (saverReceiver == null) {
			intentFilter = new IntentFilter("com.example.elmohadis.zrikaphone.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starts with no save in progress; savingFile is then compared by name in
				// startSaving and in the saver receiver.
				savingFile = "";
			}
		}
		// Loader
		if (loaderReceiver == null) {
			intentFilter = new IntentFilter("com.example.elmohadis.zrikaphone.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		// Updater
		if (updaterReceiver == null) {
			intentFilter = new IntentFilter("com.example.elmohadis.zrikaphone.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.elmohadis.zrikaphone.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no callback reaches this instance while it is being
		// torn down. As a result, the outcome of the save started below is not seen here.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// The map stays in the static registry (startSaving registers it), so the save can finish
		// after cache is nulled below.
		saveIfChanged();
		
		// Listeners are detached because the registered map outlives this instance and would
		// otherwise call back into a destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Assumes a non-null intent with an action. START_NOT_STICKY means the system does not
		// restart the service with a null intent after killing it. START and SET_ITEM do nothing
		// beyond starting the service.
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// save changes to cache
			String file = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to currentFile. If both are empty, startSaving ignores the request.
			if (file == null || file.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					file = currentFile;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED set, the save runs only when a status change has come after the
			// last confirmed save.
			if (!onlyIfChanged || isChanged()) {
				saveCache(file);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			// load cache from file
			String file = intent.getStringExtra(EXTRA_FILENAME);
			if (file == null || file.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					file = currentFile;
				}
			}
			startLoading(file);
		} else if (action.equals(ACTION_SET_ITEM)) {
			
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(fromUri, overwrite, play, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later binds instead of onBind.
		return true;
	}
	
	/**
	 * Acts only when the uri is flagged as cached and the network is available, and then returns
	 * true even if the path is empty. An existing file is deleted in the background. A missing
	 * file just has its flags reset, with no broadcast.
	 */
	public boolean deleteItem(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isAvailable() && cache.isCached(fromUri)) {
			final String path = cache.getPath(fromUri);
			if (path == null || path.length() <= 0) {
				return true;
			}
			File file = new File(path);
			if (file.exists()) {
				// The callback updates the captured map, so it marks the right map even if cache
				// is swapped before the delete finishes.
				final AudioCacheMap map = cache;
				new FileDeleteTask(new FileDeleteTask.Listener() {
					@Override
					public void onComplete(boolean succeeded) {
						if (succeeded) {
							map.setCached(fromUri, false);
							map.setStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, path);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				cache.setCached(fromUri, false);
				cache.setStatus(fromUri, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * After onDestroy these accessors return defaults: an empty item, false or "".
	 */
	public final CacheItem getItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}
	
	public final boolean hasItem(String fromUri) {
		if (cache != null) {
			return cache.contains(fromUri);
		}
		return false;
	}
	
	public final boolean isCached(String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}
	
	public final String getItemPath(String fromUri) {
		if (cache != null) {
			return cache.getPath(fromUri);
		}
		return "";
	}
	
	void broadcastLoaded(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	void broadcastCancelled(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**** Constants ****/
	
	// Actions
	public static final String ACTION_START = "com.example.elmohadis.zrikaphone.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.example.elmohadis.zrikaphone.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.example.elmohadis.zrikaphone.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.example.elmohadis.zrikaphone.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = "com.example.elmohadis.zrikaphone.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.example.elmohadis.zrikaphone.AudioCache.action.DELETE";
	
	// Extras
	public static final String EXTRA_FILENAME = "com.example.elmohadis.zrikaphone.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.example.elmohadis.zrikaphone.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_OVERWRITE = "com.example.elmohadis.zrikaphone.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.example.elmohadis.zrikaphone.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.example.elmohadis.zrikaphone.extra.AUTOPLAY_INTENT";
	
	// Broadcasts
	public static final String BROADCAST_DOWNLOADING = "com.example.elmohadis.zrikaphone.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.example.elmohadis.zrikaphone.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.example.elmohadis.zrikaphone.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.elmohadis.zrikaphone.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR = "com.example.elmohadis.zrikaphone.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED = "com.example.elmohadis.zrikaphone.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.example.elmohadis.zrikaphone.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.example.elmohadis.zrikaphone.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_STATUS_CHANGE = "com.example.elmohadis.zrikaphone.AudioCache.broadcast.STATUS_CHANGE";
	
	/* broadcast extras */
	public static final String EXTRA_FROM_URI = "com.example.elmohadis.zrikaphone.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.example.elmohadis.zrikaphone.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.example.elmohadis.zrikaphone.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.example.elmohadis.zrikaphone.extra.STATUS";
	/**
	 * Carries the item key (a uri) in STATUS_CHANGE and ERROR broadcasts, not a cache-file name.
	 * broadcastError sends it as "".
	 */
	public static final String EXTRA_FILE = "com.example.elmohadis.zrikaphone.extra.FILE";
	
	// broadcaster
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads started here and not yet finished. Every decrement clamps it at 0.
	 */
	private int activeDownloads;
	// Downloader receiver
	private FileDownloaderReceiver downloaderReceiver;
	// Saver receiver
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Millisecond timestamps compared by isChanged.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Name of the file whose save is in flight, or "" when none is.
	 */
	private String savingFile;
	// Loader receiver
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file whose load is in flight. It is null until onCreate sets it to "".
	 */
	private String loadingFile;
	/**
	 * A load waiting for a save to finish. Each saver result starts it and then clears it.
	 */
	private String pendingLoad = "";
	// Updater receiver
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Uris whose download result is still expected. It is set to null whenever it becomes empty.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Static, so maps survive onDestroy and are shared by every instance of the service in the
	 * process.
	 */
	private static Map<String, AudioCacheMap> cacheMap;
	/**** Attributes ****/
	
	String currentFile = "";

	/**
	 * Turns a finished AudioCacheMap deletion into a DELETED or ERROR broadcast.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteFinished(String fromUri, String toPath, boolean succeeded) {
			if (succeeded) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	
	/**
	 * Map for currentFile; onDestroy sets it to null.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);
	/**
	 * When non-null, it receives each status change after the broadcast.
	 */
	private CacheListener.StatusListener listener;
	/**
	 * Every status change in the current map stamps lastChangeTime, which makes isChanged true. It
	 * also announces the change as STATUS_CHANGE, with the key in EXTRA_FILE and the status name
	 * in EXTRA_STATUS.
	 */
	private CacheListener.StatusListener itemListener = new CacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			// broadcast change
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, key);
			broadcastManager.sendBroadcast(broadcastIntent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};
	
	public boolean download(final String fromUri) {
		return startDownload(fromUri, false, false, null);
	}
	
	void broadcastErrorMessage(final String fromUri, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastIntent.putExtra(EXTRA_FILE, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * False when no download is in flight, because the set is then null.
	 */
	boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}
	
	// Downloader receiver
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The tag says which cache file the download was started for. A result for another
			// file is still handled here when the current map already contains the uri.
			String action = intent.getAction();
			String file = intent.getStringExtra("com.example.elmohadis.zrikaphone.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (file != null && file.equals(currentFile));
			if ("com.example.elmohadis.zrikaphone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri
						.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);

					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// Recording the uri here means a later result for it counts against
					// activeDownloads, and the clamp at zero keeps the counter from going
					// negative.
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.example.elmohadis.zrikaphone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.contains(fromUri)) {
						boolean isPending;
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						
						// The cached flag is set before the status, so listeners reacting to
						// DOWNLOADED already see the item as cached.
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						
						boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						
						// Fires the caller's PendingIntent to start playback. A cancelled
						// PendingIntent is ignored.
						if (play) {
							PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						
						// Read before the uri is removed from the set, which would otherwise make
						// isPending false.
						isPending = isCurrent || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// For example, with two downloads the count goes 2→1 with no save, then
						// 1→0, which saves if changed and removes the notification through
						// stopForeground(true).
						if (isPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file, and not held by the current map, is
					// recorded in that file by AudioCacheUpdater. Its SAVED broadcast then finishes
					// the bookkeeping.
					if (!isCurrent && !cache.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// Cache - update item.
						if (file != null && file.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {
							Intent updateIntent = new Intent("com.example.elmohadis.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies all downloader extras, such as the autoplay flag and
								// intent, and then sets the file, key and path the updater needs.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.example.elmohadis.zrikaphone.extra.AUDIO_CACHE_FILENAME", file);
							updateIntent.putExtra("com.example.elmohadis.zrikaphone.extra.KEY", fromUri);
							updateIntent.putExtra("com.example.elmohadis.zrikaphone.extra.PATH", toPath);
							// The updater reports back through AudioCacheUpdaterReceiver, which
							// counts this uri off if it is still pending.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.example.elmohadis.zrikaphone.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || cache.contains(fromUri))) {
					long progress = intent.getLongExtra("com.example.elmohadis.zrikaphone.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.example.elmohadis.zrikaphone.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					String filename = "";
					if (toPath != null) {
						filename = toPath;
						// Shows only the last path segment. For example, "/x/cache/a.mp3" gives
						// "a.mp3". Backslash is tried when there is no slash, and a path with
						// neither is shown whole.
						int slash = toPath.lastIndexOf('/');
						if (slash < 0) {
							slash = toPath.lastIndexOf('\\');
						}
						if (slash >= 0) {
							filename = toPath.substring(slash + 1);
						}
					}
					// Byte counts are cast to int, so sizes above 2147483647 bytes wrap.
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground, so it updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.example.elmohadis.zrikaphone.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || cache.contains(fromUri))) {
					// A cancelled download is counted off the same way as a finished one, but no
					// save-time change is made beyond the status.
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (isCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.elmohadis.zrikaphone.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri
						.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.Status.ERROR);
					// A downloader message is passed on with the uri. Without one, a generic error
					// with an empty EXTRA_FILE is sent.
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ERROR);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
						broadcastIntent.putExtra(EXTRA_FILE, fromUri);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						broadcastError();
					}
					if (isCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	// Saver receiver
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only results naming savingFile count, so a late result for another name is ignored.
			// Only SAVED advances lastSaveTime, so after a cancel or error isChanged stays true
			// and the next save retries.
			String action = intent.getAction();
			if ("com.example.elmohadis.zrikaphone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(file);
					savingFile = "";
					// proceed pending load
					if (pendingLoad != null && pendingLoad.length() > 0) {
						startLoading(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.example.elmohadis.zrikaphone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					savingFile = "";
					// proceed pending load
					if (pendingLoad != null && pendingLoad.length() > 0) {
						startLoading(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.example.elmohadis.zrikaphone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					// proceed pending load
					if (pendingLoad != null && pendingLoad.length() > 0) {
						startLoading(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}
	
	// Loader receiver
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// MERGE_AND_DELETE means the loaded file is a different cache file. For example, with
			// currentFile "b" and file "a", the map of "a" absorbs the entries of "b", is
			// registered under "b", and the "a" file is deleted and flagged.
			String action = intent.getAction();
			if ("com.example.elmohadis.zrikaphone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.elmohadis.zrikaphone.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					boolean handled = false;
					if (file != null && file.length() > 0 && (!file.equals(currentFile))) {
						AudioCacheMap aCache = getCache(file);
						if (aCache != null) {
							aCache.deleteListener = mapListener;
							aCache.statusListener = itemListener;
							if ((aCache != cache) && (cache != null)) {
								// The current map's entries go into the loaded map, not the other
								// way round.
								aCache.mergeFrom(cache);
							}
							cache = aCache;
							putCache(currentFile, cache);
							// now delete
							File cacheFile = getFileStreamPath(file);
							final String path = cacheFile.getAbsolutePath();
							if (cacheFile.exists()) {
								new FileDeleteTask(new DeleteCallback(AudioCacheService.this, path)).execute(path);
							}
							markNotFound(AudioCacheService.this, file);
							if (cacheMap != null) {
								cacheMap.remove(file);
							}
							handled = true;
						}
					}
					if (handled) {
						// Stamped so the merged state counts as unsaved and the next saveIfChanged
						// writes it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
					}
				} else {
					// A normal load is accepted only for currentFile. setCurrentFile(file, true)
					// merges items gathered during the load when the registry now holds a
					// different map for the file.
					if (file != null && file.length() > 0 && file.equals(currentFile)) {
						setCurrentFile(file, true);
						if (file.equals(pendingLoad)) {
							pendingLoad = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
						loadingFile = "";
					}
				}
			} else if ("com.example.elmohadis.zrikaphone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}
			} else if ("com.example.elmohadis.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// For a merge load the missing file is only flagged, and no error is broadcast.
				String file = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.elmohadis.zrikaphone.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, file);
				} else {
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.example.elmohadis.zrikaphone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.elmohadis.zrikaphone.extra.MERGE_AND_DELETE", false);
				// Errors during a merge load are dropped without any broadcast.
				if (!mergeAndDelete) {
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
	
	// Updater receiver
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The updater recorded a download in another cache file. Autoplay fires here because
			// FileDownloaderReceiver skipped that path, and DOWNLOADED is broadcast whether or not
			// the key is pending.
			String action = intent.getAction();
			if ("com.example.elmohadis.zrikaphone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.elmohadis.zrikaphone.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.elmohadis.zrikaphone.extra.PATH");
					boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (play) {
						PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.example.elmohadis.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.elmohadis.zrikaphone.extra.KEY");
				// Cancel and error from the updater only count the key off. No broadcast is sent.
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.example.elmohadis.zrikaphone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.elmohadis.zrikaphone.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * An empty EXTRA_FILE marks an error that is not tied to an item.
	 */
	void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	void broadcastSaved(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
