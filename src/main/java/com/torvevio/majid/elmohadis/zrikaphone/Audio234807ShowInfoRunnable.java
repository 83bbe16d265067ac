package com.torvevio.majid.elmohadis.zrikaphone;

/**
 * Shows info with only the title and path of val$track. Every other field is blanked.
 */
final class Audio234807ShowInfoRunnable implements Runnable {
	
	final Audio234807 activity;
	final AudioItem val$track;
	
	Audio234807ShowInfoRunnable(Audio234807 activity, AudioItem track) {
		this.val$track = track;
		this.activity = activity;
	}

	@Override
	public final void run()
    {
        activity.removeDialog(3);
        Audio234807.access$5300(activity);
        Audio234807.access$5500(activity);
        activity.trackTitle = val$track.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComposer = "";
        activity.trackPath = val$track.path;
        Audio234807.access$5100(activity);
        // showingTrackInfo is set before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
