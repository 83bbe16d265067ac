package com.torvevio.majid.elmohadis.zrikaphone;

/*
 * STAND-IN, not part of the app: the ad service, which is not rebuilt. It shows no ads; the
 * screen's ad layout is hidden instead.
 */

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
	public static void showContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void reset() {
	}
}
