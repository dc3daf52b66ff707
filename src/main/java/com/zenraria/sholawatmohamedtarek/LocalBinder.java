package com.zenraria.sholawatmohamedtarek;

import android.os.Binder;

/**
 * LocalBinder hands bound clients in this process the service it wraps.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    /**
     * Return the bound service.
     */
    public T getService()
    {
        return this.service;
    }
}
