package com.torvevio.majid.elmohadis.zrikaphone;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background and reports on the main thread
 * whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Listener {
		void onComplete(boolean succeeded);
	}
	
	private final Listener listener;
	
	public FileDeleteTask(Listener aListener) {
		listener = aListener;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean succeeded) {
		listener.onComplete(succeeded);
	}
}
