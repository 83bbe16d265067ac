package com.torvevio.majid.elmohadis.zrikaphone;

import android.os.Handler;
import android.os.Looper;

/**
 * The owner posts tick on handler and sets running. Each tick runs the task and posts itself
 * again after interval ms, until running is cleared.
 */
public class PeriodicTask
{
	public boolean running;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public long interval = 500;
	public final Runnable tick;

	public PeriodicTask(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				if (!running)
					return;
				task.run();
				handler.postDelayed(this, interval);
			}
		};
	}
}
