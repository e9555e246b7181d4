package com.daldavan.vannyvabiola;

/**
 * SKELETON: to be written (issue "Cache").
 */
public class AudioCacheMap {

    public interface ItemListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public ItemListener itemListener;
    public CacheControl.StatusListener statusListener;

    public AudioCacheMap(int maxSize, ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public boolean hasItem(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.ItemStatus getItemStatus(String key) { return null; }
    public boolean isCached(String key) { return false; }
    public String getItemPath(String key) { return ""; }
    public String createItemTempPath(String key) { return ""; }
    public void setItemTempPath(String key, String path) { }
    public String getItemTempPath(String key) { return ""; }
    public void setItemStatus(String key, CacheItem.ItemStatus status) { }
    public void setItemFlag(String key, boolean downloaded) { }
    public void setItemSize(String key, int size) { }
    public void setItemSizeAndStatus(String key, int size, CacheItem.ItemStatus status) { }
    public String getCacheDirectory() { return ""; }
    public void merge(AudioCacheMap other) { }
}
