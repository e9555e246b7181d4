/*
 * Handles one finished download on an IntentService worker, reusing the saver's foreground start,
 * cancelled flag and write(). It updates the map AudioCacheService has registered for
 * AUDIO_CACHE_FILENAME when there is one; otherwise it reads the file into a fresh map. The
 * updated map is written back to the file.
 */
package com.daldavan.vannyvabiola;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished for a cache file that is no longer current: marks KEY
 * downloaded at PATH in that file's map (the registered one, else the one read from the file),
 * writes the file and broadcasts SAVED, ERROR or CANCELLED. Runs in the foreground, as the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.daldavan.vannyvabiola.extra.KEY");
        String path = intent.getStringExtra("com.daldavan.vannyvabiola.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // A missing file throws FileNotFoundException, an IOException, so it is reported
                // as ERROR and not as a separate result.
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                map.read(this, filename);
            }
            // Tells no status listener, and if the key is new it may evict the map's eldest item.
            map.setItemDownloaded(key, path);
            write(filename, map);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            // Reported as ERROR
        }
        // Set even after a successful write; the broadcast then also lacks the playback extras
        // below.
        if (cancelled)
            result = "CANCELLED";

        Intent broadcast = new Intent("com.daldavan.vannyvabiola.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.daldavan.vannyvabiola.extra.KEY", key);
        // PATH, AUTOPLAY and the AUTOPLAY_INTENT PendingIntent are passed on only with SAVED; KEY
        // goes with every result.
        if (result.equals("SAVED")) {
            broadcast.putExtra("com.daldavan.vannyvabiola.extra.PATH", path);
            broadcast.putExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY", false));
            broadcast.putExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
