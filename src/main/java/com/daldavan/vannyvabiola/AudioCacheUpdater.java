package com.daldavan.vannyvabiola;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache file that is no longer current: marks KEY
 * downloaded at PATH in that file's map (the registered one, else the one read from the file),
 * writes the file and broadcasts SAVED, ERROR or CANCELLED. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: go to the foreground at once
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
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
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                InputStream in = openFileInput(filename);
                try {
                    map.read(in);
                } finally {
                    in.close();
                }
            }
            map.setItemDownloaded(key, path);
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            // Reported as ERROR
        }
        if (cancelled)
            result = "CANCELLED";

        Intent broadcast = new Intent("com.daldavan.vannyvabiola.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.daldavan.vannyvabiola.extra.KEY", key);
        if (result.equals("SAVED")) {
            broadcast.putExtra("com.daldavan.vannyvabiola.extra.PATH", path);
            broadcast.putExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY", false));
            broadcast.putExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
