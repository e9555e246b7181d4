/*
 * Robolectric tests of FileDownloader as driven by AudioCacheService. A local HTTP server supplies
 * audio, HTML and 404 responses, downloads start from DOWNLOAD intents, and listen records the
 * broadcasts they send in events. Tests wait on counts of those events, then check the cache's
 * item status and files. The last test drives FileDownloader directly with a file URI to check how
 * CANCEL's timestamp applies to earlier and later requests.
 */
package com.daldavan.vannyvabiola;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "com.daldavan.vannyvabiola.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        AppStart.newProcess();
        // Serves 3 chunks of audio, or 100 slow ones at */slow, text/html at */html, 404 at */missing
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                String path = x.getRequestURI().getPath();
                int chunks = path.endsWith("slow") ? 100 : 3;
                x.getResponseHeaders().set("Content-Type", path.endsWith("html") ? "text/html; charset=utf-8" : "audio/mpeg");
                x.sendResponseHeaders(path.endsWith("missing") ? 404 : 200, chunks * 8192L);
                try (OutputStream out = x.getResponseBody()) {
                    for (int i = 0; i < chunks; ++i) {
                        out.write(new byte[8192]);
                        out.flush();
                        LockSupport.parkNanos(chunks * 500000L);
                    }
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Records each broadcast's last action segment; PROGRESS once, with whether the notification is up. */
    private void listen(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : names)
            filter.addAction(prefix + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the text after the last dot is kept, so actions from both prefixes share
                // one event list.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // A progress event carries whether the download notification is shown; reading it
                // uses the cache field, so PROGRESS may be listened for only after startCache has
                // set it.
                if (name.equals("PROGRESS"))
                    name += " " + (shadowOf((NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification) != null);
                // When DOWNLOADED arrives with a service start pending, that start's action is
                // recorded first, which is how the autoplay intent is detected.
                if (name.equals("DOWNLOADED") && shadowOf(app).peekNextStartedService() != null)
                    events.add("started " + shadowOf(app).peekNextStartedService().getAction());
                // Because the flag is already part of the name, progress is recorded once per flag
                // value, while every other event is recorded each time.
                if (!name.startsWith("PROGRESS") || !events.contains(name))
                    events.add(name);
            }
        }, filter);
    }

    private void waitFor(final String event, final int count) {
        AppStart.settle(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Counts matching entries, so a test can wait for the second of two events; the
                // limit is 20000 ms.
                return Collections.frequency(events, event) >= count;
            }
        }, 20000);
    }

    private void startCache() {
        AppStart.start(new Intent("com.daldavan.vannyvabiola.AudioCache.action.START", null, app, AudioCacheService.class));
        cache = AppStart.service(AudioCacheService.class);
        listen("com.daldavan.vannyvabiola.FileDownloader.broadcast.", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR");
        listen("com.daldavan.vannyvabiola.AudioCache.broadcast.", "ALREADY_IN_CACHE");
    }

    private Intent download(String url) {
        return new Intent("com.daldavan.vannyvabiola.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url);
    }

    @Test
    public void downloadCachesTrackWithProgressAndAutoplay() {
        startCache();
        String url = url("track.mp3");
        Intent play = new Intent("com.daldavan.vannyvabiola.AudioCache.action.SET_ITEM", null, app, AudioCacheService.class);
        // AUTOPLAY with a pending intent for SET_ITEM on the cache service: the test expects that
        // intent started by the time DOWNLOADED is broadcast.
        AppStart.start(download(url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        waitFor("DOWNLOADED", 1);
        assertTrue(events.toString(), events.containsAll(Arrays.asList("PROGRESS true", "started " + play.getAction())));
        assertTrue(cache.isCached(url));
        // Three 8192-byte chunks give 24576 bytes at the item's path.
        assertEquals(3 * 8192, new File(cache.getItemPath(url)).length());

        // A second request for the cached URL is answered with ALREADY_IN_CACHE instead of a new
        // download.
        AppStart.start(download(url));
        waitFor("ALREADY_IN_CACHE", 1);
    }

    @Test
    public void missingFileAndHtmlEndInError() {
        startCache();
        AppStart.start(download(url("missing")));
        AppStart.start(download(url("page.html")));
        // A 404 and a response typed text/html both count as failures: two ERROR events, ERROR
        // status on both items, no DOWNLOADED.
        waitFor("ERROR", 2);
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(url("missing")).status);
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(url("page.html")).status);
        assertFalse(events.contains("DOWNLOADED"));
    }

    @Test
    public void cancelStopsRunningDownload() {
        startCache();
        String url = url("slow");
        AppStart.start(download(url));
        // Cancelling only after progress with the notification up makes sure the slow download is
        // running; after the cancel, neither the final nor the temporary file may remain.
        waitFor("PROGRESS true", 1);
        cache.cancelDownload(url);
        waitFor("CANCELLED", 1);
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(new File(cache.getItemTempPath(url)).exists());
    }

    @Test
    public void cancelSkipsEarlierRequestsOnlyAndExistingFileIsKept() throws IOException {
        // No startCache here: FileDownloader is started directly and PROGRESS is not listened for,
        // so the unset cache field is never read.
        listen("com.daldavan.vannyvabiola.FileDownloader.broadcast.", "DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR");
        File dir = app.getCacheDir();
        File source = new File(dir, "source");
        File before = new File(dir, "before"), after = new File(dir, "after"), kept = new File(dir, "kept");
        Files.write(source.toPath(), "new".getBytes());
        Files.write(kept.toPath(), "old".getBytes());
        String uri = source.toURI().toString();
        // CANCEL for the source URI carries timestamp 1000; the request stamped 999 is earlier and
        // is skipped, while the two stamped 1001 still run.
        AppStart.start(new Intent("com.daldavan.vannyvabiola.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 1000L));
        for (File to : new File[]{before, after, kept})
            AppStart.start(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
                    .putExtra(X + "TO_PATH", to.getPath()).putExtra(X + "TIMESTAMP", to == before ? 999L : 1001L));
        waitFor("DOWNLOADED", 2);
        // before never appears and kept keeps "old", though both after and kept report DOWNLOADED
        // and only one DOWNLOADING is seen.
        assertEquals(Arrays.asList("CANCELLED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), events);
        assertFalse(before.exists());
        assertEquals("new", new String(Files.readAllBytes(after.toPath())));
        assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
    }
}
