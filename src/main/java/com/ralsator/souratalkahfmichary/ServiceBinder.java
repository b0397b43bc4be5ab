package com.ralsator.souratalkahfmichary;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service; the reference is weak, so get() can give null
 * once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // A binder the client keeps does not keep the service alive.
        serviceReference = new WeakReference<>(service);
    }
}
