package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Playback. The playlist services tell it of each playlist they load or expand.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
