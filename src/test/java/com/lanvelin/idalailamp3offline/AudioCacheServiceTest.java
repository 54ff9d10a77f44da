/*
 * Drives AudioCacheService through its binder methods and start commands, with real downloads from
 * a local HTTP server. The helper services the cache starts (downloader, saver, loader, updater)
 * are run one at a time with runNext. Results are checked through recorded cache broadcasts,
 * status changes, notifications and the text of saved cache files. A cache file holds one line per
 * entry with five tab-separated fields: URI, file name, a boolean, status and a fifth value.
 */
package com.lanvelin.idalailamp3offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheServiceTest extends AppTest {
    /**
     * Actions, broadcasts and extras are all named by appending to this prefix, matching the
     * strings the service uses.
     */
    private static final String PREFIX = "com.lanvelin.idalailamp3offline.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String TO_PATH = PREFIX + "extra.TO_PATH";

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Recorder broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        server = server();
        // create runs onCreate; start commands are sent by hand through command.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // as a bound client gets it
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // Registered after the service exists, and records every cache broadcast the tests check.
        broadcasts = new Recorder(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "DELETED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void command(Intent intent) {
        // Calls onStartCommand directly, as the system would, with flags 0 and start id 1.
        controller.get().onStartCommand(intent, 0, 1);
    }

    private void command(String action, String uri) {
        command(new Intent(PREFIX + "AudioCache.action." + action).putExtra(FROM_URI, uri));
    }

    /** DOWNLOAD, run by the downloader the service starts; returns the cached file's path. */
    private String download(String uri, int count) {
        // Runs the downloader for that URI and waits for the cache's count-th DOWNLOADED
        // broadcast. Count must match how many downloads this test has already made.
        command("DOWNLOAD", uri);
        runNext(FileDownloader.class);
        return broadcasts.await(BROADCAST + "DOWNLOADED", count).getStringExtra(TO_PATH);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        // Status values in the order the broadcasts arrived.
        for (Intent intent : broadcasts.all(BROADCAST + "STATUS_CHANGE")) {
            statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
        }
        return statuses;
    }

    @Test
    public void downloadCachesTheTrackWithProgressAndSavesTheCacheWhenItEnds() throws Exception {
        // Three million bytes is large enough that progress is reported before the end; the last
        // progress must equal the whole length.
        byte[] body = bytes(3000000);
        String uri = serve(server, "/song.mp3", "audio/mpeg", body);
        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the download notification at each progress broadcast, so the last one taken shows
        // the final progress.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        // Makes job1 the current cache file, so the SAVED check below reads that file.
        service.loadCache("job1", true);

        String path = download(uri, 1);

        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // A fresh download goes through exactly these three statuses.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals(new File(service.getCacheDirectory(), service.getFileName(uri)).getPath(), path);
        assertEquals(path, service.getFilePath(uri));
        Notification last = shown.get(shown.size() - 1);
        assertEquals(body.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        // The notification text is the last segment of the URL path.
        assertEquals("song.mp3", last.extras.getString(Notification.EXTRA_TEXT));
        // The end of the download starts a saver for the current cache file.
        runNext(AudioCacheSaver.class);
        broadcasts.await(BROADCAST + "SAVED");
        assertTrue(readAppFile("job1").contains(uri + "\tsong.mp3\ttrue\tDOWNLOADED\t"));
    }

    @Test
    public void aPendingOrCachedTrackIsNotDownloadedAgain() {
        String uri = serve(server, "/song.mp3", "audio/mpeg", bytes(100));
        // Both calls report true, but only the first starts a downloader.
        assertTrue(service.queueDownload(uri));
        assertTrue(service.queueDownload(uri));
        Intent started = nextStarted(FileDownloader.class);
        // The second queueDownload found the URI already pending and started nothing.
        assertNull(nextStarted(FileDownloader.class));
        start(FileDownloader.class, started);
        String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(TO_PATH);

        command("DOWNLOAD", uri);

        // Once the file is cached, DOWNLOAD answers with the existing path instead of downloading
        // again.
        assertEquals(path, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertNull(nextStarted(FileDownloader.class));
        // No download means no foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void withoutANetworkNothingIsQueuedOrDeleted() {
        // A null active network makes the service treat the device as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String uri = "http://127.0.0.1:9/song.mp3";
        command("DOWNLOAD", uri);
        assertFalse(service.queueDownload(uri));
        assertNull(nextStarted(FileDownloader.class));
        assertFalse(service.hasEntry(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Marks the entry as cached, so the DELETE below has something it could remove.
        service.setItemSaved(uri, true);
        command("DELETE", uri);
        assertFalse(service.deleteCached(uri));
        // Offline, the entry stays cached even though deletion was asked for twice.
        assertTrue(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFileOrResetsAnEntryWhoseFileIsGone() {
        String first = serve(server, "/first.mp3", "audio/mpeg", bytes(100));
        String second = serve(server, "/second.mp3", "audio/mpeg", bytes(100));
        String firstPath = download(first, 1);
        String secondPath = download(second, 2);

        // The file is removed behind the cache's back to check the entry is reset anyway.
        assertTrue(new File(secondPath).delete());
        command("DELETE", second);
        assertFalse(service.isCached(second));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(second).status);

        command("DELETE", first);
        // Kept so the entry can still be checked after the service is destroyed.
        AudioCacheMap cache = service.currentCache;
        controller.destroy();
        // The delete of the first file still completes and broadcasts after destroy.
        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals(first, deleted.getStringExtra(FROM_URI));
        assertEquals(firstPath, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(firstPath).exists());
        assertFalse(cache.isCached(first));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(first).status);
        // Only the first URI's file was deleted; resetting the second, whose file was gone, sent
        // no DELETED.
        assertEquals(1, broadcasts.all(BROADCAST + "DELETED").size());
    }

    @Test
    public void pastItsCapacityTheCacheDeletesTheEldestFile() {
        String uri = serve(server, "/old.mp3", "audio/mpeg", bytes(100));
        String path = download(uri, 1);
        // Filling the cache with the default number of new entries pushes out the oldest one, the
        // downloaded file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemProgress("http://127.0.0.1:9/" + i, 0);
        }

        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals(uri, deleted.getStringExtra(FROM_URI));
        assertFalse(new File(path).exists());
        // Eviction removes the entry entirely, unlike DELETE, which resets it to READY.
        assertFalse(service.hasEntry(uri));
    }

    @Test
    public void saveCacheWritesTheFileOnlyIfChangedSkipsAndDestroySaves() throws Exception {
        service.loadCache("job3", true);
        service.setItemState("http://127.0.0.1:9/a.mp3", CacheItem.CacheStatus.QUEUED);

        command(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"));
        AudioCacheSaver saver = runNext(AudioCacheSaver.class);
        // Runs the saver's own looper, named by that field, so the write happens now.
        shadowOf(ReflectionHelpers.<Looper>getField(saver, "mServiceLooper")).idle();
        // The wait ensures the change below happens in a later millisecond than the write, so the
        // saver sees it as newer.
        Thread.sleep(2);
        // changed after the saver wrote, before it confirms
        service.setItemState("http://127.0.0.1:9/a.mp3", CacheItem.CacheStatus.ERROR);
        assertEquals("job3", broadcasts.await(BROADCAST + "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        // The file holds the QUEUED status written before the change to ERROR.
        assertEquals("http://127.0.0.1:9/a.mp3\t\tfalse\tQUEUED\t0\n", readAppFile("job3"));

        // With this extra, the saver runs only if the cache changed after its last save.
        Intent ifChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        command(ifChanged);
        runNext(AudioCacheSaver.class);
        broadcasts.await(BROADCAST + "SAVED", 2);
        assertTrue(readAppFile("job3").contains("ERROR"));
        command(ifChanged);
        // Nothing changed after the second save, so no saver is started.
        assertNull(nextStarted(AudioCacheSaver.class));

        Thread.sleep(2);
        service.setItemState("http://127.0.0.1:9/a.mp3", CacheItem.CacheStatus.READY);
        // Destroying the service with an unsaved change starts a save of the current file.
        controller.destroy();
        assertEquals("job3", nextStarted(AudioCacheSaver.class).getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void loadCacheMakesTheFileCurrentAndLoadCacheReloadsIt() throws Exception {
        String first = "http://127.0.0.1:9/first.mp3";
        String second = "http://127.0.0.1:9/second.mp3";
        // One cached entry, in the same five-field line format the saver writes.
        writeAppFile("job4", first + "\tfirst.mp3\ttrue\tDOWNLOADED\t0\n");

        // The file is not yet registered in memory, so loading starts a loader.
        service.loadCache("job4", true);
        runNext(AudioCacheLoader.class);

        assertEquals("job4", broadcasts.await(BROADCAST + "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isCached(first));
        assertEquals("first.mp3", service.getFileName(first));

        writeAppFile("job4", first + "\tfirst.mp3\ttrue\tDOWNLOADED\t0\n" + second + "\t\tfalse\tREADY\t0\n");
        // Without a FILENAME extra, LOAD_CACHE reloads the current file, job4, which now has two
        // lines.
        command(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE"));
        runNext(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "LOADED", 2);
        assertTrue(service.hasEntry(second));

        // A load of another file is confirmed only by the loader's own broadcast, so that is what
        // is recorded here.
        Recorder loader = new Recorder(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        writeAppFile("other", "");
        Intent other = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other");
        command(other);
        runNext(AudioCacheLoader.class);
        loader.await(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        command(other);
        // A second LOAD_CACHE for the same file starts the loader again.
        assertNotNull(nextStarted(AudioCacheLoader.class));
    }

    @Test
    public void loadingAMissingOrBadCacheFileIsAnError() throws Exception {
        // A file that does not exist ends in ERROR, not in an empty cache.
        service.loadCache("missing", true);
        runNext(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR");

        // "maybe" in the boolean field makes the line invalid.
        writeAppFile("bad", "http://127.0.0.1:9/a.mp3\tfile\tmaybe\tREADY\t0\n");
        service.loadCache("bad", true);
        runNext(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR", 2);
        assertFalse(service.hasEntry("http://127.0.0.1:9/a.mp3"));
        // A failed load adds no entries and sends no LOADED.
        assertTrue(broadcasts.all(BROADCAST + "LOADED").isEmpty());
    }

    @Test
    public void loadingARegisteredCacheMergesWhatWasInMemoryAndKeepsItsOwnEntries() {
        String shared = "http://127.0.0.1:9/shared.mp3";
        String onlyInMemory = "http://127.0.0.1:9/memory.mp3";
        // Registering a map under a file name makes loadCache use it without reading the file.
        AudioCacheMap registered = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        registered.setFileName(shared, "shared.mp3");
        registered.setCached(shared, true);
        AudioCacheService.putCacheMap("merge", registered);
        service.setItemState(shared, CacheItem.CacheStatus.ERROR);
        service.setItemState(onlyInMemory, CacheItem.CacheStatus.QUEUED);

        // The registered map's values replace the in-memory values for the shared URI, while the
        // entry found only in memory is kept.
        service.loadCache("merge", true);

        assertTrue(service.isCached(shared));
        assertEquals("shared.mp3", service.getFileName(shared));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(shared).status);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(onlyInMemory).status);
        // The map came from memory, so no loader runs.
        assertNull(nextStarted(AudioCacheLoader.class));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = serve(server, "/song.mp3", "audio/mpeg", bytes(100));
        service.loadCache("job5", true);
        command("DOWNLOAD", uri);
        // The current cache changes while the download for job5 is still pending.
        service.loadCache("current", true);
        Recorder downloader = new Recorder(FileDownloader.BROADCAST_DOWNLOADED);

        runNext(FileDownloader.class);
        downloader.await(FileDownloader.BROADCAST_DOWNLOADED);
        // The updater writes the finished download into the cache file it was queued for.
        runNext(AudioCacheUpdater.class);

        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        assertTrue(readAppFile("job5").contains(uri + "\tsong.mp3\ttrue\tDOWNLOADED\t"));
        // The current cache, "current", never gets an entry for the download.
        assertFalse(service.hasEntry(uri));
    }
}
