package com.torvevio.majid.elmohadis.zrikaphone;

final class Audio234807InfoCallback implements TrackInfoListener {

	final Audio234807 activity;
	final AudioItem val$track;
	
	Audio234807InfoCallback(Audio234807 activity, AudioItem track) {
		this.val$track = track;
		this.activity = activity;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        Audio234807.access$5300(activity);
        activity.trackTitle = val$track.title;
        // A null info blanks artist, album and genre, so no values from an earlier track remain.
        // Composer is always blanked.
        if(info != null)
        {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComposer = "";
        activity.trackPath = val$track.path;
        Audio234807.access$5100(activity);
        activity.showingTrackInfo = true;
        // Here access$5500 runs after the fields are set. Audio234807ShowInfoRunnable runs it
        // before.
        Audio234807.access$5500(activity);
        activity.showDialog(2);
    }

}
