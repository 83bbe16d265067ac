/*
 * Tests the download-cache service under Robolectric against a local web host that serves a
 * temporary folder. Each test requests downloads, deletes, saves or loads, either through intents
 * or through direct calls as a bound caller would. It then waits on the AppHost for the broadcasts
 * it listens to and checks the cache map, the files on disk and the notifications. Cache maps live
 * in a static table keyed by file name, which outlives a single service instance. A test that
 * simulates a new process therefore clears its entry with putCache(name, null). The tests also
 * rely on listened broadcasts being recorded in the order they are sent.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import static com.torvevio.majid.elmohadis.zrikaphone.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Fixed-seed random content (seed 7), so every run serves the same 40000 bytes and the
	 * downloaded copy can be compared byte for byte.
	 */
	private final byte[] audio = new byte[40000];
	/**
	 * Not final: the save-and-load test replaces it with a fresh host to stand for a new process.
	 */
	private AppHost host = new AppHost();
	private StandInWebHost web;
	private AudioCacheService cache;
	private String uri;

	@Before
	public void setUp() throws Exception {
		new Random(7).nextBytes(audio);
		Files.write(new File(folder.getRoot(), "a.wav").toPath(), audio);
		// Port 0 is passed here, unlike the tests using StandInWebHost.PORT, so every URL is built
		// through web.url rather than written out.
		web = new StandInWebHost(folder.getRoot(), 0);
		uri = web.url("/files/a.wav");
		// Taken from the host rather than started, so tests call its methods directly and also see
		// what it does with delivered intents.
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		web.stop();
	}

	/**
	 * Explicit intent for AudioCacheService with an action and no data URI.
	 */
	private Intent intent(String action) {
		return new Intent(action, null, host.app, AudioCacheService.class);
	}

	/**
	 * startService only queues the intent; runStarted has the host deliver it, so an assertion
	 * right after start sees the service's first reaction, such as the QUEUED status.
	 */
	private void start(Intent intent) {
		host.app.startService(intent);
		host.runStarted();
	}

	/**
	 * download only reports that the request was accepted; the file arrives later, so the helper
	 * also waits until the item counts as cached.
	 */
	private void download(String from) {
		assertTrue(cache.download(from));
		assertTrue(host.await(() -> cache.isCached(from)));
	}

	@Test
	public void downloadIntentStoresFileSendsAutoplayAndSavesMap() throws Exception {
		// Both kinds go into one list in arrival order, so index 0 is expected to be the download
		// and index 1 the map save.
		List<Intent> got = host.listen(BROADCAST_DOWNLOADED, BROADCAST_SAVED);
		// Names the current map file, which the save broadcast later reports and which must then
		// exist in the app's files.
		cache.setCurrentFile("c1.dat", false);
		// The service is expected to fire this broadcast once the download finishes, because the
		// autoplay extra is true.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("c1.play"), 0);
		start(intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
		// Right after delivery the item is only queued; the transfer has not started.
		assertEquals(CacheItem.Status.QUEUED, cache.getItem(uri).status);
		assertTrue(host.await(() -> got.size() == 2));
		assertEquals(BROADCAST_DOWNLOADED, got.get(0).getAction());
		assertEquals("c1.dat", got.get(1).getStringExtra(EXTRA_FILENAME));
		// The path reported in EXTRA_TO_PATH must hold exactly the bytes written in setUp.
		assertArrayEquals(audio, Files.readAllBytes(new File(got.get(0).getStringExtra(EXTRA_TO_PATH)).toPath()));
		assertEquals("c1.play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertTrue(host.app.getFileStreamPath("c1.dat").exists());
	}

	@Test
	public void cachedUriWithItsFileIsNotDownloadedAgain() {
		download(uri);
		List<Intent> got = host.listen(BROADCAST_ALREADY_IN_CACHE);
		assertTrue(cache.download(uri));
		// No started service is recorded, so an already cached URI with its file present is
		// answered without starting a transfer.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertTrue(host.await(() -> got.size() == 1));
		assertEquals(cache.getItemPath(uri), got.get(0).getStringExtra(EXTRA_TO_PATH));
		// No download, so nothing counted and no "Downloading" notification left behind.
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void serverErrorHtmlPageAndNoNetworkFail() {
		// Two failures are expected, reported in the order they were requested.
		List<Intent> got = host.listen(BROADCAST_ERROR);
		String error = web.url("/status/500"), page = web.url("/page.html");
		assertTrue(cache.download(error));
		assertTrue(cache.download(page));
		assertTrue(host.await(() -> got.size() == 2));
		// A server error puts its status code as text into the message; the HTML page puts its
		// content type there instead.
		assertEquals("500", got.get(0).getStringExtra(EXTRA_ERROR_MESSAGE));
		assertEquals(error, got.get(0).getStringExtra(EXTRA_FILE));
		assertEquals("text/html", got.get(1).getStringExtra(EXTRA_ERROR_MESSAGE));
		assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
		// A failed download leaves no file at the item's path.
		assertFalse(new File(cache.getItemPath(page)).exists());
		// With no active network the request is refused at once, so download returns false.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download(uri));
	}

	@Test
	public void cancelStopsRunningDownload() {
		// The stream URL keeps the transfer running long enough to be cancelled; the test first
		// waits for the notification to show progress above zero.
		String stream = web.url("/stream");
		assertTrue(cache.download(stream));
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0));
		assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(stream).status);
		// The cancel goes to FileDownloader, not to AudioCacheService, and names the transfer by
		// its source URI.
		host.app.startService(new Intent("com.example.elmohadis.zrikaphone.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
				.putExtra(EXTRA_FROM_URI, stream));
		assertTrue(host.await(() -> cache.getItem(stream).status == CacheItem.Status.CANCELLED));
		// Cancelling removes the partial file.
		assertFalse(new File(cache.getItemPath(stream)).exists());
	}

	@Test
	public void deleteRemovesFileOrReportsFailure() throws Exception {
		download(uri);
		File file = new File(cache.getItemPath(uri));
		List<Intent> got = host.listen(BROADCAST_DELETED, BROADCAST_ERROR);
		start(intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri));
		assertTrue(host.await(() -> got.size() == 1));
		assertEquals(BROADCAST_DELETED, got.get(0).getAction());
		assertFalse(file.exists() || cache.isCached(uri));
		// a folder with content at the item's path cannot be deleted
		download(uri);
		file = new File(cache.getItemPath(uri));
		assertTrue(file.delete() && new File(file, "x").mkdirs());
		start(intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri));
		assertTrue(host.await(() -> got.size() == 2));
		// The error text is "Unable to delete " followed by the path, and the item stays marked as
		// cached.
		assertEquals("Unable to delete " + file, got.get(1).getStringExtra(EXTRA_ERROR_MESSAGE));
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void savedCacheLoadsInNewInstanceAndMissingFileIsError() {
		List<Intent> got = host.listen(BROADCAST_SAVED, BROADCAST_ERROR);
		cache.setCurrentFile("c5.dat", false);
		// c5.dat does not exist yet, so selecting it as the current file is answered with an
		// error.
		assertTrue(host.await(() -> got.size() == 1));
		assertEquals(BROADCAST_ERROR, got.get(0).getAction());
		// The status change is held in memory until ACTION_SAVE_CACHE writes the map under the
		// current name.
		cache.setItemStatus(uri, CacheItem.Status.PAUSED);
		start(intent(ACTION_SAVE_CACHE));
		assertTrue(host.await(() -> got.size() == 2));
		assertEquals("c5.dat", got.get(1).getStringExtra(EXTRA_FILENAME));
		// a new process: no map in the table, a new service
		AudioCacheService.putCache("c5.dat", null);
		// Fresh host and service, so only the file on disk can bring the PAUSED status back.
		host = new AppHost();
		cache = host.service(AudioCacheService.class);
		List<Intent> loaded = host.listen(BROADCAST_LOADED, BROADCAST_ERROR);
		// Selecting an existing file loads it, and the PAUSED status returns from disk.
		cache.setCurrentFile("c5.dat", false);
		assertTrue(host.await(() -> loaded.size() == 1));
		assertEquals(CacheItem.Status.PAUSED, cache.getItem(uri).status);
		// Without EXTRA_FILENAME the load reads the current file; with the missing name at 163 it
		// reports an error.
		start(intent(ACTION_LOAD_CACHE));
		assertTrue(host.await(() -> loaded.size() == 2));
		assertEquals(BROADCAST_LOADED, loaded.get(1).getAction());
		start(intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "c5_missing.dat"));
		assertTrue(host.await(() -> loaded.size() == 3));
		assertEquals(BROADCAST_ERROR, loaded.get(2).getAction());
	}

	@Test
	public void mergeAndDeleteFoldsOtherFileIntoCurrent() {
		// The query suffix makes a second key for the same file, used to see which map wins a
		// conflict.
		String other = "c6_other.dat", both = uri + "?both";
		List<Intent> got = host.listen(BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ERROR);
		cache.setItemStatus(both, CacheItem.Status.STOPPED);
		cache.setItemFlag(uri, true);
		// EXTRA_FILENAME saves the in-memory map under another name, holding both as STOPPED and
		// the flag on uri.
		start(intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, other));
		cache.setCurrentFile("c6.dat", false);
		// Two broadcasts are awaited: the save of the other file and the outcome of switching to
		// c6.dat.
		assertTrue(host.await(() -> got.size() == 2));
		cache.setItemStatus(both, CacheItem.Status.PAUSED);
		// The loader folds the other file into the current map and then deletes it; the test waits
		// for its third broadcast and for the file to be gone.
		start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, other)
				.putExtra("com.example.elmohadis.zrikaphone.extra.MERGE_AND_DELETE", true));
		assertTrue(host.await(() -> got.size() == 3 && !host.app.getFileStreamPath(other).exists()));
		assertEquals(other, got.get(2).getStringExtra(EXTRA_FILENAME));
		// The deleted file is remembered as not found.
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, other));
		// the current map's item wins over the merged file's
		assertEquals(CacheItem.Status.PAUSED, cache.getItem(both).status);
		// The flag saved in the other file is carried over by the merge.
		assertTrue(cache.isCached(uri));
		// The merged map is the same object the static table holds under the current name.
		assertSame(cache.cache, AudioCacheService.getCache("c6.dat"));
	}

	@Test
	public void downloadTaggedWithAnotherFileIsRecordedThere() {
		List<Intent> got = host.listen(BROADCAST_DOWNLOADED);
		cache.setCurrentFile("c7_a.dat", false);
		// The request is tagged with c7_a.dat, the map current when it is made; switching to c7_b
		// before completion must not move it.
		assertTrue(cache.download(uri));
		cache.setCurrentFile("c7_b.dat", false);
		assertTrue(host.await(() -> got.size() == 1));
		assertTrue(AudioCacheService.getCache("c7_a.dat").isCached(uri));
		assertTrue(host.app.getFileStreamPath("c7_a.dat").exists());
		// The map current at completion has no entry for the URI.
		assertFalse(cache.hasItem(uri));
		assertTrue(new File(got.get(0).getStringExtra(EXTRA_TO_PATH)).exists());
	}

	@Test
	public void boundCallerReadsItem() {
		download(uri);
		// Progress is stored on the item and read back unchanged through getItem.
		cache.setItemProgress(uri, 1234);
		CacheItem item = cache.getItem(uri);
		assertTrue(item.saved && cache.isCached(uri) && cache.hasItem(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(1234, item.progress);
		// The full path is the cache location followed by the item's file name.
		assertTrue(cache.getItemPath(uri).endsWith("/" + item.fileName));
		// An unknown URI gives an item with status NONE and an empty path, not null.
		assertEquals(CacheItem.Status.NONE, cache.getItem(uri + "?none").status);
		assertEquals("", cache.getItemPath(uri + "?none"));
	}
}
