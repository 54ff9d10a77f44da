/*
 * Holds a playlist and its tracks, plus two helpers that produce one. PlaylistFile parses or
 * writes the line-based text file in the app's private storage. PlaylistExpander collects tracks
 * from parallel arrays, drops hidden ones and sorts them. A load builds a fresh Playlist and
 * stores it in the PlaylistFile only after every line has been read; the public constructor then
 * copies it out. Both helpers carry a volatile state that another thread may set to CANCELLED, and
 * each checks it once per track.
 */
package com.lanvelin.idalailamp3offline;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, folder, sort settings and tracks. A playlist file is plain text that a
 * person can also write by hand: the line "playlist", the lines "id=", "name=", "folder=",
 * "sortType=" (NONE, FILE or TITLE), "sortOrder=" (ASCENDING or DESCENDING), "showHidden=" and
 * "tracks=" with the number of tracks, then a line a track: file, title, description and type,
 * separated by tabs.
 */
public class Playlist {
    public enum SortType { NONE, FILE, TITLE }

    public enum SortOrder { ASCENDING, DESCENDING }

    /**
     * One playlist entry; its four fields are written as the four tab-separated columns of a track
     * line.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }

        /** The last part of the file's path or URL. */
        String fileName() {
            // lastIndexOf gives -1 when there is no slash, so the whole string is returned.
            // "music/a.mp3" gives "a.mp3", while a trailing slash gives an empty name.
            return file.substring(file.lastIndexOf('/') + 1);
        }
    }

    public String id;
    public String name;
    public String folder;
    public SortType sortType = SortType.NONE;
    public SortOrder sortOrder = SortOrder.ASCENDING;
    public boolean showHidden;
    /**
     * Final only as a reference: the list itself is filled by load, build or the copying
     * constructor.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Only load and PlaylistExpander.build create empty playlists to fill in.
     */
    private Playlist() {
    }

    /**
     * The file must already hold a playlist, from a completed load or from the constructor that
     * takes one; otherwise reading its fields throws. The track list is new, but the Track objects
     * are shared with the loaded playlist.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        sortType = loaded.sortType;
        sortOrder = loaded.sortOrder;
        showHidden = loaded.showHidden;
        tracks.addAll(loaded.tracks);
    }

    /**
     * Loads or saves a playlist as an app-private file. Another thread may set {@link #state} to
     * CANCELLED; the load or save then stops at the next track.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { READY, LOADING, SAVING, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the loop of a running
         * load or save.
         */
        public volatile PlaylistFileState state = PlaylistFileState.READY;
        /**
         * Taken when the file is opened, before parsing, so it is set even if the content then
         * turns out to be invalid.
         */
        public long lastModified;
        /**
         * Replaced only by the constructor or by a load that read every line, never by a partial
         * parse.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and an IOException when its
         * content is not a whole, valid playlist.
         */
        public void load(Context context, String name) throws IOException {
            // This overwrites any CANCELLED set before the call, so only a cancel made during the
            // load takes effect.
            state = PlaylistFileState.LOADING;
            File file = context.getFileStreamPath(name);
            // FileInputStream throws FileNotFoundException for a missing file before anything is
            // read; try-with-resources closes the reader on every exit path.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                lastModified = file.lastModified();
                // The header must match exactly, so a leading space or an empty file is rejected.
                if (!"playlist".equals(reader.readLine())) {
                    throw new IOException("Not a playlist file: " + name);
                }
                Playlist loaded = new Playlist();
                loaded.id = value(reader, "id");
                loaded.name = value(reader, "name");
                loaded.folder = value(reader, "folder");
                // valueOf throws IllegalArgumentException for an unknown name such as "title" in
                // lower case; the catch below turns it into an IOException.
                loaded.sortType = SortType.valueOf(value(reader, "sortType"));
                loaded.sortOrder = SortOrder.valueOf(value(reader, "sortOrder"));
                // parseBoolean never fails: any text other than "true" in any case reads as false.
                loaded.showHidden = Boolean.parseBoolean(value(reader, "showHidden"));
                // NumberFormatException is an IllegalArgumentException, so a bad count is also
                // caught below. A negative count reads no tracks.
                int count = Integer.parseInt(value(reader, "tracks"));
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        // Returns quietly with state left CANCELLED and the earlier playlist
                        // untouched; the caller must check isCancelled.
                        return;
                    }
                    String line = reader.readLine();
                    // The -1 limit keeps trailing empty fields, so "a.mp3\tA\t\t" yields four
                    // fields with empty description and type. A missing line yields zero fields.
                    String[] fields = line == null ? new String[0] : line.split("\t", -1);
                    // A field that itself holds a tab gives five or more parts and is rejected.
                    if (fields.length != 4) {
                        throw new IOException("Track " + (i + 1) + " of " + count + " is missing or not valid in " + name);
                    }
                    loaded.tracks.add(new Track(fields[0], fields[1], fields[2], fields[3]));
                }
                // Any line after the counted tracks, even an empty one, makes the file invalid.
                if (reader.readLine() != null) {
                    throw new IOException("More than " + count + " tracks in " + name);
                }
                playlist = loaded;
                state = PlaylistFileState.READY;
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a valid playlist file: " + name, e);
            }
        }

        /**
         * Reads the next line and strips "key=". For example, "sortType=TITLE" gives "TITLE" and
         * "name=" gives an empty string. The keys must appear in the fixed order the caller asks
         * for them.
         */
        private static String value(BufferedReader reader, String key) throws IOException {
            String line = reader.readLine();
            if (line == null || !line.startsWith(key + "=")) {
                throw new IOException("Expected " + key + "= in the playlist file");
            }
            return line.substring(key.length() + 1);
        }

        /**
         * Writes the header and then one line per track. load can read it back only if no field
         * contains a tab or newline.
         */
        public void save(Context context, String name) throws IOException {
            state = PlaylistFileState.SAVING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // A null folder is written as an empty value, so it loads back as "" rather than
                // null. The header is written before any track, so the count comes from the list
                // as it is at this point.
                writer.write("playlist\nid=" + playlist.id + "\nname=" + playlist.name
                        + "\nfolder=" + (playlist.folder != null ? playlist.folder : "")
                        + "\nsortType=" + playlist.sortType + "\nsortOrder=" + playlist.sortOrder
                        + "\nshowHidden=" + playlist.showHidden + "\ntracks=" + playlist.tracks.size() + "\n");
                for (Track track : playlist.tracks) {
                    if (isCancelled()) {
                        // Leaves the file with fewer track lines than its count, which a later
                        // load rejects as missing a track. The state stays CANCELLED.
                        throw new InterruptedIOException("Saving " + name + " was cancelled");
                    }
                    writer.write(track.file + '\t' + track.title + '\t' + track.description + '\t' + track.type + '\n');
                }
            }
            // Reached only when every line was written and the writer closed without error.
            state = PlaylistFileState.READY;
        }
    }

    /**
     * Builds a playlist from the tracks of array resources, ordered by its sort settings.
     */
    public static class PlaylistExpander {
        public enum PlaylistExpanderState { STARTING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so that cancel from another thread stops addTrackData and makes build return
         * null.
         */
        public volatile PlaylistExpanderState state = PlaylistExpanderState.STARTING;
        public String name;
        public SortType sortType = SortType.NONE;
        public SortOrder sortOrder = SortOrder.ASCENDING;
        public boolean showHidden;
        private final String id;
        private final String folder;
        /**
         * Accumulates across every addTrackData call, in call order, until build.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public void cancel() {
            // Nothing is undone: tracks added so far stay, but build will return null.
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        /**
         * Adds a track for each file, with the other arrays' entries at the same index.
         */
        public PlaylistExpander addTrackData(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before this call is not overwritten by RUNNING.
            if (!isCancelled()) {
                state = PlaylistExpanderState.RUNNING;
            }
            // Each index of files must also exist in the other three arrays, or indexing throws.
            // Can be chained, since it returns this.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The new playlist, leaving out hidden tracks (a file name starting with '.') unless
         * showHidden; null when cancelled.
         */
        public Playlist build() {
            // Checked once here; a cancel made after this point no longer stops the build.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.name = name;
            playlist.sortType = sortType;
            playlist.sortOrder = sortOrder;
            playlist.showHidden = showHidden;
            for (Track track : tracks) {
                // Hidden is judged by the last path segment only: "dir/.x.mp3" is left out, while
                // ".dir/x.mp3" is kept.
                if (showHidden || !track.fileName().startsWith(".")) {
                    playlist.tracks.add(track);
                }
            }
            if (sortType == SortType.FILE) {
                // Collections.sort is stable, so tracks with names equal apart from case keep
                // their added order.
                Collections.sort(playlist.tracks, (a, b) -> a.fileName().compareToIgnoreCase(b.fileName()));
            } else if (sortType == SortType.TITLE) {
                Collections.sort(playlist.tracks, (a, b) -> a.title.compareToIgnoreCase(b.title));
            }
            // Reversal comes after sorting, so with NONE it simply reverses the added order: A, B,
            // C becomes C, B, A.
            if (sortOrder == SortOrder.DESCENDING) {
                Collections.reverse(playlist.tracks);
            }
            state = PlaylistExpanderState.FINISHED;
            return playlist;
        }
    }
}
