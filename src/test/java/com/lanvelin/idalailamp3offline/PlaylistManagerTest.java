/*
 * Tests the playlist manager service and the playlist expander. Loading a saved file makes it
 * current and hands it to AudioService. Missing, old or bad files come back with a status.
 * Expansion adds the app's resource tracks to the current playlist and saves it. A cancel ends
 * queued work. Results come back through static current-playlist state, so tests that expand set
 * that state first.
 */
package com.lanvelin.idalailamp3offline;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistManagerTest extends AppTest {
    private static final String BROADCAST = Audioplayer_1595146007_c8faebabe3_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String STATUS = "com.lanvelin.idalailamp3offline.PlaylistManager.extra.STATUS";
    /**
     * Two tracks, B before A, with sort type NONE, so loading keeps the file order.
     */
    private static final String PLAYLIST = "playlist\nid=mine\nname=Mine\nfolder=\nsortType=NONE\nsortOrder=ASCENDING\nshowHidden=false\ntracks=2\n"
            + "http://127.0.0.1:9/b.mp3\tB\tSecond\taudio\nhttp://127.0.0.1:9/a.mp3\tA\tFirst\taudio\n";

    private Recorder broadcasts;

    @Before
    public void setUp() {
        broadcasts = new Recorder(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
                BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private Intent run(Intent intent, String broadcast) {
        // Clearing first means the await sees only this run's broadcast, not one left by an
        // earlier run in the same test.
        broadcasts.received.clear();
        start(Audioplayer_1595146007_c8faebabe3_PlaylistManager.class, intent);
        return broadcasts.await(BROADCAST + broadcast);
    }

    private static Intent load(String file) {
        return Audioplayer_1595146007_c8faebabe3_PlaylistManager.createLoadIntent(app(), file);
    }

    private static Intent expand(String file) {
        // The four arrays give each track's file, title, description and type, index by index.
        return Audioplayer_1595146007_c8faebabe3_PlaylistManager.createExpandIntent(app(), file,
                R.array.Audioplayer_1595146007_c8faebabe3_files, R.array.Audioplayer_1595146007_c8faebabe3_titles,
                R.array.Audioplayer_1595146007_c8faebabe3_descriptions, R.array.Audioplayer_1595146007_c8faebabe3_track_types);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void loadingASavedPlaylistMakesItCurrent() throws Exception {
        writeAppFile("saved", PLAYLIST);

        Intent loaded = run(load("saved"), "PLAYLIST_LOADED");

        Playlist playlist = Audioplayer_1595146007_c8faebabe3_PlaylistManager.getCurrentPlaylist();
        assertEquals("saved", loaded.getStringExtra(Audioplayer_1595146007_c8faebabe3_PlaylistManager.EXTRA_FILENAME));
        assertEquals("mine", playlist.id);
        assertEquals("Mine", playlist.name);
        assertEquals(Arrays.asList("B", "A"), titles(playlist));
        assertEquals("http://127.0.0.1:9/a.mp3", playlist.tracks.get(1).file);
        // The loaded Playlist object is the same one AudioService holds.
        assertSame(playlist, AudioService.getPlaylist());
    }

    @Test
    public void aMissingStaleOrCorruptFileIsNotLoaded() throws Exception {
        assertEquals("NOT_FOUND", run(load("absent"), "PLAYLIST_NOT_LOADED").getStringExtra(STATUS));

        writeAppFile("stale", PLAYLIST);
        // The file is made 25 hours old. An intent built with only a file name reports such a file
        // as STALE.
        app().getFileStreamPath("stale").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        Intent withoutMaxAge = new Intent(Audioplayer_1595146007_c8faebabe3_PlaylistManager.ACTION_LOAD)
                .putExtra(Audioplayer_1595146007_c8faebabe3_PlaylistManager.EXTRA_FILENAME, "stale");
        assertEquals("STALE", run(withoutMaxAge, "PLAYLIST_NOT_LOADED").getStringExtra(STATUS));

        // Cutting before the last track line leaves tracks=2 with one track, which gives
        // ERROR_LOADING. An unknown sort order value gives the same.
        writeAppFile("truncated", PLAYLIST.substring(0, PLAYLIST.lastIndexOf("http")));
        assertEquals("ERROR_LOADING", run(load("truncated"), "PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
        writeAppFile("corrupt", PLAYLIST.replace("ASCENDING", "UPWARDS"));
        assertEquals("ERROR_LOADING", run(load("corrupt"), "PLAYLIST_NOT_LOADED").getStringExtra(STATUS));

        // An empty file name is reported on the ERROR broadcast, not on PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", run(load(""), "ERROR").getStringExtra(STATUS));
    }

    @Test
    public void expandingWithTheAppsTracksHandsThePlayerTheNewPlaylistAndSavesIt() throws Exception {
        // The current playlist starts empty and named Tracks. Expansion keeps the name and fills
        // in the three resource tracks.
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander("app", null);
        empty.name = "Tracks";
        Audioplayer_1595146007_c8faebabe3_PlaylistManager.setCurrentPlaylist(empty.build());

        run(expand("expanded"), "PLAYLIST_SAVED");

        Playlist playlist = Audioplayer_1595146007_c8faebabe3_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(app().getResources().getStringArray(R.array.Audioplayer_1595146007_c8faebabe3_titles)), titles(playlist));
        assertEquals("Tracks", playlist.name);
        assertSame(playlist, AudioService.getPlaylist());
        // Exactly one EXPANDED broadcast comes with the save that run() waited for.
        assertEquals(1, broadcasts.all(BROADCAST + "PLAYLIST_EXPANDED").size());
        assertTrue(readAppFile("expanded").contains("tracks=3\nhttps://example.com/audio/track_1.mp3\tTrack 1\tThe first track\taudio\n"));
    }

    @Test
    public void expandingWithoutACurrentPlaylistFails() {
        Audioplayer_1595146007_c8faebabe3_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("ERROR_EXPANDING", run(expand("none"), "ERROR").getStringExtra(STATUS));
    }

    @Test
    public void theExpanderSortsAndLeavesOutHiddenTracks() {
        // x/.hidden.mp3 has a dot-prefixed name and is left out while showHidden is false.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder")
                .addTrackData(new String[]{"b.mp3", "x/.hidden.mp3", "a.mp3"}, new String[]{"Beta", "Hidden", "gamma"},
                        new String[]{"", "", ""}, new String[]{"audio", "audio", "audio"});
        expander.sortType = Playlist.SortType.TITLE;
        expander.sortOrder = Playlist.SortOrder.DESCENDING;
        assertEquals(Arrays.asList("gamma", "Beta"), titles(expander.build()));

        expander.sortType = Playlist.SortType.FILE;
        expander.sortOrder = Playlist.SortOrder.ASCENDING;
        expander.showHidden = true;
        Playlist playlist = expander.build();
        // Ascending by file puts x/.hidden.mp3 before a.mp3, so the comparison is not on the whole
        // path string.
        assertEquals(Arrays.asList("Hidden", "gamma", "Beta"), titles(playlist));
        assertEquals("folder", playlist.folder);

        expander.cancel();
        assertNull(expander.build());
    }

    @Test
    public void aCancelEndsAQueuedLoadOrExpansion() throws Exception {
        writeAppFile("queued", PLAYLIST);
        Audioplayer_1595146007_c8faebabe3_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1595146007_c8faebabe3_PlaylistManager.class).create().get();
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // Pausing the worker looper makes both commands queue, so the cancel is in before the load
        // starts.
        shadowOf(worker).pause();

        manager.onStartCommand(load("queued"), 0, 1);
        manager.onStartCommand(new Intent(Audioplayer_1595146007_c8faebabe3_PlaylistManager.ACTION_CANCEL), 0, 2);
        shadowOf(worker).unPause();

        // The queued load ends with CANCELLED_LOADING and never broadcasts PLAYLIST_LOADED.
        assertEquals("CANCELLED_LOADING", broadcasts.await(BROADCAST + "ERROR").getStringExtra(STATUS));
        assertTrue(broadcasts.all(BROADCAST + "PLAYLIST_LOADED").isEmpty());

        Audioplayer_1595146007_c8faebabe3_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("app", null).build());
        // An expansion sent after the cancel is ended too, as CANCELLED_EXPANDING on the second
        // ERROR broadcast.
        manager.onStartCommand(expand("expanded"), 0, 3);
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(BROADCAST + "ERROR", 2).getStringExtra(STATUS));
    }
}
