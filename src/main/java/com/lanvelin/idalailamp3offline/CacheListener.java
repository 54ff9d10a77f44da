package com.lanvelin.idalailamp3offline;

/**
 * Told by an {@link AudioCacheMap} when the status of one of its entries changes.
 */
public interface CacheListener {
    /**
     * The map passes its key, the track URI, here.
     */
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
