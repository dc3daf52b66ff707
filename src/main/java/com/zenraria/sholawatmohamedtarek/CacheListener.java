package com.zenraria.sholawatmohamedtarek;

/**
 * CacheListener is told whenever the status of a cached file changes.
 */
public interface CacheListener
{
    void onStatusChanged(String fileUri, CacheItem.Status status);
}
