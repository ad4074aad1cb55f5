/*
 * Runs the app's main screen under Robolectric and prints what it shows: the listed tracks with
 * their descriptions, then the track that plays after a tap on the first row. Host binds
 * AudioCacheService for the activity and runs the services the tap starts. The test only registers
 * the downloaded file with the shadow MediaPlayer, so that playback can begin.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The start (./start.sh): AudioplayerActivity in its host, Robolectric, with the audio server
 * that stubs/audio_server.py stands in for. Prints the tracks the screen lists, then taps the
 * first and prints what plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {
    @Test
    public void start() throws Exception {
        // With no actions given, this Host records no broadcasts and serves only to run services
        // and the looper.
        Host host = new Host();
        AudioCacheService cache = host.bind(AudioCacheService.class);
        ActivityController<AudioplayerActivity> screen = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = screen.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // Rows being present and audioCache being set mean the playlist is shown and the cache
        // service is bound.
        host.await(() -> list.getChildCount() > 0 && activity.audioCache != null);
        System.out.println("AudioplayerActivity lists:");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText()
                    + " - " + ((TextView) list.getChildAt(i).findViewById(R.id.track_description)).getText());
        }
        list.getChildAt(0).performClick();
        // The first track's URL and its cache path are what the tap downloads and what the player
        // should open.
        String url = activity.trackUrl(activity.tracks.get(0));
        String path = cache.getFilePath(url);
        // The host's part: Robolectric's MediaPlayer plays only what it is told of.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.await(() -> host.service(AudioService.class).player != null
                && host.service(AudioService.class).player.isPlaying());
        // Compares the player's data source with the cached file, to report whether that file or
        // another one plays.
        boolean playsIt = DataSource.toDataSource(path).equals(shadowOf(host.service(AudioService.class).player).getDataSource());
        System.out.println("Tapped " + activity.tracks.get(0).title + ": downloaded " + url + " to " + path
                + " (" + new File(path).length() + " bytes); AudioService plays " + (playsIt ? "it" : "another file"));
        screen.destroy();
        host.close();
    }
}
