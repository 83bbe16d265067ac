package com.torvevio.majid.elmohadis.zrikaphone;

/**
 * Passes the loaded page, together with val$track, to Audio234807.showTrackInfo.
 */
final class Audio234807LoadListener implements PageLoader.Listener {
	final Audio234807 activity;
	final AudioItem val$track;
	
	Audio234807LoadListener(Audio234807 activity, AudioItem track) {
		this.val$track = track;
		this.activity = activity;
	}

	@Override
	public final void onLoaded(PageResult model)
    {
        activity.showTrackInfo(val$track, model);
    }

	@Override
	public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep s in lastBadHtml. Any other code is ignored.
        switch(i)
        {
        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }
}
