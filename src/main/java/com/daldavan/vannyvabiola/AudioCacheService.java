package com.daldavan.vannyvabiola;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Service that manages a cache of downloaded audio files.
 */
public class AudioCacheService extends Service implements CacheControl {

    /**
     * Applies a save result only if it matches savingFilename, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
            // Extract event data from the Intent.
            String action = intent.getAction();

            if ("com.daldavan.vannyvabiola.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");
                // Only the save started by startSaver is acted on; results for any other file name
                // are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is taken when the saver reports, not when it started. For
                    // example, a change at 1000 ms and a save reported at 1200 ms leave nothing
                    // unsaved, while a further change at 1300 ms makes a save due again.
                    lastSaveTime = System.currentTimeMillis();

                    // Send broadcast
                    AudioCacheService.this.broadcastSaved(filename);

                    // Clear the saving filename and check for another cache to load
                    savingFilename = "";
                    // A load queued while a save was running starts only now. loadCache clears
                    // queuedFilename itself when it starts that file. The assignment below also
                    // clears it when loadCache refused because the same file was already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.daldavan.vannyvabiola.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Send broadcast
                    AudioCacheService.this.broadcastCancelled(filename);

                    // Clear the saving filename and check for another cache to load
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.daldavan.vannyvabiola.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Send broadcast
                    AudioCacheService.this.broadcastLoadError();

                    // Clear the saving filename and check for another cache to load
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for both the current cache and items of other caches, keeping
     * item status, the pending set and the foreground count in step.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
            // Extract event data from the Intent.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.AUDIO_CACHE_FILENAME");
            // download() stamps each request with the file name that was current at the time. A
            // download that finishes after setCurrentFile switched caches arrives with a different
            // name and is treated as belonging to another cache.
            boolean for_current = (filename != null && filename.equals(currentFilename));

            if ("com.daldavan.vannyvabiola.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // This receiver also receives broadcasts for items of other audio caches. Handle only broadcasts
                // for the current cache or for items that are in the current cache map.
                String from_uri = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (for_current || cache.hasItem(from_uri))) {

                    String path = intent.getStringExtra("com.daldavan.vannyvabiola.extra.TO_PATH");

                    // Update status in cache map and broadcast
                    cache.setItemStatus(from_uri, CacheItem.ItemStatus.DOWNLOADING);

                    // Track the item as a pending download
                    trackPending(from_uri);

                    AudioCacheService.this.broadcastDownloading(from_uri, path);
                }
            }

            if ("com.daldavan.vannyvabiola.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // This receiver also receives broadcasts for items of other audio caches. Handle only broadcasts
                // for the current cache or for items that are in the current cache map.
                String from_uri = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (for_current || cache.hasItem(from_uri))) {

                    String path = intent.getStringExtra("com.daldavan.vannyvabiola.extra.TO_PATH");

                    // Update flag and status in cache map and broadcast
                    cache.setItemFlag(from_uri, true);
                    cache.setItemStatus(from_uri, CacheItem.ItemStatus.DOWNLOADED);

                    // Autoplay if requested
                    boolean autoplay = intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // There is no use for any feedback
                            }
                        }
                    }

                    // Update the pending item counter and leave the foreground when all pending
                    // items are finished, saving the current cache if it has changes.
                    boolean update_counter = (for_current || isPendingDownload(from_uri));
                    // update_counter was computed above, before this removal. Once the URL is
                    // removed, isPendingDownload returns false, and the counter would no longer be
                    // lowered for an item of another cache that was tracked as pending.
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    AudioCacheService.this.broadcastDownloaded(from_uri, path);

                    // foregroundCount counts download() calls that queued a download, and each
                    // finished item takes one off. The count is clamped at zero. Only when it
                    // reaches zero is the cache saved (if changed) and the foreground notification
                    // removed.
                    if (update_counter) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // If this item belongs to some other audio cache start a service to copy it into that cache.
                if (!for_current) {
                    // Runs whether or not the branch above handled the item, so an item of another
                    // cache is recorded in that cache's storage by AudioCacheUpdater.
                    String path = intent.getStringExtra("com.daldavan.vannyvabiola.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && from_uri != null && !from_uri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent i = new Intent("com.daldavan.vannyvabiola.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            i.putExtras(intent.getExtras());
                        // Set after the original extras are copied in, so these values take
                        // precedence over any same-named extras from the downloader.
                        i.putExtra("com.daldavan.vannyvabiola.extra.AUDIO_CACHE_FILENAME", filename);
                        i.putExtra("com.daldavan.vannyvabiola.extra.KEY", from_uri);
                        i.putExtra("com.daldavan.vannyvabiola.extra.PATH", path);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }

            if ("com.daldavan.vannyvabiola.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // This receiver also receives broadcasts for items of other audio caches. Handle only broadcasts
                // for the current cache or for items that are in the current cache map.
                String from_uri = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (for_current || cache.hasItem(from_uri))) {

                    long progress = intent.getLongExtra("com.daldavan.vannyvabiola.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.daldavan.vannyvabiola.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.daldavan.vannyvabiola.extra.TO_PATH");
                    String message = "";
                    if (path != null) {
                        // The notification text is the last path segment, split on '/' or, if
                        // there is none, on '\\'. For example "/sdcard/a/b.mp3" gives "b.mp3", a
                        // path with no separator is used whole, and a missing TO_PATH gives empty
                        // text.
                        int path_idx = path.lastIndexOf('/');
                        if (path_idx < 0)
                            path_idx = path.lastIndexOf('\\');
                        if (path_idx >= 0)
                            message = path.substring(path_idx + 1);
                        else
                            message = path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the same id as startForeground, so progress updates replace the
                    // foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.daldavan.vannyvabiola.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // This receiver also receives broadcasts for items of other audio caches. Handle only broadcasts
                // for the current cache or for items that are in the current cache map.
                String from_uri = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (for_current || cache.hasItem(from_uri))) {

                    // Update status in cache map
                    cache.setItemStatus(from_uri, CacheItem.ItemStatus.CANCELLED);

                    // Update the pending item counter and leave the foreground when all pending
                    // items are finished, saving the current cache if it has changes.
                    if (for_current || isPendingDownload(from_uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.daldavan.vannyvabiola.FileDownloader.broadcast.ERROR".equals(action)) {

                // This receiver also receives broadcasts for items of other audio caches. Handle only broadcasts
                // for the current cache or for items that are in the current cache map.
                String from_uri = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (for_current || cache.hasItem(from_uri))) {

                    // Update status in cache map
                    cache.setItemStatus(from_uri, CacheItem.ItemStatus.ERROR);

                    // Send broadcast
                    String error = intent.getStringExtra("com.daldavan.vannyvabiola.extra.ERROR_MESSAGE");
                    // A non-empty message goes out in the FILE extra of the ERROR broadcast.
                    // Otherwise the generic error with an empty FILE is sent.
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.daldavan.vannyvabiola.extra.FILE", error);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        AudioCacheService.this.broadcastLoadError();

                    // Update the pending item counter and leave the foreground when all pending
                    // items are finished, saving the current cache if it has changes.
                    if (for_current || isPendingDownload(from_uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results: merges files requested by ensureLoaded, or installs the loaded map
     * for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
            // Extract event data from the Intent.
            String action = intent.getAction();

            if ("com.daldavan.vannyvabiola.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // With MERGE_AND_DELETE the loaded file is folded into the current cache.
                    // Otherwise the result is applied only if it is for the current file:
                    // switchCache(filename, true) then picks up the map registered under filename
                    // and merges in the map used while loading, so items added meanwhile are kept.
                    if (intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map with the current cache and delete the file

                        boolean merged = false;

                        // Get the loaded cache, if available
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The current file is never merged into itself, and nothing is merged
                            // unless a map is registered under filename.
                            AudioCacheMap loaded = findCache(filename);
                            if (loaded != null) {
                                // Replace listeners
                                loaded.itemListener = itemListener;
                                // The loaded map takes over this service's listeners so deletions
                                // and status changes of merged items are reported.
                                loaded.statusListener = statusBroadcaster;

                                // Merge the previous and the newly loaded caches
                                if (loaded != cache && cache != null)
                                    loaded.merge(cache);
                                // Items of the previous map are merged into the loaded one, which
                                // then becomes the current map under the current file name. The
                                // merged file's registry entry and storage file are removed, and
                                // it is marked not found so ensureLoaded does not load it again.
                                cache = loaded;
                                AudioCacheService.registerCache(currentFilename, cache);

                                // Delete the old storage file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // Do nothing on deletion
                                        }
                                    }).execute(path);
                                }
                                // Uses the same "notfound_" key that ensureLoaded reads; the two
                                // must stay in step.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null)
                                    cacheRegistry.remove(filename);

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Marks the merged content as unsaved so the next saveIfChanged writes
                            // it to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Replace the previous cache with the one that was last loaded
                        switchCache(filename, true);

                        // Clear the queued filename if it is the loaded one
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();

                        // Send broadcast
                        AudioCacheService.this.broadcastLoaded(filename);

                        // Cleared last, so loadCache refuses the same file until this result has
                        // been handled.
                        loadingFilename = "";
                    }
                }

            } else if ("com.daldavan.vannyvabiola.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");
                // Only the load started by loadCache is reported; other cancellations are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    // Send broadcast
                    AudioCacheService.this.broadcastCancelled(filename);

                    // Clear the loading filename
                    loadingFilename = "";
                }

            } else if ("com.daldavan.vannyvabiola.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");

                // For merge loads the current cache is untouched. The missing file is only marked
                // so ensureLoaded skips it next time.
                if (intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // Send broadcast
                    AudioCacheService.this.broadcastLoadError();

                    // Clear the loading filename
                    loadingFilename = "";
                }

            } else if ("com.daldavan.vannyvabiola.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");
                // Errors of merge loads are ignored, and no error broadcast is sent for them.
                if (!intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.MERGE_AND_DELETE", false))
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Send broadcast
                        AudioCacheService.this.broadcastLoadError();

                        // Clear the loading filename
                        loadingFilename = "";
                    }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, started for items of other caches, releasing their
     * pending entries and foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
            // Extract event data from the Intent.
            String action = intent.getAction();

            if ("com.daldavan.vannyvabiola.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.daldavan.vannyvabiola.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.daldavan.vannyvabiola.extra.PATH");

                    // Autoplay if requested
                    boolean autoplay = intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // There is no use for any feedback
                            }
                        }
                    }

                    // Update the pending item counter and leave the foreground when all pending items are finished
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // DOWNLOADED is broadcast for every saved key, pending or not. Only
                        // pending keys affect the counter.
                        AudioCacheService.this.broadcastDownloaded(key, path);

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.daldavan.vannyvabiola.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.daldavan.vannyvabiola.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Update the pending item counter and leave the foreground when all pending items are finished
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.daldavan.vannyvabiola.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.daldavan.vannyvabiola.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Update the pending item counter and leave the foreground when all pending items are finished
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    // Local data

    // Map of audio cache file names currently in memory
    private static Map<String, AudioCacheMap> cacheRegistry;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private String currentFilename = "";
    private long lastChangeTime;
    private long lastSaveTime;

    private String savingFilename;
    private String loadingFilename;
    private String queuedFilename = "";

    // Cache map
    private AudioCacheMap.ItemListener itemListener = new AudioCacheMap.ItemListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    private CacheControl.StatusListener statusBroadcaster = new CacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            // Any item status change marks the cache as changed so saveIfChanged will write it.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.daldavan.vannyvabiola.extra.STATUS", status.name());
            intent.putExtra("com.daldavan.vannyvabiola.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusCallback != null)
                AudioCacheService.this.statusCallback.onStatusChanged(key, status);
        }
    };
    /**
     * Field initializers run in textual order, so itemListener is already set here. statusListener
     * is attached only in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), itemListener);
    private CacheControl.StatusListener statusCallback;

    // Pending downloads
    private Set<String> pendingUrls;

    // For foreground service management
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int foregroundCount;

    // Local broadcast manager
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Static data
    static int getMaxCacheSize() {
        // Fixed maximum cache size
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Every call raises the count by one. It is lowered by the DOWNLOADED, CANCELLED and ERROR
        // handlers of the downloader and updater receivers, and by stopForegroundNotification.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void stopForegroundNotification() {
        // Takes back one start; at zero the cache is saved if changed and the foreground left.
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            // Null names and maps never reach the ConcurrentHashMap, which rejects nulls: null or
            // empty names are ignored, and a null map removes the entry. The registry is static,
            // so it is shared by all instances and by callers of findCache.
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheRegistry != null) {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    public static AudioCacheMap findCache(String filename) {
        // Returns null for a null or empty name, before anything was registered, or for a name
        // that is not registered.
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The flag is never cleared in this class, so a file marked once stays skipped by
            // ensureLoaded.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    // Local methods

    private void startSaver(String filename, AudioCacheMap cache) {
        // A second save of the file already being saved is refused. savingFilename is cleared only
        // by the saver's SAVED, CANCELLED or ERROR broadcast or in onDestroy.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            // Start the saver service
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is registered under that
            // name before the saver starts.
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.daldavan.vannyvabiola.extra.FILENAME", filename);
            // Set before the service starts so its result broadcast can be matched.
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    private void switchCache(String filename, boolean merge) {
        // Switch to filename cache. If a cache with filename exists in cacheRegistry use that. Otherwise, replace the current cache
        // map with a new empty one and start loading the given cache in background.
        AudioCacheMap loaded = findCache(filename);
        // With no registered map, the service works on a new empty map registered under filename.
        // When LOADED arrives for filename while it is still current, switchCache runs again.
        if (loaded == null) {
            // Create a new empty cache map
            cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), itemListener);
            cache.statusListener = statusBroadcaster;
            AudioCacheService.registerCache(filename, cache);
            loadCache(filename);
        } else {
            // Use the cache that was loaded
            // Replace listeners
            loaded.itemListener = itemListener;
            loaded.statusListener = statusBroadcaster;

            // Merge the previous and the newly loaded caches
            if (merge && cache != null && loaded != cache)
                loaded.merge(cache);
            // With merge false the previous map is left unchanged. setCurrentFile has already
            // registered and saved it.
            cache = loaded;
        }
        // Set in both branches. LOADED results are applied only while this file is still current.
        currentFilename = filename;
    }

    private boolean hasUnsavedChanges() {
        // Both are System.currentTimeMillis() values and both start at zero, so a fresh service
        // has no unsaved changes. lastChangeTime is set by status changes and by loads or merges;
        // lastSaveTime is set by the saver's SAVED broadcast.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastAlreadyCached(String from_uri, String to_path) {
        // Get ready to send broadcast
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status data: the URI and to_path that was found on the cache
        intent.putExtra("com.daldavan.vannyvabiola.extra.FROM_URI", from_uri);
        intent.putExtra("com.daldavan.vannyvabiola.extra.TO_PATH", to_path);

        // Broadcast the status
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is kept for the service's lifetime, so setContentText and setProgress values
        // stay in it between uses. Its channel id "audio_cache" must match the channel created in
        // onCreate.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true /* so notification only animates the first time */)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // Use AudioCacheSaver to write updated data to audio cache storage file in background.
        startSaver(filename, cache);
    }

    private void trackPending(String from_uri) {
        // Add url to the pending downloads list
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        pendingUrls.add(from_uri);
    }

    /**
     * loadingFilename prevents a second loader for the file already loading. It is cleared when
     * the loader's result for that file is handled. Unlike the saver and updater, the loader is
     * started with plain startService.
     */
    final void loadCache(String filename) {
        // Start a map loader service to load data from cache storage
        // if it's not already loading this same cache.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // Start the loader service
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.daldavan.vannyvabiola.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    final void broadcastDownloaded(String from_uri, String to_path) {
        // Get ready to send broadcast
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status data: the URI and to_path of the downloaded file
        intent.putExtra("com.daldavan.vannyvabiola.extra.FROM_URI", from_uri);
        intent.putExtra("com.daldavan.vannyvabiola.extra.TO_PATH", to_path);

        // Broadcast the status
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String from_uri, String to_path) {
        // Get ready to send broadcast
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status data: the URI and to_path of the downloading file
        intent.putExtra("com.daldavan.vannyvabiola.extra.FROM_URI", from_uri);
        intent.putExtra("com.daldavan.vannyvabiola.extra.TO_PATH", to_path);

        // Broadcast the status
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The item key travels in FROM_URI, the same extra DOWNLOADED and DOWNLOADING use.
     */
    final void broadcastDeleted(String filename, String path) {
        // Get ready to send broadcast
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status data: the filename and path of the deleted file
        intent.putExtra("com.daldavan.vannyvabiola.extra.FROM_URI", filename);
        intent.putExtra("com.daldavan.vannyvabiola.extra.TO_PATH", path);

        // Broadcast the status
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Get ready to send broadcast
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status data: the filename of the loaded cache
        intent.putExtra("com.daldavan.vannyvabiola.extra.FILENAME", filename);

        // Broadcast the status
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        // Get ready to send broadcast
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status data: the filename of the saved cache
        intent.putExtra("com.daldavan.vannyvabiola.extra.FILENAME", filename);

        // Broadcast the status
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty FILE marks an error not tied to a particular file.
     */
    final void broadcastLoadError() {
        // Get ready to send broadcast
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status data: no file
        intent.putExtra("com.daldavan.vannyvabiola.extra.FILE", "");

        // Broadcast the status
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String filename, String error) {
        // Get ready to send broadcast
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status data: the error message and the file that caused the error
        intent.putExtra("com.daldavan.vannyvabiola.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.daldavan.vannyvabiola.extra.FILE", filename);

        // Broadcast the status
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Get ready to send broadcast
        Intent intent = new Intent();
        intent.setAction("com.daldavan.vannyvabiola.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add status data: the filename of the cancelled cache
        intent.putExtra("com.daldavan.vannyvabiola.extra.FILENAME", filename);

        // Broadcast the status
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String from_uri) {
        // pendingUrls is null whenever it would be empty; every removal resets it to null once the
        // set empties.
        return (pendingUrls != null && from_uri != null) && pendingUrls.contains(from_uri);
    }


    // CacheControl methods
    @Override
    public final boolean downloadItem(String from_uri) {
        return download(from_uri, false, false, null);
    }

    /**
     * filename must not be null, since length() is called on it directly. An empty name does
     * nothing.
     */
    @Override
    public final void ensureLoaded(String filename) {

        // Skip unavailable or current filename
        if (filename.length() > 0) {
            // Skip previously marked not found filenames
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notfound = prefs.getBoolean("notfound_" + filename, false);
            }

            // Files marked not found and the current file are skipped. Any other file is loaded
            // with MERGE_AND_DELETE, so its items end up in the current cache and its storage file
            // is deleted.
            if (!notfound && !filename.equals(currentFilename)) {
                // Start the loader service to merge the file into the current cache and delete it
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.daldavan.vannyvabiola.extra.FILENAME", filename);
                intent.putExtra("com.daldavan.vannyvabiola.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void setCurrentFile(String filename) {
        // filename must not be null. A name equal to the current one returns without saving.
        if (filename.length() > 0) {
            // Save the current cache
            if (cache != null) {
                // Skip dupe filenames
                if (filename.equals(currentFilename))
                    return;

                // Without a current filename, switch to the new cache and merge the current cache into it
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // With no current name, the map in use has no file of its own, so it is merged
                    // into the new cache instead of being saved.
                    switchCache(filename, true);
                    return;
                }

                // Register the current cache and save it to storage
                AudioCacheService.registerCache(currentFilename, cache);
                // The outgoing map is registered and saved under its own name before switchCache
                // below replaces cache.
                saveCache(currentFilename);
            }

            // Switch to the new filename cache
            switchCache(filename, false);
        }
    }


    // Public API implementation
    public final boolean hasItem(String from_uri) {
        return (cache != null) ? cache.hasItem(from_uri) : false;
    }

    public final CacheItem getItem(String from_uri) {
        return (cache != null) ? cache.getItem(from_uri) : CacheItem.empty();
    }

    public final boolean isCached(String from_uri) {
        return (cache != null) ? cache.isCached(from_uri) : false;
    }

    public final String getItemPath(String from_uri) {
        return (cache != null) ? cache.getItemPath(from_uri) : "";
    }

    public final String getItemTempPath(String from_uri) {
        return (cache != null) ? cache.getItemTempPath(from_uri) : "";
    }

    /**
     * A URL that is already pending returns true without raising foregroundCount, so repeats add
     * nothing to the count. For any other call the foreground notification is started before the
     * argument, cache and connectivity checks, and a call that queues no download takes it back.
     * Without connectivity nothing is queued and false is returned.
     */
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        // Skip repeated items pending download
        if (isPendingDownload(from_uri))
            return true;

        // Keep the Service running in foreground until all pending downloads are finished.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cache != null && from_uri != null && from_uri.length() > 0) {
            // Test if the item is already in the cache
            if (!overwrite) {
                if (cache.isCached(from_uri)) {
                    // Check that the file exists on device
                    String path = cache.getItemPath(from_uri);
                    // A cached entry whose file is missing from storage falls through and is
                    // downloaded again.
                    File item = new File(path);
                    if (item.exists()) {
                        cache.setItemStatus(from_uri, CacheItem.ItemStatus.READY);
                        broadcastAlreadyCached(from_uri, path);
                        stopForegroundNotification();
                        return true;
                    }
                }
            }

            // Start asynchronous download using the FileDownloader service
            if (ConnectivityChecker.isAvailable()) {
                // Queue the download
                cache.setItemStatus(from_uri, CacheItem.ItemStatus.QUEUED);

                // Create cache directory if it hasn't been created yet
                File dir = new File(cache.getCacheDirectory());
                dir.mkdirs();

                // Store the temp path of the item in the cache
                String temp_path = cache.createItemTempPath(from_uri);
                cache.setItemTempPath(from_uri, temp_path);

                // Create a download service intent
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.daldavan.vannyvabiola.extra.FROM_URI", from_uri);
                // The downloader writes to the final item path; the temp path is only stored in
                // the map. The downloader is always told not to overwrite, so the overwrite
                // argument only decides whether the already-cached check above is skipped.
                intent.putExtra("com.daldavan.vannyvabiola.extra.TO_PATH", cache.getItemPath(from_uri));
                intent.putExtra("com.daldavan.vannyvabiola.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.daldavan.vannyvabiola.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.daldavan.vannyvabiola.extra.TIMESTAMP", System.currentTimeMillis());

                // If available, add autoplay intent
                if (autoplay_intent != null)
                    intent.putExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY_INTENT", autoplay_intent);

                // Don't overwrite existing files
                intent.putExtra("com.daldavan.vannyvabiola.extra.OVERWRITE", false);

                // Add MIME types that are not acceptable for the download
                ArrayList<String> unacceptable = new ArrayList<String>();
                // A response with MIME type text/html is not accepted by the downloader.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.daldavan.vannyvabiola.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Start the downloader service
                this.startService(intent);

                // Add item url to the pending downloads list
                trackPending(from_uri);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    @Override
    public final boolean deleteCacheItem(final String key) {

        // Returns false without deleting when offline, when the key is not cached or when the map
        // is gone. Once those hold it returns true, even if the stored path is empty.
        if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isAvailable() && cache.isCached(key)) {
            final String path = cache.getItemPath(key);
            if (path != null && path.length() > 0) {
                // Delete downloaded item
                File file = new File(path);
                if (file.exists()) {
                    // Delete the item file in background and send broadcast
                    new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // Runs after the background delete. On success the item's flag is
                            // cleared and its status set to READY before DELETED is broadcast.
                            if (success) {
                                // Reset the item
                                cache.setItemFlag(key, false);
                                cache.setItemStatus(key, CacheItem.ItemStatus.READY);

                                broadcastDeleted(key, path);
                            } else {
                                broadcastError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // If the file is already gone, the entry is reset at once and no broadcast is
                    // sent.
                    cache.setItemFlag(key, false);
                    cache.setItemStatus(key, CacheItem.ItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getCacheDirectory();
        return "";
    }

    public final void setItemSize(String key, int size) {
        if (cache != null)
            cache.setItemSize(key, size);
    }

    public final void setItemFlag(String key, boolean value) {
        if (cache != null)
            cache.setItemFlag(key, value);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.ItemStatus status) {
        if (cache != null)
            cache.setItemSizeAndStatus(key, size, status);
    }

    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cache != null)
            cache.setItemStatus(key, status);
    }

    public final void cancelDownload(String from_uri) {
        CacheItem.ItemStatus status = null;
        if (cache != null && from_uri != null && from_uri.length() > 0)
            status = cache.getItemStatus(from_uri);
        // Only QUEUED or DOWNLOADING items are sent a cancel; a null map or empty URI leaves
        // status null. The downloader's CANCELLED broadcast then lowers foregroundCount.
        if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
            Intent intent = new Intent("com.daldavan.vannyvabiola.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.daldavan.vannyvabiola.extra.FROM_URI", from_uri);
            intent.putExtra("com.daldavan.vannyvabiola.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.daldavan.vannyvabiola.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }


    // Service overrides

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        // Service.onCreate() is called when the service is being created, before onStartCommand().
        super.onCreate();

        // Get local broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Get the Notification Service
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels are required from Android O (API level 26)
        final int importance = NotificationManager.IMPORTANCE_LOW;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel, hidden on the lock screen, with no badge, lights or
            // vibration. Creating a channel that already exists only updates it.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replace empty cache with a cache map with non-null listeners
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), itemListener);
        // The map from the field initializer has no status listener. Attaching statusBroadcaster
        // makes status changes broadcast and mark the cache as changed.
        cache.statusListener = statusBroadcaster;

        // Each receiver is registered once per instance. onDestroy unregisters it and sets the
        // field back to null.
        if (downloaderReceiver == null) {
            // Create and register a downloader receiver for local broadcast messages
            IntentFilter filter = new IntentFilter("com.daldavan.vannyvabiola.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.daldavan.vannyvabiola.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.daldavan.vannyvabiola.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.daldavan.vannyvabiola.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.daldavan.vannyvabiola.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // Create and register an audio cache saver receiver for local broadcast messages
            IntentFilter filter = new IntentFilter("com.daldavan.vannyvabiola.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.daldavan.vannyvabiola.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.daldavan.vannyvabiola.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename starts out null; "" here means no save is running.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Create and register a map loader receiver for local broadcast messages
            IntentFilter filter = new IntentFilter("com.daldavan.vannyvabiola.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.daldavan.vannyvabiola.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.daldavan.vannyvabiola.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.daldavan.vannyvabiola.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Create and register an audio cache updater receiver for local broadcast messages
            IntentFilter filter = new IntentFilter("com.daldavan.vannyvabiola.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.daldavan.vannyvabiola.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.daldavan.vannyvabiola.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // Unregister receivers, save changes and release the cache

        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final saveIfChanged, so this instance does not
            // handle the result of that save.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so startSaver is not refused by a save that was
            // still running.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save unsaved cache changes
        saveIfChanged();

        // Nullify listeners
        if (cache != null) {
            // Detached only after the save has started. startSaver registered the map in the
            // static registry, so the saver can still reach it after cache is set to null.
            cache.statusListener = null;
            cache.itemListener = null;
        }

        // Nullify to help with garbage collection
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        // Nothing to do for now
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Service.onStartCommand() is called by the system every time some Context calls Context.startService().

        String action = intent.getAction();

        // Every start intent must be non-null and carry an action, because getAction() is
        // dereferenced without a check.
        if (action.equals("com.daldavan.vannyvabiola.AudioCache.action.START")) {
            // Nothing to do for the start action

        } else if (action.equals("com.daldavan.vannyvabiola.AudioCache.action.SAVE_CACHE")) {
            // Save cache to a data file
            String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");
            // Falls back to the current file. If both are empty, startSaver ignores the request.
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // ONLY_IF_CHANGED (default false) skips the save when nothing changed since the last
            // reported save.
            boolean only_if_changed = intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.ONLY_IF_CHANGED", false);

            // Use AudioCacheSaver to write updated data to audio cache storage file in background.
            if (!only_if_changed || hasUnsavedChanges())
                saveCache(filename);

        } else if (action.equals("com.daldavan.vannyvabiola.AudioCache.action.LOAD_CACHE")) {
            // Load the requested cache, or the current one if none is given
            String filename = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // An empty name makes loadCache do nothing.
            loadCache((filename != null && filename.length() > 0) ? filename : "");

        } else if (action.equals("com.daldavan.vannyvabiola.AudioCache.action.SET_ITEM")) {
            // Nothing to do here

        } else if (action.equals("com.daldavan.vannyvabiola.AudioCache.action.DOWNLOAD")) {
            // Download the item unless it is already in the cache

            // Extract URL
            String from_uri = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.daldavan.vannyvabiola.extra.AUTOPLAY_INTENT");

            download(from_uri, overwrite, autoplay, autoplay_intent);

        } else if (action.equals("com.daldavan.vannyvabiola.AudioCache.action.DELETE")) {
            // Delete the specified item from the device storage

            // Extract URL
            String from_uri = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI");
            deleteCacheItem(from_uri);
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // onUnbind() is called by the system when all clients have disconnected from a particular service interface.
        // Returning true lets onRebind() be called when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // onTaskRemoved() is called when a task of the application is removed by the user.

        super.onTaskRemoved(rootIntent);
    }

}
