/*
 * getService returns the very instance given to the constructor; T fixes its type so clients need
 * no cast.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.os.Binder;

/**
 * Binder of a service used in this process only: it hands the service itself to the client.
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
