package com.lanvelin.idalailamp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an app-private cache file into the map registered for its name, registering a new map
 * when there is none, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and the
 * MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
        // LOADED stands unless one of the catches below replaces it, so a clean read needs no
        // further step.
        String action = "com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.LOADED";
        try {
            // AudioCacheService marks a file that was merged and deleted as not found.
            if (getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {
                // Handled by the same catch as a missing file, so a marked name reports
                // FILE_NOT_FOUND even if the file still exists.
                throw new FileNotFoundException(filename);
            }
            try (InputStream in = openFileInput(filename)) {
                AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // readFrom adds only keys the map lacks, so entries already registered keep their
                // values over the file's.
                cache.readFrom(in);
                AudioCacheService.putCacheMap(filename, cache);
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one: FileNotFoundException is an
            // IOException.
            action = "com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanvelin.idalailamp3offline.extra.FILENAME", filename);
        // Echoed back unchanged; false when the request had no such extra.
        broadcast.putExtra("com.lanvelin.idalailamp3offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lanvelin.idalailamp3offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
