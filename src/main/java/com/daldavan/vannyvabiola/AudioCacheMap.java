/*
 * Keeps cache items in a LinkedHashMap in access order, so the first key is always the least
 * recently used. Setters create an item on first use through item(), and every insertion goes
 * through put(), which evicts the eldest item once the size passes maxSize and hands a downloaded
 * item's file to a FileDeleter. write() and read() turn the map into tab-separated lines and back
 * in recency order; merge() combines two maps. Status changes go to statusListener and deletions
 * to itemListener.
 */
package com.daldavan.vannyvabiola;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of an audio cache keyed by track URL, least recently used first. Past maxSize the
 * least recently used item is dropped and its file deleted. Used from the main thread and read by
 * the storage services on worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Called from the FileDeleter callback once an evicted downloaded item's file was deleted or
     * not, with the key and the path tried.
     */
    public interface ItemListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With maxSize 0 every put evicts the item it just added, so this map stays empty, and setters
     * on it change only a discarded item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners may be null. itemListener is read when a deletion finishes; statusListener is
     * read only by setItemStatus.
     */
    public ItemListener itemListener;
    public CacheControl.StatusListener statusListener;

    private final int maxSize;
    // Access order: every get or put moves the item to the end
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, ItemListener itemListener) {
        this.maxSize = maxSize;
        this.itemListener = itemListener;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as an access, so unlike the getters below it leaves the
        // recency order unchanged.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // get counts as an access and moves the key to the most recent end; an unknown key gives
        // CacheItem.empty() and adds nothing.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.ItemStatus getItemStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : null;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        // A stored path wins. An item without one, or an unknown key, gets a name-based UUID of
        // the URL's UTF-8 bytes in the external music files folder.
        if (item != null && item.path.length() > 0)
            return item.path;
        // A name made from the URL, the same for the same URL in every map
        return getCacheDirectory() + "/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized String createItemTempPath(String key) {
        // Only builds the name (the path plus .part); setItemTempPath is what stores a temp path
        // on the item.
        return getItemPath(key) + ".part";
    }

    public synchronized void setItemTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public synchronized String getItemTempPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.tempPath : "";
    }

    public void setItemStatus(String key, CacheItem.ItemStatus status) {
        CacheControl.StatusListener listener = null;
        synchronized (this) {
            // Checked before item(), which would add the key. A new key is always reported; for a
            // known key, setting DOWNLOADING twice tells the listener once.
            boolean known = items.containsKey(key);
            CacheItem item = item(key);
            if (!known || item.status != status) {
                item.status = status;
                listener = statusListener;
            }
        }
        // Told outside the lock, on the caller's thread
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setItemFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.ItemStatus status) {
        // These are two separately locked steps, so another thread may see the new size before the
        // new status.
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /** Marks key downloaded at path, for AudioCacheUpdater on its worker thread: no listener is told. */
    synchronized void setItemDownloaded(String key, String path) {
        CacheItem item = item(key);
        item.downloaded = true;
        item.path = path;
        item.status = CacheItem.ItemStatus.DOWNLOADED;
    }

    public String getCacheDirectory() {
        // Needs AudioplayerApplication.onCreate to have stored the context first.
        return AudioplayerApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /** Adds the items of other that this map lacks; a downloaded item replaces one that is not. */
    public void merge(AudioCacheMap other) {
        // entries() copies other's entries under other's lock, then each entry is handled under
        // this map's lock alone, so the two locks are never held together.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            synchronized (this) {
                CacheItem mine = items.get(entry.getKey());
                // If this map's item is not downloaded and other's is, other's item replaces it;
                // if both are downloaded, this map's item is kept. Other's CacheItem object itself
                // is put, and merging can evict this map's eldest items.
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded))
                    put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes one line per item: key, downloaded flag, path and size, tab-separated. */
    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Iterating entrySet is not an access, so the order stays least recently used first.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.downloaded + "\t" + item.path + "\t" + item.size + "\n");
        }
        // Flushed but not closed; the caller closes the stream.
        writer.flush();
    }

    /** Adds the items written by write(); a downloaded item is DOWNLOADED, any other READY. */
    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Limit -1 keeps trailing empty fields. A line with fewer than four fields throws
            // ArrayIndexOutOfBoundsException, and a non-numeric size throws NumberFormatException.
            String[] fields = line.split("\t", -1);
            CacheItem item = new CacheItem();
            item.downloaded = Boolean.parseBoolean(fields[1]);
            item.status = item.downloaded ? CacheItem.ItemStatus.DOWNLOADED : CacheItem.ItemStatus.READY;
            item.path = fields[2];
            item.size = Integer.parseInt(fields[3]);
            // Lines go through put in file order, which rebuilds the recency order. A file with
            // more lines than maxSize keeps only the last maxSize items, and the files of the
            // earlier downloaded ones are handed to FileDeleter.
            put(fields[0], item);
        }
    }

    /** Adds the items of a cache file of the app's files folder. */
    public void read(Context context, String filename) throws IOException {
        // A missing file throws FileNotFoundException, which AudioCacheLoader reports as
        // FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            read(in);
        } finally {
            in.close();
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
    }

    /**
     * Callers hold the lock; a new item goes through put and may evict another.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Drop the least recently used item and delete its file in the background
        if (items.size() > maxSize) {
            // Example: with maxSize 3 and items A, B, C, putting D makes the size 4, so A is
            // removed.
            final String eldest = items.keySet().iterator().next();
            CacheItem dropped = items.remove(eldest);
            if (dropped.downloaded) {
                // An item without a stored path kept its file under the derived name, so that name
                // is handed to FileDeleter.
                final String path = dropped.path.length() > 0 ? dropped.path : getItemPath(eldest);
                new FileDeleter(new FileDeleter.DeleteListener() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (itemListener != null)
                            itemListener.onDeleteResult(eldest, path, success);
                    }
                }).execute(path);
            }
        }
    }
}
