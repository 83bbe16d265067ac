package com.torvevio.majid.elmohadis.zrikaphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames
{
	/**
	 * The manifest label of the activity at groupIndex in activity_000_classes, whose entries are
	 * class names relative to the package. The application's label when the index is not valid.
	 */
	public static String getName(Context context, int groupIndex)
	{
		PackageManager packageManager = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (groupIndex >= 0 && groupIndex < classNames.length)
		{
			ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[groupIndex]);
			try
			{
				return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
