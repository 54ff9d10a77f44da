package com.lanvelin.idalailamp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered for a file name to that app-private file, in the foreground,
 * and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's services show while they run in the foreground, on the
     * channel that AudioCacheService creates.
     */
    static Notification notification(Context context) {
        // On Android 8 and later the channel must exist before this notification is posted.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued; the same id makes repeated starts
        // update one notification.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // ERROR unless the write succeeds, so no registered map and a failed write report the
        // same.
        String action = "com.lanvelin.idalailamp3offline.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            // MODE_PRIVATE truncates the file first, so a failed write can leave it partly
            // written.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
                action = "com.lanvelin.idalailamp3offline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanvelin.idalailamp3offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
