/*
 * Removes the activity's progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.widget.Toast;

final class Audio234807UnableToGetInfoRunnable implements Runnable {

	final Audio234807 activity;
	
	Audio234807UnableToGetInfoRunnable(Audio234807 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run()
    {
        activity.removeDialog(Audio234807.PROGRESS_DIALOG);
        // Dismisses the progress dialog first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
