/*
 * Holds a playlist's properties and tracks in a plain object and offers two ways to fill it, each
 * meant to run on a worker thread. PlaylistLoader reads or writes a tab-separated UTF-8 file in
 * the app's private files, and PlaylistExpander turns parallel arrays into tracks. Each keeps a
 * volatile state, PENDING, RUNNING, DONE, FAILED or CANCELLED. The worker advances that state and
 * checks it before each track. The main thread may set it to CANCELLED at any time.
 */
package com.daldavan.vannyvabiola;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its properties and its tracks. {@link PlaylistLoader} reads and writes it in a file
 * of the app's files folder, {@link PlaylistExpander} builds it from the track arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public String coverImage;
    /**
     * The list itself is final; loaders and expanders add tracks to it.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from a file, or saves one to it. The file holds a line with the time of
     * saving and the playlist's properties, then a line per track (url, title, description, track
     * type); fields are separated by tabs, and an empty field stands for null.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread while load() runs on the worker. */
        public volatile State state = State.PENDING;
        /** The time the file was saved, in milliseconds. */
        public long timestamp;
        /**
         * Set by the saving constructor, or by a load that reaches DONE; a failed or cancelled
         * load leaves it as it was.
         */
        private Playlist playlist;

        public PlaylistLoader() { }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's files folder. A file that can't be parsed leaves the
         * loader FAILED, a cancel stops the reading and leaves it CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // The file is opened before any state check, so a missing file throws
            // FileNotFoundException to the caller instead of setting FAILED.
            BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                // A loader cancelled before it starts never reaches RUNNING and closes the file
                // unread.
                if (isCancelled())
                    return;
                state = State.RUNNING;
                // The eight header fields are timestamp, id, title, description, author, category,
                // language and cover image, the order save() writes them in.
                String[] head = split(in.readLine(), 8);
                // No header line of 8 fields (head null) or no number in it leaves the loader failed.
                try {
                    timestamp = Long.parseLong(head[0]);
                } catch (RuntimeException e) {
                    state = State.FAILED;
                    return;
                }
                // Built apart from the field and stored only at the end, so a cancel or a bad line
                // never leaves half a playlist visible.
                Playlist ret = new Playlist(head[1], head[2]);
                ret.description = head[3];
                ret.author = head[4];
                ret.category = head[5];
                ret.language = head[6];
                ret.coverImage = head[7];
                String line;
                while ((line = in.readLine()) != null) {
                    if (isCancelled())
                        return;
                    // A line with more or fewer than four fields, even an empty line, fails the
                    // whole load.
                    String[] track = split(line, 4);
                    if (track == null) {
                        state = State.FAILED;
                        return;
                    }
                    ret.tracks.add(new AudioItem(track[0], track[1], track[2], track[3]));
                }
                playlist = ret;
                state = State.DONE;
            } finally {
                in.close();
            }
        }

        /** Writes the playlist to the file in the app's files folder, with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            // The saving time goes into the header and also stays in timestamp for the caller.
            timestamp = System.currentTimeMillis();
            Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                out.write(join(String.valueOf(timestamp), playlist.id, playlist.title, playlist.description,
                        playlist.author, playlist.category, playlist.language, playlist.coverImage));
                for (AudioItem track : playlist.tracks)
                    out.write(join(track.url, track.title, track.description, track.trackType));
            } finally {
                out.close();
            }
            // DONE is set only after the writer has closed without error; an exception leaves the
            // state as it was.
            state = State.DONE;
        }

        /** The playlist read by load(), or null when it did not finish. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
        public boolean isCancelled() { return state == State.CANCELLED; }
        public boolean isFailed() { return state == State.FAILED; }

        /** The n tab-separated fields of a line, empty ones as null; null unless there are n. */
        private static String[] split(String line, int n) {
            // The -1 limit keeps trailing empty fields, so "a\tb\t" gives three fields, the last
            // null; a null line gives none and so fails unless n is 0.
            String[] fields = (line == null) ? new String[0] : line.split("\t", -1);
            if (fields.length != n)
                return null;
            // Empty fields become null, the reverse of join, so null properties survive a save and
            // load, while an empty string is read back as null.
            for (int i = 0; i < n; ++i)
                if (fields[i].isEmpty())
                    fields[i] = null;
            return fields;
        }

        /** One line of tab-separated fields, null ones as empty. */
        private static String join(String... fields) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < fields.length; ++i)
                line.append(i > 0 ? "\t" : "").append(fields[i] == null ? "" : fields[i]);
            // Every line, the last included, ends in a newline, so readLine yields no extra empty
            // line at the end of the file.
            return line.append('\n').toString();
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     * cancel() may be called from the main thread while expand() runs on the worker.
     */
    public static class PlaylistExpander {
        public String description;
        public String coverImage;
        public String author;
        public String language;
        public String category;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Borrows PlaylistLoader's states, but FAILED is never set here.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Makes one track per file, stopping when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled())
                return this;
            state = PlaylistLoader.State.RUNNING;
            // The other arrays are read at files' indexes, so each must be at least as long as
            // files, or an ArrayIndexOutOfBoundsException ends the expansion.
            for (int i = 0; i < files.length; ++i) {
                // Checked before each track, so a cancel keeps the tracks already made, and
                // toPlaylist still returns them.
                if (isCancelled())
                    return this;
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = PlaylistLoader.State.DONE;
            return this;
        }

        /** A playlist with the expander's properties and the tracks made so far. */
        public Playlist toPlaylist() {
            Playlist ret = new Playlist(id, title);
            ret.description = description;
            ret.coverImage = coverImage;
            ret.author = author;
            ret.language = language;
            ret.category = category;
            // The new playlist gets its own list, so a later expand() adds to the expander but not
            // to playlists already made.
            ret.tracks.addAll(tracks);
            return ret;
        }

        /**
         * Overwrites any state, even DONE, and an expand() called afterwards returns at once.
         */
        public void cancel() { state = PlaylistLoader.State.CANCELLED; }
        public boolean isCancelled() { return state == PlaylistLoader.State.CANCELLED; }
        public boolean isPending() { return state == PlaylistLoader.State.PENDING; }
        public boolean isRunning() { return state == PlaylistLoader.State.RUNNING; }
    }
}
