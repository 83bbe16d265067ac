package com.torvevio.majid.elmohadis.zrikaphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android's host that Robolectric leaves out: each started intent reaches its
 * service (one instance a class, created on first use, as Android keeps a started service), and
 * bindService hands out the service's real binder. Also records local broadcasts.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	private final java.util.Set<Intent.FilterComparison> bindOnly = new java.util.HashSet<>();
	private Intent lastStarted;
	private int startId;

	AppHost() {
		// LocalBroadcastManager is a static singleton: a fresh one keeps the receivers of earlier tests away.
		try {
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return cls.cast(service);
	}

	/** Delivers every intent started so far, and those that they start, to its service. */
	void runStarted() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric records each bindService as a start too; Android starts nothing for it.
			if (intent == lastStarted || bindOnly.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			lastStarted = intent;
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(cls).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * bindService with an intent equal to this one (extras aside) connects to the real binder;
	 * bindOnly: the app binds with it and never starts it.
	 */
	void bindable(Intent intent, boolean bindOnly) {
		if (bindOnly) {
			this.bindOnly.add(new Intent.FilterComparison(intent));
		}
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(cls).onBind(intent));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the app as Android does: the activity that the launcher intent names, with the
	 * services it binds bindable, on a device with external storage. The host's MediaPlayer plays
	 * every data source for two seconds.
	 */
	ActivityController<? extends Activity> launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bindable(new Intent("com.torvevio.majid.elmohadis.zrikaphone.audio.action.START", null, app, AudioService.class), true);
		bindable(new Intent("com.torvevio.majid.elmohadis.zrikaphone.audio.action.PLAY", null, app, AudioService.class), false);
		bindable(new Intent(app, AudioCacheService.class), true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs started services and the main looper, its clock along with real time, until the condition holds; false after 10 s. */
	boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			runStarted();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Records every local broadcast with one of these actions. */
	List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
