package com.torvevio.majid.elmohadis.zrikaphone;

/**
 * Passes the loaded page, together with track, to Audio234807.showTrackInfo.
 */
final class Audio234807LoadListener implements PageLoader.Listener {
	final Audio234807 activity;
	final AudioItem track;
	
	Audio234807LoadListener(Audio234807 activity, AudioItem track) {
		this.track = track;
		this.activity = activity;
	}

	@Override
	public final void onLoaded(PageResult model)
    {
        activity.showTrackInfo(track, model);
    }

	@Override
	public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep html in lastBadHtml. Any other code is ignored.
        switch(code)
        {
        case -3: 
        case -1: 
            activity.lastBadHtml = html;
            break;
        }
    }
}
