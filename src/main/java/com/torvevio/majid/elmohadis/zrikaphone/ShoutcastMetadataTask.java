package com.torvevio.majid.elmohadis.zrikaphone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a Shoutcast v1 server's status page (/7.html) for the stream at the given URL. The page's
 * body is one line: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle (the title may hold commas). Any failure gives TrackInfo.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String>
{
	public ShoutcastMetadataTask(MetadataListener listener)
	{
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		try
		{
			URL streamUrl = new URL(urls[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)statusUrl.openConnection();
			// A Shoutcast v1 server answers /7.html with the stream itself unless the client
			// names itself as a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return TrackInfo.empty();
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled())
					page.write(buffer, 0, count);
				return parse(page.toString("UTF-8"));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return TrackInfo.empty();
		}
	}

	static TrackInfo parse(String page)
	{
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start == -1 || end < start)
			return TrackInfo.empty();
		String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
		if (fields.length < 7)
			return TrackInfo.empty();
		try
		{
			TrackInfo trackInfo = new TrackInfo();
			trackInfo.listeners = Integer.parseInt(fields[0].trim());
			trackInfo.online = Integer.parseInt(fields[1].trim());
			trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
			trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
			trackInfo.serverMaxListeners = trackInfo.maxListeners;
			trackInfo.bitrate = Integer.parseInt(fields[5].trim());
			trackInfo.songTitle = fields[6];
			return trackInfo;
		}
		catch (NumberFormatException e)
		{
			return TrackInfo.empty();
		}
	}
}
