/*
 * Keeps a single MediaPlayer, created on the first PLAY request and reset for each later one,
 * which prepares asynchronously and starts itself once prepared. The static playlist field is set
 * by onPlaylistLoaded and onPlaylistExpanded and holds whichever playlist came last.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Playback: PLAY plays the file at PATH with a MediaPlayer. The playlist services tell it of each
 * playlist they load or expand.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.albetro.DJDUGEM2018RemixSouQy.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.albetro.DJDUGEM2018RemixSouQy.extra.PATH";
    /**
     * volatile, so a playlist set on one thread is seen by the others.
     */
    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = intent != null ? intent.getStringExtra(EXTRA_PATH) : null;
        // A request without the PLAY action, or with a missing or empty path, changes nothing.
        if (ACTION_PLAY.equals(intent != null ? intent.getAction() : null) && path != null && path.length() > 0) {
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(MediaPlayer::start);
            }
            // reset returns the player to the idle state, the only state in which setDataSource is
            // allowed, and stops any track already playing.
            player.reset();
            try {
                player.setDataSource(path);
                player.prepareAsync();
            } catch (IOException e) {
                // After a failed setDataSource the player is reset again, so the next PLAY can
                // start from idle.
                player.reset();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }
}
