/*
 * Runs an Android service that keeps a map of audio download entries keyed by source URI. It
 * starts downloads through FileDownloader and saves and loads that map through AudioCacheSaver and
 * AudioCacheLoader under a cache filename. Requests arrive as start-command actions or as direct
 * calls from bound clients. Results come back as local broadcasts, which four inner receivers turn
 * into map updates and into this service's own AudioCache broadcasts. Each status change stamps
 * lastChangeTime and each confirmed save stamps lastSaveTime, so saves can be skipped when nothing
 * changed, while activeDownloads and pendingDownloads decide when the foreground download
 * notification is dropped.
 */
package com.lanvelin.idalailamp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * All public item methods read currentCache. Once onDestroy has set it to null, they return
 * defaults: an empty string, false or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Cache filename that the map in use belongs to. loadCache sets it, and SAVE_CACHE and
     * LOAD_CACHE fall back to it when they arrive without a FILENAME. Downloads carry it as
     * AUDIO_CACHE_FILENAME so their results can be matched back to it.
     */
    String currentFilename = "";
    /**
     * Start time of the last save the saver confirmed; it is copied from savingTime on SAVED.
     */
    private long lastSaveTime;
    /**
     * Set on every status change and after a load or merge; hasChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * When the save in flight was started; it becomes lastSaveTime only if that save reports
     * SAVED.
     */
    private long savingTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * When this is non-empty at the end of a save result, the filename is handed to startLoader
     * and the field is cleared; startLoader and a matching LOADED also clear it.
     */
    private String queuedSaveFilename = "";
    /**
     * Filename of the save in flight, or empty. startSaver skips a second save of the same name,
     * and saver results for other names are ignored.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty. startLoader skips a repeat request for it, and
     * loader results are matched against it.
     */
    private String loadingFilename;
    private CacheListener externalListener;
    /**
     * URIs that are queued or reported downloading and whose end has not yet been handled. Null
     * stands for empty, and the field is set back to null whenever the last entry is removed.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of foreground notification starts not yet matched by an end event. When it reaches
     * zero, the map is saved if changed and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Set in onCreate. Every broadcast here goes through it, so the broadcasts stay within this
     * app's process.
     */
    LocalBroadcastManager localBroadcaster;

    /**
     * Given to each map this service creates or adopts, so deletions the map itself performs are
     * reported either as DELETED or as an ERROR whose message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fileName, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, filePath);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built at construction with only the delete callback. onCreate attaches the status listener,
     * and loadCache or a merge-and-delete load can replace the map later.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Attached to whichever map is current, so status changes in that map reach clients.
     */
    private CacheListener cacheStatusListener = new CacheListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            // This timestamp is what makes hasChangedSinceSave true, so any status change makes
            // the next conditional save write the file.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.lanvelin.idalailamp3offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the name of its enum constant, so receivers must compare it
            // against CacheStatus names.
            intent.putExtra("com.lanvelin.idalailamp3offline.extra.STATUS", status.name());
            intent.putExtra("com.lanvelin.idalailamp3offline.extra.FILE", fileName);
            localBroadcaster.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Called only from download(), before the downloader is started, so the service is in the
     * foreground while the transfer runs. Repeated calls reuse one notification id, so several
     * downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        // Every call counts as one active download. It is made only once download() queues one,
        // and only end events (DOWNLOADED, CANCELLED, ERROR, or the updater's results) decrement
        // the count.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Built once and then reused. PROGRESS updates and download() both change this same builder,
     * so text and progress set on it persist until changed. Its channel id matches the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
    /**
     * Backed by a set, so adding a URI that is already pending has no effect.
     */
    private void addPendingDownload(String fileKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileKey);
    }
    /**
     * Static, so maps registered by filename outlive a single service instance. It is created
     * lazily on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * ConcurrentHashMap rejects null keys and values. That is why a null cache removes the entry
     * instead of being put, and why null or empty filenames are ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new java.util.concurrent.ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any put, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }
    /**
     * Writes a true flag under "notfound_" plus the filename in this service's private
     * preferences; apply() writes to disk in the background. Null or empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Always saves the map in use, under whatever filename is given; the filename is not checked
     * against currentFilename here.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }
    /**
     * Saves the current file only if a status change has happened after the start of the last
     * confirmed save. The result time is set later, when the saver reports success.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFilename);
        }
    }
    /**
     * The map is put into cacheMaps under the filename before the saver starts, and only the
     * filename travels in the intent. If a save for the same name is already in flight, the
     * request is dropped and savingTime keeps the earlier start.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cache);
                intent.putExtra("com.lanvelin.idalailamp3offline.extra.FILENAME", filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();

                // ContextCompat uses startForegroundService on API 26 and later and plain
                // startService below that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    /**
     * With no map registered under the name, a new empty map becomes current, is registered, and a
     * load is started; when that load reports LOADED for the current filename, this method runs
     * again and finds the registered map. With a registered map, both listeners are attached and
     * it becomes current. Before that, if allowSave is true and the map differs from the one in
     * use, merge is called on it with the map in use.
     */
    final void loadCache(String filename, boolean allowSave) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = cacheStatusListener;
            putCacheMap(filename, currentCache);
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = cacheStatusListener;
            if (allowSave && currentCache != null) {
                // If the registered map is already the one in use, the merge is skipped.
                if (cache != currentCache) {
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;
        }
        // Set last, including on the path that only starts a load, so loader results for this name
        // are treated as current.
        currentFilename = filename;
    }
    /**
     * The loader is started with plain startService, unlike the saver. A repeat request for the
     * file already loading does nothing, and starting a load also clears a queued name equal to
     * it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lanvelin.idalailamp3offline.extra.FILENAME", filename);
                loadingFilename = filename;

                startService(intent);

                if (filename.equals(queuedSaveFilename)) {
                    queuedSaveFilename = "";
                }
            }
        }
    }
    /**
     * Example: a save starts at 100 ms and a status changes at 150 ms; SAVED then sets
     * lastSaveTime to 100, and 150 > 100 keeps this true. At start both values are 0, so it is
     * false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Every broadcast below carries CATEGORY_DEFAULT. A receiving IntentFilter must list that
     * category to match, as the filters in onCreate do for incoming actions.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.idalailamp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Uses the same FROM_URI and TO_PATH extra keys as DOWNLOADED and ALREADY_IN_CACHE.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.idalailamp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String storagePath) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.idalailamp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.TO_PATH", storagePath);
        localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Sent for both save and load cancellations, which are identified only by filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.idalailamp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }
    final void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.idalailamp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.TO_PATH", filePath);
        localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Generic error: FILE is empty and no ERROR_MESSAGE is set. broadcastErrorMessage shares the
     * same ERROR action but sets both extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.idalailamp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.idalailamp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lanvelin.idalailamp3offline.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    @Override public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26 on. The "audio_cache" id used here is the
        // one getNotificationBuilder passes to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has low importance and is hidden on the lock screen, with no badge,
            // lights or vibration.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer already made a map, so this only replaces a map that is missing or
        // is the AudioCacheMap.EMPTY constant. The status listener is then attached in either
        // case.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is created and registered once; the null checks prevent a second
        // registration while the field is set. The save and load guards start out empty alongside
        // their receivers.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvelin.idalailamp3offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanvelin.idalailamp3offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanvelin.idalailamp3offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanvelin.idalailamp3offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanvelin.idalailamp3offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvelin.idalailamp3offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanvelin.idalailamp3offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanvelin.idalailamp3offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Updater results report downloads recorded into a cache file other than the current one;
        // see DOWNLOADED in FileDownloaderReceiver.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvelin.idalailamp3offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanvelin.idalailamp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanvelin.idalailamp3offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * START and SET_ITEM are accepted but do nothing here. For SAVE_CACHE and LOAD_CACHE, a
     * missing or empty FILENAME falls back to currentFilename; if both are empty, startSaver and
     * startLoader ignore the request.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lanvelin.idalailamp3offline.AudioCache.action.START")) {
        } else if (action.equals("com.lanvelin.idalailamp3offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only if a status changed after the last
            // confirmed save started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanvelin.idalailamp3offline.extra.ONLY_IF_CHANGED", false);
            boolean doSave = true;
            if (onlyIfChanged) {
                doSave = hasChangedSinceSave();
            }
            if (doSave) {
                saveCache(filename);
            }
        } else if (action.equals("com.lanvelin.idalailamp3offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.lanvelin.idalailamp3offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lanvelin.idalailamp3offline.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanvelin.idalailamp3offline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.lanvelin.idalailamp3offline.extra.AUTOPLAY", false);
            // This PendingIntent is passed on to the downloader and fired by
            // FileDownloaderReceiver when a DOWNLOADED result carries AUTOPLAY.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanvelin.idalailamp3offline.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.lanvelin.idalailamp3offline.AudioCache.action.DELETE")) {
            // DELETE reads the item key from the FROM_URI extra.
            String filename = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI");
            deleteCached(filename);
        }

        // The system will not recreate the service after killing it unless further start intents
        // are pending.
        return START_NOT_STICKY;
    }
    /**
     * Receivers are removed first, so no late results change the map while it is being saved and
     * detached.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared so the guard in startSaver cannot block the final save below. Because the
            // saver receiver is already gone, this instance never sees that save's result.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The map in use is handed to the saver here, before the field is cleared.
        saveIfChanged();

        // Listeners are detached so a map still held in cacheMaps stops calling into this
        // destroyed service. After this, the public getters return their defaults.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * All four setters write into the map in use and do nothing after onDestroy has cleared it.
     */
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }
    public final void setItemProgressState(String key, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }
    public final void setItemSaved(String key, boolean saved) {
        if (currentCache != null) {
            currentCache.setCached(key, saved);
        }
    }
    public final void setItemState(String key, CacheItem.CacheStatus state) {
        if (currentCache != null) {
            currentCache.setStatus(key, state);
        }
    }
    /**
     * Handles null input; a null set means nothing is pending.
     */
    final boolean isPending(String fileKey) {
        return pendingDownloads != null && fileKey != null && pendingDownloads.contains(fileKey);
    }
    /**
     * Queues a download without overwrite, autoplay or a PendingIntent, and returns whatever
     * download() returns.
     */
    public final boolean queueDownload(String uri) {
        boolean overwrite = false;
        boolean autoplay = false;
        return download(uri, overwrite, autoplay, null);
    }
    /**
     * Acts only for a non-empty URI that the map marks as cached, and only while ConnectivityCheck
     * reports available. Returns true as soon as those conditions hold, before any deletion
     * finishes; the outcome arrives later as DELETED or ERROR. When the stored path is empty,
     * nothing changes but true is still returned.
     */
    public final boolean deleteCached(final String fromUri) {
        boolean success = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && ConnectivityCheck.isAvailable() && currentCache.isCached(fromUri)) {
            final String filePath = currentCache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File checkFile = new File(filePath);
                if (checkFile.exists()) {
                    // the service may be destroyed before the delete reports
                    final AudioCacheMap cache = currentCache;
                    // The callback uses the captured map and path, so it updates the map that held
                    // the entry even if currentCache has changed in the meantime.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onFinished(boolean deleted) {
                            if (deleted) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else {
                    // The file is already gone, so the entry is reset at once, with no DELETED
                    // broadcast.
                    currentCache.setCached(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            success = true;
        }
        return success;
    }
    /**
     * Returns CacheItem.empty() instead of null when no map is in use.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }
    /**
     * This and the lookups below return false or an empty string when no map is in use; otherwise
     * they return whatever the map reports.
     */
    public final boolean hasEntry(String fromUri) {
        boolean gotEntry = false;
        if (currentCache != null) {
            gotEntry = currentCache.hasEntry(fromUri);
        }
        return gotEntry;
    }
    public final boolean isCached(String fromUri) {
        boolean cached = false;
        if (currentCache != null) {
            cached = currentCache.isCached(fromUri);
        }
        return cached;
    }
    public final String getFilePath(String fromUri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getFilePath(fromUri);
        }
        return path;
    }
    public final String getFileName(String fromUri) {
        String shortName = "";
        if (currentCache != null) {
            shortName = currentCache.getFileName(fromUri);
        }
        return shortName;
    }
    public final String getCacheDirectory() {
        String dir = "";
        if (currentCache != null) {
            dir = currentCache.getDirectory();
        }
        return dir;
    }
    /**
     * Returns true when the URI is already pending, when it is already cached with its file
     * present, or when a download was queued. Returns false when the URI is null or empty, when no
     * map is in use, or when there is no connectivity. Only the queued case raises the foreground
     * notification and counts toward activeDownloads.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean queued = false;

        if (isPending(fromUri)) {
            // already downloading
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, or when the entry exists but its file is gone, the download goes
            // ahead.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String savePath = currentCache.getFilePath(fromUri);
                if (new File(savePath).exists()) {
                    // Example: a cached URI whose file exists ends here as READY with an
                    // ALREADY_IN_CACHE broadcast, and activeDownloads stays unchanged.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, savePath);
                    return true;
                }
            }
            if (ConnectivityCheck.isAvailable()) {
                queued = true;
                // The text is reset to empty for the new download. Progress from an earlier
                // download stays on the shared builder until the next PROGRESS update.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // Creates the map's directory and any missing parents before the downloader writes
                // into it; mkdirs returns false without error when the directory already exists.
                File folderPath = new File(currentCache.getDirectory());
                folderPath.mkdirs();
                // The new name is stored in the map before getFilePath is read for TO_PATH below.
                String saveFileName = currentCache.createFileName(fromUri);
                currentCache.setFileName(fromUri, saveFileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.lanvelin.idalailamp3offline.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.lanvelin.idalailamp3offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanvelin.idalailamp3offline.extra.AUTOPLAY", autoplay);

                // Tags the request with the current cache filename. The receiver compares this tag
                // with currentFilename to tell whether a result belongs to the map in use.
                intent.putExtra("com.lanvelin.idalailamp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lanvelin.idalailamp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.lanvelin.idalailamp3offline.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decided whether the cached-file check above is skipped.
                intent.putExtra("com.lanvelin.idalailamp3offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lanvelin.idalailamp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // Marked pending only after the downloader has been started; from here on,
                // isPending makes a repeat call return true.
                addPendingDownload(fromUri);
            }
        }

        return queued;
    }
    /**
     * Handles results for downloads tagged with any cache filename. A result counts as current
     * when its tag equals currentFilename; otherwise it still updates the map in use if that map
     * has an entry for the URI. Each end event (DOWNLOADED, CANCELLED, ERROR) removes the URI from
     * pendingDownloads, and decrements activeDownloads only if the result was current or pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String audioFilename = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.AUDIO_CACHE_FILENAME");
            // Read once per broadcast; a null tag never counts as current.
            boolean isCurrent = audioFilename != null && audioFilename.equals(AudioCacheService.this.currentFilename);

            if ("com.lanvelin.idalailamp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                } else if (isCurrent || currentCache.hasEntry(fromUri)) {
                    String savePath = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.TO_PATH");

                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adds the URI even if this instance did not queue it, so its end event is
                    // counted as final.
                    addPendingDownload(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lanvelin.idalailamp3offline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.lanvelin.idalailamp3offline.extra.TO_PATH", savePath);

                    AudioCacheService.this.localBroadcaster.sendBroadcast(broadcast);
                }
            }
            if ("com.lanvelin.idalailamp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                } else {
                    if (isCurrent || currentCache.hasEntry(fromUri)) {
                        String savePath = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.TO_PATH");

                        // Marked cached and DOWNLOADED in the map in use, whichever cache file the
                        // download was tagged with.
                        AudioCacheService.this.currentCache.setCached(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.lanvelin.idalailamp3offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanvelin.idalailamp3offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                    // happens
                                }
                            }
                        }

                        // Computed before the URI is removed below, because the removal would make
                        // isPending return false.
                        boolean finalCall = isCurrent || AudioCacheService.this.isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent for every accepted DOWNLOADED result, counted or not.
                        broadcastDownloaded(fromUri, savePath);
                        if (finalCall) {
                            // Example: two queued downloads give a count of 2. The first
                            // completion brings it to 1 and the notification stays; the second
                            // brings it to 0, which saves a changed map and removes the
                            // notification.
                            activeDownloads--;
                            // Clamped so that extra end events, such as those for downloads this
                            // instance did not queue, cannot leave the count negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the branch above already handled the URI in the map in use.
                    // In that case the URI is no longer pending, so the updater's SAVED result
                    // only re-broadcasts DOWNLOADED and does not decrement again. When the map in
                    // use lacks the entry, the URI stays pending if it was, and the updater's
                    // result makes the decrement.
                    if (!isCurrent) {
                        // record the download in the cache file it was started for
                        String savePath = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.TO_PATH");
                        if (audioFilename != null && !audioFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && savePath != null && !savePath.isEmpty()) {
                            Intent cacheIntent = new Intent("com.lanvelin.idalailamp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first. The three explicit extras below then override
                                // any copied values that share their keys.
                                cacheIntent.putExtras(intent.getExtras());
                            }

                            cacheIntent.putExtra("com.lanvelin.idalailamp3offline.extra.AUDIO_CACHE_FILENAME", audioFilename);
                            cacheIntent.putExtra("com.lanvelin.idalailamp3offline.extra.KEY", fromUri);
                            cacheIntent.putExtra("com.lanvelin.idalailamp3offline.extra.PATH", savePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                        }
                    }
                }
            }
            if ("com.lanvelin.idalailamp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                } else if (isCurrent || currentCache.hasEntry(fromUri)) {
                    long downloaded = intent.getLongExtra("com.lanvelin.idalailamp3offline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.lanvelin.idalailamp3offline.extra.TOTAL_BYTES", 0);

                    String filePath = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.TO_PATH");
                    if (filePath == null) {
                        filePath = "";
                    } else {
                        // Keeps only the last path segment for the notification text, trying '/'
                        // and then '\'. Example: "/storage/audio/talk.mp3" becomes "talk.mp3"; a
                        // name with no separator is kept whole.
                        int index = filePath.lastIndexOf('/');
                        if (index < 0) {
                            index = filePath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filePath = filePath.substring(index + 1);
                        }
                    }

                    // setProgress takes ints, so the byte counts are narrowed from long to int
                    // here.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int) total, (int) downloaded, false)
                            .build();

                    // Reposting under the foreground notification id replaces that notification in
                    // place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.lanvelin.idalailamp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                } else if (isCurrent || currentCache.hasEntry(fromUri)) {
                    // No CANCELLED broadcast is sent here, only the status and counter updates.
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    boolean finalCall = isCurrent || AudioCacheService.this.isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (finalCall) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.lanvelin.idalailamp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                } else if (isCurrent || currentCache.hasEntry(fromUri)) {
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // A non-empty ERROR_MESSAGE is re-broadcast with the URI as the FILE extra.
                    // Otherwise a generic error with an empty FILE extra is sent.
                    String errorMessage = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Same counting rule as for DOWNLOADED and CANCELLED.
                    boolean finalCall = isCurrent || AudioCacheService.this.isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (finalCall) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Acts only on results whose FILENAME matches the save in flight, so results for any other or
     * earlier save are ignored. Every accepted result clears the save guard and then starts a load
     * for a queued filename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanvelin.idalailamp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // This is the time used by hasChangedSinceSave: when the confirmed save
                    // started, so changes made while it was in flight still count as unsaved.
                    lastSaveTime = savingTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lanvelin.idalailamp3offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lanvelin.idalailamp3offline.extra.FILENAME", fileName);
                    // Re-broadcast as the service's own SAVED, with the same filename.
                    localBroadcaster.sendBroadcast(broadcast);

                    savingFilename = "";
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
                        // startLoader itself clears queuedSaveFilename when the names match, so
                        // the following line only repeats that.
                        startLoader(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }
                }
            }
            if ("com.lanvelin.idalailamp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
                        startLoader(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }
                }
            }
            if ("com.lanvelin.idalailamp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // Save errors go out as the generic ERROR, without a filename.
                    broadcastError();
                    savingFilename = "";
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
                        startLoader(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }
                }
            }
        }
    }
    /**
     * LOADED results take one of three paths: merge-and-delete for another file, adoption when the
     * name is the current filename, or only clearing the load guard for another file that was
     * loading. The other loader results act only for the file in flight, except in
     * merge-and-delete mode.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {

                } else {
                    // In merge-and-delete mode, merge is called on the loaded file's map with the
                    // map in use. The loaded map then replaces the map in use and is re-registered
                    // under currentFilename, after which the loaded file is deleted and flagged as
                    // not found.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lanvelin.idalailamp3offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean hasFile = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
                            // merge the loaded cache into the current one, then delete its file
                            AudioCacheMap loadedMap = getCacheMap(fileName);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = deleteCallback;
                                loadedMap.statusListener = cacheStatusListener;

                                if (loadedMap != currentCache && currentCache != null) {
                                    loadedMap.merge(currentCache);
                                }

                                currentCache = loadedMap;
                                // Registered under the current filename so that later lookups and
                                // saves by that name find the merged map.
                                putCacheMap(currentFilename, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File saveFile = getFileStreamPath(fileName);
                                final String deleteFilePath = saveFile.getAbsolutePath();

                                if (saveFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean wasDeleted) {
                                            // result is ignored
                                        }
                                    });
                                    deleteTask.execute(deleteFilePath);
                                }

                                // Flagged in preferences even when the file was already absent.
                                markNotFound(AudioCacheService.this, fileName);

                                if (cacheMaps != null) {
                                    // The source filename no longer maps to anything, so a later
                                    // loadCache for it starts a fresh load.
                                    cacheMaps.remove(fileName);
                                }

                                hasFile = true;
                            }
                        }
                        if (hasFile) {
                            // Stamped so the next conditional save writes the merged map under the
                            // current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFilename)) {
                        // With allowSave true, merge is called on the loaded map with the map in
                        // use when the two differ (see loadCache).
                        loadCache(fileName, true);

                        if (fileName.equals(queuedSaveFilename)) {
                            queuedSaveFilename = "";
                        }
                        // Stamped after loading so that a conditional save afterwards is not
                        // skipped.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    } else if (fileName.equals(loadingFilename)) {
                        // another file, loaded into its registered map for a later loadCache
                        loadingFilename = "";
                    }
                }
            }
            if ("com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }
            if ("com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanvelin.idalailamp3offline.extra.MERGE_AND_DELETE", false);
                // In merge-and-delete mode, a missing file is only flagged in preferences; no
                // error is broadcast and the load guard is left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.lanvelin.idalailamp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanvelin.idalailamp3offline.extra.MERGE_AND_DELETE", false);
                // Errors in merge-and-delete mode are ignored entirely.
                if (mergeAndDelete) {
                }
                else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }
    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one, keyed by the KEY extra. Only a URI that is still pending counts toward
     * activeDownloads; on SAVED, DOWNLOADED is broadcast either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanvelin.idalailamp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) {
                } else {
                    String savePath = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.PATH");

                    // Fires the autoplay PendingIntent when the result carries AUTOPLAY, whether
                    // or not the URI is pending.
                    if (intent.getBooleanExtra("com.lanvelin.idalailamp3offline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lanvelin.idalailamp3offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                                // happens
                            }
                        }
                    }

                    // Pending here means the download's DOWNLOADED was not already counted by
                    // FileDownloaderReceiver, which removes the URI when it counts it.
                    boolean finalCall = isPending(fromUri);
                    if (finalCall) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, savePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, savePath);
                    }
                }
            }
            // Cancel and error results only settle the pending set and the counter; neither the
            // map entry nor the clients are told.
            if ("com.lanvelin.idalailamp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean finalCall = isPending(fromUri);
                    if (finalCall) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.lanvelin.idalailamp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.idalailamp3offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean finalCall = isPending(fromUri);
                    if (finalCall) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
