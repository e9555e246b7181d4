/*
 * Robolectric tests that launch the app through AppStart and use its main grid of tracks. They
 * cover the shipped playlist on first and later starts, tap to download, play and stop, long press
 * for track details, and the autoplay setting. Helpers wait for state through AppStart.settle, and
 * a served playlist is written to the playlist file before launch. A track counts as playing while
 * an AudioService instance exists.
 */
package com.daldavan.vannyvabiola;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the main screen does, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String track;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.tracks);
    }

    private static View cell(Activity activity, int position) {
        // Assumes the grid has bound a holder for that position; otherwise
        // findViewHolderForAdapterPosition gives null.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static void until(BooleanSupplier condition) {
        AppStart.settle(condition, 20000);
    }

    private static AudioCacheService cache() {
        return AppStart.service(AudioCacheService.class);
    }

    /** Saves a playlist of a track on the test's content server and one it lacks, and starts the app. */
    private Activity launchWithServedTracks() throws IOException {
        // One track points at the test server's track.mp3; the other swaps "track" for "missing"
        // in the same URL, and the long-press test expects its info to end in a 404.
        server = TrackInfoTest.serve();
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        Playlist playlist = new Playlist("served", "Served");
        playlist.tracks.add(new AudioItem(track, "Track", "A served track", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(track.replace("track", "missing"), "Missing", "", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(app, Audioplayer_1614050618_37730f0f80.PLAYLIST_FILE);
        return launchShowing(2, PlaylistStatus.FRESH);
    }

    /** Starts the app and runs it until its grid shows that many tracks and the playlist is in that status. */
    private static Activity launchShowing(final int tracks, final PlaylistStatus status) {
        final Activity activity = AppStart.launch();
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return grid(activity).getChildCount() == tracks
                        && Audioplayer_1614050618_37730f0f80_PlaylistManager.readStatus(activity) == status;
            }
        });
        return activity;
    }

    private void download(Activity activity) {
        // The media player is told the item's path lasts 60000 ms before the file exists, since
        // the cache already gives the URL its path; a later tap can then prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getItemPath(track)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        cell(activity, 0).performClick();
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return cache().isCached(track);
            }
        });
    }

    private static void untilPlaying(final boolean playing) {
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return (AppStart.service(AudioService.class) != null) == playing;
            }
        });
    }

    @Test
    public void firstStartExpandsTheShippedTracksAndLaterStartsLoadThem() {
        // On the first start the four shipped tracks are shown and the status becomes SAVED; a
        // second launch reports FRESH with the same tracks.
        Activity first = launchShowing(4, PlaylistStatus.SAVED);
        assertTrue(grid(first).getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals("Morning", text(cell(first, 0), R.id.track_title));
        assertEquals("Evening", text(cell(first, 3), R.id.track_title));

        Activity later = launchShowing(4, PlaylistStatus.FRESH);
        assertEquals("River", text(cell(later, 1), R.id.track_title));
    }

    @Test
    public void tapsDownloadThenPlayThenStopATrack() throws IOException {
        Activity activity = launchWithServedTracks();
        download(activity);
        // A 5000 ms settle lets the cell refresh to "Cached" before it is read.
        AppStart.settle(null, 5000);
        assertEquals("Cached", text(cell(activity, 0), R.id.track_status));
        // With the track cached, the next tap plays it under the player notification, and the tap
        // after stops it.
        cell(activity, 0).performClick();
        untilPlaying(true);
        assertEquals(R.id.audio_player_notification, shadowOf(AppStart.service(AudioService.class)).getLastForegroundNotificationId());
        cell(activity, 0).performClick();
        untilPlaying(false);
    }

    @Test
    public void longPressShowsTheTrackInfoOrTheHttpError() throws IOException {
        final Activity activity = launchWithServedTracks();
        download(activity);
        // The artist tag is registered for the cached file only, so only the first track's dialog
        // can show it.
        ShadowMediaMetadataRetriever.addMetadata(cache().getItemPath(track), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        for (int position = 0; position < 2; ++position) {
            final Audioplayer_1614050618_37730f0f80 main = (Audioplayer_1614050618_37730f0f80) activity;
            // The flag is cleared before each long press, so the wait ends on that track's info
            // and not the previous one.
            main.trackInfoLoaded = false;
            cell(activity, position).performLongClick();
            until(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return main.trackInfoLoaded;
                }
            });
        }
        // Dialog 2 of the first track was replaced by that of the second: check both texts.
        String message = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1)).getMessage().toString();
        // The last dialog belongs to the missing track: its text starts with the title and ends
        // with the HTTP status line.
        assertTrue(message, message.startsWith("Title: Missing") && message.endsWith("\nHTTP/1.1 404 Not Found"));
        boolean tagsAndSize = false;
        // Every shown alert is searched for the served track's dialog with its tags, an empty
        // album, type and size; String.valueOf turns a null message into text instead of failing.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog) {
                String text = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
                tagsAndSize |= text.contains("Artist: An artist\nAlbum: \n") && text.endsWith("Type: audio/mpeg\nSize: 1234 bytes");
            }
        assertTrue(tagsAndSize);
    }

    @Test
    public void settingsCheckboxWrapsItsTitleAndTurnsOnAutoplay() throws IOException {
        Activity activity = launchWithServedTracks();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        // The settings screen is built from the intent the menu item started; a 2000 ms settle
        // lets its preference list lay out before the search.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        AppStart.settle(null, 2000);
        TextView title = findText(settings.getWindow().getDecorView(), app.getString(R.string.autoplay_title));
        assertTrue(title.getMaxLines() > 1);
        View row = title;
        // Walks up from the title to the row that is a direct child of the preference
        // RecyclerView, and clicks that row.
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        row.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.autoplay_key), false));

        // With autoplay on, finishing the download alone must start playback, without a second
        // tap.
        download(activity);
        untilPlaying(true);
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the string;
     * returns null if none does.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
