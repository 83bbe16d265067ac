/*
 * Drives the whole Audio234807 screen under Robolectric through AppHost, with a StandInWebHost
 * started on the bundled asset folder before each test and stopped after it. Each test launches
 * the app and waits for three things: the adapter holds six items, AudioService holds that same
 * Playlist object, and the playlist manager reports SAVED. It then works the screen through
 * clicks, menu items and context items, and checks the player, views, toasts, dialogs and local
 * broadcasts. Effects that happen later are polled through host.await, which fails the test after
 * ten seconds.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio234807Test {
	/**
	 * JUnit creates a new instance of the test class for each test method, so each test gets its
	 * own AppHost and its own map of services.
	 */
	private final AppHost host = new AppHost();
	private StandInWebHost web;
	/**
	 * Kept so that tests can pause, stop, destroy or recreate the activity after launch.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * Reassigned after each launch or recreate, because both create a new activity object.
	 */
	private Audio234807 screen;
	/**
	 * AppHost keeps one service per class, so this stays the same AudioService object across
	 * relaunches within one test.
	 */
	private AudioService player;

	@Before
	public void startWebHost() throws IOException {
		// The playlist's remote rows are built from this host's address, as the first test's check
		// of row 4 shows; tests that need failures stop it partway through.
		web = new StandInWebHost(new File("src/main/assets/Audio234807"), StandInWebHost.PORT);
	}

	@After
	public void stopWebHost() {
		web.stop();
	}

	/** The app's start, then until the list is on screen and handed to the player. */
	private void launch() {
		controller = host.launch();
		screen = (Audio234807) controller.get();
		player = host.service(AudioService.class);
		// The player's playlist is compared by identity, not equality, so a player still holding
		// an older list keeps the wait going.
		assertTrue(host.await(() -> list() != null && list().getItemCount() == 6 && player.getPlaylist() == list().playlist
				&& Audio234807_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));
	}

	private AudioListAdapter list() {
		// Before layout sets an adapter this returns null, which is why the launch condition
		// checks for null first.
		return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private int firstRow() {
		// A value above 0 means the list is scrolled away from its top row.
		return ((LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	private void click(int id) {
		view(id).performClick();
	}

	/**
	 * The item id carries the list row and the group id selects the action, and
	 * onContextItemSelected reads both in these tests.
	 */
	private static RoboMenuItem item(int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		return item;
	}

	private Menu menu() {
		return ((Toolbar) view(R.id.toolbar)).getMenu();
	}

	private void await(java.util.function.BooleanSupplier condition) {
		// A condition not met within ten seconds fails the test here, where host.await alone would
		// only return false.
		assertTrue(host.await(condition));
	}

	@Test
	public void opensWithTheExpandedListSavedThenLoadsItBackWithItsScrollPosition() {
		launch();
		assertEquals("Audio", screen.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
		// Row 4's uri is built from the web host's URL, so the saved list holds the expanded
		// remote entries.
		assertEquals(web.url("/files/track1.wav"), list().playlist.getItem(4).uri);
		// The expanded list is written under this name in the app's private files.
		assertTrue(screen.getFileStreamPath("Audio234807_playlist.json").exists());
		((RecyclerView) view(R.id.recycler)).scrollToPosition(5);
		// After scrolling toward the last of the six rows, the test waits for layout to move the
		// first fully visible row off position 0.
		await(() -> firstRow() > 0);
		// AppHost keeps the AudioService after the activity is destroyed, so the next launch
		// reuses it.
		controller.pause().stop().destroy();
		// Registered only now, so that only the second launch's load is counted.
		List<Intent> loaded = host.listen("com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.broadcast.PLAYLIST_LOADED");
		// With the web host gone, the second launch takes its list from the saved file, and the
		// single PLAYLIST_LOADED broadcast checked below confirms this.
		web.stop();
		launch();
		assertEquals(1, loaded.size());
		// The scroll position comes back along with the list.
		await(() -> firstRow() > 0);
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowThePlayer() {
		launch();
		((RecyclerView) view(R.id.recycler)).getChildAt(1).performClick();
		await(() -> player.isPlaying() && view(R.id.pause).getVisibility() == View.VISIBLE);
		// Row 1 is the second item, so the player's current index is 1.
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(player.getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
		// The shadow reports 2000 ms for every source, which is under an hour and so shows as m:ss
		// "0:02".
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertTrue(view(R.id.seekbar).isEnabled());
		// The rows' activation catches up with the player after the click, so it is awaited rather
		// than read at once.
		await(() -> ((RecyclerView) view(R.id.recycler)).getChildAt(1).isActivated());
		assertFalse(((RecyclerView) view(R.id.recycler)).getChildAt(0).isActivated());
		// leaving while paused stops the blinking time
		click(R.id.pause);
		await(() -> player.isPaused());
		View time = view(R.id.time_current);
		controller.pause().stop().destroy();
		// The looper is stepped twice by 500 ms; a blink still scheduled at either step would
		// leave the view hidden at one of the checks.
		for (int i = 0; i < 2; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
	}

	@Test
	public void controlsPlayPauseSeekStepAndStopOrMoveTheCursorOfAListNotPlaying() {
		launch();
		click(R.id.play);
		await(() -> player.isPlaying());
		click(R.id.pause);
		await(() -> player.isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would, so the seek reaches
		// the player without touching the bar.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		// 1500 ms lies inside the two-second track that the shadow reports.
		await(() -> player.getCurrentPosition() == 1500);
		click(R.id.next);
		await(() -> player.getPlaylist().getCurrentIndex() == 1);
		// Going back from index 1 returns to 0, and the player is playing again there.
		click(R.id.prev);
		await(() -> player.getPlaylist().getCurrentIndex() == 0 && player.isPlaying());
		click(R.id.stop);
		await(() -> player.isStopped());
		click(R.id.play);
		await(() -> player.isPlaying());
		// The menu's stop item must stop the player just as the stop button does.
		screen.onOptionsItemSelected(menu().findItem(R.id.stop));
		await(() -> player.isStopped());
		// A second list with one file track replaces the player's list, so the screen's own list
		// is no longer the one playing.
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(screen);
		other.id = "Audio234807/other";
		other.source = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
		other.setTracks(new String[] { "track2.wav" }, new String[] { "Other" }, new String[] { "" }, new String[] { "file" });
		player.setPlaylist(other.build());
		// With the player on the other list, next only moves the cursor of the screen's list from
		// 0 to 1; the check of the next started service shows that no service is started.
		click(R.id.next);
		assertEquals(1, list().playlist.getCurrentIndex());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void shuffleAndRepeatToggleWithAToastShowInTheMenuAndPersist() {
		launch();
		// Each indicator click changes the mode on the player's list and announces the change with
		// a toast.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylist().playlistMode);
		click(R.id.indicator_repeat);
		// Successive repeat clicks go to ONE_TRACK, then ALL_TRACKS, then off.
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		// The menu item sets a repeat mode directly, without cycling through the others.
		screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		controller.pause().stop().destroy();
		launch();
		// onPrepareOptionsMenu is called by hand so that the check marks are set from the current
		// modes before they are read.
		screen.onPrepareOptionsMenu(menu());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		// Both modes survive the activity's destroy and relaunch on the player's list.
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylist().playlistMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
	}

	@Test
	public void refreshShowsItsProgressUntilTheListIsExpandedOrFails() {
		launch();
		screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
		// While the list is being expanded, the refresh item carries a progress action view, and
		// the view is cleared when the expansion ends either way.
		assertNotNull(menu().findItem(R.id.refresh).getActionView());
		await(() -> menu().findItem(R.id.refresh).getActionView() == null);
		assertEquals(PlaylistStatus.SAVED, Audio234807_PlaylistManager.readStatus(screen));
		// With the web host stopped, the same refresh ends in ERROR_EXPANDING instead of SAVED.
		web.stop();
		screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
		assertNotNull(menu().findItem(R.id.refresh).getActionView());
		await(() -> menu().findItem(R.id.refresh).getActionView() == null);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio234807_PlaylistManager.readStatus(screen));
	}

	private Dialog trackInfo(int index) {
		// Group 6 on a row first shows a ProgressDialog, and the latest dialog is then awaited
		// until it has the info title view.
		screen.onContextItemSelected(item(6, index));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoShowsAFileTagsOrAStreamStatusAndCancellingStopsTheRequest() throws IOException {
		launch();
		// Maps an asset's file descriptor to a key built from its offset, so the metadata added
		// below matches the descriptor opened for the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
		// The tags are keyed by this asset's descriptor, offset and length, so they apply only to
		// the bundled track1.wav.
		try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio234807/track1.wav")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
					MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
					MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
					MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test tones");
		}
		Dialog dialog = trackInfo(0);
		View info = dialog.getWindow().getDecorView();
		// The title shows the row's own title and the tag's title, separated by a blank line.
		assertEquals("First tone" + System.lineSeparator() + System.lineSeparator() + "Tagged tone", text(info, R.id.title_text));
		assertEquals("Tone maker", text(info, R.id.artist_text));
		assertEquals("Test tones", text(info, R.id.album_text));
		assertEquals("A bundled one-second tone", text(info, R.id.description_text));
		// A file track has no server status, so the stream section stays hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it, Android each time it shows it.
		screen.removeDialog(2);
		// Row 2 is remote, so its tags are keyed by its URL; only a title is given, so the artist
		// and album headings stay hidden.
		ShadowMediaMetadataRetriever.addMetadata(list().playlist.getItem(2).uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tag");
		dialog = trackInfo(2);
		info = dialog.getWindow().getDecorView();
		assertEquals("Remote tone" + System.lineSeparator() + System.lineSeparator() + "Remote tag", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it, Android each time it shows it.
		screen.removeDialog(2);
		// Row 3 is a stream, so the dialog shows the web host's status with its bitrate and no
		// artist.
		dialog = trackInfo(3);
		info = dialog.getWindow().getDecorView();
		String status = text(info, R.id.shoutcast_text);
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, StandInWebHost.BITRATE)));
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it, Android each time it shows it.
		screen.removeDialog(2);
		web.stop();
		MetadataTask request;
		// A listening socket that never answers keeps the request pending, so the cancel reaches
		// it while it still runs.
		try (ServerSocket silentHost = new ServerSocket(StandInWebHost.PORT, 1, InetAddress.getLoopbackAddress())) {
			screen.onContextItemSelected(item(6, 3));
			Dialog progress = ShadowDialog.getLatestDialog();
			// Read before the cancel, because the field is null once the cancel has been handled.
			request = screen.metadataRequest;
			progress.cancel();
			await(() -> screen.metadataRequest == null && !progress.isShowing());
		}
		// The cancelled task must still reach FINISHED after the socket closes.
		await(() -> request.getStatus() == android.os.AsyncTask.Status.FINISHED);
		// No info dialog replaced the progress dialog, so the cancelled result was never shown.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void setAsSoundAsksForStoragePermissionThenSetsOrIsRefused() {
		launch();
		// Registers SetRingtoneServiceTest.MediaStoreStandIn under the MediaStore authority so
		// that the rows inserted into it can be read back.
		SetRingtoneServiceTest.MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		List<Intent> set = host.listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings access starts out refused, so confirming the dialog leads to the system
		// settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		screen.onContextItemSelected(item(2, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from settings with access now allowed moves on to the storage permission
		// request.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// The grant is delivered by hand, since Robolectric does not answer permission requests
		// itself.
		screen.onRequestPermissionsResult(2, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { PackageManager.PERMISSION_GRANTED });
		await(() -> set.size() == 1);
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set.get(0).getAction());
		// The notification default now points at the new file, and its provider row marks it as a
		// notification in the public Notifications directory.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
				new File(mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)).getParentFile());
		// Row 3 is a stream, and a stream cannot be set as the alarm sound.
		screen.onContextItemSelected(item(3, 3));
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		// With no phone radio, setting a ringtone is refused.
		shadowOf((TelephonyManager) screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		screen.onContextItemSelected(item(1, 0));
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// Without mounted storage, setting a notification sound is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.onContextItemSelected(item(2, 1));
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// Only the first set sent a broadcast; none of the refusals did.
		assertEquals(1, set.size());
	}

	@Test
	public void shareSendsWhatIsListenedToAndGoToCurrentTrackToasts() {
		launch();
		// Sharing row 2 sends its title followed by its URL.
		screen.onContextItemSelected(item(4, 2));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Remote tone " + web.url("/files/track2.wav")), sent.getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(menu().findItem(R.id.share));
		// With nothing playing, the menu share sends the title of the current row 0 without a URL.
		assertEquals(screen.getString(R.string.listening_to, "First tone"), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onItemClick(2);
		await(() -> player.isPlaying());
		// While a track plays, the share text uses the now-playing text and appends the track's
		// URL.
		screen.onOptionsItemSelected(menu().findItem(R.id.share));
		assertEquals(screen.getString(R.string.listening_to, player.getNowPlayingText()) + " " + web.url("/files/track2.wav"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStartMergesTheScreensCacheFileAndResyncsAndCacheActionsReachTheCache() throws IOException {
		String remote = web.url("/files/track2.wav");
		AudioCacheService.putCache("audio_cache.dat", null);
		// A cache file owned by the screen marks the remote track as cached under gone.wav, a file
		// that does not exist.
		AudioCacheMap own = new AudioCacheMap(null);
		own.setCached(remote, true);
		own.setFileName(remote, "gone.wav");
		try (FileOutputStream out = host.app.openFileOutput("Audio234807_cache.dat", 0)) {
			own.write(out);
		}
		launch();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The start merges this file into the shared cache and then deletes it.
		await(() -> cache.hasItem(remote) && !host.app.getFileStreamPath("Audio234807_cache.dat").exists());
		assertEquals("audio_cache.dat", cache.currentFile);
		// The screen's file name is also recorded as not found.
		assertTrue(AudioCacheService.isMarkedNotFound(screen, "Audio234807_cache.dat"));
		// Restarting the activity resyncs the cache, and the missing gone.wav leaves the entry
		// uncached.
		controller.stop().start();
		await(() -> !cache.isCached(remote));
		// Group 12 on row 2 puts the track into the cache, and the test waits for its file on
		// disk.
		screen.onContextItemSelected(item(12, 2));
		await(() -> cache.isCached(remote) && new File(cache.getItemPath(remote)).exists());
		// Group 19 removes both the cache entry and its file.
		screen.onContextItemSelected(item(19, 2));
		await(() -> !cache.isCached(remote) && !new File(cache.getItemPath(remote)).exists());
		// Group 11 must play row 2 without streaming it.
		screen.onContextItemSelected(item(11, 2));
		await(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 2 && !player.isStreaming());
		// Group 18 resets a progress of 50 to 0 at once, with no wait needed.
		cache.setItemProgress(remote, 50);
		screen.onContextItemSelected(item(18, 2));
		assertEquals(0, cache.getItem(remote).progress);
		// Groups 16, 14 and 17 pause, resume and stop the player in turn.
		screen.onContextItemSelected(item(16, 2));
		await(() -> player.isPaused());
		screen.onContextItemSelected(item(14, 2));
		await(() -> player.isPlaying());
		screen.onContextItemSelected(item(17, 2));
		await(() -> player.isStopped());
		// For a QUEUED item, group 13 starts a service with the cancel action, and only that
		// action is checked.
		cache.setItemStatus(remote, CacheItem.Status.QUEUED);
		screen.onContextItemSelected(item(13, 2));
		assertEquals("com.example.elmohadis.zrikaphone.FileDownloader.action.CANCEL", shadowOf(host.app).peekNextStartedService().getAction());
	}

	@Test
	public void rotationBringsBackTheTrackInfoTheStatusTextAndTheRefreshProgress() throws IOException {
		launch();
		screen.onItemClick(0);
		await(() -> player.isPlaying());
		String status = text(screen.getWindow().getDecorView(), R.id.track_title);
		// Row 1's info title is kept so it can be compared after the recreate.
		String title = text(trackInfo(1).getWindow().getDecorView(), R.id.title_text);
		// recreate builds a new activity, so screen has to be fetched again.
		controller.recreate();
		screen = (Audio234807) controller.get();
		// The status line is awaited until it matches the text shown before the recreate.
		await(() -> list() != null && status.equals(text(screen.getWindow().getDecorView(), R.id.track_title)));
		// Android shows a managed dialog again after a restart; under Robolectric the test does.
		screen.showDialog(2);
		assertEquals(title, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		web.stop();
		// The silent socket keeps the refresh expanding across the recreate, so the new activity
		// must show the refresh progress again.
		try (ServerSocket silentHost = new ServerSocket(StandInWebHost.PORT, 1, InetAddress.getLoopbackAddress())) {
			screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
			await(() -> Audio234807_PlaylistManager.isExpanding(screen));
			controller.recreate();
			screen = (Audio234807) controller.get();
			await(() -> menu().findItem(R.id.refresh) != null && menu().findItem(R.id.refresh).getActionView() != null);
		}
	}
}
