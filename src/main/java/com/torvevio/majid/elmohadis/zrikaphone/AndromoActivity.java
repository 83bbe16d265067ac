package com.torvevio.majid.elmohadis.zrikaphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base activity: lays out the screen through the setContentView() hook, makes the
 * layout's toolbar the action bar, and tells the screen the toolbar's colors.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Toolbar toolbar;

	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	protected abstract void setContentView();

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		handler.post(delayedAdLoad);
	}

	/**
	 * The toolbar's colors are handed over once the subclass's onCreate has built its views: the
	 * theme's colorPrimary and the title text color of the toolbar's own theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (toolbar != null)
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
					ThemeUtils.getPrimaryTextColor(toolbar.getContext().getTheme()));
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * -1 for a color that is not known.
	 */
	protected void onToolbarSwatchReady(int mainColor, int headerTextColor)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * The part of menu creation the base does for every screen. The app has no menu items of its
	 * own to add, so addBaseItems adds none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	public static class NavigationHelper
	{
		/**
		 * True when the app declares an activity of that name (relative to the package).
		 */
		public boolean isReachable(Context context, String name)
		{
			try
			{
				context.getPackageManager().getActivityInfo(new ComponentName(context, context.getPackageName() + "." + name), 0);
				return true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				return false;
			}
		}
	}
}
