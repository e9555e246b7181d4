/*
 * Lets a client in the same process call the service directly: getService returns the instance
 * given to the constructor.
 */
package com.daldavan.vannyvabiola;

import android.os.Binder;

/**
 * Binder of a service that runs in the app's own process: it hands the service itself to the
 * component that binds.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
