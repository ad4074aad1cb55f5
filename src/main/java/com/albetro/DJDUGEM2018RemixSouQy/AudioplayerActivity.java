/*
 * onCreate registers for playlist broadcasts, binds AudioCacheService and asks
 * AudioplayerPlaylistManager to load the saved playlist. A NOT_LOADED answer triggers
 * expandPlaylist; LOADED or EXPANDED fill tracks, which TrackAdapter shows in a grid two columns
 * wide. A tap plays the track through AudioService, either at once from the cached file or through
 * a download whose PendingIntent starts playback. A long press starts a TrackInfoLoader lookup
 * whose callback calls handleItemLoaded; that reads the metadata on a worker thread and posts one
 * of the info runnables to the UI thread, which sets the info fields, rebuilds dialog 2 and shows
 * it.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks and plays the one tapped, from the cache, or once
 * AudioCacheService has downloaded it. A long press shows the track's info in dialog 2, with
 * dialog 3 (progress) while it is looked up.
 */
public class AudioplayerActivity extends Activity implements ServiceConnection {
    /**
     * Null until onServiceConnected and again after a disconnect; play checks it, so taps before
     * binding do nothing.
     */
    AudioCacheApi audioCache;
    /**
     * Changed only by showTracks on the UI thread, and read by position by TrackAdapter and the
     * holders.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
    /** The info that dialog 2 shows, filled by the track info callbacks. */
    String trackInfoError;
    String infoTitle;
    String infoItemTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoYear;
    String infoComment;
    String infoLocation;
    String infoDescription;
    boolean infoReady;
    /**
     * Empty until refreshTrackInfo first runs.
     */
    private String infoText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        // The receiver is registered before the load is started on the last line, so the load's
        // answer cannot arrive while nobody is listening.
        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE creates the cache service if it is not running; the binder arrives
        // later, in onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // These pair with onCreate, so no broadcast or connection callback reaches a destroyed
        // activity.
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is AudioCacheService's LocalBinder, so the service is called directly, in
        // this process, through AudioCacheApi.
        audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audioCache = null;
    }

    /** No saved playlist yet: expand this app's playlist from its resources and save it. */
    private void expandPlaylist() {
        // Makes a new playlist from the id and name resources current before the expand request
        // goes out; the four array resources supply files, titles, descriptions and track types,
        // and the expanded list is saved to the same file the load tried to read.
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
        // Copies the track references into tracks; a null playlist leaves the list empty.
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
        // An absolute url, one containing ://, is kept as it is; otherwise it is appended to the
        // base with no separator added, so for url song.mp3 the base must end in a slash. The
        // setting is read on every call, so a changed base applies from the next tap.
        return item.url.contains("://") ? item.url : base + item.url;
    }

    void play(AudioItem item) {
        if (audioCache == null) {
            return;
        }
        String url = trackUrl(item);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        // A cached track plays from its file at once through the PLAY intent.
        if (audioCache.isCached(url)) {
            startService(play.putExtra(AudioService.EXTRA_PATH, audioCache.getFilePath(url)));
        } else {
            // The request code url.hashCode() gives each URL its own pending intent. With
            // FLAG_UPDATE_CURRENT, a second getService with the same code, action and component
            // returns that same pending intent and replaces its extras, which is how the path
            // added below reaches the one already handed to the cache.
            PendingIntent autoplay = PendingIntent.getService(this, url.hashCode(), play, PendingIntent.FLAG_UPDATE_CURRENT);
            // If this returns false, the pending intent is left without EXTRA_PATH.
            if (audioCache.startDownload(url, false, true, autoplay)) {
                // The cache has chosen the file now: the pending intent it holds learns where.
                PendingIntent.getService(this, url.hashCode(),
                        play.putExtra(AudioService.EXTRA_PATH, audioCache.getFilePath(url)),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
    }

    /** Looks up the track (dialog 3 meanwhile); AudioplayerTrackLoadCallback takes the answer. */
    void showTrackInfo(AudioItem item) {
        // The progress dialog goes up before the lookup starts, so it is showing before any answer
        // arrives; the answer runnables remove it.
        showDialog(3);
        new TrackInfoLoader(audioCache).load(trackUrl(item), new AudioplayerTrackLoadCallback(this, item));
    }

    /** Reads the metadata of the file found, off the main thread, and answers on it. */
    void handleItemLoaded(AudioItem item, ItemResult result) {
        // MediaMetadataRetriever reads the file, so this runs on a new thread; only the chosen
        // Runnable runs on the UI thread, where the dialogs and info fields are touched.
        new Thread(() -> {
            Runnable answer;
            // There are three outcomes: no result or a nonzero error gives the error toast, a
            // result without a path gives the fallback built from the playlist item, and a path
            // gives the file's own metadata.
            if (result == null || result.error != 0) {
                answer = new AudioplayerTrackInfoErrorToast(this);
            } else if (result.path == null) {
                answer = new AudioplayerTrackInfoFallback(this, item);
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(result.path);
                    TrackInfo info = new TrackInfo();
                    info.title = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
                    info.artist = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.genre = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    info.year = metadata(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                    answer = () -> new AudioplayerTrackMetadataCallback(this, item).onTrackInfo(info);
                } catch (RuntimeException e) {
                    answer = new AudioplayerTrackInfoErrorToast(this);
                } finally {
                    try {
                        // The retriever is released on every path, including after a failure.
                        retriever.release();
                    } catch (IOException e) {
                        // released all the same
                    }
                }
            }
            runOnUiThread(answer);
        }).start();
    }

    private static String metadata(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the file lacks comes back null and becomes an empty string, so the formatted text
        // never shows null.
        return value != null ? value : "";
    }

    /** The lookup is over: no info of an earlier track stays. */
    void finishInfoLoading() {
        // infoItemTitle and trackInfoError are left as they are.
        infoTitle = infoArtist = infoAlbum = infoGenre = infoYear = infoComment = infoLocation = infoDescription = "";
        infoReady = false;
    }

    /** Writes the info fields into the text that dialog 2 shows. */
    void refreshTrackInfo() {
        // The arguments go in the order title, artist, album, genre, year, comment, description,
        // location, and the placeholders of track_info_text take them in that order; infoItemTitle
        // is not among them.
        infoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoYear,
                infoComment, infoDescription, infoLocation);
    }

    /** Drops dialog 2 as shown before, so that showDialog(2) builds it with the current info. */
    void prepareInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog keeps a built dialog per id and calls this again only after removeDialog, so
        // the message is infoText as it stood at build time; that is why the callbacks refresh the
        // text and remove dialog 2 before showing it.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so tracks can be changed here
            // directly; LOADED and EXPANDED both show whatever AudioplayerPlaylistManager holds as
            // current.
            if (AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            description = (TextView) view.findViewById(R.id.track_description);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION while the holder's position is unknown, for
            // example during a data change, and such taps are ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                play(tracks.get(position));
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                showTrackInfo(tracks.get(position));
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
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
            // The count comes straight from tracks, so every change to tracks has to be followed
            // by notifyDataSetChanged, as showTracks does.
            return tracks.size();
        }
    }
}
