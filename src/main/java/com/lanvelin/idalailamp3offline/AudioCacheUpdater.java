/*
 * Handles SET_DOWNLOADED requests by recording a finished download in a cache file. It takes the
 * map that AudioCacheService has registered under the file name, or builds one from the
 * app-private file when none is registered. It then marks the key's entry with the downloaded
 * file's name, cached and DOWNLOADED, and writes the whole map back to that file. The service runs
 * in the foreground with the notification from AudioCacheSaver.
 */
package com.lanvelin.idalailamp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file it was started for, when that file is not the
 * current one, and broadcasts SAVED with the request's extras, or ERROR with its KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground happens on each start command, before the intent is queued for
        // onHandleIntent.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action gets no broadcast at all.
        if (!"com.lanvelin.idalailamp3offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.KEY");
        String path = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.PATH");
        // ERROR with only KEY is the default; it is replaced only after the file has been written.
        Intent broadcast = new Intent("com.lanvelin.idalailamp3offline.AudioCacheUpdater.broadcast.ERROR")
                .putExtra("com.lanvelin.idalailamp3offline.extra.KEY", key);
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                // A map built here has no delete or status listener, so evictions and status
                // changes go unreported. A missing file is not an error: the write below creates
                // it.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        cache.readFrom(in);
                    }
                }
            }
            // Only the last path segment is kept, because the map stores names relative to its
            // directory; for example ".../audio_cache/1_a.mp3" becomes "1_a.mp3".
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // MODE_PRIVATE replaces the file, so entries read from it earlier must already be in
            // the map.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            // putExtras copies every extra of the request, so receivers also get
            // AUDIO_CACHE_FILENAME and PATH.
            broadcast = new Intent("com.lanvelin.idalailamp3offline.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
