package com.torvevio.majid.elmohadis.zrikaphone;

/**
 * The styleables of the app's own views, as aapt makes them in R.
 */
final class Attrs {
	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
