/*
 * Plays playlist tracks with one MediaPlayer at a time. PLAY either waits for a playlist that is
 * not yet held, resumes the paused current track, or calls play(). play() releases the old player,
 * picks the data source and prepares asynchronously. onPrepared then starts the track or holds it
 * paused, and onCompletion moves on through the playlist. Each state change is copied into the
 * playlist's playerState and broadcast locally, and failures stop playback before the ERROR
 * broadcast.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of the playlist it was handed over MediaPlayer, driven by intents
 * and by its bound callers, and reports through local broadcasts. A bundled file plays from the
 * assets, a remote file that the download cache holds from its file, any other uri as it is.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped leads to Preparing through play(), then Playing or Paused, and stop() or fail()
	 * return to Stopped.
	 */
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.torvevio.majid.elmohadis.zrikaphone.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/**
	 * The private-storage cache file whose map, registered with AudioCacheService, cachedPath
	 * consults for downloaded tracks.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * The created instance, which the playlist manager's worker thread hands loaded and expanded
	 * playlists to.
	 */
	private static volatile AudioService running;

	/**
	 * A position in milliseconds, applied in onPrepared only while resumeEnabled is set.
	 */
	public int startPosition;
	MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private boolean resumeEnabled;
	/**
	 * A pause that came while the track was still preparing: it stays paused once prepared.
	 */
	private boolean pauseWhenPrepared;
	/**
	 * True only while a remote uri plays directly from the network, not from the assets or the
	 * cache.
	 */
	private boolean streaming;
	private int playerType;
	private String nowPlayingText = "";
	/**
	 * Used while no playlist is held; setRepeatMode also copies it into the playlist.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * A play request waiting for its playlist to be loaded.
	 */
	private String awaitedPlaylistId;
	private int awaitedIndex;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Runs on the manager's worker thread: the awaited track plays on the main thread.
	 */
	private static void handOver(final Playlist loaded) {
		final AudioService service = running;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// The ids must match, so a handover of some other playlist is ignored. After
					// stop() clears awaitedPlaylistId, a late handover starts nothing.
					if (loaded.id.equals(service.awaitedPlaylistId)) {
						service.awaitedPlaylistId = null;
						service.playlist = loaded;
						service.play(service.awaitedIndex);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound to the main looper because handOver posts to it from the manager's worker thread.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		release();
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action falls through every branch and does nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// PLAY of playlist "b" while "a" is held waits for "b" to be loaded instead of playing
			// index from "a".
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				awaitPlaylist(playlistId, index, intent);
			} else if (state == State.Paused && playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
				// A second PLAY of the paused track resumes it.
				player.start();
				setState(State.Playing);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			} else if (state == State.Preparing) {
				// The player cannot be paused before it is prepared, so the request is kept until
				// onPrepared.
				pauseWhenPrepared = true;
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
			// -1 means there is no track to move to, and playback is left as it is.
			int index = ACTION_NEXT.equals(action) ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
			if (index != -1) {
				play(index);
			}
		}
		// If the process is killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Sends the request's playlist-load intent; the track plays when the manager hands that
	 * playlist over.
	 */
	private void awaitPlaylist(String playlistId, int index, Intent intent) {
		awaitedPlaylistId = playlistId;
		awaitedIndex = index;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setNowPlayingText(title);
		}
		// Without a load intent the request just waits for a handover that something else must
		// trigger.
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				fail("Unable to load the playlist " + playlistId);
			}
		}
	}

	private void play(int index) {
		// Clears any waiting request so that a later handover cannot replace this track.
		awaitedPlaylistId = null;
		release();
		currentItem = (playlist != null) ? playlist.getItem(index) : null;
		if (currentItem == null) {
			fail("No track " + index + " to play");
			return;
		}
		// The index is set before TRACK_CHANGED goes out, so receivers read the new current track.
		playlist.setCurrentIndex(index);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setNowPlayingText((currentItem.title != null) ? currentItem.title : currentItem.uri);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// Checked first, but a bundled asset still wins over a cached copy.
			String cachedPath = cachedPath(currentItem);
			if (currentItem.isAsset()) {
				// The descriptor may be closed once setDataSource has returned.
				AssetFileDescriptor descriptor = getAssets().openFd(currentItem.path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else {
				streaming = currentItem.isRemote();
				player.setDataSource(currentItem.uri);
			}
			// Set before prepareAsync, so a PAUSE that comes before onPrepared finds Preparing and
			// sets pauseWhenPrepared.
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail("Unable to play " + nowPlayingText + ": " + e.getMessage());
		}
	}

	/**
	 * The file of a remote file that the download cache holds, or null when it is not there.
	 */
	static String cachedPath(AudioItem item) {
		// Null while AudioCacheService holds no map for this file; the item is then played from
		// its uri.
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		if (item.isDownloadable() && cache != null && cache.isCached(item.uri)) {
			String path = cache.getPath(item.uri);
			// The map can mark an item cached after its file has gone, and getPath gives "" when
			// there is no file name. In both cases the check fails and null is returned.
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Resume applies once, to the track that starts next.
		if (resumeEnabled && startPosition > 0) {
			mp.seekTo(startPosition);
		}
		resumeEnabled = false;
		if (pauseWhenPrepared) {
			// The player is prepared but never started, so a later PLAY of the same track resumes
			// it through player.start().
			setState(State.Paused);
		} else {
			mp.start();
			setState(State.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// On -1, with no next track in automatic mode, playback stops.
		int index = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		if (index != -1) {
			play(index);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Unable to play " + nowPlayingText + " (error " + what + ", " + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion and advance the playlist.
		return true;
	}

	/**
	 * Stopped first, so that the error message is the last word the screen shows.
	 */
	private void fail(String message) {
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void stop() {
		// Without this, a playlist loaded after the stop would still start playing.
		awaitedPlaylistId = null;
		release();
		setState(State.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// These flags belong to one track and are cleared before each new player.
		streaming = false;
		pauseWhenPrepared = false;
	}

	private void setState(State s) {
		state = s;
		if (playlist != null) {
			playlist.playerState = s;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, s.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResumeEnabled(boolean enabled) {
		resumeEnabled = enabled;
	}

	/**
	 * -1 while no track is playing or paused.
	 */
	public int getCurrentPosition() {
		// The player exists only in these states. Preparing also gives -1, because the player is
		// not prepared yet.
		return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isActive() {
		return state != State.Stopped;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// The playlist's own mode wins while one is held.
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	/**
	 * These getters let callers build control intents without the private action constants.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
