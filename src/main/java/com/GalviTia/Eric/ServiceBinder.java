/*
 * Clients read the service through serviceReference.get(), which yields null once the service is
 * collected, so check it before use.
 */
package com.GalviTia.Eric;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service returns from onBind, holding the service weakly. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
