/*
 * A Playlist holds descriptive strings and an ordered list of AudioItem tracks. PlaylistLoader
 * stores one in an app-private file and reads it back, its state telling callers how the last call
 * ended, while PlaylistExpander builds one from parallel arrays of files, titles, descriptions and
 * types. Both are meant to run on one thread and be cancelled from another, hence their volatile
 * fields. Cancelling never throws out of the expander, but build() then returns null.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what describes it and its tracks, in order.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String artwork;
    public String url;
    /**
     * Final and never replaced; callers and the helpers below add to it directly.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or writes one to, an app file. The file is the time of saving, the
     * playlist's fields and its tracks, written by DataOutputStream. Setting state to CANCELLED
     * from another thread stops a read or write in progress.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so a CANCELLED set on another thread is seen by the loop in open or save.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * Set only by open, to the value save wrote from System.currentTimeMillis(); save does not
         * update it.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, unreadable content fails. */
        public void open(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            // A missing file throws here, before the try, so no stream is left open.
            DataInputStream in = new DataInputStream(new FileInputStream(context.getFileStreamPath(fileName)));
            try {
                timestamp = in.readLong();
                // Arguments are evaluated left to right, so id is read before name, matching the
                // order save writes them.
                Playlist read = new Playlist(readString(in), readString(in));
                read.description = readString(in);
                read.author = readString(in);
                read.artwork = readString(in);
                read.url = readString(in);
                // A cancel stops between tracks and returns with playlist unchanged and state
                // still CANCELLED; a count of zero or less reads no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return;
                    }
                    read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // Only a complete read replaces playlist, so a failed or cancelled open keeps the
                // earlier one.
                playlist = read;
                finish(LoadState.DONE);
            } catch (EOFException | UTFDataFormatException e) {
                finish(LoadState.FAILED);
            } finally {
                in.close();
            }
        }

        /**
         * context is not used; this returns the constructor's playlist or the last complete open,
         * null when neither exists.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time of saving; a cancelled write leaves the old file. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            File file = context.getFileStreamPath(fileName);
            // Writing to .part and renaming keeps the existing file whole until the new one is
            // complete.
            File part = new File(file.getPath() + ".part");
            DataOutputStream out = new DataOutputStream(new FileOutputStream(part));
            try {
                out.writeLong(System.currentTimeMillis());
                // The six header strings, in the order open reads them back.
                for (String field : new String[] {playlist.id, playlist.name, playlist.description,
                        playlist.author, playlist.artwork, playlist.url}) {
                    writeString(out, field);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    // Cancellation is checked only between tracks; the InterruptedIOException is
                    // caught below like any write error.
                    if (isCancelled()) {
                        throw new InterruptedIOException("Saving " + fileName + " was cancelled");
                    }
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.url);
                    writeString(out, item.trackType);
                }
            } catch (IOException e) {
                out.close();
                part.delete();
                finish(LoadState.FAILED);
                throw e;
            }
            out.close();
            if (!part.renameTo(file)) {
                finish(LoadState.FAILED);
                throw new IOException("Cannot write " + file);
            }
            finish(LoadState.DONE);
        }

        /**
         * CANCELLED is final: once set, a later DONE or FAILED cannot overwrite it.
         */
        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /**
         * Each string is a flag byte then, when set, writeUTF's two-byte length and modified UTF-8
         * bytes: null takes 1 byte, "ab" takes 1 + 2 + 2 = 5.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * writeUTF throws UTFDataFormatException for a value over 65535 encoded bytes, which makes
         * save end FAILED.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds the playlist id/name with the descriptive fields set on it and the tracks added.
     */
    public static class PlaylistExpander {
        private enum Stage {
            PENDING, RUNNING, DONE
        }

        /**
         * Copied onto the playlist only in build(), so they may be set any time before it.
         */
        public String description;
        public String author;
        public String artwork;
        public String url;
        private final Playlist playlist;
        /**
         * volatile so cancel() from one thread is seen by the loop in addTracks on another.
         */
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** Adds one track per file; a missing title, description or type is left null. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            stage = Stage.RUNNING;
            // files sets the track count; a cancel stops the loop, but tracks added before it stay
            // in the list.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Each call appends, so two addTracks calls give both sets of tracks in call
                // order.
                playlist.tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // stage becomes DONE even when the build is cancelled.
            stage = Stage.DONE;
            if (cancelled) {
                return null;
            }
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.url = url;
            return playlist;
        }

        private static String at(String[] values, int i) {
            // Titles of length 2 with three files give the third track a null title; a null array
            // gives null everywhere.
            return values != null && i < values.length ? values[i] : null;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }
    }
}
