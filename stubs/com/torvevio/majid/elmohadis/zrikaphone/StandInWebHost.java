package com.torvevio.majid.elmohadis.zrikaphone;

/*
 * STAND-IN, not part of the app: the remote web host and stream server that the app's remote
 * tracks, remote playlists and live stream come from. A JDK HttpServer on localhost only, on
 * PORT, the port the track arrays name. It serves the files of one folder (/files/NAME), an .m3u
 * playlist listing those files (/list.m3u), a live stream of the folder's first audio file
 * (/stream) with a Shoutcast-style status page (/7.html) computed from the open stream
 * connections, any status code (/status/CODE) and an HTML page (/page.html).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class StandInWebHost {
	/** The port that the track arrays name. */
	public static final int PORT = 8089;
	public static final int MAX_LISTENERS = 8;
	/** The stream is paced at this many kilobits per second. */
	public static final int BITRATE = 128;
	/** A stream connection ends after this long at the most. */
	private static final long STREAM_MILLISECONDS = 30000;

	private final HttpServer server;
	private final File folder;
	private int listeners, peakListeners;
	private final Set<String> uniqueListeners = new HashSet<>();

	public StandInWebHost(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private List<File> audioFiles() {
		List<File> files = new ArrayList<>();
		File[] all = folder.listFiles();
		if (all != null) {
			Arrays.sort(all);
			for (File f : all) {
				if (contentType(f.getName()).startsWith("audio/") && !f.getName().endsWith(".m3u")) {
					files.add(f);
				}
			}
		}
		return files;
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".wav")) return "audio/wav";
		if (n.endsWith(".ogg")) return "audio/ogg";
		if (n.endsWith(".m3u")) return "audio/x-mpegurl";
		if (n.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/files/")) {
				File file = new File(folder, path.substring(7));
				if (!file.isFile() || !file.getParentFile().equals(folder)) {
					send(exchange, 404, "text/plain", "not found");
				} else {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				}
			} else if (path.startsWith("/status/")) {
				send(exchange, Integer.parseInt(path.substring(8)), "text/plain", "status");
			} else if (path.equals("/page.html")) {
				send(exchange, 200, "text/html", "<html><body>Not audio</body></html>");
			} else if (path.equals("/list.m3u")) {
				StringBuilder m3u = new StringBuilder("#EXTM3U\n");
				for (File f : audioFiles()) {
					m3u.append("#EXTINF:-1,").append(f.getName()).append('\n').append(url("/files/" + f.getName())).append('\n');
				}
				send(exchange, 200, "audio/x-mpegurl", m3u.toString());
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} finally {
			exchange.close();
		}
	}

	/** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
	synchronized String status() {
		List<File> files = audioFiles();
		String title = files.isEmpty() ? "" : files.get(0).getName();
		return listeners + "," + (files.isEmpty() ? 0 : 1) + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ uniqueListeners.size() + "," + BITRATE + "," + title;
	}

	private void stream(HttpExchange exchange) throws IOException {
		List<File> files = audioFiles();
		synchronized (this) {
			if (files.isEmpty() || listeners >= MAX_LISTENERS) {
				send(exchange, 503, "text/plain", "unavailable");
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			byte[] data = Files.readAllBytes(files.get(0).toPath());
			exchange.getResponseHeaders().set("Content-Type", contentType(files.get(0).getName()));
			exchange.sendResponseHeaders(200, 0);
			OutputStream os = exchange.getResponseBody();
			int chunk = BITRATE * 1000 / 8 / 10;
			long end = System.currentTimeMillis() + STREAM_MILLISECONDS;
			for (int pos = 0; System.currentTimeMillis() < end; pos = (pos + chunk) % data.length) {
				os.write(data, pos, Math.min(chunk, data.length - pos));
				os.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		send(exchange, code, type, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}
}
