/*
 * Tests the playlist manager service and Playlist navigation. Covers saving a playlist to JSON in
 * the app's files and loading it back; the status reported for stale, missing, malformed and
 * unnamed files; and expanding the resource arrays with a list fetched from a local web host. Also
 * covers cancellation and how shuffle and repeat modes drive next and previous. send() pairs each
 * request with the next broadcast and the status the manager stored. AudioServiceTest reuses
 * intent() and fromArrays().
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * P prefixes the manager's actions and broadcasts; X prefixes its extras.
	 */
	static final String P = "com.torvevio.majid.elmohadis.zrikaphone.Audio234807.PlaylistManager.";
	static final String X = "com.torvevio.majid.elmohadis.zrikaphone.PlaylistManager.extra.";
	private final AppHost host = new AppHost();
	/**
	 * Created at field initialisation, so every broadcast of the test is recorded in arrival
	 * order.
	 */
	private final List<Intent> got = host.listen(P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
			P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED", P + "broadcast.ERROR");

	static Intent intent(AppHost host, String action, String file) {
		// The file name may be null; the extra is still put.
		return new Intent(P + "action." + action, null, host.app, Audio234807_PlaylistManager.class).putExtra(X + "FILENAME", file);
	}

	/** The list the screen builds from the track arrays, nothing fetched. */
	static Playlist fromArrays(AppHost host, String id) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.id = id;
		expander.source = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
		// The four arrays are parallel, one entry per track.
		expander.setTracks(host.app.getResources().getStringArray(R.array.Audio234807_track_files),
				host.app.getResources().getStringArray(R.array.Audio234807_track_titles),
				host.app.getResources().getStringArray(R.array.Audio234807_track_descriptions),
				host.app.getResources().getStringArray(R.array.Audio234807_track_types));
		return expander.build();
	}

	/** Sends the intent and returns the status named by the next broadcast. */
	private String send(Intent intent) {
		// Counts first, then waits for any newer broadcast, so earlier ones are ignored.
		int before = got.size();
		host.app.startService(intent);
		assertTrue(host.await(() -> got.size() > before));
		Intent last = got.get(got.size() - 1);
		// Result has the form "broadcast.PLAYLIST_SAVED SAVED": action without prefix, then the
		// status the manager stored.
		return last.getAction().substring(P.length()) + " " + Audio234807_PlaylistManager.readStatus(host.app);
	}

	@Test
	public void savesThePlaylistFileAndLoadsItBack() {
		Playlist saved = fromArrays(host, "Audio234807/p3");
		// Non-default repeat mode, index and shuffle order, so the round trip proves they are
		// saved.
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(2);
		saved.shuffle();
		Audio234807_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals("broadcast.PLAYLIST_SAVED SAVED", send(intent(host, "SAVE", "p3.json")));
		assertTrue(new File(host.app.getFilesDir(), "p3.json").length() > 0);

		// Clearing the current playlist forces the load to read the file; the status for that is
		// FRESH.
		Audio234807_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("broadcast.PLAYLIST_LOADED FRESH", send(intent(host, "LOAD", "p3.json")));
		// Index 1 is the load broadcast, since index 0 was the save.
		assertEquals("Audio234807/p3", got.get(1).getStringExtra(X + "PLAYLIST_ID"));
		Playlist loaded = Audio234807_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.items, loaded.items);
		assertEquals("Audio234807/track2.wav", loaded.getItem(1).path);
		assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(3).type);
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		assertEquals(Arrays.asList(Playlist.RepeatMode.ALL_TRACKS, 2, saved.timestamp, "Audio234807"),
				Arrays.asList(loaded.repeatMode, loaded.getCurrentIndex(), loaded.timestamp, loaded.folder));

		Audio234807_PlaylistManager.setCurrentPlaylist(null);
		// Saving with no current playlist is reported as ERROR_SAVING.
		assertEquals("broadcast.ERROR ERROR_SAVING", send(intent(host, "SAVE", "p3.json")));
	}

	@Test
	public void loadTellsStaleMissingAndBadFiles() throws Exception {
		Audio234807_PlaylistManager.setCurrentPlaylist(fromArrays(host, "Audio234807/p1"));
		send(intent(host, "SAVE", "p1.json"));
		// Sleeping 20 ms makes the file older than the 10 ms age limit, so it is reported as
		// STALE.
		Thread.sleep(20);
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", send(intent(host, "LOAD", "p1.json").putExtra(X + "MAX_AGE_MILLISECS", 10L)));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", send(intent(host, "LOAD", "p1-missing.json")));
		try (FileOutputStream os = host.app.openFileOutput("p1-bad.json", 0)) {
			os.write("not json".getBytes("UTF-8"));
		}
		assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", send(intent(host, "LOAD", "p1-bad.json")));
		// An empty file name is an ERROR broadcast, not PLAYLIST_NOT_LOADED.
		assertEquals("broadcast.ERROR ERROR_LOADING", send(intent(host, "LOAD", "")));
	}

	@Test
	public void expandsTheArraysFetchingTheRemoteListAndSaves() throws Exception {
		// The host must listen on the fixed port, because the remote list is fetched from there.
		StandInWebHost web = new StandInWebHost(new File("src/main/assets/Audio234807"), StandInWebHost.PORT);
		try {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
			expander.id = "Audio234807/p2";
			Audio234807_PlaylistManager.setCurrentPlaylist(expander.build());
			host.app.startService(intent(host, "EXPAND", "p2.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
					.putExtra(X + "FILES_RES_ID", R.array.Audio234807_track_files)
					.putExtra(X + "TITLES_RES_ID", R.array.Audio234807_track_titles)
					.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio234807_track_descriptions)
					.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio234807_track_types));
			// Waits for both the expansion and, since SAVE_AFTER_EXPANDING is true, the save.
			assertTrue(host.await(() -> got.size() == 2));
		} finally {
			web.stop();
		}
		assertEquals(P + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
		assertEquals(P + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
		Playlist expanded = Audio234807_PlaylistManager.getCurrentPlaylist();
		// Six tracks: five from the arrays plus one from the remote list at index 5, titled by its
		// file name.
		assertEquals(6, expanded.size());
		AudioItem listed = expanded.getItem(5);
		assertEquals(Arrays.asList("track2.wav", "http://localhost:" + StandInWebHost.PORT + "/files/track2.wav", AudioItem.Type.REMOTE_FILE),
				Arrays.asList(listed.title, listed.uri, listed.type));
		assertTrue(expanded.getItem(0).isAsset());

		Audio234807_PlaylistManager.setCurrentPlaylist(null);
		// Expanding with no current playlist is reported as ERROR_EXPANDING.
		assertEquals("broadcast.ERROR ERROR_EXPANDING", send(intent(host, "EXPAND", "p2.json")));
	}

	@Test
	public void cancelTurnsLaterLoadsAndExpansionsIntoCancellations() {
		Audio234807_PlaylistManager.setCurrentPlaylist(fromArrays(host, "Audio234807/p4"));
		// A cancel sent first makes the next load and expansion answer as cancelled, in that
		// order.
		host.app.startService(intent(host, "CANCEL", null));
		host.app.startService(intent(host, "LOAD", "p4.json"));
		host.app.startService(intent(host, "EXPAND", "p4.json"));
		assertTrue(host.await(() -> got.size() >= 2));
		assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(X + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", got.get(1).getStringExtra(X + "STATUS"));
	}

	@Test
	public void shuffledPlayVisitsEveryTrackOnceThenFollowsTheRepeatMode() {
		Playlist p = fromArrays(host, "Audio234807/order");
		p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		p.setCurrentIndex(3);
		// Shuffling with track 3 current puts 3 first in the order.
		p.shuffle();
		assertEquals(3, (int)p.shuffleOrder.get(0));
		int[] seen = new int[5];
		// Four manual steps visit the other four tracks once each, so only seen[3] stays zero.
		for (int i = 1; i < 5; i++) {
			seen[p.next(Playlist.AdvanceMode.MANUAL)]++;
		}
		assertEquals("[1, 1, 1, 0, 1]", Arrays.toString(seen));
		int last = p.getCurrentIndex();
		// An automatic step past the end with repeat off returns -1 and keeps the current index.
		assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(last, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(last, p.next(Playlist.AdvanceMode.AUTOMATIC));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps to the start of the shuffle order, which is track 3; previous then
		// steps back to the last.
		assertEquals(3, p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(last, p.previous());
	}
}
