/*
 * Lists the playlist's tracks in one column, each with its cache status. onCreate registers a
 * local receiver, binds AudioCacheService and starts a playlist load. A loaded or expanded
 * broadcast refills the rows from AudioService's playlist. A not-loaded broadcast makes a new
 * empty playlist current and starts an expand with the app's track arrays. When the service
 * connects, it loads CACHE_FILE. Status-change and cache-loaded broadcasts only redraw the rows,
 * and a tap starts a DOWNLOAD of the track's file URI.
 */
package com.lanvelin.idalailamp3offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: the audio player's tracks, with their cache status. It loads the
 * playlist file, or expands a new playlist with the app's tracks when there is none, makes the
 * app's cache file current and downloads a track when it is tapped.
 */
public class Audioplayer_1595146007_c8faebabe3 extends Activity {
    static final String PLAYLIST_FILE = "Audioplayer_1595146007_c8faebabe3_playlist";
    static final String CACHE_FILE = "Audioplayer_1595146007_c8faebabe3_cache";
    /**
     * The playlist manager's action prefix plus "broadcast."; the filter uses it to receive
     * PLAYLIST_EXPANDED.
     */
    private static final String BROADCAST_PREFIX = Audioplayer_1595146007_c8faebabe3_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String STATUS_CHANGE = "com.lanvelin.idalailamp3offline.AudioCache.broadcast.STATUS_CHANGE";
    private static final String CACHE_LOADED = "com.lanvelin.idalailamp3offline.AudioCache.broadcast.LOADED";

    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the service connects and again after a disconnect, so row binding checks it
     * before reading any entry.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other type is ignored and cacheService stays null; the generic cast
            // below is unchecked.
            if (binder instanceof ServiceBinder) {
                cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
                cacheService.loadCache(CACHE_FILE, true);
                // Rows bound before the connection showed no status, so all of them are redrawn
                // now.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1595146007_c8faebabe3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable playlist file: a new, empty playlist of URLs is expanded with the
                // app's tracks and saved to the file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getString(R.string.Audioplayer_1595146007_c8faebabe3_playlist_id), null);
                expander.name = getString(R.string.Audioplayer_1595146007_c8faebabe3_playlist_name);
                // The empty playlist is made current before the expand service is started.
                Audioplayer_1595146007_c8faebabe3_PlaylistManager.setCurrentPlaylist(expander.build());
                startService(Audioplayer_1595146007_c8faebabe3_PlaylistManager.createExpandIntent(context, PLAYLIST_FILE,
                        R.array.Audioplayer_1595146007_c8faebabe3_files, R.array.Audioplayer_1595146007_c8faebabe3_titles,
                        R.array.Audioplayer_1595146007_c8faebabe3_descriptions, R.array.Audioplayer_1595146007_c8faebabe3_track_types));
            } else if (STATUS_CHANGE.equals(action) || CACHE_LOADED.equals(action)) {
                adapter.notifyDataSetChanged();
            } else {
                // Only PLAYLIST_LOADED and PLAYLIST_EXPANDED reach this branch; a null playlist
                // gives an empty list.
                adapter.show(AudioService.getPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_activity);
        RecyclerView tracksView = findViewById(R.id.tracks);
        tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracksView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(Audioplayer_1595146007_c8faebabe3_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1595146007_c8faebabe3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addAction(STATUS_CHANGE);
        filter.addAction(CACHE_LOADED);
        // The senders add CATEGORY_DEFAULT to their broadcasts, and such a broadcast matches only
        // a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The receiver is registered before the load starts, so its reply broadcast cannot be
        // missed.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1595146007_c8faebabe3_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // These calls undo the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_email, Menu.NONE, R.string.menu_email);
        menu.add(Menu.NONE, R.id.menu_rate, Menu.NONE, R.string.menu_rate);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_email) {
            new Email_1595170527_3fe6d73e41().runIntent(this);
        } else if (item.getItemId() == R.id.menu_rate) {
            new Googleplay_1595170355_015c26e840().runIntent(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A row a track: its title and, when the cache has an entry for it, its cache status.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Playlist.Track> tracks = new ArrayList<>();

        void show(Playlist playlist) {
            tracks.clear();
            if (playlist != null) {
                tracks.addAll(playlist.tracks);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass;
            // simple_list_item_2 supplies text1 and text2.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Playlist.Track track = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(track.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(
                    cacheService != null && cacheService.hasEntry(track.file) ? cacheService.getItem(track.file).status.name() : "");
            // The listener is set again on each bind, so a recycled view downloads the track it
            // now shows, not the one it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An explicit intent to AudioCacheService with no data URI; the track's file
                    // URI goes in FROM_URI.
                    startService(new Intent("com.lanvelin.idalailamp3offline.AudioCache.action.DOWNLOAD", null,
                            Audioplayer_1595146007_c8faebabe3.this, AudioCacheService.class)
                            .putExtra("com.lanvelin.idalailamp3offline.extra.FROM_URI", track.file));
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
