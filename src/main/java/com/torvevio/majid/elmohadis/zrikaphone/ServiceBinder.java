package com.torvevio.majid.elmohadis.zrikaphone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service. The reference is weak, so a client holding the binder does not keep
 * a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;
	
	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
