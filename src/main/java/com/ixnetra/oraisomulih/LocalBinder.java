/*
 * The reference is weak, so the binder doesn't keep its service alive, and get() can return null.
 */
package com.ixnetra.oraisomulih;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a service bound in this process: clients take the service from serviceRef.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
