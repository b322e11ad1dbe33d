package com.cyrezo.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a service of this process: a client reads the service from serviceRef.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}
