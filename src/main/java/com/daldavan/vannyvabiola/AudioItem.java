/*
 * A plain holder of one track's URL, title, description and track type, set by its constructor and
 * read directly.
 */
package com.daldavan.vannyvabiola;

/**
 * One track of a playlist. Its URL is also its key in the audio cache.
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
