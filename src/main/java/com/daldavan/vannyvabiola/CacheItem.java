/*
 * Holds one cache entry's mutable state; a fresh item, as empty() returns it, is READY, not
 * downloaded, with empty paths and zero size.
 */
package com.daldavan.vannyvabiola;

/**
 * One track of the audio cache: its download status, whether its file is downloaded, where the
 * file and its temporary download lie, and its size.
 */
public class CacheItem {

    public enum ItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public ItemStatus status = ItemStatus.READY;
    public boolean downloaded;
    public String path = "";
    public String tempPath = "";
    public int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}
