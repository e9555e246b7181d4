/*
 * Robolectric tests of the audio cache: the service that keeps a map of cached URLs for the
 * current cache file, the loader, saver and updater services that move that map to and from app
 * storage, and the map itself. Each test starts from AppStart.newProcess. It drives the service by
 * intents or direct calls, then waits through AppStart.settle on the local broadcasts collected in
 * got or on state. The map tests need no service and check its size limit, merge and stream format
 * directly.
 */
package com.daldavan.vannyvabiola;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name used here; the receiver strips it, so events read as
     * "Component.broadcast.ACTION:name".
     */
    private static final String P = "com.daldavan.vannyvabiola.";
    private final Application app = RuntimeEnvironment.getApplication();
    // Each broadcast as "Component.broadcast.ACTION:name", the name being its FILENAME, FROM_URI or KEY
    private final List<String> got = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        AppStart.newProcess();
        // The broadcasts carry category DEFAULT, which a filter without it does not match
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"AudioCache.broadcast.SAVED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR", "AudioCacheSaver.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.ERROR"})
            filter.addAction(P + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // The event name prefers FILENAME, then FROM_URI, then KEY, so a cache-file event,
                // a per-URL event such as DELETED and an updater event each end in the value the
                // tests expect.
                String name = i.getStringExtra(P + "extra.FILENAME");
                name = (name != null) ? name : i.getStringExtra(P + "extra.FROM_URI");
                got.add(i.getAction().substring(P.length()) + ":" + ((name != null) ? name : i.getStringExtra(P + "extra.KEY")));
            }
        }, filter);
    }

    /**
     * Starts AudioCacheService with "AudioCache.action." plus the given name and one extra, whose
     * value may be null as for START, and returns the instance AppStart reports.
     */
    private AudioCacheService start(String action, String extra, String value) {
        return (AudioCacheService) AppStart.start(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    /** Starts the service on the cache file, once its loader has run. */
    private AudioCacheService startOn(String filename) {
        AudioCacheService s = start("START", "FILENAME", null);
        s.setCurrentFile(filename);
        AppStart.settle(null, 5000);
        return s;
    }

    /**
     * Waits up to 10000 ms for the exact event string and, on timeout, rethrows with the events
     * received so far, so a failure shows what did arrive.
     */
    private void await(String event) {
        try {
            AppStart.settle(() -> got.contains(event), 10000);
        } catch (AssertionError e) {
            throw new AssertionError(event + " not in " + got);
        }
    }

    /** Caches url the way the main screen sees a finished download: its file, flag and status. */
    private static String cache(AudioCacheService s, String url) throws IOException {
        // The file goes at the path the service derives from the URL, with its parent directories
        // made first; one byte is enough for it to exist.
        File file = new File(s.getItemPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        s.setItemFlag(url, true);
        s.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADED);
        return file.getPath();
    }

    @Test
    public void cachedMapSurvivesSaveNewServiceAndLoad() throws IOException {
        AudioCacheService s = startOn("t1");
        String path = cache(s, "http://h/t1.mp3");
        // t1 is the current file, so SAVE_CACHE with no FILENAME saves it and the event is named
        // t1.
        start("SAVE_CACHE", "FILENAME", null);
        await("AudioCache.broadcast.SAVED:t1");
        // Taking the instance out of AppStart's registry and destroying it lets the next START
        // create a new service.
        AppStart.services.remove(AudioCacheService.class).destroy();

        // A new process has no map in memory
        AudioCacheService.registerCache("t1", new AudioCacheMap(9, null));
        // With an empty map registered for t1, the new service reports the URL uncached until
        // LOAD_CACHE reads the saved file back; the path must then equal the one written before
        // the save.
        AudioCacheService fresh = start("START", "FILENAME", null);
        fresh.setCurrentFile("t1");
        assertFalse(fresh.isCached("http://h/t1.mp3"));
        start("LOAD_CACHE", "FILENAME", null);
        AppStart.settle(() -> fresh.isCached("http://h/t1.mp3"), 5000);
        assertEquals(path, fresh.getItemPath("http://h/t1.mp3"));
    }

    @Test
    public void setCurrentFileSavesOldMapAndEnsureLoadedMergesIt() throws IOException {
        AudioCacheService s = startOn("a2");
        cache(s, "http://h/a2.mp3");
        // Switching the current file to b2 takes a2's items out of view at once and saves a2's
        // map, reported as SAVED:a2.
        s.setCurrentFile("b2");
        assertFalse(s.isCached("http://h/a2.mp3"));
        await("AudioCache.broadcast.SAVED:a2");

        // The loader reads the saved file; its items are merged and the file deleted
        s.ensureLoaded("a2");
        // Only once the file is gone is the merge known to be done, so the check for a2's URL
        // comes after.
        AppStart.settle(() -> !app.getFileStreamPath("a2").exists(), 5000);
        assertTrue(s.isCached("http://h/a2.mp3"));
    }

    /** A download that queues nothing leaves the foreground at once, saving the changed map. */
    @Test
    public void downloadOfCachedOrEmptyUrlLeavesTheForeground() throws IOException {
        AudioCacheService s = startOn("f7");
        cache(s, "http://h/f7.mp3");
        // A cached URL returns true and an empty one returns false, yet neither queues a download,
        // so the service must have left the foreground and saved f7.
        assertTrue(s.download("http://h/f7.mp3", false, false, null));
        assertFalse(s.download("", false, false, null));
        assertTrue(shadowOf(s).isForegroundStopped());
        await("AudioCache.broadcast.SAVED:f7");
    }

    @Test
    public void deleteRemovesCachedFile() throws IOException {
        AudioCacheService s = start("START", "FILENAME", null);
        String path = cache(s, "http://h/d.mp3");
        // DELETE names the item by FROM_URI, so its event ends in the URL; both the file and the
        // cached flag must be gone.
        start("DELETE", "FROM_URI", "http://h/d.mp3");
        await("AudioCache.broadcast.DELETED:http://h/d.mp3");
        assertFalse(new File(path).exists());
        assertFalse(s.isCached("http://h/d.mp3"));
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsFile() throws IOException {
        // A local server on a port the system picks answers every path with three zero bytes typed
        // audio/mpeg, enough for the download to succeed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, 3);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[3]);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/u.mp3";
        try {
            AudioCacheService s = startOn("a5");
            s.download(url, false, false, null);
            // The switch to b5 comes while the download may still run; its completion must still
            // be written to a5, the file that was current when it began.
            s.setCurrentFile("b5");
            await("AudioCache.broadcast.DOWNLOADED:" + url);
        } finally {
            server.stop(0);
        }
        // Reading a5 into a new map checks the stored record rather than the service's memory.
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.read(app.openFileInput("a5"));
        assertTrue(saved.isCached(url));
        assertTrue(new File(saved.getItemPath(url)).exists());
    }

    @Test
    public void storageServicesReportErrors() throws IOException {
        // A loader given a name with no file reports FILE_NOT_FOUND, and one whose file holds text
        // that is not a map reports ERROR.
        AppStart.start(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "none6"));
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND:none6");
        Files.write(app.getFileStreamPath("bad6").toPath(), "not a map".getBytes());
        AppStart.start(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "bad6"));
        await("AudioCacheLoader.broadcast.ERROR:bad6");
        // The saver and the updater given none6 both report ERROR; the updater's event is named by
        // its KEY, since its broadcast carries neither FILENAME nor FROM_URI.
        AppStart.start(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "none6"));
        await("AudioCacheSaver.broadcast.ERROR:none6");
        AppStart.start(new Intent(app, AudioCacheUpdater.class).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "none6")
                .putExtra(P + "extra.KEY", "k6").putExtra(P + "extra.PATH", "/p"));
        await("AudioCacheUpdater.broadcast.ERROR:k6");
    }

    @Test
    public void mapRules() throws IOException {
        List<String> told = new ArrayList<>();
        // A map of at most 2 items whose removal listener records each dropped key and its flag,
        // while statusListener records status changes.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> told.add("deleted " + key + " " + ok));
        map.statusListener = (key, status) -> told.add(key + " " + status);
        // The path is made from the URL, one per URL, and stays once the item is known
        String path = map.getItemPath("http://h/x");
        assertNotEquals(path, map.getItemPath("http://h/y"));
        map.setItemStatus("http://h/x", CacheItem.ItemStatus.QUEUED);
        map.setItemStatus("http://h/x", CacheItem.ItemStatus.DOWNLOADED);
        assertEquals(path, map.getItemPath("http://h/x"));

        // Past the size the least recently used item is dropped, and its file deleted
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[]{1});
        // Trace with size 2: x and y are added, reading x makes y least recent, adding z drops y,
        // then adding w drops x, whose file exists, so its removal reports true and the file is
        // deleted.
        map.setItemFlag("http://h/x", true);
        map.setItemFlag("http://h/y", false);
        map.getItem("http://h/x");
        map.setItemFlag("http://h/z", false);
        assertFalse(map.hasItem("http://h/y"));
        map.setItemFlag("http://h/w", false);
        // The removal report is awaited rather than assumed immediate. setItemFlag produces no
        // status report, so the only entries are x's two statuses and its removal.
        AppStart.settle(() -> told.size() == 3, 5000);
        assertEquals(Arrays.asList("http://h/x QUEUED", "http://h/x DOWNLOADED", "deleted http://h/x true"), told);
        assertFalse(new File(path).exists());

        // Merge adds what is missing; a downloaded item wins over one that is not
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setItemFlag("http://h/z", true);
        other.setItemFlag("http://h/w", false);
        other.setItemFlag("http://h/v", false);
        map = new AudioCacheMap(9, null);
        map.setItemFlag("http://h/w", true);
        map.setItemFlag("http://h/z", false);
        // other's z is downloaded while map's is not, so z becomes cached; map's w is downloaded
        // and stays so over other's; v, absent from map, is added.
        map.merge(other);
        assertTrue(map.isCached("http://h/z") && map.isCached("http://h/w") && map.hasItem("http://h/v"));
    }

    @Test
    public void cacheFileRoundTrip() throws IOException {
        AudioCacheMap map = new AudioCacheMap(9, null);
        // a is queued with size 5; b is downloaded to /music/b and then given size 7.
        map.setItemSizeAndStatus("http://h/a", 5, CacheItem.ItemStatus.QUEUED);
        map.setItemDownloaded("http://h/b", "/music/b");
        map.setItemSize("http://h/b", 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap read = new AudioCacheMap(9, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        // A queued item reads back as READY with its size and derived path, while a downloaded
        // item keeps DOWNLOADED, its size and its given path.
        assertEquals(CacheItem.ItemStatus.READY, read.getItemStatus("http://h/a"));
        assertEquals(5, read.getItem("http://h/a").size);
        assertEquals(map.getItemPath("http://h/a"), read.getItemPath("http://h/a"));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, read.getItemStatus("http://h/b"));
        assertEquals(7, read.getItem("http://h/b").size);
        assertEquals("/music/b", read.getItemPath("http://h/b"));
    }
}
