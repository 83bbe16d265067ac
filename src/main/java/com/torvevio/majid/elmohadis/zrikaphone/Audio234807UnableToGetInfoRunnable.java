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
        activity.removeDialog(3);
        // Dismisses dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
