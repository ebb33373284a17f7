package com.selberia.radioGlam;

/**
 * Told when the cache status of an item changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
