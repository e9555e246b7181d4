/*
 * Declares what callers may ask of the cache: queue a download by URI, load or switch the storage
 * file, delete an item by key, and hear of status changes.
 */
package com.daldavan.vannyvabiola;

/**
 * What an audio cache offers to its users: downloads, deletions and the storage file it works on.
 */
public interface CacheControl {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    boolean downloadItem(String from_uri);

    void ensureLoaded(String filename);

    void setCurrentFile(String filename);

    boolean deleteCacheItem(String key);
}
