package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.Activity;
import android.app.PendingIntent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks and plays the one tapped, from the cache, or once
 * AudioCacheService has downloaded it.
 */
public class AudioplayerActivity extends Activity implements ServiceConnection {
    AudioCacheApi audioCache;
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audioCache = null;
    }

    /** No saved playlist yet: expand this app's playlist from its resources and save it. */
    private void expandPlaylist() {
        AudioplayerPlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
        Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file));
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /** The track's address on the audio server that the setting audio_base_url names. */
    String trackUrl(AudioItem item) {
        String base = getSharedPreferences("settings", MODE_PRIVATE)
                .getString("audio_base_url", getString(R.string.audio_base_url));
        return item.url.contains("://") ? item.url : base + item.url;
    }

    void play(AudioItem item) {
        if (audioCache == null) {
            return;
        }
        String url = trackUrl(item);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        if (audioCache.isCached(url)) {
            startService(play.putExtra(AudioService.EXTRA_PATH, audioCache.getFilePath(url)));
        } else {
            PendingIntent autoplay = PendingIntent.getService(this, url.hashCode(), play, PendingIntent.FLAG_UPDATE_CURRENT);
            if (audioCache.startDownload(url, false, true, autoplay)) {
                // The cache has chosen the file now: the pending intent it holds learns where.
                PendingIntent.getService(this, url.hashCode(),
                        play.putExtra(AudioService.EXTRA_PATH, audioCache.getFilePath(url)),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            description = (TextView) view.findViewById(R.id.track_description);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                play(tracks.get(position));
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.title.setText(tracks.get(position).title);
            holder.description.setText(tracks.get(position).description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
