/*
 * Holds the playlist last reported as loaded or expanded in a volatile static field, so every
 * thread that reads currentPlaylist sees the latest one.
 */
package com.alsalin.dma;

/**
 * Stand-in for the app's player service, which is not part of these files: it only keeps the
 * playlist the playlist manager hands it as the player's current one.
 */
public final class AudioService {

    static volatile Playlist currentPlaylist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
