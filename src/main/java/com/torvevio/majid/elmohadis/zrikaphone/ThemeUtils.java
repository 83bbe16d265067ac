package com.torvevio.majid.elmohadis.zrikaphone;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Colors read from themes. As elsewhere in the app, -1 stands for "no color".
 */
public final class ThemeUtils
{
	public static int getAttrColor(Context context, int attr)
	{
		return getColor(context.getTheme(), attr, -1);
	}

	/**
	 * 0 when the theme does not set the attribute.
	 */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { attr });
		int resId = array.getResourceId(0, 0);
		array.recycle();
		return resId;
	}

	/**
	 * The context's theme with the given theme (usually an overlay) applied on top.
	 */
	public static Resources.Theme obtainTheme(Context context, int themeId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeId, true);
		return theme;
	}

	public static int getPrimaryTextColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	public static int getSecondaryTextColor(Resources.Theme theme, int fallback)
	{
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback)
	{
		TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, fallback);
		array.recycle();
		return color;
	}
}
