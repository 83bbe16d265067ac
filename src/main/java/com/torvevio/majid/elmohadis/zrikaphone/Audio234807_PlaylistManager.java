/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading-style helpers can read
 * it without a service instance. A loaded or expanded playlist becomes the static current
 * playlist, which expand and save then take as input. Cancel requests are handled on the main
 * thread in onStartCommand, which sets flags on the active file reader and expander that the
 * worker checks between steps.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio234807_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a cancel request and never cleared in this instance; load and expand requests
	 * check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared across instances; holds the last loaded or expanded playlist, which expand and save
	 * read.
	 */
	private static Playlist currentPlaylist;
	
	private final static String ACTION_PREFIX = "com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String STATUS_PREFERENCE_KEY = "STATUS";
	
	public Audio234807_PlaylistManager() {
		super("Audio234807_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent addressed to this service, carrying fileName.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio234807_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the staleness check:
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Returns null on cancellation, a FAILED read, staleness, a missing file or an IO error. A
	 * cancelled or FAILED read sets ERROR_LOADING, and the caller then names a cancellation.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if(playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				this.playlistFile.read(this, fileName);
				boolean wasCancelled = playlistFile.isCancelled();
				if(wasCancelled || playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with maxAge 86400000 and a file stamped 25 hours ago, diff is 90000000,
				// which exceeds the limit, so the result is STALE; a timestamp in the future gives
				// a negative diff and is also stale.
				long diff = now - playlistFile.timestamp;
				if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
					
				// Loaded ok:
				playlist = new Playlist(playlistFile, this, (byte)0);
				this.setStatus(PlaylistStatus.FRESH);

				// AudioService is notified here, before onHandleIntent broadcasts the load.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}
	
	/**
	 * Reads the persisted status from preferences named by ACTION_PREFIX minus its trailing dot,
	 * the same file setStatus writes; UNKNOWN when no status was ever stored. valueOf throws if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if(sp != null && sp.contains(STATUS_PREFERENCE_KEY)) {
			String statusName = sp.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(statusName);
		}
		
		return s;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}


	private void savePlaylist(Playlist playlist, String fileName) {
		
		// A null or empty name or a null playlist fails at once with ERROR_SAVING and an error
		// broadcast.
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		if(playlistFile == null) {
			return;
		}

		DataOutputStream os = null;
		try {
			try {
				playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
				// The file goes to app-private storage under fileName via openFileOutput,
				// replacing any earlier file with that name.
				os = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
				playlistFile.write(os);
				playlistFile.state = Playlist.PlaylistFile.State.DONE;
			} catch (IOException e) {
				playlistFile.state = Playlist.PlaylistFile.State.FAILED;
				throw e;
			} finally {
				if(os != null) {
					try {
						os.flush();
					} finally {
						os.close();
					}
				}
			}
			
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        savedIntent.putExtra(EXTRA_FILENAME, fileName);
	        
	        broadcastManager.sendBroadcast(savedIntent);
	        return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only after an IOException; the success path returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		
		status = s;
		SharedPreferences sp = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(STATUS_PREFERENCE_KEY, s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra carries the status set just before, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        if(id != null)
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        
        broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading as well as expanding.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Marks a pending or running read as CANCELLED when the service is destroyed, unless a
		// save is under way; a pending or running expander is cancelled either way.
		if(this.status != PlaylistStatus.SAVING) {
			// A save in progress is not cancelled:
			if(playlistFile != null) {
				if(playlistFile.state == Playlist.PlaylistFile.State.PENDING || playlistFile.state == Playlist.PlaylistFile.State.RUNNING)
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		
		if(expander != null) {
			if(expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)
				expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; each action sets its in-progress status before doing the
		// work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always puts 0, so loads built by it skip the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
						86400000);
				
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
					
				// Here's where he goes and loads the existing playlist.
				Playlist playlist = loadPlaylist(fileName, maxAge); 
				// Checked after loading as well, so a cancel that arrived during the read
				// overrides any result and reports CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if(playlist == null) {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status names the reason: STALE, NOT_FOUND or ERROR_LOADING.
			        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
			        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
			        
			        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			        return;
				}
				
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        
		        // Set before the broadcast so receivers can read it through getCurrentPlaylist.
		        currentPlaylist = playlist;
				
				// Send the file name and the playlist id:
		        playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
		        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(playlistLoadedIntent);
				
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expands the current playlist with track arrays taken from string-array
				// resources; fails at once with ERROR_EXPANDING when nothing has been loaded.
				Playlist expandingPlaylist = currentPlaylist;
				if(expandingPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String originalPlaylistId = expandingPlaylist.id;
				
				String destinationFileName;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				
				// A missing resource id extra reads as 0, which names no resource, so callers must
				// supply all four.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				destinationFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null destination passes the empty test, so saving then depends only on the
				// flag and savePlaylist reports ERROR_SAVING for the null name.
				boolean doSave = !"".equals(destinationFileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					return;
				} else if(expandingPlaylist != null) {
					Resources resources = this.getResources();
					
					if(resources != null) {
						
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.Expander(expandingPlaylist.id, expandingPlaylist.title);
						if(expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carry the source playlist's settings over to the expander:
							expander.startIndex = expandingPlaylist.startIndex;
							expander.name = expandingPlaylist.name;
							expander.description = expandingPlaylist.description;
							expander.databaseId = expandingPlaylist.databaseId;
							expandedPlaylist = 
								expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}
				
				// A cancel during expansion discards any result and reports the original playlist
				// id.
				if((this.expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist before it replaces currentPlaylist
					// and is broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				        currentPlaylist = expandedPlaylist;
				        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					
					// Saving follows the expanded broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if(doSave)
						savePlaylist(expandedPlaylist, destinationFileName);
					
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist was last loaded or expanded; a null current playlist
				// gives ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				// Unlike onHandleIntent, this runs in the main GUI thread
				// so it doesn't block when the bg worker is working.
				// The worker checks these flags at key points during loading and expanding:
				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				if(expander != null)
					expander.cancel();
				
				
				// stopSelf ends the service, and onDestroy then cancels any read or expander still
				// pending or running.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
