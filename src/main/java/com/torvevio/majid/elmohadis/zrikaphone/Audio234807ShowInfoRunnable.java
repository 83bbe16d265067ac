package com.torvevio.majid.elmohadis.zrikaphone;

/**
 * Shows info with only the title and path of track. Every other field is blanked.
 */
final class Audio234807ShowInfoRunnable implements Runnable {
	
	final Audio234807 activity;
	final AudioItem track;
	
	Audio234807ShowInfoRunnable(Audio234807 activity, AudioItem track) {
		this.track = track;
		this.activity = activity;
	}

	@Override
	public final void run()
    {
        activity.removeDialog(Audio234807.PROGRESS_DIALOG);
        activity.metadataRequest = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackGenre = "";
        activity.trackComposer = "";
        activity.trackPath = track.path;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before the dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio234807.TRACK_INFO_DIALOG);
    }

}
