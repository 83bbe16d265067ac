/*
 * Each intent is one request: openTrack picks the source stream (asset, cached download or local
 * file), copy writes it into the public folder getFolderName picks, register replaces the file's
 * media store row, and that row's uri becomes the default. Caught failures end in ERROR through
 * broadcastError.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound: the track is
 * copied to the public folder for that kind of sound, registered with the media store and set as
 * the default. A remote track must be in the download cache. Broadcasts RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Request extras: the AudioItem, the folder its asset is under, and a RingtoneManager type.
	 */
	public static final String EXTRA_AUDIO_ITEM = "com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.RINGTONE_TYPE";
	public static final String EXTRA_MESSAGE = "com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = "com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.torvevio.majid.elmohadis.zrikaphone.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// No type extra means a ringtone.
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try
		{
			InputStream in = openTrack(audioItem, folder);
			if (in == null)
			{
				broadcastError(getString(R.string.ringtone_not_downloaded));
				return;
			}
			// Named after the uri's last path segment: a uri ending in /bell.mp3 gives bell.mp3
			// there, overwriting an older copy.
			File file = copy(in, new File(Environment.getExternalStoragePublicDirectory(getFolderName(ringtoneType)),
					Uri.parse(audioItem.uri).getLastPathSegment()));
			Uri soundUri = register(file, audioItem.title, ringtoneType);
			if (soundUri == null)
			{
				broadcastError(getString(R.string.unable_to_set_sound));
				return;
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
			broadcast(new Intent(BROADCAST_RINGTONE_SET));
		}
		catch (IOException e)
		{
			// Failures opening, reading or writing the file end here with the exception text as
			// message.
			broadcastError(e.toString());
		}
	}

	/**
	 * null for a remote track that the download cache does not hold.
	 */
	private InputStream openTrack(AudioItem audioItem, String folder) throws IOException
	{
		// With a folder, the asset path is prefixed by it: folder Audio234807 and uri a.mp3 open
		// Audio234807/a.mp3.
		if (audioItem.isAsset())
			return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + audioItem.uri : audioItem.uri);
		if (audioItem.isRemote())
		{
			String path = AudioService.cachedPath(audioItem);
			return (path != null) ? new FileInputStream(path) : null;
		}
		return new FileInputStream(audioItem.path);
	}

	private static File copy(InputStream in, File file) throws IOException
	{
		// If the folder cannot be made, opening the output stream below throws and the request
		// ends in ERROR.
		file.getParentFile().mkdirs();
		// copy owns the input stream: the outer finally closes it even when the output file cannot
		// be opened.
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return file;
	}

	private Uri register(File file, String title, int ringtoneType)
	{
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		// Each flag is true only for its own type, so the row is marked only as the kind of sound
		// being set.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// A row left from setting the same file before is replaced.
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		// The new row's content uri, or null if the insert fails; onHandleIntent sets this uri as
		// the default.
		return getContentResolver().insert(contentUri, values);
	}

	private static String getFolderName(int ringtoneType)
	{
		// Any value but notification or alarm, the ringtone default included, goes to the
		// ringtones folder.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// Only receivers whose filter lists CATEGORY_DEFAULT match, since every intent category
		// must be in the filter; LocalBroadcastManager keeps delivery in-process.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
