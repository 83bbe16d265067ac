/*
 * Tests the Shoutcast metadata task against a local web host serving a temporary folder. Track
 * info is read three times: with no listeners, with one open stream connection, and after the host
 * is stopped, when the shared TrackInfo.empty() instance is expected.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final AppHost host = new AppHost();

	/**
	 * Runs the task and waits on the host until its callback supplies a result; the reference
	 * holds the value passed to the await condition.
	 */
	private TrackInfo fetch(String streamUrl) {
		final AtomicReference<TrackInfo> result = new AtomicReference<>();
		new ShoutcastMetadataTask(new MetadataListener() {
			@Override
			public void onMetadataLoaded(TrackInfo trackInfo) {
				result.set(trackInfo);
			}
		}).execute(streamUrl);
		assertTrue(host.await(() -> result.get() != null));
		return result.get();
	}

	@Test
	public void readsTheStreamServersStatusPage() throws Exception {
		// A bundled track is copied under a name with a comma and a space, which must come back
		// whole as the song title.
		Files.copy(new File("src/main/assets/Audio234807/track1.wav").toPath(), folder.getRoot().toPath().resolve("tone, one.wav"));
		StandInWebHost webHost = new StandInWebHost(folder.getRoot(), 0);
		String streamUrl = webHost.url("/stream");

		TrackInfo idle = fetch(streamUrl);
		assertEquals(0, idle.listeners);
		assertEquals(1, idle.online);
		assertEquals(0, idle.peakListeners);
		assertEquals(StandInWebHost.MAX_LISTENERS, idle.maxListeners);
		assertEquals(StandInWebHost.MAX_LISTENERS, idle.serverMaxListeners);
		assertEquals(StandInWebHost.BITRATE, idle.bitrate);
		assertEquals("tone, one.wav", idle.getSongTitle());

		// Reading the response code opens a stream connection, which counts as one listener until
		// it is disconnected.
		HttpURLConnection listener = (HttpURLConnection) new URL(streamUrl).openConnection();
		assertEquals(200, listener.getResponseCode());
		TrackInfo listened = fetch(streamUrl);
		assertEquals(1, listened.listeners);
		assertEquals(1, listened.peakListeners);
		listener.disconnect();

		webHost.stop();
		// After the host stops, the task reports the very same empty instance, not merely an equal
		// one.
		assertSame(TrackInfo.empty(), fetch(streamUrl));
	}
}
