/*
 * Shows the playlist's tracks in a RecyclerView grid and drives downloads and playback through the
 * bound AudioCacheService. onCreate registers a local receiver, binds the cache service and asks
 * the playlist manager to load PLAYLIST_FILE. A missing playlist triggers expandPlaylist; a loaded
 * or expanded one triggers showPlaylist, which selects the playlist's cache file once the service
 * is bound too. Cache broadcasts only redraw, since each cell reads its status from the service. A
 * long press runs a chain: dialog 3 and a timeout, then Fetcher, then TagReader or
 * NotCachedTrackInfo, ending in dialog 2.
 */
package com.daldavan.vannyvabiola;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the playlist's tracks in a grid. A tap downloads a track into the cache, plays
 * a cached one or cancels a running download; a long press shows the track's info.
 */
public class Audioplayer_1614050618_37730f0f80 extends AppCompatActivity {

    /**
     * Playlist file name given both to the load intent and to the expand intent for saving.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final int MIN_COLUMNS = 2;
    /**
     * 15000 ms, so the progress dialog is given up after 15 seconds without track info.
     */
    static final long TRACK_INFO_TIMEOUT_MILLISECS = 15000;

    /**
     * Set by DetailsListener for HTTP and IO errors; buildTrackInfoText shows it only when no
     * details arrived.
     */
    String lastErrorMessage;
    /**
     * trackTitle also titles dialog 2. These fields are filled by TagsListener or
     * NotCachedTrackInfo just before buildTrackInfoText.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * False from showTrackInfo until one of the two fillers has run; the timeout leaves it false.
     */
    boolean trackInfoLoaded;

    /**
     * Copy of the current playlist's tracks; adapter positions index into it.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Created with the activity on the main thread, so the timeout and NotCachedTrackInfo run
     * there.
     */
    private final Handler handler = new Handler();
    private final TrackAdapter adapter = new TrackAdapter();
    private final Receiver receiver = new Receiver();
    private final CacheConnection connection = new CacheConnection();
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * Details from the last fetch; null when none came back.
     */
    private MediaDetails trackDetails;
    private String trackInfoText;
    /**
     * Kept so that a later long press or onDestroy can remove the pending timeout.
     */
    private Runnable trackInfoTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.tracks);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        recyclerView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        // The senders add CATEGORY_DEFAULT, and a filter matches only if it holds every category
        // of the intent, so the filter needs it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        String prefix = Audioplayer_1614050618_37730f0f80_PlaylistManager.getPrefix() + "broadcast.";
        filter.addAction(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DOWNLOADING", "DELETED", "LOADED", "ALREADY_IN_CACHE"})
            filter.addAction("com.daldavan.vannyvabiola.AudioCache.broadcast." + action);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The receiver is registered first so that the load result is not missed. The binding
        // completes later, in CacheConnection.
        startService(Audioplayer_1614050618_37730f0f80_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Removes a pending timeout so it cannot show a toast after the activity is gone.
        cancelTrackInfoTimeout();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has one item, so any selection opens the settings.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 reads trackInfoText only when it is built here, so it must be removed before it
        // is shown with new text.
        if (id == 2)
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        // Dialog 3 is the indeterminate progress shown while track info loads.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the tracks of the playlist manager's current playlist and opens its cache file. */
    private void showPlaylist() {
        // A null playlist empties the grid and leaves the cache file unchanged.
        playlist = Audioplayer_1614050618_37730f0f80_PlaylistManager.getCurrentPlaylist();
        tracks.clear();
        if (playlist != null)
            tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
        useCacheFile();
    }

    /** With no saved playlist, the shipped track list is expanded into one and saved. */
    private void expandPlaylist() {
        // A new Playlist with the id and title from resources is made current. The manager then
        // gets the ids of the track arrays and the file to save to, and its PLAYLIST_EXPANDED
        // broadcast leads to showPlaylist.
        Audioplayer_1614050618_37730f0f80_PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent intent = new Intent(Audioplayer_1614050618_37730f0f80_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audioplayer_1614050618_37730f0f80_PlaylistManager.class);
        intent.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        intent.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.daldavan.vannyvabiola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void useCacheFile() {
        // Called from both showPlaylist and onServiceConnected because either may come first; only
        // a call that finds both set selects the file. For example, playlist id p1 gives
        // audio_cache_p1.
        if (cacheService != null && playlist != null)
            cacheService.setCurrentFile("audio_cache_" + playlist.id);
    }

    private Intent createPlayIntent(AudioItem item) {
        // PATH is the cache service's path for the URL; callers check cacheService before calling
        // this.
        return new Intent("com.daldavan.vannyvabiola.AudioService.action.PLAY", null, this, AudioService.class)
                .putExtra("com.daldavan.vannyvabiola.extra.FROM_URI", item.url)
                .putExtra("com.daldavan.vannyvabiola.extra.PATH", cacheService.getItemPath(item.url));
    }

    private void onTrackClicked(int position) {
        AudioItem item = tracks.get(position);
        if (cacheService == null)
            return;
        CacheItem.ItemStatus status = cacheService.getItem(item.url).status;
        // Cached is tested first, so a downloaded track plays whatever its status. A queued or
        // downloading track is cancelled, and anything else starts a download.
        if (cacheService.isCached(item.url)) {
            startService(createPlayIntent(item));
        } else if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
            cacheService.cancelDownload(item.url);
        } else {
            boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean(getString(R.string.autoplay_key), false);
            // The position is the request code. Play intents for different tracks differ only in
            // extras, which PendingIntent matching ignores, so with a single code
            // FLAG_UPDATE_CURRENT would overwrite another track's pending play intent.
            PendingIntent play = PendingIntent.getService(this, position, createPlayIntent(item),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // autoplay comes from the settings, off by default, and goes to download() with the
            // play intent.
            cacheService.download(item.url, false, autoplay, play);
        }
    }

    @SuppressWarnings("deprecation")
    private void showTrackInfo(AudioItem item) {
        // The flag is reset, dialog 3 is shown, and any earlier timeout is replaced by a new one
        // before the fetch starts, so the fillers find the current timeout to cancel.
        trackInfoLoaded = false;
        showDialog(3);
        cancelTrackInfoTimeout();
        trackInfoTimeout = new TrackInfoTimeout(this);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
        new Fetcher(item.url, new DetailsListener(this, item)).execute();
    }

    /** Keeps the details for dialog 2 (null when they could not be fetched) and reads the tags. */
    private void onDetailsLoaded(AudioItem item, MediaDetails details) {
        // A cached track's tags are read from its file off the main thread. Otherwise
        // NotCachedTrackInfo is posted, and it runs on the main thread after this call returns.
        trackDetails = details;
        if (cacheService != null && cacheService.isCached(item.url))
            new TagReader(new TagsListener(this, item)).execute(cacheService.getItemPath(item.url));
        else
            handler.post(new NotCachedTrackInfo(this, item));
    }

    private void cancelTrackInfoTimeout() {
        // Removes only the last posted timeout; the field keeps its reference.
        if (trackInfoTimeout != null)
            handler.removeCallbacks(trackInfoTimeout);
    }

    private void buildTrackInfoText() {
        // track_info takes the six fields in this order. The second line holds the details'
        // contentType and contentLength, or else the last error message, or is absent.
        StringBuilder text = new StringBuilder(getString(R.string.track_info, trackTitle, trackArtist,
                trackAlbum, trackGenre, trackComment, trackDescription));
        if (trackDetails != null)
            text.append('\n').append(getString(R.string.track_details, trackDetails.contentType, trackDetails.contentLength));
        else if (lastErrorMessage != null)
            text.append('\n').append(lastErrorMessage);
        trackInfoText = text.toString();
    }

    /** Reads a cached track's tags off the main thread; null when the file has none, "" for a tag it lacks. */
    static class TagReader extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoListener listener;

        TagReader(TrackInfoListener listener) {
            this.listener = listener;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An unreadable path or file throws a RuntimeException here, which gives null.
                retriever.setDataSource(paths[0]);
                TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Example: with only an artist tag, album and genre become empty strings. With no
                // tag at all the result is null, and the listener blanks all three.
                if (info.artist == null && info.album == null && info.genre == null)
                    return null;
                info.artist = info.artist == null ? "" : info.artist;
                info.album = info.album == null ? "" : info.album;
                info.genre = info.genre == null ? "" : info.genre;
                return info;
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    // Release is tried in every case, and any exception from it is ignored so the
                    // result still comes back.
                    retriever.release();
                } catch (Exception e) {
                    // Nothing more to release
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // Runs on the main thread, where the listener touches dialogs.
            listener.onTrackInfoReceived(info);
        }
    }

    /**
     * Fetch callback tied to one item. Its details go back to the activity along with that item.
     */
    static final class DetailsListener implements Fetcher.FetchListener {
        final Audioplayer_1614050618_37730f0f80 activity;
        final AudioItem item;

        DetailsListener(Audioplayer_1614050618_37730f0f80 activity, AudioItem audioItem) {
            this.activity = activity;
            item = audioItem;
        }

        @Override
        public final void onDetailsLoaded(MediaDetails mediaDetails) {
            // Passes the item back so the activity knows which track's file to read the tags from.
            activity.onDetailsLoaded(item, mediaDetails);
        }

        @Override
        public final void onErrorCode(String errMsg, int errCode) {
            // only these error codes keep their message
            if (errCode == Fetcher.ERROR_HTTP || errCode == Fetcher.ERROR_IO) {
               // Other error codes leave the previous message in place.
               activity.lastErrorMessage = errMsg;
            }
        }
    }

    /**
     * Fills the track fields for one item. Title and description always come from the item, and only
     * artist, album and genre come from trackInfo.
     */
    static final class TagsListener implements TrackInfoListener {
        final Audioplayer_1614050618_37730f0f80 activity;
        final AudioItem item;

        TagsListener(Audioplayer_1614050618_37730f0f80 activity, AudioItem audioItem) {
            this.activity = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfoReceived(TrackInfo trackInfo) {
            // Dialog 3 is removed first. Dialog 2 is shown only after trackInfoLoaded is set.
            activity.removeDialog(3);
            // Stops the timeout so that no toast follows the info.
            activity.cancelTrackInfoTimeout();
            activity.trackTitle = item.title;
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackGenre = trackInfo.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            // No comment tag is read, so the comment is always blank.
            activity.trackComment = "";
            activity.trackDescription = item.description;
            activity.buildTrackInfoText();
            activity.trackInfoLoaded = true;
            // Removed first so that onCreateDialog builds it again with the new trackInfoText.
            activity.removeDialog(2);
            activity.showDialog(2);
        }
    }

    /**
     * Fills the same fields as the null-trackInfo case, with artist, album, genre and comment blank,
     * and still marks the track info as loaded.
     */
    static final class NotCachedTrackInfo implements Runnable {
        final Audioplayer_1614050618_37730f0f80 activity;
        final AudioItem item;

        NotCachedTrackInfo(Audioplayer_1614050618_37730f0f80 activity, AudioItem audioItem) {
            this.activity = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Same steps as TagsListener with every tag blank; it runs from the handler on the
            // main thread.
            activity.removeDialog(3);
            activity.cancelTrackInfoTimeout();
            activity.removeDialog(2);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackDescription = item.description;
            activity.buildTrackInfoText();
            activity.trackInfoLoaded = true;
            activity.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 without setting trackInfoLoaded, then shows a long toast.
     */
    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1614050618_37730f0f80 activity;

        TrackInfoTimeout(Audioplayer_1614050618_37730f0f80 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes. A fetch that finishes later still fills the fields
            // and shows dialog 2.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache action ending in LOADED does not end with PLAYLIST_LOADED, so it falls
            // through to the redraw.
            if (action.endsWith("PLAYLIST_NOT_LOADED"))
                expandPlaylist();
            else if (action.endsWith("PLAYLIST_LOADED") || action.endsWith("PLAYLIST_EXPANDED"))
                showPlaylist();
            else
                adapter.notifyDataSetChanged();
        }
    }

    class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalBinder of AudioCacheService to get the service object
            // directly.
            cacheService = ((LocalBinder<AudioCacheService>) service).getService();
            // The playlist may already be shown, so the cache file is selected now and the cells
            // are redrawn with real statuses.
            useCacheFile();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From now on clicks do nothing and cells show not cached, until the service is bound
            // again.
            cacheService = null;
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            status = (TextView) view.findViewById(R.id.track_status);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the holder's current index into tracks.
            onTrackClicked(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(tracks.get(getAdapterPosition()));
            // Returning true consumes the long press, so no click follows.
            return true;
        }
    }

    class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            // Without the service the status is null, and the cell shows not cached.
            CacheItem.ItemStatus status = (cacheService != null) ? cacheService.getItem(item.url).status : null;
            holder.title.setText(item.title);
            // Cached is tested before status, the same order as in onTrackClicked.
            if (cacheService != null && cacheService.isCached(item.url))
                holder.status.setText(R.string.status_cached);
            else if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
                holder.status.setText(R.string.status_downloading);
            else
                holder.status.setText(R.string.status_not_cached);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
