package com.torvevio.majid.elmohadis.zrikaphone;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current index, its play order (in sequence or shuffled) and its
 * repeat mode. Saved as JSON by PlaylistFile; built from the track arrays by PlaylistExpander and
 * Expander.
 */
public class Playlist {

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum UpdateMode { AUTOMATIC }

	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public String id;
	public String title;
	public String name;
	public String description;
	public String folder;
	public int startIndex;
	public long databaseId;
	public UpdateMode updateMode = UpdateMode.AUTOMATIC;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public boolean autoPlay;
	public long timestamp;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex;

	/** The folder is the id's part before '/': "Audio234807/playlist_1" is in "Audio234807". */
	Playlist(String id) {
		this.id = id;
		folder = id.substring(0, Math.max(0, id.indexOf('/')));
		timestamp = System.currentTimeMillis();
	}

	/** The playlist a PlaylistFile read; a file that does not hold one throws IOException. */
	public Playlist(PlaylistFile file, Context context, byte flags) throws IOException {
		try {
			JSONObject json = file.json.getJSONObject("playlist");
			id = json.getString("id");
			title = json.optString("title", null);
			name = json.optString("name", null);
			description = json.optString("description", null);
			folder = json.getString("folder");
			startIndex = json.getInt("startIndex");
			databaseId = json.getLong("databaseId");
			updateMode = UpdateMode.valueOf(json.getString("updateMode"));
			playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			autoPlay = json.getBoolean("autoPlay");
			timestamp = json.getLong("timestamp");
			currentIndex = json.getInt("currentIndex");
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(o.optString("title", null), o.getString("uri"), o.optString("description", null),
						AudioItem.Type.valueOf(o.getString("type")), folder);
				item.album = o.optString("album", null);
				item.artist = o.optString("artist", null);
				item.shoutcast = o.optString("shoutcast", null);
				items.add(item);
			}
			array = json.getJSONArray("shuffleOrder");
			for (int i = 0; i < array.length(); i++) {
				shuffleOrder.add(array.getInt(i));
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			array.put(new JSONObject().put("title", item.title).put("uri", item.uri).put("description", item.description)
					.put("type", item.type.name()).put("album", item.album).put("artist", item.artist).put("shoutcast", item.shoutcast));
		}
		return new JSONObject().put("id", id).put("title", title).put("name", name).put("description", description)
				.put("folder", folder).put("startIndex", startIndex).put("databaseId", databaseId)
				.put("updateMode", updateMode.name()).put("playlistMode", playlistMode.name()).put("repeatMode", repeatMode.name())
				.put("autoPlay", autoPlay).put("timestamp", timestamp).put("currentIndex", currentIndex)
				.put("items", array).put("shuffleOrder", new JSONArray(shuffleOrder));
	}

	/** Comparisons read the public fields as they are, so there is nothing to prepare. */
	public static void prepare() {
	}

	/** A list is expandable when the track arrays hold a remote playlist to fetch. */
	public static boolean isExpandable(Context context) {
		return Arrays.asList(context.getResources().getStringArray(R.array.Audio234807_track_types)).contains("remote_playlist");
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The download cache is keyed by uri. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves to the next track in playlist or shuffle order and returns its index. Past the last
	 * track it wraps with ALL_TRACKS, else returns -1 and stays. An AUTOMATIC advance (a track
	 * ended) stays on the track with ONE_TRACK.
	 */
	public int next(AdvanceMode mode) {
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		return step(1);
	}

	/** As next, backwards; before the first track it wraps with ALL_TRACKS, else returns -1. */
	public int previous() {
		return step(-1);
	}

	private int step(int delta) {
		List<Integer> order = new ArrayList<>();
		if (playlistMode == PlaylistMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			order = shuffleOrder;
		} else {
			for (int i = 0; i < items.size(); i++) {
				order.add(i);
			}
		}
		if (order.isEmpty()) {
			return -1;
		}
		int position = order.indexOf(currentIndex) + delta;
		if (position < 0 || position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = (position < 0) ? order.size() - 1 : 0;
		}
		currentIndex = order.get(position);
		return currentIndex;
	}

	/** A new shuffle order led by the current track, so shuffled play goes on from it through every other track once. */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	}

	/**
	 * A playlist file in the app's private files: JSON holding the playlist and the time it was
	 * written.
	 */
	public static class PlaylistFile {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** A cancel during the read leaves the file CANCELLED and unread. */
		public void read(Context context, String fileName) throws IOException {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			state = State.DONE;
		}

		public void write(DataOutputStream os) throws IOException {
			timestamp = System.currentTimeMillis();
			try {
				os.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Expands the track arrays into a playlist: every entry becomes one item, except a remote
	 * playlist, which is fetched and becomes the tracks it lists (.m3u).
	 */
	public static class Expander {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		public int startIndex;
		public String name;
		public String description;
		public long databaseId;
		private final String id;
		private final String title;
		private Playlist playlist;

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public synchronized void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** A cancel wins over any later state. */
		private synchronized void setState(State s) {
			if (state != State.CANCELLED) {
				state = s;
			}
		}

		public Playlist getPlaylist() {
			return playlist;
		}

		/** Cancellation is checked between entries; a cancel or a failed fetch leaves no playlist. */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			setState(State.RUNNING);
			Playlist expanded = new Playlist(id);
			expanded.title = title;
			expanded.name = name;
			expanded.description = description;
			expanded.databaseId = databaseId;
			expanded.startIndex = expanded.currentIndex = startIndex;
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Type type = AudioItem.Type.fromName(types[i]);
					if (type == AudioItem.Type.REMOTE_PLAYLIST) {
						expanded.items.addAll(fetch(files[i], descriptions[i]));
					} else {
						expanded.items.add(new AudioItem(titles[i], files[i], descriptions[i], type, expanded.folder));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				setState(State.FAILED);
				return this;
			}
			setState(State.DONE);
			if (!isCancelled()) {
				playlist = expanded;
			}
			return this;
		}

		private static List<AudioItem> fetch(String url, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(url + ": HTTP " + connection.getResponseCode());
				}
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
			String[] lines = bytes.toString("UTF-8").split("\r?\n");
			List<AudioItem> tracks = new ArrayList<>();
			String title = null;
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("#EXTINF")) {
					title = line.substring(line.indexOf(',') + 1);
				} else if (line.length() > 0 && !line.startsWith("#")) {
					tracks.add(listed(title, url, line, description));
					title = null;
				}
			}
			return tracks;
		}

		/** A listed track, its uri resolved against the list's; untitled, it is named by its uri. */
		private static AudioItem listed(String title, String listUrl, String uri, String description) throws IOException {
			uri = new URL(new URL(listUrl), uri).toString();
			return new AudioItem((title != null) ? title : uri, uri, description, AudioItem.Type.REMOTE_FILE, null);
		}
	}

	/** Builds a playlist from the track arrays (FROM_RESOURCES, nothing fetched) or an empty one for the manager to expand. */
	public static class PlaylistExpander {
		public enum ExpanderState { EMPTY, FROM_RESOURCES }

		public String id;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public ExpanderState source = ExpanderState.EMPTY;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		public PlaylistExpander(Context context) {
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id);
			playlist.updateMode = updateMode;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			if (source == ExpanderState.FROM_RESOURCES) {
				for (int i = 0; i < files.length; i++) {
					playlist.items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.fromName(types[i]), playlist.folder));
				}
			}
			return playlist;
		}
	}
}
