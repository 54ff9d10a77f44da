package com.lanvelin.idalailamp3offline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries keyed by track URI, least recently used first. Past its capacity the
 * least recently used entry goes, and its file is deleted. The saver, loader and updater services
 * write and read the map as plain text, one entry a line: URI, file name, cached, status and
 * progress, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fileName, String filePath, boolean deleted);
    }

    /**
     * Capacity 0: every put leaves size 1 > 0, so the new entry is evicted at once and EMPTY never
     * holds an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheListener statusListener;
    public volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the end, so the first is the least recently
        // used and writeTo saves that order. Because get reorders, never call it while iterating
        // items.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put, so size is at most capacity + 1 here.
                if (size() <= capacity) {
                    return false;
                }
                // Only a cached entry has a file to delete; the entry goes either way. The delete
                // and the listener run under this map's lock.
                if (eldest.getValue().cached) {
                    String path = new File(getDirectory(), eldest.getValue().fileName).getPath();
                    boolean deleted = new File(path).delete();
                    // Read once, since the volatile field may change between the null check and
                    // the call.
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // Copies under the other map's lock, then adds under this one's, so the two locks are
        // never held together.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        putAbsent(entries);
    }

    private synchronized void putAbsent(Map<String, CacheItem> entries) {
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            if (!items.containsKey(entry.getKey())) {
                // A fresh item, so the two maps never share a mutable entry. Each put may evict
                // this map's eldest entry.
                items.put(entry.getKey(), new CacheItem(item.fileName, item.cached, item.status, item.progress));
            }
        }
    }

    /**
     * The entry for the key, created READY when there is none.
     */
    private CacheItem entry(String key) {
        // Counts as an access and moves the entry to the most recent end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            // May evict the eldest entry and delete its file when the map is full.
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        entry(key).progress = progress;
        setStatus(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    /**
     * Tells the status listener when the status changes.
     */
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = entry(key);
        // Setting the same status again is silent. The listener runs under this map's lock.
        if (item.status != status) {
            item.status = status;
            CacheListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean isCached(String key) {
        // Also an access that reorders the entry.
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean hasEntry(String key) {
        // containsKey leaves the order unchanged.
        return items.containsKey(key);
    }

    /**
     * Never null: a key without an entry gets an empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * The name that the URI's download guesses, numbered when another entry or a file in the
     * directory already has it.
     */
    public synchronized String createFileName(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        String fileName = name;
        // E.g. with "a.mp3" taken: "1_a.mp3", then "2_a.mp3"; the number always prefixes the
        // guessed name, never a numbered one.
        for (int i = 1; isFileNameTaken(uri, fileName); i++) {
            fileName = i + "_" + name;
        }
        return fileName;
    }

    private boolean isFileNameTaken(String uri, String fileName) {
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URI's own entry doesn't count, so asking again for the same URI can return its
            // current name.
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The folder the cached files are saved in: this app's folder of the device's external storage.
     */
    public String getDirectory() {
        // Built without a Context; the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lanvelin.idalailamp3offline/files/audio_cache").getPath();
    }

    /**
     * The directory plus the entry's file name; "" without an entry.
     */
    public synchronized String getFilePath(String key) {
        // Without the check an unknown key would give the directory itself, since its item's file
        // name is "".
        return hasEntry(key) ? new File(getDirectory(), getFileName(key)).getPath() : "";
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Nothing is escaped: a tab or line break in a key or file name breaks the line for
            // readFrom.
            writer.write(entry.getKey() + '\t' + item.fileName + '\t' + item.cached + '\t' + item.status.name() + '\t' + item.progress + '\n');
        }
        // Flushed, not closed: the caller owns the stream, and closing it without flushing would
        // drop the writer's buffered text.
        writer.flush();
    }

    /**
     * Adds the stream's entries that this map lacks; nothing when a line is not a valid entry.
     */
    public void readFrom(InputStream in) throws IOException {
        // Collected first, so one bad line leaves the map unchanged. A later line with the same
        // key replaces an earlier one.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Limit -1 keeps trailing empty fields, so a line ending in a tab has six fields and
            // fails.
            String[] fields = line.split("\t", -1);
            try {
                // parseBoolean would read any other text as false, so the field is checked first.
                if (fields.length != 5 || !fields[2].matches("true|false")) {
                    throw new IllegalArgumentException();
                }
                entries.put(fields[0], new CacheItem(fields[1], Boolean.parseBoolean(fields[2]),
                        CacheItem.CacheStatus.valueOf(fields[3]), Integer.parseInt(fields[4])));
            } catch (IllegalArgumentException e) {
                // valueOf and parseInt (NumberFormatException) both throw
                // IllegalArgumentException, so every bad field ends here.
                throw new IOException("Not a cache entry: " + line, e);
            }
        }
        // Parsing runs without the lock; only adding the entries takes it.
        putAbsent(entries);
    }
}
