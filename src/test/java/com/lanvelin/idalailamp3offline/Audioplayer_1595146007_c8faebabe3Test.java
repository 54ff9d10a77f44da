/*
 * Drives the launcher activity under Robolectric. The test runs each playlist manager request by
 * hand and waits for the broadcasts that request sends. It then checks the rows on screen, the
 * playlist file saved to app storage, and the download that a row tap starts. The cache service is
 * built in setUp and becomes the binder the activity gets when it binds. State set on that one
 * instance therefore shows in the rows.
 */
package com.lanvelin.idalailamp3offline;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher activity with the app's services run as Android would run them.
 */
public class Audioplayer_1595146007_c8faebabe3Test extends AppTest {
    private static final String BROADCAST = Audioplayer_1595146007_c8faebabe3_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String CACHE_LOADED = "com.lanvelin.idalailamp3offline.AudioCache.broadcast.LOADED";

    private AudioCacheService cacheService;
    private Recorder broadcasts;

    @Before
    public void setUp() {
        // The service is created outside the activity and registered with the shadow application.
        // bindService for AudioCacheService then returns this instance's binder, so the later
        // setItemState call changes what the activity is bound to.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cacheService.onBind(new Intent()));
        broadcasts = new Recorder(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", CACHE_LOADED);
    }

    private static Audioplayer_1595146007_c8faebabe3 launch() {
        return Robolectric.buildActivity(Audioplayer_1595146007_c8faebabe3.class).setup().get();
    }

    private static View row(Audioplayer_1595146007_c8faebabe3 activity, int position) {
        // Idles first so that pending adapter updates and layout are done before the child view at
        // this position is read.
        idle();
        return ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(position);
    }

    private static String text(Audioplayer_1595146007_c8faebabe3 activity, int position, int textId) {
        return ((TextView) row(activity, position).findViewById(textId)).getText().toString();
    }

    @Test
    public void withoutAPlaylistFileTheAppsTracksAreShownSavedAndDownloadedOnATap() throws Exception {
        Audioplayer_1595146007_c8faebabe3 activity = launch();
        // With no playlist file, the first manager run reports NOT_LOADED. A second queued request
        // then expands and saves the app's tracks, so runNext is needed once for each request.
        runNext(Audioplayer_1595146007_c8faebabe3_PlaylistManager.class);
        broadcasts.await(BROADCAST + "PLAYLIST_NOT_LOADED");
        runNext(Audioplayer_1595146007_c8faebabe3_PlaylistManager.class);
        broadcasts.await(BROADCAST + "PLAYLIST_EXPANDED");
        broadcasts.await(BROADCAST + "PLAYLIST_SAVED");

        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.tracks)).getAdapter().getItemCount());
        assertEquals("Track 1", text(activity, 0, android.R.id.text1));
        assertTrue(readAppFile(Audioplayer_1595146007_c8faebabe3.PLAYLIST_FILE).contains("tracks=3\n"));

        // Row 1 is the second track, so the download asks for track_2.mp3.
        row(activity, 1).performClick();
        Intent download = nextStarted(AudioCacheService.class);
        assertEquals("com.lanvelin.idalailamp3offline.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals("https://example.com/audio/track_2.mp3", download.getStringExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI"));
    }

    @Test
    public void aSavedPlaylistIsShownWithTheCacheStatusOfItsTracks() throws Exception {
        // A "playlist" header, key=value settings and a tracks count come first. One tab-separated
        // line per track follows, giving file, title, description and type; the description is
        // empty here.
        writeAppFile(Audioplayer_1595146007_c8faebabe3.PLAYLIST_FILE, "playlist\nid=mine\nname=Mine\nfolder=\nsortType=NONE\n"
                + "sortOrder=ASCENDING\nshowHidden=false\ntracks=1\nhttp://127.0.0.1:9/a.mp3\tMy track\t\taudio\n");
        writeAppFile(Audioplayer_1595146007_c8faebabe3.CACHE_FILE, "http://127.0.0.1:9/a.mp3\ta.mp3\ttrue\tDOWNLOADED\t0\n");
        Audioplayer_1595146007_c8faebabe3 activity = launch();
        runNext(Audioplayer_1595146007_c8faebabe3_PlaylistManager.class);
        broadcasts.await(BROADCAST + "PLAYLIST_LOADED");

        assertEquals("My track", text(activity, 0, android.R.id.text1));
        // Before the cache loader has run, the row's status line is empty.
        assertEquals("", text(activity, 0, android.R.id.text2));
        runNext(AudioCacheLoader.class);
        broadcasts.await(CACHE_LOADED);
        assertEquals("DOWNLOADED", text(activity, 0, android.R.id.text2));
        // The state is set on the bound service instance, and the row shows QUEUED after the idle
        // in text() with no further loader run.
        cacheService.setItemState("http://127.0.0.1:9/a.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals("QUEUED", text(activity, 0, android.R.id.text2));
    }

    @Test
    public void theMenuEmailsTheAuthorAndOpensTheStorePage() {
        Audioplayer_1595146007_c8faebabe3 activity = launch();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_email));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_rate));
        assertEquals("market://" + activity.getString(R.string.Googleplay_1595170355_015c26e840_sublink),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
