/*
 * Tests that the ringtone service refuses a remote track that is not in the download cache.
 * setSound builds a one-track playlist from parallel arrays and sends its item and folder with the
 * notification type. It then waits for the first answering broadcast. MediaStoreStandIn is a
 * minimal content provider. It keeps inserted rows in a list, hands out URIs ending in each row's
 * 1-based position, and answers a row's MIME type from that position.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final AppHost host = new AppHost();

	/**
	 * The track goes through the same expander as the app's playlists, so the item carries the
	 * type and folder the service expects.
	 */
	private Intent setSound(String uri, String type) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.id = "Audio234807/test";
		expander.source = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
		expander.setTracks(new String[] { uri }, new String[] { "Tone" }, new String[] { "" }, new String[] { type });
		Playlist playlist = expander.build();
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(0));
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder);
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		// The listener is registered before startService, so the answer cannot be missed.
		List<Intent> received = host.listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
		host.app.startService(intent);
		assertTrue(host.await(() -> !received.isEmpty()));
		return received.get(0);
	}

	/** The host's media store: keeps the rows inserted, answers their MIME type. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Rows in insertion order; a row's id is its index plus one.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The first insert returns the given URI with id 1 appended, the second with id 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Parses the id and subtracts one to find the row, then returns its MIME_TYPE value.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Queries return no cursor, and delete and update report zero rows changed.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void refusesARemoteTrackNotInTheDownloadCache() {
		// An empty map under "audio_cache.dat" ensures the remote URL has no cached entry.
		AudioCacheService.putCache("audio_cache.dat", new AudioCacheMap(null));
		Intent result = setSound("http://localhost:1/files/track2.wav", "remote_file");
		assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
		// The message is the app's string resource for tracks not yet downloaded.
		assertEquals(host.app.getString(R.string.ringtone_not_downloaded), result.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
	}
}
