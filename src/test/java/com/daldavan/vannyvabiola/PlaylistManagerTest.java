/*
 * Drives both playlist manager classes through Robolectric by starting their intents and
 * collecting every result broadcast, then checks stored statuses, saved files and the current
 * playlist. setUp registers one local receiver for all result broadcasts of both prefixes, so got
 * holds them in arrival order across a test. The helpers build action intents, wait for a given
 * broadcast with await, write raw playlist files and preset the stored status. The last two tests
 * call the loader and the expander directly, with no intent at all.
 */
package com.daldavan.vannyvabiola;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P1 and P2 both come from the managers themselves; intent() and status() pick the manager
     * class and the preferences file from whichever prefix is passed.
     */
    static final String P1 = Audioplayer_1614050618_37730f0f80_PlaylistManager.getPrefix();
    static final String P2 = Audioplayer_1597118738_1e6ee8629a_PlaylistManager.getActionPrefix();
    /**
     * Every extra key, for either manager, is this shared string plus a name such as FILENAME,
     * STATUS or PLAYLIST_ID.
     */
    static final String X = "com.daldavan.vannyvabiola.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * find returns the first match, so tests that expect a second broadcast of the same action
     * clear this list first.
     */
    final List<Intent> got = new ArrayList<Intent>();

    @Before
    public void setUp() {
        AppStart.newProcess();
        // One filter covers 2 prefixes times 5 names, 10 actions in all, e.g. P1 +
        // "broadcast.ERROR", so broadcasts of either manager land in got.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String p : new String[]{P1, P2})
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(p + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    Intent intent(String prefix, String action, String filename) {
        // Any prefix other than P1 addresses the second manager class. The FILENAME extra is
        // always set, even to null for CANCEL, which takes no file.
        Class<?> cls = P1.equals(prefix) ? Audioplayer_1614050618_37730f0f80_PlaylistManager.class : Audioplayer_1597118738_1e6ee8629a_PlaylistManager.class;
        return new Intent(prefix + "action." + action, null, app, cls).putExtra(X + "FILENAME", filename);
    }

    Intent expand(String prefix, String filename) {
        // Asks to expand the current playlist from the four track arrays of the resources and to
        // save it afterwards under filename, which is why tests await PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        return intent(prefix, "EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles).putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the app until the broadcast came and gives it. */
    Intent await(String prefix, String broadcast) {
        // Lets the app run until got holds the action or 10000 ms pass; find runs once more
        // afterwards, so the result is null on timeout and the caller's getStringExtra then fails
        // the test.
        final String action = prefix + "broadcast." + broadcast;
        AppStart.settle(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return find(action) != null;
            }
        }, 10000);
        return find(action);
    }

    /**
     * Linear search for the first broadcast with exactly this action, or null if none came.
     */
    Intent find(String action) {
        for (Intent i : got)
            if (action.equals(i.getAction()))
                return i;
        return null;
    }

    void write(String filename, String text) throws Exception {
        // Writes to the app's private files directory, from which the managers' LOAD reads a file
        // by the same bare name.
        OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    void status(String prefix, String status) {
        // The preferences file is named by the prefix minus its last character and holds the
        // status under STATUS; commit writes synchronously, so readStatus sees it at once.
        app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", status).commit();
    }

    /** The playlist's properties and tracks in one line. */
    String line(Playlist p) {
        // Null fields print as "null", so a playlist with only id "fresh-id", title "T" and author
        // "Ann" gives "fresh-id:T:null:Ann:null:null:null" before its tracks.
        String ret = p.id + ":" + p.title + ":" + p.description + ":" + p.author + ":" + p.category + ":" + p.language + ":" + p.coverImage;
        for (AudioItem t : p.tracks)
            ret += "|" + t.url + "," + t.title + "," + t.description + "," + t.trackType;
        return ret;
    }

    /** The tracks of tracks.xml as line() gives them. */
    String resourceTracks() {
        Resources r = app.getResources();
        String ret = "";
        // Only the first four entries are read, so each array must hold at least four; the format
        // matches the track part of line().
        for (int i = 0; i < 4; ++i)
            ret += "|" + r.getStringArray(R.array.track_files)[i] + "," + r.getStringArray(R.array.track_titles)[i]
                    + "," + r.getStringArray(R.array.track_descriptions)[i] + "," + r.getStringArray(R.array.track_types)[i];
        return ret;
    }

    /** The title that AudioService shows for the first track of tracks.xml. */
    String playedTitle() {
        // Plays the first track file of the resources through AudioService and returns the title
        // the service reports, used after expanding to check that title.
        return AudioServiceTest.title((AudioService) AppStart.start(AudioServiceTest.play(app.getResources().getStringArray(R.array.track_files)[0])));
    }

    @Test
    public void loadGivesLoadedNotFoundStaleOrErrorWhenUnparsable() throws Exception {
        // Header line: a current timestamp, then id, title, an empty field, author and three empty
        // fields, which load as null; one track line follows with URL and title.
        write("fresh", System.currentTimeMillis() + "\tfresh-id\tT\t\tAnn\t\t\t\nhttp://h/a.mp3\tA\t\t\n");
        AppStart.start(Audioplayer_1614050618_37730f0f80_PlaylistManager.createLoadIntent(app, "fresh"));
        assertEquals("fresh-id", await(P1, "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("fresh-id:T:null:Ann:null:null:null|http://h/a.mp3,A,null,null", line(Audioplayer_1614050618_37730f0f80_PlaylistManager.getCurrentPlaylist()));

        // Each row is filename, content (null means no file is written) and expected STATUS; with
        // a 60000 ms maximum age the timestamp 1000 is far older than now, so "stale" gives STALE,
        // while a line without tab fields gives ERROR_LOADING.
        String[][] cases = {{"missing", null, "NOT_FOUND"}, {"stale", "1000\tid\tT\t\t\t\t\t\n", "STALE"}, {"junk", "not a playlist\n", "ERROR_LOADING"}};
        for (String[] c : cases) {
            // Cleared so await sees this case's PLAYLIST_NOT_LOADED, not an earlier one.
            got.clear();
            if (c[1] != null)
                write(c[0], c[1]);
            AppStart.start(intent(P1, "LOAD", c[0]).putExtra(X + "MAX_AGE_MILLISECS", 60000L));
            assertEquals(c[2], await(P1, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        }
    }

    @Test
    public void expandSavesAndLoadReadsTheSameTracksBack() {
        Playlist p = new Playlist("exp", "Exp");
        p.description = "Sounds";
        p.coverImage = "cover.png";
        p.language = "pt";
        Audioplayer_1614050618_37730f0f80_PlaylistManager.setCurrentPlaylist(p);
        AppStart.start(expand(P1, "expanded"));
        Intent saved = await(P1, "PLAYLIST_SAVED");
        // got.get(0) must be the EXPANDED broadcast and got.get(1) the very SAVED intent, which
        // fixes the order expand, then save.
        assertEquals("exp", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(P1 + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals(saved, got.get(1));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1614050618_37730f0f80_PlaylistManager.readStatus(app));
        assertEquals("Morning", playedTitle());

        // Clearing the current playlist makes the following load the only source of what line()
        // reads.
        Audioplayer_1614050618_37730f0f80_PlaylistManager.setCurrentPlaylist(null);
        AppStart.start(Audioplayer_1614050618_37730f0f80_PlaylistManager.createLoadIntent(app, "expanded"));
        await(P1, "PLAYLIST_LOADED");
        // Fields set before expanding (description, language, cover) survive the save and load,
        // unset ones stay null, and the tracks equal the four resource tracks.
        assertEquals("exp:Exp:Sounds:null:null:pt:cover.png" + resourceTracks(), line(Audioplayer_1614050618_37730f0f80_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void saveWithoutPlaylistGivesErrorSaving() {
        Audioplayer_1614050618_37730f0f80_PlaylistManager.setCurrentPlaylist(null);
        AppStart.start(intent(P1, "SAVE", "none"));
        // With no current playlist, SAVE answers with an ERROR broadcast instead of
        // PLAYLIST_SAVED.
        assertEquals("ERROR_SAVING", await(P1, "ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelDuringExpandGivesCancelledExpanding() {
        // Starting from UNKNOWN, isExpanding can only turn true once the worker stores EXPANDING
        // for this EXPAND.
        status(P1, "UNKNOWN");
        Audioplayer_1614050618_37730f0f80_PlaylistManager.setCurrentPlaylist(new Playlist("c", "C"));
        AppStart.start(expand(P1, "cancelled"));
        // The worker has taken the EXPAND (and a stop cannot drop it) once it stored EXPANDING.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !Audioplayer_1614050618_37730f0f80_PlaylistManager.isExpanding(app); )
            Thread.yield();
        AppStart.start(intent(P1, "CANCEL", null));
        assertEquals("CANCELLED_EXPANDING", await(P1, "ERROR").getStringExtra(X + "STATUS"));
        // A cancelled expansion must not also announce PLAYLIST_EXPANDED.
        assertNull(find(P1 + "broadcast.PLAYLIST_EXPANDED"));

        // An EXPAND handled after a CANCEL is only reported cancelled.
        got.clear();
        status(P1, "UNKNOWN");
        AppStart.start(intent(P1, "CANCEL", null));
        AppStart.start(expand(P1, "cancelled"));
        // The worker has handled the EXPAND once it left EXPANDING.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && EnumSet.of(PlaylistStatus.UNKNOWN, PlaylistStatus.EXPANDING).contains(Audioplayer_1614050618_37730f0f80_PlaylistManager.readStatus(app)); )
            Thread.yield();
        // Runs the app up to 10000 ms with no condition, so a late second broadcast would still be
        // counted below.
        AppStart.settle(null, 10000);
        // Exactly one broadcast is allowed here: the cancellation error, with no EXPANDED or
        // SAVED.
        assertEquals(1, got.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1614050618_37730f0f80_PlaylistManager.readStatus(app));
    }

    @Test
    public void statusQueriesReflectTheStoredStatus() {
        // A status never stored reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1614050618_37730f0f80_PlaylistManager.readStatus(app));
        // Expected: expanding, loading (or expanding), saving (or expanding).
        for (String s : new String[]{"LOADING 010", "EXPANDING 111", "SAVING 001", "SAVED 000"}) {
            // Each entry is a status name and the expected flags in order; e.g. "SAVING 001" means
            // not expanding, not loading, saving. Both managers get the same status, and the
            // second manager's isLoading and isSaving must also be true while EXPANDING.
            String[] c = s.split(" ");
            status(P1, c[0]);
            status(P2, c[0]);
            assertEquals(PlaylistStatus.valueOf(c[0]), Audioplayer_1614050618_37730f0f80_PlaylistManager.readStatus(app));
            assertEquals(PlaylistStatus.valueOf(c[0]), Audioplayer_1597118738_1e6ee8629a_PlaylistManager.readStatus(app));
            assertEquals(c[1], bits(Audioplayer_1614050618_37730f0f80_PlaylistManager.isExpanding(app),
                    Audioplayer_1614050618_37730f0f80_PlaylistManager.isLoadingOrExpanding(app), Audioplayer_1614050618_37730f0f80_PlaylistManager.isSavingOrExpanding(app)));
            assertEquals(c[1], bits(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.isExpanding(app),
                    Audioplayer_1597118738_1e6ee8629a_PlaylistManager.isLoading(app), Audioplayer_1597118738_1e6ee8629a_PlaylistManager.isSaving(app)));
        }
    }

    /**
     * Joins the flags as 0/1 digits in argument order, e.g. (false, true, false) gives "010".
     */
    static String bits(boolean... b) {
        String ret = "";
        for (boolean x : b)
            ret += x ? "1" : "0";
        return ret;
    }

    @Test
    public void secondManagerExpandsSavesLoadsAndSaves() {
        Playlist p = new Playlist("second", "Second");
        p.author = "Ann";
        p.category = "nature";
        Audioplayer_1597118738_1e6ee8629a_PlaylistManager.setCurrentPlaylist(p);
        AppStart.start(expand(P2, "second"));
        await(P2, "PLAYLIST_SAVED");
        assertEquals("second", find(P2 + "broadcast.PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("Morning", playedTitle());

        Audioplayer_1597118738_1e6ee8629a_PlaylistManager.setCurrentPlaylist(null);
        // A max age checks that saving stored the time of saving.
        AppStart.start(intent(P2, "LOAD", "second").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
        await(P2, "PLAYLIST_LOADED");
        assertEquals("second:Second:null:Ann:nature:null:null" + resourceTracks(), line(Audioplayer_1597118738_1e6ee8629a_PlaylistManager.getCurrentPlaylist()));
        // A load within the maximum age leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597118738_1e6ee8629a_PlaylistManager.readStatus(app));

        got.clear();
        // Saves the playlist just loaded under a new name; the SAVED broadcast carries that
        // filename back.
        AppStart.start(intent(P2, "SAVE", "second-copy"));
        assertEquals("second-copy", await(P2, "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        AppStart.start(intent(P2, "LOAD", "absent"));
        assertEquals("NOT_FOUND", await(P2, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    @Test
    public void loaderFailsOnUnparsableFilesAndStopsWhenCancelled() throws Exception {
        String head = System.currentTimeMillis() + "\tid\tT\t\t\t\t\t\n";
        // Three unparsable contents: empty, a header whose timestamp is not a number, and a valid
        // header followed by a track line of only two fields.
        for (String junk : new String[]{"", "x\tid\tT\t\t\t\t\t\n", head + "two\tfields\n"}) {
            write("junk", junk);
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "junk");
            assertTrue(loader.isFailed());
            assertNull(loader.getPlaylist(app));
        }
        write("good", head);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Presetting CANCELLED makes load stop even on a valid file, leaving no playlist.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(app, "good");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
    }

    @Test
    public void expanderStopsWhenCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "X");
        // Cancelling before expand yields a playlist with no tracks although each array holds one
        // entry.
        expander.cancel();
        String[] a = {"a"};
        assertEquals(0, expander.expand(a, a, a, a).toPlaylist().tracks.size());
        assertTrue(expander.isCancelled());
    }
}
