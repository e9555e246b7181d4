/*
 * Single-method callback, so a lambda or anonymous class can take tag results.
 */
package com.daldavan.vannyvabiola;

/**
 * Receives the tags of a track, or null when its file has none.
 */
public interface TrackInfoListener {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
