/*
 * Receives the result of a track-info lookup, removes the progress dialog and clears the pending
 * request. It fills the activity's track-info fields from the track and, when present, the
 * returned artist, album and genre, then shows the track-info dialog.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

final class Audio234807InfoCallback implements TrackInfoListener {

	final Audio234807 activity;
	final AudioItem track;
	
	Audio234807InfoCallback(Audio234807 activity, AudioItem track) {
		this.track = track;
		this.activity = activity;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(Audio234807.PROGRESS_DIALOG);
        activity.metadataRequest = null;
        activity.trackInfoTitle = track.title;
        // A null result leaves artist, album and genre as empty strings.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackGenre = info.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComposer = "";
        activity.trackPath = track.path;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Here pendingTrack is cleared after the fields are set. Audio234807ShowInfoRunnable clears
        // it before.
        activity.pendingTrack = null;
        activity.showDialog(Audio234807.TRACK_INFO_DIALOG);
    }

}
