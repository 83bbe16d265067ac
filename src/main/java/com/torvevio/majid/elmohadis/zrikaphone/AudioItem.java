/*
 * Holds one playlist track and the rules that classify it. isAsset, isRemote and isDownloadable
 * decide whether AudioService reads the track from the assets, from the download cache or from its
 * uri. Equality by type, uri and title lets the player tell whether a requested index holds the
 * track it already has loaded. Parcelable lets a track travel in intents and bundles.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. path is the asset path (folder + "/" + uri) for a bundled file, else
 * the uri.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		FILE, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** Reads a name of the track-types array, such as "remote_file". */
		static Type fromName(String name) {
			// Trimmed and upper-cased in Locale.US, so " remote_file" becomes REMOTE_FILE whatever
			// the device locale. A name with no matching constant makes valueOf throw
			// IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * A FILE item with a null uri, so its path is null and isAsset is false. empty() returns this
	 * one shared instance, so every caller sees the same fields.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE, null);

	public String title;
	public String uri;
	public String path;
	public String album;
	public String artist;
	public String shoutcast;
	public String description;
	public Type type;

	AudioItem(String title, String uri, String description, Type type, String folder) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
		// With folder "audio" and uri "a.mp3" the path is "audio/a.mp3". A uri with a scheme or a
		// leading slash is not an asset, so its path stays the uri.
		path = (isAsset() && folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Null-safe: two nulls count as the same, and one null with a non-null does not.
		return a == b || (a != null && a.equals(b));
	}

	/** Drops a file:// scheme and doubled slashes, so two spellings of one path compare equal. */
	public static String normalizePath(String path) {
		if (path.startsWith("file://")) {
			path = path.substring(7);
		}
		// The lookbehind skips slashes that follow a colon, so a scheme's "://" survives while
		// "/a//b" becomes "/a/b".
		return path.replaceAll("(?<!:)/{2,}", "/");
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A bundled file: a file with a relative uri, found in the assets under the playlist's folder. */
	public boolean isAsset() {
		// A relative uri has no leading slash and no colon, so absolute paths and anything with a
		// scheme are left out.
		return type == Type.FILE && uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains(":");
	}

	public boolean isDownloadable() {
		return type == Type.REMOTE_FILE && isRemote();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		// Title takes part in equality, but hashCode uses only uri and type; equal items still
		// hash alike because they share both.
		return type == other.type && same(uri, other.uri) && same(title, other.title);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return (uri == null ? 0 : uri.hashCode()) * 31 + type.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(path);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(shoutcast);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The reads follow the order of writeToParcel. The path the constructor computes here
			// is overwritten by the next read, and type is set last from its stored name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, Type.FILE, null);
			item.path = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.shoutcast = in.readString();
			item.description = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
