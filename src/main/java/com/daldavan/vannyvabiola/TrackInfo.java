/*
 * Plain holder of a track's artist, album and genre tags, all null until set.
 */
package com.daldavan.vannyvabiola;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
}
