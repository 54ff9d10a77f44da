/*
 * Cache calls that AudioCacheService answers for its bound clients, keyed by track URI. They cover
 * reading an entry and its file location, asking for a download or a queued one, deleting a cached
 * file, and setting an entry's progress, state and saved flag.
 */
package com.lanvelin.idalailamp3offline;

import android.app.PendingIntent;

/**
 * The cache methods that {@link AudioCacheService} offers its bound clients.
 */
public interface CacheManager {
    CacheItem getItem(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean queueDownload(String uri);

    boolean deleteCached(String fromUri);

    void setItemProgress(String key, int progress);

    void setItemProgressState(String key, int progress, CacheItem.CacheStatus status);

    void setItemSaved(String key, boolean saved);

    void setItemState(String key, CacheItem.CacheStatus state);
}
