package com.daldavan.vannyvabiola;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON: to be written (issue "Playlist").
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public String coverImage;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        public long timestamp;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void load(Context context, String filename) throws IOException { }
        public void save(Context context, String filename) throws IOException { }
        public Playlist getPlaylist(Context context) { return null; }
        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
        public boolean isCancelled() { return state == State.CANCELLED; }
        public boolean isFailed() { return state == State.FAILED; }
    }

    public static class PlaylistExpander {
        public String description;
        public String coverImage;
        public String author;
        public String language;
        public String category;

        public PlaylistExpander(String id, String title) { }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
        public Playlist toPlaylist() { return null; }
        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }
}
