/*
 * Checks the size AspectRatioImageView gives itself from its measure specs, its aspectMatch mode
 * and the cap taken from an ancestor. Each case builds a fresh view that holds a 100x50 drawable
 * (ratio 2:1) inside a 400x400 FrameLayout with id android:id/content. It measures the view once
 * and compares the result as "WxH".
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private FrameLayout ancestor;

	/** A view in the given mode showing a 100x50 drawable, inside an ancestor 400x400 that caps both sizes by the ratio. */
	private AspectRatioImageView view(String mode, String ratio) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, mode)
				.addAttribute(R.attr.ratioAncestor, "@android:id/content")
				.addAttribute(R.attr.widthRatio, ratio)
				.addAttribute(R.attr.heightRatio, ratio)
				.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		ancestor.addView(view);
		return view;
	}

	private String measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
		view.measure(makeMeasureSpec(width, widthMode), makeMeasureSpec(height, heightMode));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesFromDrawableAspectRatioInEachModeAndAncestorCap() {
		// In mode 0 with both sizes exact, the view keeps them as given, so the 2:1 drawable ratio
		// plays no part.
		assertEquals("300x300", measure(view("0", "1.0"), 300, EXACTLY, 300, EXACTLY));
		// In mode 1 the exact width 200 sets the height from the drawable: 200 / 2 = 100, which is
		// within the 300 AT_MOST limit.
		assertEquals("200x100", measure(view("1", "1.0"), 200, EXACTLY, 300, AT_MOST));
		// In mode 2 the exact height 120 sets the width: 120 * 2 = 240, which is within the 300
		// limit.
		assertEquals("240x120", measure(view("2", "1.0"), 300, AT_MOST, 120, EXACTLY));
		// In mode 3 with both sizes AT_MOST 300, the width takes the full 300 and the height
		// follows at 150.
		assertEquals("300x150", measure(view("3", "1.0"), 300, AT_MOST, 300, AT_MOST));
		// half the ancestor's 400 caps each size to 200, also the size the parent gives exactly
		assertEquals("200x100", measure(view("3", "0.5"), 300, AT_MOST, 300, AT_MOST));
		// An exact width of 300 is still cut to the 200 cap, and the height follows at 100.
		assertEquals("200x100", measure(view("1", "0.5"), 300, EXACTLY, 300, AT_MOST));
		// The exact height of 300 is cut to the 200 cap, and the width follows from the 2:1
		// drawable at 400, within the 500 AT_MOST limit.
		assertEquals("400x200", measure(view("2", "0.5"), 500, AT_MOST, 300, EXACTLY));
	}
}
