/*
 * Saves one registered cache map on an IntentService worker. onStartCommand puts the service in
 * the foreground before the intent is queued. onHandleIntent looks the map up by the FILENAME
 * extra, writes it through write() and broadcasts the result locally. onDestroy marks the run
 * cancelled and drops the notification; AudioCacheUpdater reuses all three.
 */
package com.daldavan.vannyvabiola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under a file name to that file of the app's
 * files folder and broadcasts SAVED, ERROR or CANCELLED. Runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Protected so AudioCacheUpdater uses the same flag; volatile because it is set on the main
     * thread and read on the worker.
     */
    protected volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    protected AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: go to the foreground at once
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");
        String result = "ERROR";
        // If no map is registered under the name, result stays ERROR and nothing is written.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map != null) {
            try {
                write(filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        // Checked after writing, so a file written just before destruction is still reported as
        // CANCELLED.
        if (cancelled)
            result = "CANCELLED";

        Intent broadcast = new Intent("com.daldavan.vannyvabiola.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.daldavan.vannyvabiola.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    protected final void write(String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
