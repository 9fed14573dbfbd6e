package com.mivorio.dev640835.app634878;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; they reach the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
