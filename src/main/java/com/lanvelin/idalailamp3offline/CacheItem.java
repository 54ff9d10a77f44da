package com.lanvelin.idalailamp3offline;

/**
 * One track's entry in an {@link AudioCacheMap}: the name of its file in the cache directory,
 * whether that file is cached, its download status and its progress.
 */
public class CacheItem {
    public enum CacheStatus {
        /**
         * The names are written to cache files; renaming a constant makes older files fail to load
         * in valueOf.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName;
    public boolean cached;
    public CacheStatus status;
    /**
     * Nothing here bounds it.
     */
    public int progress;

    CacheItem(String fileName, boolean cached, CacheStatus status, int progress) {
        this.fileName = fileName;
        this.cached = cached;
        this.status = status;
        this.progress = progress;
    }

    /**
     * An entry for nothing: no file, not cached, READY.
     */
    public static CacheItem empty() {
        return new CacheItem("", false, CacheStatus.READY, 0);
    }
}
