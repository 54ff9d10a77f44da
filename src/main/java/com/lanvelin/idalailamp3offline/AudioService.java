package com.lanvelin.idalailamp3offline;

/**
 * The audio player's side of the playlist manager: it holds the playlist that the player plays
 * from. Nothing in the app plays audio yet.
 */
public class AudioService {
    /**
     * Volatile, so a reader on any thread sees the latest playlist; null before the first one.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
