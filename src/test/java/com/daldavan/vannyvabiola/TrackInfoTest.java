/*
 * Checks Fetcher against a local HTTP server and the main screen's track info listeners against
 * Robolectric dialogs and toasts. fetch runs one Fetcher and records each callback as a string
 * until onDetailsLoaded arrives, so an error code is listed before the trailing null details. The
 * other tests call the activity's nested listener and runnable classes directly and read the
 * fields, dialogs and toasts they leave behind.
 */
package com.daldavan.vannyvabiola;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fetcher's answers and the main screen's track info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Serves /track.mp3 (audio/mpeg, 1234 bytes) and answers 404 for anything else. */
    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port; the caller reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Any path ending in track.mp3 counts as found, whatever comes before it.
                boolean found = exchange.getRequestURI().getPath().endsWith("track.mp3");
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Only GET gets a body; other methods on a found path get 200 with Content-Length
                // 1234 and no body (length -1), and every other path gets 404 the same way.
                if (found && "GET".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(200, 1234);
                    exchange.getResponseBody().write(new byte[1234]);
                } else {
                    exchange.getResponseHeaders().set("Content-Length", "1234");
                    exchange.sendResponseHeaders(found ? 200 : 404, -1);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static List<String> fetch(String url) {
        final List<String> calls = new ArrayList<String>();
        // A one-element array so the anonymous listener can set it; only onDetailsLoaded ends the
        // wait, so an error alone runs until the 5000 ms limit.
        final boolean[] done = new boolean[1];
        new Fetcher(url, new Fetcher.FetchListener() {
            @Override
            public void onDetailsLoaded(MediaDetails details) {
                calls.add(details == null ? "null" : details.contentType + " " + details.contentLength);
                done[0] = true;
            }

            @Override
            public void onErrorCode(String errMsg, int errCode) {
                calls.add(errCode + " " + errMsg);
            }
        }).execute();
        AppStart.settle(new java.util.function.BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return done[0];
            }
        }, 5000);
        return calls;
    }

    @Test
    public void fetcherReportsDetailsOrAnErrorCodeThenNull() throws IOException {
        HttpServer server = serve();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A found track yields a single details call with the server's type and length.
        assertEquals("[audio/mpeg 1234]", fetch(base + "track.mp3").toString());
        List<String> missing = fetch(base + "missing.mp3");
        // A 404 is reported first as an error carrying the status line, then as null details.
        assertEquals("-3 HTTP/1.1 404 Not Found", missing.get(0));
        assertEquals("null", missing.get(1));
        server.stop(0);
        // After the server stops, the same URL fails to connect with an IO error code, and a file
        // URL is reported with ERROR_URL.
        assertTrue(fetch(base + "track.mp3").get(0).startsWith("-1 java.net.ConnectException"));
        assertTrue(fetch("file:///track.mp3").get(0).startsWith(Fetcher.ERROR_URL + " "));
    }

    @Test
    public void onlyIoAndHttpErrorsKeepTheirMessage() {
        Audioplayer_1614050618_37730f0f80 activity = (Audioplayer_1614050618_37730f0f80) AppStart.launch();
        // The listener gets a null item; only its error path runs here.
        Audioplayer_1614050618_37730f0f80.DetailsListener listener = new Audioplayer_1614050618_37730f0f80.DetailsListener(activity, null);
        listener.onErrorCode("HTTP/1.1 404 Not Found", Fetcher.ERROR_HTTP);
        listener.onErrorCode("file:///track.mp3", Fetcher.ERROR_URL);
        // The URL error leaves lastErrorMessage at the earlier HTTP message, while the IO error
        // below replaces it.
        assertEquals("HTTP/1.1 404 Not Found", activity.lastErrorMessage);
        listener.onErrorCode("java.net.ConnectException", Fetcher.ERROR_IO);
        assertEquals("java.net.ConnectException", activity.lastErrorMessage);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void trackInfoCallbacksFillTheFieldsAndShowDialogTwo() {
        Audioplayer_1614050618_37730f0f80 activity = (Audioplayer_1614050618_37730f0f80) AppStart.launch();
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A title", "A description", "audio/mpeg");
        TrackInfo info = new TrackInfo();
        info.artist = "An artist";
        info.album = "An album";
        info.genre = "A genre";

        activity.showDialog(3);
        new Audioplayer_1614050618_37730f0f80.TagsListener(activity, item).onTrackInfoReceived(info);
        assertTrue(activity.trackInfoLoaded);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog lists the fields in this order, with the unset comment as empty and the
        // item's description last.
        assertEquals("Title: A title\nArtist: An artist\nAlbum: An album\nGenre: A genre\nComment: \n"
                + "Description: A description", shadowOf(dialog).getMessage().toString());

        // Null info clears the fields to empty and yields a dialog 2 that is not the one checked
        // above.
        new Audioplayer_1614050618_37730f0f80.TagsListener(activity, item).onTrackInfoReceived(null);
        assertEquals("", activity.trackArtist);
        assertTrue(shadowOf(activity).getDialogById(2) != dialog);

        activity.trackInfoLoaded = false;
        activity.lastErrorMessage = "HTTP/1.1 404 Not Found";
        // Without cached info the dialog still opens, with empty fields and the last error message
        // as its final line.
        new Audioplayer_1614050618_37730f0f80.NotCachedTrackInfo(activity, item).run();
        assertTrue(activity.trackInfoLoaded);
        assertEquals("", activity.trackGenre);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith("\nHTTP/1.1 404 Not Found"));

        activity.trackInfoLoaded = false;
        activity.showDialog(3);
        // The timeout leaves no dialog 3, keeps trackInfoLoaded false and reports the failure by
        // toast.
        new Audioplayer_1614050618_37730f0f80.TrackInfoTimeout(activity).run();
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.trackInfoLoaded);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
