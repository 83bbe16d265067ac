/*
 * Tests the playback service with Robolectric's ShadowMediaPlayer standing in for real decoding.
 * setUp registers 1000 ms media info for each bundled track, both as an asset and as a localhost
 * URL, then builds a playlist from the resource arrays. Each test sends action intents and waits
 * until the service reaches a given state at a given playlist index. It then compares the recorded
 * broadcasts, shortened to words by said(). Cases covered: choosing between asset, local file,
 * cached download and stream; pause, resume and seek; stepping and completion under shuffle and
 * repeat modes; playlists the manager loads or expands; and error reporting.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by the service's actions, extras and broadcasts.
	 */
	static final String Z = "com.torvevio.majid.elmohadis.zrikaphone.";
	private final AppHost host = new AppHost();
	/**
	 * Built at field initialisation, before setUp, so it records every broadcast from the
	 * service's start.
	 */
	private final List<Intent> got = host.listen(Z + "broadcast.STATE_CHANGED", Z + "broadcast.NOW_PLAYING_TEXT_CHANGED",
			Z + "broadcast.POSITION_CHANGED", Z + "broadcast.TRACK_CHANGED", Z + "broadcast.ERROR");
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		// Asset descriptors are told apart by their offset in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
		// Each track is registered twice, once as its asset descriptor and once as a remote URL,
		// so either source prepares with a 1000 ms duration.
		for (String track : new String[] { "track1.wav", "track2.wav" }) {
			AssetFileDescriptor afd = host.app.getAssets().openFd("Audio234807/" + track);
			known(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
			// The descriptor is only needed to build the data source key and is closed right
			// after.
			afd.close();
			known(DataSource.toDataSource("http://localhost:8089/files/" + track));
		}
		service = host.service(AudioService.class);
		// The nanoTime suffix gives each run its own playlist id.
		playlist = PlaylistManagerTest.fromArrays(host, "Audio234807/a" + System.nanoTime());
	}

	private static void known(DataSource source) {
		// MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so prepare completes
		// at once.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Every command names a track index and player type 0, even actions that may not use the
	 * index.
	 */
	private void send(String action, int index) {
		host.app.startService(new Intent(Z + "audio.action." + action, null, host.app, AudioService.class)
				.putExtra(Z + "extra.TRACK_INDEX", index).putExtra(Z + "extra.PLAYER_TYPE", 0));
	}

	/**
	 * Both state and index are checked, because the state alone may still match the previous
	 * track.
	 */
	private void await(AudioService.State state, int index) {
		assertTrue(host.await(() -> service.getState() == state && service.getPlaylist().getCurrentIndex() == index));
	}

	private List<String> said() {
		List<String> said = new ArrayList<>();
		for (Intent i : got) {
			// Strips the prefix plus the 10 characters of "broadcast.", so Z +
			// "broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
			String action = i.getAction().substring(Z.length() + 10);
			// State and text broadcasts become their values, errors become "ERROR " plus the
			// message, and others keep their action name.
			said.add(action.equals("STATE_CHANGED") ? i.getStringExtra(Z + "extra.STATE")
					: action.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(Z + "extra.NOW_PLAYING_TEXT")
					: action.equals("ERROR") ? "ERROR " + i.getStringExtra(Z + "extra.ERROR_MESSAGE") : action);
		}
		// Cleared so the next call reports only later broadcasts.
		got.clear();
		return said;
	}

	@Test
	public void playsBundledLocalRemoteAndCachedTracks() throws Exception {
		File local = new File(host.app.getFilesDir(), "local.wav");
		// The local path is registered with the shadow player so it can be prepared like the
		// bundled tracks.
		known(DataSource.toDataSource(local.getPath()));
		// Appended after the five tracks built from the arrays, so it is index 5.
		playlist.items.add(new AudioItem("Local tone", local.getPath(), null, AudioItem.Type.FILE, null));
		service.setPlaylist(playlist);
		send("PLAY", 0);
		await(AudioService.State.Playing, 0);
		// Expected order: track change, its title as now-playing text, then Preparing and Playing.
		assertEquals(Arrays.asList("TRACK_CHANGED", "First tone", "Preparing", "Playing"), said());
		assertFalse(service.isStreaming());
		assertEquals(1000, service.getDuration());

		send("PLAY", 5);
		await(AudioService.State.Playing, 5);
		assertEquals(DataSource.toDataSource(local.getPath()), shadowOf(service.player).getDataSource());

		// The cache map marks item 2's key as cached under a file name, and an empty file is
		// created at the map's path. Registered as "audio_cache.dat", it makes the service play
		// that file instead of streaming.
		AudioCacheMap cache = new AudioCacheMap(null);
		String uri = playlist.getItemKey(2);
		cache.setCached(uri, true);
		cache.setFileName(uri, "a1.wav");
		File cached = new File(cache.getPath(uri));
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		known(DataSource.toDataSource(cached.getPath()));
		AudioCacheService.putCache("audio_cache.dat", cache);
		try {
			send("PLAY", 2);
			await(AudioService.State.Playing, 2);
			assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(service.player).getDataSource());
			assertFalse(service.isStreaming());
		} finally {
			AudioCacheService.putCache("audio_cache.dat", null);
			cached.delete();
		}
		send("PLAY", 2);
		await(AudioService.State.Playing, 2);
		// With the cache entry gone, item 2 streams from its URL.
		assertTrue(service.isStreaming());
		assertEquals("Remote tone", service.getNowPlayingText());
	}

	@Test
	public void pausesResumesSeeksStepsAndAdvancesByTheRepeatMode() {
		List<AudioItem> all = playlist.items;
		// Only the first two tracks are kept for the navigation checks; all is restored near the
		// end.
		playlist.items = new ArrayList<>(playlist.items.subList(0, 2));
		service.setPlaylist(playlist);
		service.setResumeEnabled(true);
		// With resume enabled, playback starts near this position instead of at zero.
		service.startPosition = 700;
		send("PLAY", 0);
		await(AudioService.State.Playing, 0);
		// The host's clock runs on while it waits.
		assertEquals(700, service.getCurrentPosition(), 100);
		ShadowMediaPlayer player = shadowOf(service.player);
		send("PAUSE", 0);
		await(AudioService.State.Paused, 0);
		send("PLAY", 0);
		await(AudioService.State.Playing, 0);
		// Resuming after a pause reuses the same player instead of preparing a new one.
		assertSame(player, shadowOf(service.player));
		service.seekTo(300);
		host.await(() -> got.size() > 0);
		// subList(2, 7) skips the first TRACK_CHANGED and title broadcasts; seekTo is confirmed by
		// POSITION_CHANGED.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "POSITION_CHANGED"), said().subList(2, 7));
		assertEquals(300, service.getCurrentPosition(), 100);

		send("NEXT", 0);
		await(AudioService.State.Playing, 1);
		send("PREVIOUS", 0);
		await(AudioService.State.Playing, 0);
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		// With order [1, 0] and track 0 current, the previous step in shuffle order is track 1.
		playlist.shuffleOrder = Arrays.asList(1, 0);
		send("PREVIOUS", 0);
		await(AudioService.State.Playing, 1);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays track 1; then ALL_TRACKS wraps from 1 back to 0; then OFF goes 0 to 1
		// and stops on the next completion, keeping index 1.
		shadowOf(service.player).invokeCompletionListener();
		await(AudioService.State.Playing, 1);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playlist.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		shadowOf(service.player).invokeCompletionListener();
		await(AudioService.State.Playing, 0);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(service.player).invokeCompletionListener();
		await(AudioService.State.Playing, 1);
		shadowOf(service.player).invokeCompletionListener();
		await(AudioService.State.Stopped, 1);

		// A pause while a remote track buffers leaves it paused once prepared; PLAY starts it there.
		playlist.items = all;
		// A 200 ms preparation delay keeps the remote track in Preparing long enough for the PAUSE
		// to land.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(all.get(2).uri), new ShadowMediaPlayer.MediaInfo(1000, 200));
		service.setResumeEnabled(true);
		send("PLAY", 2);
		await(AudioService.State.Preparing, 2);
		send("PAUSE", 2);
		await(AudioService.State.Paused, 2);
		assertFalse(service.player.isPlaying());
		said();
		send("PLAY", 2);
		await(AudioService.State.Playing, 2);
		// Resuming after preparation sends only Playing, and starts from the 700 ms resume
		// position.
		assertEquals(Arrays.asList("Playing"), said());
		assertEquals(700, service.getCurrentPosition(), 100);
	}

	@Test
	public void playsARequestedPlaylistOnceTheManagerLoadsOrExpandsIt() throws Exception {
		Audio234807_PlaylistManager.setCurrentPlaylist(playlist);
		// The playlist is saved to a3.json first, so the load intent passed with PLAY has a file
		// to read.
		host.app.startService(PlaylistManagerTest.intent(host, "SAVE", "a3.json"));
		assertTrue(host.await(() -> new File(host.app.getFilesDir(), "a3.json").length() > 0));
		Intent load = Audio234807_PlaylistManager.createLoadIntent(host.app, "a3.json");
		// The PLAY names a playlist id and carries a PendingIntent that asks the manager to load
		// it; the test expects track 1 of that playlist to play once it is loaded.
		host.app.startService(new Intent(Z + "audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra(Z + "extra.TRACK_INDEX", 1).putExtra(Z + "extra.PLAYLIST_ID", playlist.id)
				.putExtra(Z + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0, load, 0)));
		await(AudioService.State.Playing, 1);
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals("Second tone", service.getCurrentItem().title);

		// A playlist built from an id alone has no tracks, so index 5 can only play after the
		// manager's expansion adds them.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.id = playlist.id + "x";
		Audio234807_PlaylistManager.setCurrentPlaylist(expander.build());
		host.app.startService(new Intent(Z + "audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra(Z + "extra.TRACK_INDEX", 5).putExtra(Z + "extra.PLAYLIST_ID", expander.id));
		// The web host serves the asset folder on the fixed port, so expansion can fetch the
		// remote list that supplies index 5.
		StandInWebHost web = new StandInWebHost(new File("src/main/assets/Audio234807"), StandInWebHost.PORT);
		try {
			host.app.startService(PlaylistManagerTest.intent(host, "EXPAND", null)
					.putExtra(PlaylistManagerTest.X + "FILES_RES_ID", R.array.Audio234807_track_files)
					.putExtra(PlaylistManagerTest.X + "TITLES_RES_ID", R.array.Audio234807_track_titles)
					.putExtra(PlaylistManagerTest.X + "DESCRIPTIONS_RES_ID", R.array.Audio234807_track_descriptions)
					.putExtra(PlaylistManagerTest.X + "TRACK_TYPES_RES_ID", R.array.Audio234807_track_types));
			await(AudioService.State.Playing, 5);
		} finally {
			web.stop();
		}
		assertEquals(expander.id, service.getPlaylist().id);
	}

	@Test
	public void aTrackThatCannotPlayReportsAnErrorAndStops() {
		// lost.wav has no registered media info, so preparing it fails, and the message names the
		// folder and file.
		playlist.items.add(new AudioItem("Lost tone", "lost.wav", null, AudioItem.Type.FILE, "Audio234807"));
		service.setPlaylist(playlist);
		send("PLAY", 5);
		await(AudioService.State.Stopped, 5);
		assertEquals(Arrays.asList("TRACK_CHANGED", "Lost tone", "Stopped", "ERROR Unable to play Lost tone: Audio234807/lost.wav"), said());

		send("PLAY", 1);
		await(AudioService.State.Playing, 1);
		// Simulates a player error; the codes are only passed through into the message.
		shadowOf(service.player).invokeErrorListener(1, -1004);
		await(AudioService.State.Stopped, 1);
		// After the clear above, index 5 follows TRACK_CHANGED, title, Preparing, Playing and
		// Stopped.
		assertEquals("ERROR Unable to play Second tone (error 1, -1004)", said().get(5));
	}
}
