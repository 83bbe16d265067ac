/*
 * Runs a music screen that lists a playlist's tracks, plays them through a bound AudioService and
 * tracks their downloads through a bound AudioCacheService. The playlist is either built at once
 * from four resource arrays or requested from Audio234807_PlaylistManager. That manager answers
 * with LOADED, NOT_LOADED or EXPANDED broadcasts, and PlaylistManagerReceiver adopts the new list
 * and hands it to the player. Player changes arrive as local broadcasts in AudioServiceReceiver
 * and, while playing, by polling the position once a second; most UI updates are gated on
 * isPlayingPlaylist, so the controls follow the service just when it plays this activity's list.
 * Binding and receiver registration happen in onStart and are undone in onStop. Shuffle and repeat
 * modes live in shared preferences, which getShuffleMode and getRepeatMode read first.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the control bar buttons and as the row click and row context-menu
 * listener of the AudioListAdapter that refreshAdapter creates.
 */
public class Audio234807 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
	/**
	 * Request codes 1 to 3 serve three roles at once: context menu group ids for the sound
	 * actions, runtime permission request codes, and the keys that requestRingtonePermission and
	 * onRequestPermissionsResult map to a RingtoneManager type.
	 */
	private static final int RINGTONE_PICKER_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_PICKER_REQUEST = 2;
	private static final int ALARM_SOUND_PICKER_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the parked ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Ids passed to showDialog; they share values with the request codes above, but managed dialog
	 * ids are a separate namespace.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	private static boolean sEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper libraryHelper = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; it stays null until the bind
	 * completes, so each use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null while registered: onStart creates and registers it, and
	 * onStop unregisters and clears it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tracks whether cacheConnection is connected; onStart binds again while it is false.
	 */
	private boolean audioCacheBound;
	/**
	 * Set on each cache connection; while it is null, the download and delete actions start
	 * AudioCacheService with an intent instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created anew on each cache connection and cancelled in onStop, so a sync started under one
	 * binding is stopped when the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields are the dialog's model: setTrackInfo fills them, onPrepareDialog
	 * renders them, and the instance state bundle carries them across recreation so a reshown
	 * dialog needs no new fetch.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackGenre, trackComposer, trackPath;
	/**
	 * Item whose metadata is being fetched. The track info menu action sets it before showing
	 * PROGRESS_DIALOG, onPrepareDialog starts the fetch for it, and showTrackInfo clears it. It is
	 * saved in the instance state, and onCreate then loads the playlist with a zero age limit.
	 */
	AudioItem pendingTrack;
	/**
	 * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
	 * when absent and is used to name the activity in share text.
	 */
	int groupIndex = -1;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	MetadataTask metadataRequest;
	/**
	 * Compared with a track's uri by isNewStatus: a live stream whose uri equals it is shown with
	 * an empty TrackInfo instead of being fetched. onSaveInstanceState and onCreate carry it
	 * across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the playlist comes through the manager; it
	 * decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays as soon as both the playlist and the service are available;
	 * onServiceConnected and refreshAdapter reset it after that attempt.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null while the options menu does not exist or the refresh item was removed;
	 * startRefreshAnimation and stopRefreshAnimation act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before the menu existed, so that onCreateOptionsMenu
	 * can start it; it is also kept in the instance state.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps its refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the track info dialog is shown until OK or cancel; onPrepareDialog
	 * fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The activity's own playlist, which can be a different object from the service's.
	 * onServiceConnected replaces it with the service's instance when both describe the same list,
	 * so the current index and player state are shared.
	 */
	private Playlist playlist;
	private CacheListener cacheListener;
	
	/**
	 * Views are looked up lazily and cached; onStop drops trackTitleView and seekBar so that they
	 * are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Parked request code and track index for a ringtone request that waits on a permission screen
	 * or dialog; -1 means none, and the outcome handlers reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private StreamMode streamType = StreamMode.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the current one rather than
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint colors for the control bar: activeColor for buttons and text, and dimColor for inactive
	 * shuffle and repeat indicators. applyThemeColors replaces both from the toolbar theme or
	 * swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set on connection, while serviceBindRequested is set as soon as bindService
	 * is called. This keeps onStart from binding twice while a bind is in flight, and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Phase of the paused-time blink; each tick shows the time when it is true and hides it when
	 * it is false, then flips it.
	 */
	private boolean textBlinkOn = false;
	/**
	 * Created with the constructing thread's looper, which is the main thread for an activity, so
	 * Runnables posted to it can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none; it is consumed by whichever
	 * of onServiceConnected and refreshAdapter first sees both the playlist and the service.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection()	// Called when the connection with the service is established
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Refreshes the controls before the playlist check below; until the playlists match,
			// isPlayingPlaylist is false and the controls show the idle state.
			updatePlaybackUi();
			
			// If the service was left paused on this playlist, the blinking time display restarts.
			if (audioService != null
					&& isPlayingPlaylist()
					&& audioService.getState() == AudioService.State.Paused)
				scheduleTimeUpdater();
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
	
				// An empty or absent service playlist receives this activity's playlist; a
				// different non-empty one is left playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// For the same list, the activity adopts the service's instance and hands it
					// to the adapter, so the current index and player state seen by the rows come
					// from the player.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						
						// Update the adapter's playlist
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
				}
				
				// An explicit launch track wins over pendingAutoPlay, and both are cleared so that
				// refreshAdapter does not start playback a second time. Unlike refreshAdapter,
				// this path does not check whether the service is already playing.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}	
			
			// The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
			// read before any playlist or service value.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()	// Called when the connection with the service is established
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;
			
			// Switch to the main cache file
			String fileName = "audio_cache.dat";
			if (fileName.length() > 0)
			{
				if (audioCacheService.cache != null)
				{
					if (!fileName.equals(audioCacheService.currentFile))
					{
						if (audioCacheService.currentFile != null && audioCacheService.currentFile.length() > 0)
						{
							AudioCacheService.putCache(audioCacheService.currentFile, audioCacheService.cache);
							audioCacheService.saveCache(audioCacheService.currentFile);
							audioCacheService.setCurrentFile(fileName, false);
						}
						else
							audioCacheService.setCurrentFile(fileName, true);
					}
				}
				else
					audioCacheService.setCurrentFile(fileName, false);
			}
			
			// Merge the activity-specific cache file, if it exists
			// The activity's own cache file is merged into the main file and then deleted. It is
			// skipped once it has been marked not found, and also when it is already the current
			// file.
			fileName = "Audio234807_cache.dat";
			if (fileName.length() > 0
					&& !AudioCacheService.isMarkedNotFound(audioCacheService, fileName)
					&& !fileName.equals(audioCacheService.currentFile))
			{
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
				intent.putExtra("com.example.elmohadis.zrikaphone.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			
			// Re-sync the rows' cache statuses
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio234807.this;
			cacheSyncTask.execute();
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			cacheListener = null;
		}
	};
	
	/**
	 * Blink for the paused state; scheduleTimeUpdater starts it, and cancelTimeUpdater stops it
	 * and leaves the time visible.
	 */
	private PeriodicTask delayedTimeUpdater = new PeriodicTask(new Runnable()
	{
		// Blink the current time display while the playback is paused
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Example: textBlinkOn starts false, so the first tick hides the time and the next
				// one shows it again.
				int visibility = textBlinkOn ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				textBlinkOn = !textBlinkOn;
			}
		}
	});
	
	/**
	 * Polls the service's position into the seek bar and time label. It posts itself again one
	 * second later while the service plays, so it stops by itself on pause or stop;
	 * updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null)
				return;
			
			if (seekBar == null)
				return;
			
			int position = audioService.getCurrentPosition();
			
			// A position of -1 means the service has no position; the bar then gets -1, which
			// ProgressBar clamps to its minimum, and the label shows 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
				
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};
	
	// Format the track description
	private String describeTrack(AudioItem audioItem)
	{
		// Builds the share text: the title, then the non-empty album, artist and shoutcast fields
		// in parentheses joined by commas, then the uri for remote items. Example: title Song, an
		// empty album, artist Band and an empty shoutcast field give Song (Band). The result is
		// always passed through the listening_to format string.
		String desc = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				desc = title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String shoutcast = audioItem.shoutcast;
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showShoutcast = (shoutcast != null && shoutcast.length() > 0);
				if (showAlbum || showArtist || showShoutcast)
				{
					desc += " (";
					if (showAlbum)
					{
						desc += album;
						if (showArtist)
							desc += ", " + artist;
						if (showShoutcast)
							desc += ", " + shoutcast;
					}
					else if (showArtist)
					{
						desc += artist;
						if (showShoutcast)
							desc += ", " + shoutcast;
					}
					else if (showShoutcast)
					{
						desc += shoutcast;
					}
					desc += ")";
				}
				// Remote items get their address appended after a space.
				if (audioItem.isRemote())
				{
					if (desc.length() > 0)
						desc += " ";
					desc += audioItem.uri;
				}
			}
			else
			{
				// An untitled item falls back to its uri, without the parenthesised details.
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
					desc = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, desc);
	}
	
	/**
	 * Parks the request. If storage write permission is missing, it either asks at once or first
	 * shows a rationale dialog whose OK asks; the answer arrives in onRequestPermissionsResult,
	 * which reads the parked track index. With the permission already granted, it maps the code
	 * straight to a RingtoneManager type, so code 2 with track 5 calls setRingtone(5,
	 * TYPE_NOTIFICATION).
	 */
	private void requestRingtonePermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// shouldShowRequestPermissionRationale is true after an earlier denial, and in that
			// case the message is shown before asking again.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			else
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, final int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Asks with the parked code so that onRequestPermissionsResult
									// routes the answer to the same RingtoneManager type.
									ActivityCompat.requestPermissions(Audio234807.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
									break;
								// showPermissionDialog wires the Cancel button to this same
								// listener, so the negative case drops the parked request.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			return;
		}
		
		switch (requestCode)
		{
			case RINGTONE_PICKER_REQUEST:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_PICKER_REQUEST:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_PICKER_REQUEST:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Cleared here because the permission was already granted and no callback will come.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Turns an item and its fetched metadata into the dialog fields. A null info, or the object
	 * TrackInfo.empty() returns, leaves only the item title. Otherwise a non-empty song title is
	 * appended after two line separators, so Radio One and Live Set give Radio One, a blank line,
	 * then Live Set. Listener counts and bitrate are formatted only for live streams; other items
	 * get an empty shoutcast section, which onPrepareDialog hides.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackInfo trackInfo)
	{
		String shoutcast = "";
		if (trackInfo != null && trackInfo != TrackInfo.empty())
		{
			String delimiter = System.getProperty("line.separator");
			String title = trackInfo.getSongTitle();
			if (title.length() > 0)
				title = audioItem.title + delimiter + delimiter + trackInfo.getSongTitle();
			else
				title = audioItem.title;
			trackInfoTitle = title;
			
			String onlineStatus = (trackInfo.online != 0) ? getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline);
			int listeners = trackInfo.listeners;
			int maxListeners = trackInfo.maxListeners;
			int peakListeners = trackInfo.peakListeners;
			int serverMaxListeners = trackInfo.serverMaxListeners;
			int bitrate = trackInfo.bitrate;
			
			if (audioItem.type.isLiveStream())
				shoutcast = onlineStatus + delimiter
					+ getString(R.string.metadata_current_listeners, listeners, maxListeners) + delimiter
					+ getString(R.string.metadata_peak_listeners, peakListeners) + delimiter
					+ getString(R.string.metadata_max_listeners, serverMaxListeners) + delimiter
					+ getString(R.string.metadata_bitrate, bitrate);
		}
		else
			trackInfoTitle = audioItem.title;
		
		trackInfoShoutcast = shoutcast;
		// Artist and album come from a file's tags (a stream's TrackInfo has none); no year is read, so
		// onPrepareDialog hides that section.
		trackInfoArtist = (trackInfo != null && trackInfo.artist != null) ? trackInfo.artist : "";
		trackInfoAlbum = (trackInfo != null && trackInfo.album != null) ? trackInfo.album : "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, and
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer. onCreate
	 * passes 0 while restoring track info and one day otherwise; onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.action.LOAD", null, this, Audio234807_PlaylistManager.class);
		intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.FILENAME", "Audio234807_playlist.json");
		intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Called by the metadata listeners and by the asset error path. The request and pending item
	 * are cleared first, so a state save from here on does not restart the fetch; the dialog work
	 * is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
	{
		metadataRequest = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PROGRESS_DIALOG);
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// returns early without it; the scroll is reset so that a new track's
					// description starts at the top.
					setTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewStatus(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
	 * icon and dims it.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView == null)
			return;

		switch (shuffleMode)
		{
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	/**
	 * Applies the mode to both playlists, redraws the indicator and stores the mode name under
	 * PLAYLIST_MODE. The toast appears only when a message is given: the options menu passes null
	 * and the indicator button passes text.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.playlistMode = shuffleMode;
			// Entering SHUFFLE draws a new order each time it is selected.
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
			{
				// Set when the service can copy the activity's order, so that both playlists
				// shuffle the same way; for example, activity and service lists of 12 items share
				// one 12-entry order. Otherwise the service shuffles on its own.
				boolean shuffleBufferFilled = false;
				
				if (playlist != null)
				{
					// Reuse the activity playlist's shuffle order when it fits the service playlist
					if (playlist.shuffleOrder != null &&
							(servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
							playlist.shuffleOrder.size() == servicePlaylist.items.size()))
					{
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						shuffleBufferFilled = true;
					}
				}
				
				if (!shuffleBufferFilled)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously on the calling thread.
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null)
			return;

		// ONE_TRACK and ALL_TRACKS use activeColor, while OFF uses the dimmer dimColor. The icon
		// tells ONE_TRACK apart.
		switch (repeatMode)
		{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	
	/**
	 * Pushes the mode to the service and the activity playlist, retints the indicator and stores
	 * the mode under REPEAT_MODE; the toast is skipped when the message is null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
			
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Builds an OK/Cancel dialog in which both buttons call the same listener, so that listener
	 * must switch on which; dismissing by back or by an outside touch goes to cancelListener
	 * instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveButtonListener);
		builder.setNegativeButton(android.R.string.cancel, positiveButtonListener);
		
		builder.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Makes one of play and pause visible and hides the other. The playing flag counts only when
	 * the service plays this activity's playlist, so a service busy with another list shows play
	 * here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = (isPlaying && isPlayingPlaylist());
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * True when the bound cache service exists, the name is non-empty and a file of that name
	 * exists in the cache directory; CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.cache.getDirectory(), fileName).exists();
	}
	
	/**
	 * True for any non-null uri other than lastBadHtml. With lastBadHtml null, every non-null uri
	 * counts as new, and a null uri never does.
	 */
	private boolean isNewStatus(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}
	
	/**
	 * Opens the system "Modify system settings" page for this package. The answer comes back in
	 * onActivityResult under WRITE_SETTINGS_REQUEST, which continues with the recorded request code
	 * and track index.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, final int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:	// Launch the "Modify system settings" screen
						{
							// The package: data uri points the settings page at this app.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.torvevio.majid.elmohadis.zrikaphone"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						}
							break;
						// Cancel and any other button drop the parked request, as the cancel
						// listener does.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});		
	}

	/**
	 * Hands savedPlaylist to the player and carries over which track and state the player has. If
	 * the service holds a playlist that doesn't match the activity's, the saved list is handed
	 * over only when it describes the same list. Its current index is then set to the track the
	 * service is on. Example: the service plays B.MP3 with no matching index and the saved items
	 * are a.mp3 and b.mp3; nothing is equal, the case-insensitive uri search finds 1, and index 1
	 * becomes current.
	 */
	private void syncPlaylistWithService(Playlist savedPlaylist)
	{
		if (audioService == null)
			return;
		
		if (savedPlaylist == null)
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			boolean playlistsMatch = (playlist == servicePlaylist);
			if (!playlistsMatch)
			{
				// instanceof is false only for null here, so the fields are compared whenever the
				// activity has a playlist, and all ten must be equal for a match.
				if (playlist instanceof Playlist)
				{
					playlistsMatch = (ObjectHelper.areEqual(servicePlaylist.updateMode, playlist.updateMode) &&
							ObjectHelper.areEqual(servicePlaylist.id, playlist.id) &&
							ObjectHelper.areEqual(servicePlaylist.name, playlist.name) &&
							ObjectHelper.areEqual(servicePlaylist.folder, playlist.folder) &&
							ObjectHelper.areEqual(servicePlaylist.playlistMode, playlist.playlistMode) &&
							ObjectHelper.areEqual(servicePlaylist.autoPlay, playlist.autoPlay) &&
							ObjectHelper.areEqual(servicePlaylist.repeatMode, playlist.repeatMode) &&
							ObjectHelper.areEqual(servicePlaylist.timestamp, playlist.timestamp) &&
							ObjectHelper.areEqual(servicePlaylist.items, playlist.items) &&
							ObjectHelper.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder));
				}
			}

			if (!playlistsMatch)
			{
				// A service playing some other list keeps it, and nothing is handed over.
				if (!servicePlaylist.isSameAs(savedPlaylist))
					return;
				int currentIndex = servicePlaylist.getCurrentIndex();
				// The service's own current index is trusted only when its item is the same as the
				// item the service reports playing.
				int trackIndex = ((currentIndex != -1) &&
						AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) ? currentIndex : -1);
				if (trackIndex == -1)
				{
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null)
					{
						int i;
						int foundIndex = -1;
						if (savedPlaylist.items != null)
						{
							if (currentAudioItem != null)
							{
								for (i = 0; i < savedPlaylist.items.size(); i++)
								{
									if (currentAudioItem.equals(savedPlaylist.items.get(i)))
									{
										foundIndex = i;
										break;
									}
								}
							}
						}
						
						// Falls back to matching by uri, ignoring case, when no item equals the
						// playing one.
						if (foundIndex == -1)
						{
							String uriToFind = currentAudioItem.uri;
							if (savedPlaylist.items != null)
							{
								if (uriToFind != null)
								{
									for (i = 0; i < savedPlaylist.items.size(); i++)
									{
										AudioItem playlistItem = savedPlaylist.items.get(i);
										String playlistItemUri = playlistItem.uri;
										if (uriToFind.equalsIgnoreCase(playlistItemUri))
										{
											foundIndex = i;
											break;
										}
									}
								}
							}
						}
						
						trackIndex = foundIndex;
					}
				}
				
				// An index of -1, meaning nothing was found, leaves the saved list's current index
				// as it was.
				if (savedPlaylist.isValidIndex(trackIndex))
					savedPlaylist.setCurrentIndex(trackIndex);
			}
			
			// Carries the player's current state into the saved list.
			savedPlaylist.playerState = audioService.getState();
		}
		
		// Also reached when the service had no playlist, so a fresh service gets the saved list.
		audioService.setPlaylist(savedPlaylist);
		audioService.startPosition = 0;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatchColor of -1 means no swatch, and the toolbar theme's primary text color is used
	 * instead. dimColor is the theme's secondary text color, falling back to activeColor. The
	 * indicators get the dim color here, and the indicator updaters retint the active ones.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if (swatchColor != -1)
			activeColor = swatchColor;
		else
		{
			// Take the primary text color from the toolbar theme, if there is one
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				int primaryTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
				activeColor = primaryTextColor;
			}
		}
		
		// Derive the indicator color from the toolbar theme, if there is one
		dimColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), activeColor);

		// The transport buttons and the title and time texts take activeColor; the stop button is
		// not tinted here.
		ImageButton imageButton = (ImageButton)findViewById(R.id.play);
		if (imageButton != null)
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		imageButton = (ImageButton)findViewById(R.id.pause);
		if (imageButton != null)
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
 	
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}
	
	/**
	 * Checks in order that storage is mounted writable, that a playlist exists, that the index
	 * names an item and that the item is not a live stream. It then asks SetRingtoneService to do
	 * the work with the item, its folder and the RingtoneManager type. Each failed check shows a
	 * long toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Read-only storage is refused here, unlike in CacheSyncTask.
		String extStorageState = Environment.getExternalStorageState();
		boolean extStorageExists = Environment.MEDIA_MOUNTED.equals(extStorageState);
		if (extStorageExists)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (!audioItem.type.isLiveStream())	// Protect against setting live stream sound
					{
						// Disable ringtone but not notification or alarm sound on Wi-Fi devices
						if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String totalTimeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTimeText);
	}
	
	/**
	 * Marks the track current, hands the activity playlist to the service and sends a play intent
	 * with the index. The item is looked up through the adapter's playlist, so nothing plays
	 * before refreshAdapter has created the adapter or while the service is unbound. If the player
	 * is not bound yet, it binds with the same intent; otherwise the controls refresh at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null && adapter.playlist != null) ? adapter.playlist.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			// Establish a copy of the playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			
			// Start playing the track
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.TRACK_INDEX", trackIndex);
			startService(intent);
	
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
	
			// Bind to the AudioService, in case it doesn't exist yet
			if (!serviceBound)			
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}
	
	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTimeText);
	}
	
	/**
	 * Yields audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps the three RingtoneManager types used here to display names; any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}
	
	/**
	 * statusText keeps the text even when the view is missing, and it is saved across recreation.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
	
	/**
	 * Starts a fresh expansion. A playlist built from this activity's id and current modes,
	 * without setTracks, becomes the manager's current playlist; the manager then gets the four
	 * track resource arrays and saves the result to the playlist file. The refresh animation runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void loadPlaylistExpanded()
	{
		Intent intent = new Intent("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio234807_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio234807/playlist_717758_408968_234807";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Audio234807_PlaylistManager.setCurrentPlaylist(playlist);
		
		intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio234807_track_files);
		intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio234807_track_titles);
		intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio234807_track_descriptions);
		intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio234807_track_types);
		intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.FILENAME", "Audio234807_playlist.json");
		intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist in on later calls, restores the
	 * saved scroll row, then runs any pending autoplay. Autoplay starts only when the service is
	 * stopped, or is paused on a different playlist, so playback already under way continues; a
	 * service paused on this same list with autoPlayTrack 3 clears the request without playing.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		}
		else
		{
			adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Activity-private preferences, separate from the getPrefs file; savePlaybackState writes
		// listIndex here.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean listsMatch = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !listsMatch))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean listsMatch = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !listsMatch))
					playTrack(0);
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.torvevio.majid.elmohadis.zrikaphone.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The stored name decides, with OFF as the default. Enum.valueOf returns a constant or throws,
	 * so the playlist and service fallbacks apply only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		if (repeatMode == null)
		{
			repeatMode = (playlist != null) ? playlist.repeatMode :
				(audioService != null) ? audioService.getRepeatMode() :
				Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		
		if (shuffleMode == null)
		{
			shuffleMode = (playlist != null) ? playlist.playlistMode :
				(audioService != null) ? audioService.getPlaylistMode() :
				Playlist.PlaylistMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
	 * is fully visible. With a playlist, it also stores the player state and current index. It
	 * does nothing before onCreate sets layoutManager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;
		
		int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (scrollIndex == -1)
			scrollIndex = 0;
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", scrollIndex);
				
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * The gate for most UI updates: true when the service is bound and its playlist describes the
	 * same list as this activity's, according to Playlist.isSameAs.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Below API 23 there is no write-settings grant to check, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		else
			return Settings.System.canWrite(this);
	}

	/**
	 * Any phone type other than NONE counts as cellular, and a missing TelephonyManager is treated
	 * as a phone too.
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * With the menu ready, the refresh item's action view becomes the refresh_progress layout, so
	 * the spinner replaces the icon.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressActive = false;
		}
		else
		{
			// The menu isn't created yet, so onCreateOptionsMenu will start the animation
			progressActive = true;
		}
	}
	
	private void resetProgressDisplay()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Restores the refresh icon and clears any deferred request, so a later menu creation does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		progressActive = false;
	}
	
	/**
	 * Rebuilds the control bar from the service, looking the seek bar up again because onStop
	 * clears it. While the service plays this playlist, the bar is enabled, sized to the track
	 * duration and kept in step by progressUpdater. Otherwise every control returns to its idle
	 * state and the rows redraw.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isActive())
				{
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service when the title view is not cached
					// (playTrack and onStop clear it), when there is no text, or when the text is
					// the no-track placeholder.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.formatTime(duration));
					else
						setTotalTimeText("0:00");
					
					// Starts the one-second polling loop, which progressUpdater continues while
					// playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
	
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek, and only on this playlist; setProgress calls
							// made by code arrive with fromUser false and are ignored.
							if (fromUser && audioService != null)
							{
								if (Audio234807.this.isPlayingPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.formatTime(progress));
							}
						}
		
						public void onStartTrackingTouch(SeekBar seekBar)
																		{}		// Ignore
						public void onStopTrackingTouch(SeekBar seekBar)
																		{}		// Ignore
					});
					
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				// Stops the paused blink so the time stays visible in the idle state.
				cancelTimeUpdater();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The manager saves whatever playlist it holds as current, so the activity's playlist is
	 * installed there before the SAVE request.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.action.SAVE", null, this, Audio234807_PlaylistManager.class);
		intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.FILENAME", "Audio234807_playlist.json");
		Audio234807_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The running flag keeps repeated Paused events from posting a second tick; the first tick
	 * comes one interval later.
	 */
	private void scheduleTimeUpdater()
	{
		if (delayedTimeUpdater != null)
		{
			PeriodicTask updater = delayedTimeUpdater;
			if (!updater.running)
			{
				updater.handler.postDelayed(updater.tick, updater.interval);
				updater.running = true;
			}
		}
	}
	
	/**
	 * Removes pending ticks and makes the time visible again, since a tick may have hidden it. It
	 * does nothing while currentTimeView has not been looked up.
	 */
	private void cancelTimeUpdater()
	{
		if (delayedTimeUpdater != null && currentTimeView != null)
		{
			PeriodicTask updater = delayedTimeUpdater;
			updater.handler.removeCallbacks(updater.tick);
			updater.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative positions are ignored.
		if (trackIndex < 0)
			return;
		
		playTrack(trackIndex);

		String event = getEventName();
		String detail = getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		// Each entry's group id is the action and its item id is the track index, and
		// onContextItemSelected decodes both. The ringtone entry appears only on cellular devices,
		// and nothing is added for an invalid index.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled)
			{
				if (isCellularPhone())
					contextMenu.add(RINGTONE_PICKER_REQUEST, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled)
				contextMenu.add(NOTIFICATION_SOUND_PICKER_REQUEST, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmEnabled)
				contextMenu.add(ALARM_SOUND_PICKER_REQUEST, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio234807_activity_title);
	}
	
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	protected boolean isParentReachable()
	{
		return libraryHelper.isReachable(this, "material");
	}
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * On return from the write-settings screen, the permission is read directly rather than from
	 * resultCode. If it is granted, the parked ringtone request continues to the storage
	 * permission step; otherwise it is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST:
			{
				boolean canWriteSettings = canWriteSettings();	// When the user returns from the Settings activity
				if (canWriteSettings)
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the control bar buttons by view id.
	 */
	public void onClick(View view)
	{
		if (view == null)
			return;

		Intent intent;
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands over the activity playlist and plays its current index, or index 0 when
			// there is no playlist.
			if (audioService != null)
			{
				// Establish a copy of the playlist
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				// Start playing the track
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.PLAYER_TYPE", 0);
				startService(intent);

				String event = getEventName();
				String detail = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays another list, previous and next only move the selection
			// within this activity's playlist and redraw the rows, without playing.
			if (isPlayingPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
			// mode.
			Playlist.PlaylistMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else	// Turn off shuffle mode
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	/**
	 * Decodes the group id as the action and the item id as the track index. Each recognised group
	 * returns true, even when its guards skip the action; unknown groups go to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		int index = item.getItemId();
		if (index != -1)	// Items without a track index are left to the superclass
		{
			switch (item.getGroupId())
			{
				case 11:	// Download and then play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						// Download then play builds a play intent for AudioService that carries
						// the index, playlist id, manager prefix and title. It adds a
						// PendingIntent that reloads the playlist file, and the cache service
						// receives the wrapped play intent as its autoplay intent.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Fresh request codes keep each PendingIntent distinct; with the same
							// request code, the system treats intents that differ only in extras
							// as one PendingIntent.
							int playRequestCode = RequestCodeGenerator.next();
							
							String audioItemTitle = audioItem.title;
							intent = new Intent("com.torvevio.majid.elmohadis.zrikaphone.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.TRACK_INDEX", index);
							intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.PLAYLIST_MANAGER_PREFIX", Audio234807_PlaylistManager.getActionPrefix());
							if (audioItemTitle != null && !audioItemTitle.isEmpty())
								intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.TITLE", audioItemTitle);
							
							// Lets the audio service reload the playlist
							Intent loadPlaylistIntent = Audio234807_PlaylistManager.createLoadIntent(this, "Audio234807_playlist.json");
							intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
							
							// Download and cache the audio track
							if (playIntent != null)
							{
								// With the cache service bound, the download starts directly;
								// otherwise an ACTION_DOWNLOAD intent starts the service with the
								// same autoplay intent.
								if (audioCacheService != null)
									audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
								else
								{
									intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
									intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
									intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, playIntent);
									startService(intent);
								}
							}
							else
							{
								// The track can't be played without a PendingIntent
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}

							String event = getEventName();
							String detail = getActivityTitleForAnalytics();
						}
					}
					break;
					
				case 12:	// Download only
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						// Download only uses the same eligibility as download then play
						// (downloadable and not a live stream), without autoplay.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Download and cache the audio track
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri);
							else
							{
								intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
								startService(intent);
							}
						}
					}
					break;
					
				case 13:	// Cancel download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (audioCacheService.cache != null && uri != null && uri.length() > 0)
							{
								// Only queued or running downloads can be cancelled
								CacheItem.Status status = audioCacheService.cache.getStatus(uri);
								if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
								{
									intent = new Intent("com.example.elmohadis.zrikaphone.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
									intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
									intent.putExtra("com.example.elmohadis.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
									intent.putExtra("com.example.elmohadis.zrikaphone.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
									audioCacheService.startService(intent);
								}
							}
						}
					}
					break;
					
				case 14:	// Play
				case 15:	// Play cached (or stream, if not cached)
				{
					playTrack(index);
					
					String event = getEventName();
					String detail = getActivityTitleForAnalytics();
					break;
				}
					
				case 16:	// Pause
					// Pause and stop act only on the row the service is currently playing from
					// this playlist.
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case 17:	// Stop
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case 18:	// Mark as unplayed
					// Mark as unplayed also makes the player seek to 0 for the playing row; for
					// any other row it only resets the stored progress, which needs the cache
					// service.
					if (audioService != null && playlist != null)
					{
						boolean refreshList = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setResumeEnabled(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
							refreshList = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
							refreshList = true;
						}
						
						if (refreshList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
					
				case 19:	// Delete
					// Delete removes the cached copy through the bound service, or through an
					// ACTION_DELETE intent when the service is unbound.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Delete the cached audio track
							if (audioCacheService != null)
								audioCacheService.deleteItem(audioItem.uri);
							else
							{
								intent = new Intent(AudioCacheService.ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
					
				case RINGTONE_PICKER_REQUEST:	// Ringtone
					if (ringtoneEnabled)
					{
						// Write-settings access comes first where canWriteSettings requires it,
						// then storage permission; both steps park the code and the index.
						if (canWriteSettings())
						{
							// Record the index so onRequestPermissionsResult knows which track to use when setting the ringtone
							requestRingtonePermission(RINGTONE_PICKER_REQUEST, index);
						}
						else
							requestWriteSettingsPermission(RINGTONE_PICKER_REQUEST, index);
					}
					break;
					
				case NOTIFICATION_SOUND_PICKER_REQUEST:	// Notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							// Record the index so onRequestPermissionsResult knows which track to use when setting the ringtone
							requestRingtonePermission(NOTIFICATION_SOUND_PICKER_REQUEST, index);
						}
						else
							requestWriteSettingsPermission(NOTIFICATION_SOUND_PICKER_REQUEST, index);
					}
					break;
					
				case ALARM_SOUND_PICKER_REQUEST:	// Alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							// Record the index so onRequestPermissionsResult knows which track to use when setting the ringtone
							requestRingtonePermission(ALARM_SOUND_PICKER_REQUEST, index);
						}
						else
							requestWriteSettingsPermission(ALARM_SOUND_PICKER_REQUEST, index);
					}
					break;
					
				case 4:	// Share
					if (shareEnabled)
					{
						// An errorMessageId of -1 means no error; the case ends in either a share
						// intent or an error toast.
						int errorMessageId = -1;
						String trackDesc = "";
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
								trackDesc = describeTrack(audioItem);
							else
								errorMessageId = R.string.error_could_not_get_selected_item;
						}
						else
							errorMessageId = R.string.error_no_playlist;

						if (errorMessageId == -1)
						{
							// An empty description falls back to the activity's name, found from
							// its group index.
							if (trackDesc.length() == 0)
								trackDesc = getString(R.string.listening_to, ActivityNames.getName(this, groupIndex));
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
							startActivity(intent);
						}
						else
						{
							Toast.makeText(
									this,
									errorMessageId,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
					
				case 6:	// Track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// Info is fetched when PROGRESS_DIALOG is prepared, and setting
							// pendingTrack first tells onPrepareDialog which item to fetch.
							pendingTrack = audioItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
					
				default:
					return super.onContextItemSelected(item);
			}
			
			return true;
		}
		else
			return super.onContextItemSelected(item);
	}
	
	/**
	 * Wires the controls and the list, restores dialog and refresh state and reads the launch
	 * extras. It then gets the playlist from the manager when it is expandable and from resources
	 * otherwise, or it waits for a load already in progress.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio234807_activity_title);
		
		// Inflate the stub for the PlayPause and Next/Prev buttons
		ViewStub stubView = (ViewStub)findViewById(R.id.music_controls);
		if (stubView != null)
		{
			stubView.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own layout id instead of replacing it.
			stubView.setInflatedId(View.NO_ID);
			View inflatedView = stubView.inflate();
			if (inflatedView == null)
				stubView.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
 	
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		imageButton = (ImageButton)findViewById(R.id.stop);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that its size does not depend on the adapter's
		// contents.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (groupIndex == -1)
		{
			String[] activityArray = getResources().getStringArray(R.array.activity_000_classes);
			int pos = -1;
			if (activityArray != null)
			{
				String curClassName = getClass().getName();
				String classNamePrefix = getPackageName() + ".";
				// Example: if getPackageName() matches the class's package and the array holds
				// Audio234807 at position 4, groupIndex becomes 4.
				for (int i = 0; i < activityArray.length; i++)
				{
					String activityClassName = classNamePrefix + activityArray[i];
					if (curClassName.equals(activityClassName))
					{
						pos = i;
						break;
					}
				}
			}
			
			if (pos != -1)
			{
				groupIndex = pos;
			}
		}
		
		// A restored pending fetch, like an info dialog that is showing, forces a load with a zero
		// age limit below.
		boolean savedInstanceStateHasPendingTrack = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				savedInstanceStateHasPendingTrack = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean wasStartedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			wasStartedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is already loading, this instance sends no request of its own and waits
		// for the manager's broadcasts; on a fresh start it recomputes whether the playlist is
		// expandable.
		if (!Audio234807_PlaylistManager.isLoading(this))
		{
			// Load the saved playlist if it is expandable, otherwise build it from the track resources
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a rotation while the info dialog shows gives 0, and a normal start
				// gives one day, 86,400,000 ms.
				long maxAgeMilliSecs = (showingTrackInfo || savedInstanceStateHasPendingTrack) ? 0 : TimeUnit.DAYS.toMillis(1);
				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				// A non-expandable playlist is built from the four parallel track arrays and shown
				// at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio234807/playlist_717758_408968_234807";
				expander.source = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio234807_track_files);
				String[] titles = resources.getStringArray(R.array.Audio234807_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio234807_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio234807_track_types);
				expander.setTracks(files, titles, descriptions, types);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				// Populate views with content from the music folder
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			if (Audio234807_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);	// Allow the volume control buttons to adjust the music volume
		
		AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 uses the toolbar theme's text color until onToolbarSwatchReady supplies a swatch
		// color.
		applyThemeColors(-1);
	}
	
	/**
	 * TRACK_INFO_DIALOG keeps its inflated content in trackInfoView for onPrepareDialog.
	 * PROGRESS_DIALOG is an indeterminate spinner whose cancel aborts the running metadata task.
	 * Other ids go to the superclass.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				dialog = alertBuilder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// OK and cancel both clear showingTrackInfo, so the dialog is
									// neither refilled nor saved as showing.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
					.create();
					break;
			}
			case PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
							{
								// Without a running task, cancelling just dismisses the dialog.
								if (metadataRequest != null)
								{
									metadataRequest.cancel(true);
									metadataRequest = null;
									pendingTrack = null;
									removeDialog(PROGRESS_DIALOG);
								}
							}
						});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = null;
		}
		if (dialog != null)
			return dialog;
		else
			return super.onCreateDialog(id);
	}
	
	/**
	 * The share item is shown as an action whenever it is visible. The refresh item stays only
	 * when needRefreshAction is set, and a refresh requested earlier starts its animation now that
	 * the item exists.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean menuIsPrepared;
		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!shareVisible)
			menu.removeItem(R.id.share);
		else
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		
		if (!needRefreshAction)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				startRefreshAnimation();
		}

		menuIsPrepared =  super.onCreateOptionsMenu(menuInflater, menu, false);
		return menuIsPrepared;
 	}
	
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any metadata fetch, drops the pending item and the service reference, and restores
	 * the time display; onStop already unbound the service.
	 */
	protected void onDestroy()
	{
		if (metadataRequest != null)
		{
			metadataRequest.cancel(true);
			metadataRequest = null;
		}
		pendingTrack = null;
		audioService = null;
		cancelTimeUpdater();
		
		super.onDestroy();
	}
	
	/**
	 * The shuffle items do not mark the selection handled, so they also pass to the superclass;
	 * the repeat items are handled only when a playlist exists.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemSelectionHandled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// No track for this activity
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				itemSelectionHandled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemSelectionHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemSelectionHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemSelectionHandled = true;
				}
				break;
			// Saves the scroll row first, then restarts the expansion from resources.
			case R.id.refresh:
				savePlaybackState();
				loadPlaylistExpanded();
				itemSelectionHandled = true;

				String event = getEventName();
				String detail = getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				itemSelectionHandled = true;
				break;
			case R.id.share:
				String content = "";

				// Share the current stream, if active, or the current playlist track otherwise
				if (audioService != null && audioService.isActive())
				{
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0
							&& !currentTitle.equals(getString(R.string.no_track)))
					{
						content = getString(R.string.listening_to, currentTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// A remote item's address follows the title, separated by a space.
					if (audioItem != null && audioItem.isRemote())
					{
						if (content.length() > 0)
							content += " ";
						content += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					content = describeTrack(audioItem);
				}
				
				// Falls back to naming the activity.
				if (content.length() == 0)
					content = getString(R.string.listening_to, ActivityNames.getName(this, groupIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(intent);
				itemSelectionHandled = true;
				break;
		}
		
		if (itemSelectionHandled)
			return true;
		else
			return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the scroll row and player state each time the screen leaves the foreground.
	 */
	protected void onPause()
	{
		super.onPause();
		
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	/**
	 * For TRACK_INFO_DIALOG, each section with an empty value is hidden along with its heading and
	 * divider. For PROGRESS_DIALOG, it starts the metadata fetch for pendingTrack by kind: live
	 * stream status, asset file tags or remote file tags. Each listener ends in showTrackInfo.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			// Returns without filling when the dialog is not meant to show or its view is missing.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				// An empty title shows the track_has_no_title text.
				if (trackInfoTitle == null || trackInfoTitle.length() == 0)
					textView.setText(getString(R.string.track_has_no_title));
				else
					textView.setText(trackInfoTitle);
			}
			
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Wait until the content size has been updated
						scrollView.post(new Runnable()
						{
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			final AudioItem audioItem = pendingTrack;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())	// Live stream: fetch the stream status
				{
					// A stream whose uri is not new gets an empty info right away instead of a
					// request.
					if (isNewStatus(audioItem.uri))
					{
						pendingTrack = audioItem;
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(
							new MetadataListener()
							{
								public void onMetadataLoaded(TrackInfo trackInfo)
								{
									showTrackInfo(audioItem, trackInfo);
								}
							}
						);
						metadataRequest = shoutcastTask;
						shoutcastTask.execute(audioItem.uri);
					}
					else
						showTrackInfo(audioItem, TrackInfo.empty());
				}
				else
				{
					pendingTrack = audioItem;
					MetadataListener listener = new MetadataListener()
					{
						public void onMetadataLoaded(TrackInfo trackInfo)
						{
							showTrackInfo(audioItem, trackInfo);
						}
					};

					if (audioItem.isAsset())		// Local file
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						metadataRequest = assetTask;
						try
						{
							AssetFileDescriptor descriptor = null;
							String path = audioItem.uri;
							// Example: folder music and uri a.mp3 open music/a.mp3 from the
							// assets; with no folder, the uri is used as it is.
							String folderName = playlist.folder;
							if (folderName != null && !"".equals(folderName))
								path = folderName + "/" + path;
							descriptor = getAssets().openFd(path);
							assetTask.execute(descriptor);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the request is dropped and an empty
							// info is shown, posted to the handler.
							e.printStackTrace();
							metadataRequest = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, TrackInfo.empty());
									}
								});
							}
						}
					}
					else									// Remote file
					{
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						metadataRequest = remoteTask;
						remoteTask.execute(audioItem.uri);
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(PROGRESS_DIALOG);
					}
				});
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the appropriate shuffle mode item
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleModeItem = subMenu.findItem(id);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}
		
		// Check the appropriate repeat mode item
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				repeatModeItem = subMenu.findItem(id);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Sets the sound for the parked track when the first result is a grant. The parked fields are
	 * cleared after every code, including codes passed to the superclass.
	 */
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PICKER_REQUEST:	// If request is cancelled, the results array is empty
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_SOUND_PICKER_REQUEST:	// If request is cancelled, the results array is empty
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_SOUND_PICKER_REQUEST:	// If request is cancelled, the results array is empty
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:	// Handle other requests passed to this method
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * For expandable playlists, the manager's status decides: an expanded list is expanded again
	 * and a saved one is reloaded with a one-day limit; other statuses do nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio234807_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				loadPlaylistExpanded();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
		}
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * flag.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the track info model, the pending fetch, and the refresh and title state for onCreate
	 * to restore. The dialog's scroll position is read only while the dialog shows.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the player unless it is bound or a bind is pending, starts and binds the cache
	 * service, registers the three receivers that are not registered yet, then refreshes the
	 * controls.
	 */
	protected void onStart()
	{
		super.onStart();
		
		// Bind to the audio service
		streamType = PodcastPreferences.getStreamMode(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.torvevio.majid.elmohadis.zrikaphone.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 0 is the only player type this class sends.
			intent.putExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Start and bind to the audio cache service, so that downloads outlive this screen
		startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
		if (!audioCacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register all broadcasts received by this activity
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torvevio.majid.elmohadis.zrikaphone.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.torvevio.majid.elmohadis.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.torvevio.majid.elmohadis.zrikaphone.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.torvevio.majid.elmohadis.zrikaphone.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.torvevio.majid.elmohadis.zrikaphone.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		// Register the SetRingtoneService status receiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		// Register the PlaylistManagerReceiver receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updatePlaybackUi();
	}
	
	/**
	 * Undoes onStart: it saves an expandable playlist unless the manager is saving or expanding,
	 * cancels the cache sync, unbinds both services, unregisters the receivers and drops the
	 * cached views.
	 */
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio234807_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		// onStart binds the cache each time, so it is unbound even before it connects.
		unbindService(cacheConnection);
		audioCacheBound = false;

		// Unregister the broadcast receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * A mainColor of -1 leaves the control bar background alone; headerTextColor goes to
	 * applyThemeColors, where -1 also means the theme color.
	 */
	protected void onToolbarSwatchReady(int mainColor, int headerTextColor)
	{
		if (mainColor != -1)
		{
			toolbarColor = mainColor;
			
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(headerTextColor);
	}
	
	protected void onUserLeaveHint()
	{
	}
	
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache entry of each playlist row with the files on storage and with the
	 * player's state, on a background thread. Saved entries whose file is gone lose the saved
	 * flag. Downloaded entries gain the flag when their file exists and fall back to NONE
	 * otherwise. Queued downloads restart when downloads are allowed, and PLAYING or STREAMING on
	 * any row but the current one becomes STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Object>
	{
		/**
		 * Set by cacheConnection before execute; the task reads the activity's fields through it.
		 */
		Audio234807 activity;
		
		protected final void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean itemDataChanged = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				boolean extStorageExists;
				String extStorageState = Environment.getExternalStorageState();
				extStorageExists = Environment.MEDIA_MOUNTED.equals(extStorageState) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
				
				boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean playingItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, rows are compared against
					// AudioItem.empty() instead.
					AudioItem currentAudioItem = (playingItem) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String audioItemUri = audioItem.uri;

						boolean isSelectedItem = false;
						if (currentAudioItem != null && audioItem.uri != null && currentAudioItem.uri != null)
						{
							// Rows match the current item by normalized path, ignoring case.
							isSelectedItem = AudioItem.normalizePath(audioItem.uri)
									.equalsIgnoreCase(AudioItem.normalizePath(currentAudioItem.uri));
						}
						
						if (activity.audioCacheService.hasItem(audioItemUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);
							if (cacheItem.saved)
							{
								// Example: for a saved entry on mounted storage whose file was
								// deleted, the flag is cleared and the rows redraw afterwards.
								if (!(extStorageExists && activity.isCachedFilePresent(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemFlag(audioItemUri, false);
									itemDataChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								if (extStorageExists && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(audioItemUri, true);
								else
									activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.Status.NONE);
								itemDataChanged = true;
							}

							CacheItem.Status status = cacheItem.status;
							if (downloadAllowed && status == CacheItem.Status.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									// Restart pending download
									activity.audioCacheService.download(audioItem.uri);
								}
							}
							else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
										(!playingItem || !isSelectedItem))
							{
								activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.Status.STOPPED);
								itemDataChanged = true;
							}
						}
						if (playingItem && isSelectedItem)
						{
							CacheItem.Status status;
							// For the current row, the status follows the player: STREAMING or
							// PLAYING while playing and PAUSED when paused; in any other state the
							// row is left as it is.
							if (activity.audioService.isPlaying())
								status = (activity.audioService.isStreaming()) ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
							else if (activity.audioService.isPaused())
								status = CacheItem.Status.PAUSED;
							else
								continue;
			
							activity.audioCacheService.setItemStatus(audioItemUri, status);
							itemDataChanged = true;
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run, and play statuses are left
					// alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String audioItemUri = audioItem.uri;
	
						if (activity.audioCacheService.hasItem(audioItemUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);
							if (cacheItem.saved)
							{
								if (extStorageExists && activity.isCachedFilePresent(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemFlag(audioItemUri, false);
							}
							else
							{
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								if (extStorageExists && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(audioItemUri, true);
								else
									activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.Status.NONE);
							}
							itemDataChanged = true;
						}
					}
				}
			}
			return new Boolean(itemDataChanged);
		}

		protected final void onPostExecute(Object result)
		{
			boolean itemDataChanged = ((Boolean)result).booleanValue();

			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && itemDataChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	} //									CacheSyncTask
	
	/**
	 * Ignores every broadcast while the service plays a list other than this activity's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;
			
			if ("com.torvevio.majid.elmohadis.zrikaphone.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.STATE");
				intent.getIntExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.PLAYER_TYPE", 0);			// Only one type
				AudioService.State playbackState = AudioService.State.valueOf(stateName);
				// Preparing shows pause and zeroes the progress, Playing refreshes the whole bar,
				// and Paused shows play and starts the time blink. Stopped resets the progress and
				// blanks a real title but keeps the no-track placeholder.
				switch (playbackState)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						cancelTimeUpdater();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
							
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						cancelTimeUpdater();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						scheduleTimeUpdater();
						break;
					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						cancelTimeUpdater();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}

				// The rows redraw after any state change so that their play indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.torvevio.majid.elmohadis.zrikaphone.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			}
			else if ("com.torvevio.majid.elmohadis.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder. A text that arrives while the
				// service is Stopped and a real title shows is blanked, matching the Stopped
				// handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.State.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.torvevio.majid.elmohadis.zrikaphone.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.torvevio.majid.elmohadis.zrikaphone.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.torvevio.majid.elmohadis.zrikaphone.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	} //									AudioServiceReceiver
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	} //									SetRingtoneReceiver
	
	/**
	 * Receives the manager's results. LOADED and EXPANDED replace the activity playlist with the
	 * manager's, apply the stored modes and resync with the service; LOADED also saves the list
	 * and refreshes the controls. NOT_LOADED falls back to expanding from resources, and an
	 * ERROR_EXPANDING status stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			boolean syncPlaylistWithService, playerIsCurrent;
			Playlist.RepeatMode newRepeatMode;
			Playlist.PlaylistMode newPlaylistMode;
			Playlist managedPlaylist;

			String action = intent.getAction();
			if ("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service counts as current when it
				// has no playlist or one that matches the old activity playlist.
				syncPlaylistWithService = playerIsCurrent = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				
				newRepeatMode = getRepeatMode();
				newPlaylistMode = getShuffleMode();
				managedPlaylist = Audio234807_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null)
				{
					// Load the playlist
					playlist = managedPlaylist;

					// Modify the playlist to have current settings that are used by the music service
					playlist.repeatMode = newRepeatMode;
					// The stored modes override the loaded ones, so a saved file does not revert
					// the user's shuffle or repeat choice.
					playlist.playlistMode = newPlaylistMode;
					
					// Resynchronize the playlist with the AudioService
					syncPlaylistWithService(playlist);

					// Populate views with content from the music folder
					refreshAdapter();

					// Update the activity's shuffle and repeat mode indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the loaded playlist
					savePlaylist();
					
					// A player that was idle or on the old list gets the new instance directly,
					// even when syncPlaylistWithService returned early.
					if (syncPlaylistWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
						scheduleTimeUpdater();
				}
			}
			else if ("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the list is rebuilt from the track resources.
				loadPlaylistExpanded();
			}
			else if ("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				syncPlaylistWithService = playerIsCurrent = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				newRepeatMode = getRepeatMode();
				newPlaylistMode = getShuffleMode();
				managedPlaylist = Audio234807_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null)
				{
					// Load the playlist
					playlist = managedPlaylist;

					// Modify the playlist to have current settings that are used by the music service
					playlist.repeatMode = newRepeatMode;
					playlist.playlistMode = newPlaylistMode;
					
					// Resynchronize the playlist with the AudioService
					syncPlaylistWithService(playlist);
					
					// Populate views with content from the music folder
					refreshAdapter();

					// Update the activity's shuffle and repeat mode indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (syncPlaylistWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
			else if ("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
		}
	} //									PlaylistManagerReceiver
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	} //									AudioCacheServiceReceiver
}
