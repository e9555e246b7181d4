/*
 * Runs playlist load, expand and save jobs in a background service and reports each outcome as an
 * in-process local broadcast. Other components start it with action intents. Most of these are
 * handled one at a time on the worker thread through onHandleIntent, which calls loadPlaylist or
 * savePlaylist, or expands the shared currentPlaylist into a new playlist built from resource
 * string arrays. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers can read progress from outside the service. The cancel
 * action is acted on earlier, in onStartCommand on the calling thread, by flagging the running
 * loader and expander.
 */
package com.daldavan.vannyvabiola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues the start intents and hands each one to onHandleIntent on a single worker
 * thread, so a load, an expand and a save never overlap inside one instance.
 */
public class Audioplayer_1597118738_1e6ee8629a_PlaylistManager extends IntentService {
    /**
     * Shared start of the four action strings, exposed through getActionPrefix so callers can
     * match on the prefix.
     */
    private static final String sActionPrefix = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager";
    public static final String ACTION_LOAD = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_NOT_LOADED = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.daldavan.vannyvabiola.Audioplayer_1597118738_1e6ee8629a.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys below use a shorter namespace than the action and broadcast strings, so a
     * prefix check against sActionPrefix does not match them.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.daldavan.vannyvabiola.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.daldavan.vannyvabiola.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RESID = "com.daldavan.vannyvabiola.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = "com.daldavan.vannyvabiola.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = "com.daldavan.vannyvabiola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID = "com.daldavan.vannyvabiola.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.daldavan.vannyvabiola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.daldavan.vannyvabiola.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.daldavan.vannyvabiola.PlaylistManager.extra.STATUS";

    /**
     * Preference key under which setStatus stores the status enum's name.
     */
    public static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance. A successful load or expand replaces it,
     * and expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written to preferences. It is volatile because the worker thread
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared in this class, so every intent this instance
     * handles after a cancel sees it as true.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy flag these objects from the main thread while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value always comes from
     * status.name() in saveStatus, so valueOf gets a constant name back.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                String strStatus = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return sActionPrefix;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit intent for this service, so the load runs even if no other component is
     * listening for the action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            Audioplayer_1597118738_1e6ee8629a_PlaylistManager.ACTION_LOAD,
            null, context, Audioplayer_1597118738_1e6ee8629a_PlaylistManager.class
        );
        intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
        // accepted. Without this extra, onHandleIntent would apply its one-day default.
        intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == Audioplayer_1597118738_1e6ee8629a_PlaylistManager.readStatus(cw);
    }

    /**
     * EXPANDING counts as loading and, in isSaving, also as saving, because an expand can end in a
     * save when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = Audioplayer_1597118738_1e6ee8629a_PlaylistManager.readStatus(cw);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = Audioplayer_1597118738_1e6ee8629a_PlaylistManager.readStatus(cw);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    public Audioplayer_1597118738_1e6ee8629a_PlaylistManager() {
        super("Audioplayer_1597118738_1e6ee8629a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write is not marked cancelled. The
        // expander is cancelled whatever the status.
        if (PlaylistStatus.SAVING != this.status) {
            if (null != this.loader) {
                if ((loader.isPending()) || (loader.isRunning())) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if ((null != this.expander) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is missing: 24 * 60 * 60 * 1000 = 86,400,000 ms, or one
                // day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A missing or empty filename ends the load at once with ERROR_LOADING. The
                // filename is put on the error broadcast only when it is not null.
                if ((null == filename) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so even a playlist that loaded fully
                    // is dropped and reported as CANCELLED_LOADING. A cancelled expander left from
                    // an earlier expand in this instance also leads here.
                    if (
                        this.cancelled
                        || ((this.loader != null) && this.loader.isCancelled())
                        || ((this.expander != null) && this.expander.isCancelled())
                    ) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else {
                        // Here the status is FRESH. sendLoadedBroadcast also makes the playlist
                        // the static currentPlaylist.
                        if (playlist != null) {
                            AudioService.setPlaylist(playlist);
                            this.sendLoadedBroadcast(filename, playlist);
                        }
                        else {
                            // A null playlist means STALE, NOT_FOUND or ERROR_LOADING. The
                            // broadcast carries that status so receivers can tell these apart.
                            this.sendNotLoadedBroadcast(filename);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Takes one read of the shared playlist so the checks and the expansion below all
                // use the same object, even if another thread replaces currentPlaylist meanwhile.
                Playlist source = currentPlaylist;
                if (null != source) {
                    String playlistId = source.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename still sets the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist target = null;
                    // A cancel that arrives before expansion starts ends the job here, with no
                    // expander created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        Resources resources = getResources();
                        if (null != resources) {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (null != this.expander) {
                                // The four arrays are read with the ids from the extras, which
                                // default to 0 when absent, and are passed to expand in this
                                // order: files, titles, descriptions, track types.
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] trackTypes = resources.getStringArray(track_types_res_id);
                                this.expander.description = source.description;
                                this.expander.author = source.author;
                                this.expander.category = source.category;
                                this.expander.coverImage = source.coverImage;
                                // put all to target
                                target = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // Cancellation wins over a built target, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if a playlist was produced.
                    if (
                        (null != this.expander)
                        && this.expander.isCancelled()
                    ) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (null != target) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(target);
                        if (null != target) {
                            this.sendExpandedBroadcast(target);
                        }
                        // Saving runs after the expanded broadcast. It changes the status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and sends its own
                        // broadcast.
                        if (save_after_expanding) {
                            this.savePlaylist(target, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist was last loaded or expanded. If there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                this.savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the load succeeds and is fresh enough. On cancel the status is left as
     * LOADING, on failure it is ERROR_LOADING, and the caller decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (null != this.loader) {
            try {
                long t = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (
                    this.loader.isCancelled()
                || this.loader.isFailed()
                ) {
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // The age is measured from the time taken before loading. For example, t =
                    // 1,000,000 and timestamp = 400,000 give an age of 600,000 ms, which is well
                    // inside the one-day default.
                    long age = t - this.loader.timestamp;
                    // A timestamp later than t gives a negative age, which also counts as stale,
                    // but only when a positive max age is in force.
                    if (
                        (maxAgeMillis > 0)
                        && ((age < 0) || age > maxAgeMillis)
                    ) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is built only once the file is known to be fresh enough, so
                        // a stale file never yields a Playlist object.
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each failure path ends with an ERROR broadcast, so a caller always hears back whether
        // the save worked.
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets onStartCommand flag this save too, while onDestroy skips
        // it because the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (null == this.loader) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (
            (null != intent)
            && ACTION_CANCEL.equals(intent.getAction())
        ) {
            // The flag is set before the objects are flagged, so onHandleIntent sees a cancel even
            // if it replaced loader or expander in between.
            this.cancelled = true;
            if (null != this.loader) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (null != this.expander) {
                this.expander.cancel();
            }
            // stopSelf triggers onDestroy, which flags the loader and expander again unless a save
            // is running.
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field and the stored preference are updated together, so in-process readers and the
     * static helpers see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes to storage before returning, so a status read right after
                // setStatus already sees the new value.
                editor.commit();
            }
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_STATUS, this.status.name());
        intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // the playlist that was just loaded.
            currentPlaylist = playlist;
            intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The same order applies here: receivers of PLAYLIST_EXPANDED read the expanded
            // playlist through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The failure reason comes from the current status field, so callers must call setStatus
     * before this method. Null filename or playlist id extras are left off rather than sent as
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

}
