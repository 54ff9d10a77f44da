package com.lanvelin.idalailamp3offline;

import android.os.Binder;

/**
 * The binder a bound service returns from onBind; a bound client gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * A local Binder, so this works only for a client in the same process.
     */
    public T getService() {
        return service;
    }
}
