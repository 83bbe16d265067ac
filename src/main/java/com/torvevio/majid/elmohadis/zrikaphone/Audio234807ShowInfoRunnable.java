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
        activity.metadataRequest = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = val$track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackGenre = "";
        activity.trackComposer = "";
        activity.trackPath = val$track.path;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
