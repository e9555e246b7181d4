/*
 * Loads one cache file on an IntentService worker thread. onHandleIntent reads the FILENAME
 * extra's file into a fresh AudioCacheMap and turns the outcome into a result word. It registers
 * the map only when the file loaded and the service was not destroyed in the meantime, then
 * broadcasts the result locally. onDestroy runs on the main thread and sets the cancelled flag
 * that the worker checks after reading.
 */
package com.daldavan.vannyvabiola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into a new map, registers it with
 * AudioCacheService under the file name and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");
        String result;
        // With no item listener, the files of items evicted while reading are still deleted, but
        // no listener hears of it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try {
            map.read(this, filename);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // A malformed line makes read throw a RuntimeException, which lands here as ERROR.
            result = "ERROR";
        }
        // A map read after the service was stopped is not used
        if (cancelled)
            result = "CANCELLED";
        else if (result.equals("LOADED"))
            AudioCacheService.registerCache(filename, map);

        Intent broadcast = new Intent("com.daldavan.vannyvabiola.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.daldavan.vannyvabiola.extra.FILENAME", filename);
        broadcast.putExtra("com.daldavan.vannyvabiola.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
