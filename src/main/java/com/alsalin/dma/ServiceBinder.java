/*
 * Generic Binder that holds a reference to a service so a client in the same process can call it
 * directly.
 */
package com.alsalin.dma;

import android.os.Binder;

/**
 * The Binder a bound service returns from onBind; it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
