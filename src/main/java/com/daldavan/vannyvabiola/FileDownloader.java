/*
 * Runs queued download requests one at a time on the IntentService worker. Each request streams a
 * URL into a .part file beside the target, which is renamed into place only when complete. Cancels
 * skip the queue: onStartCommand records a timestamp per URL on the main thread. The worker
 * compares each request's own timestamp with it before starting and after every buffer read. Each
 * step goes out as a local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR and which carries all the request's extras.
 */
package com.daldavan.vannyvabiola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * Service that downloads one URL at a time into a file, reporting through local broadcasts.
 */
public class FileDownloader extends IntentService {

    // Cancel timestamps by URL: requests for that URL made at or before the time are cancelled
    private final Map<String, Long> cancels = Collections.synchronizedMap(new HashMap<String, Long>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL acts here, on the main thread, so it need not wait behind the running download.
        // The running request sees it between buffer reads, a queued one when its turn comes.
        if ("com.daldavan.vannyvabiola.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancels.put(intent.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI"),
                    intent.getLongExtra("com.daldavan.vannyvabiola.extra.TIMESTAMP", System.currentTimeMillis()));
        // The cancel intent still enters the queue, where onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand
        if ("com.daldavan.vannyvabiola.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // A request cancelled while it waited in the queue ends here, before any network access or
        // file write.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }

        File to = new File(intent.getStringExtra("com.daldavan.vannyvabiola.extra.TO_PATH"));
        // Without OVERWRITE a file already at TO_PATH counts as downloaded
        if (!intent.getBooleanExtra("com.daldavan.vannyvabiola.extra.OVERWRITE", false) && to.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        // The file is written to a temporary file next to TO_PATH and moved there only when complete
        File temp = new File(to.getPath() + ".part");
        URLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // Null means success; every failure below sets it, and the single ERROR broadcast at the
        // end reports it.
        String error = null;
        try {
            connection = new URL(intent.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.daldavan.vannyvabiola.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            connection.connect();

            // HTTP errors and unacceptable content types end the download
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() >= 400)
                    error = "HTTP " + http.getResponseCode() + " " + http.getResponseMessage();
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.daldavan.vannyvabiola.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed, lower-cased and without parameters:
            // "Text/HTML; charset=utf-8" is looked up as "text/html", so the list must hold
            // lower-case types.
            if (error == null && type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                error = "Unacceptable content type " + type;

            if (error == null) {
                // getContentLength gives -1 when the length is unknown, and PROGRESS broadcasts
                // then report -1 as TOTAL_BYTES.
                long total = connection.getContentLength();
                long progress = 0;
                in = connection.getInputStream();
                out = new FileOutputStream(temp);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read returns, so a cancel takes effect within one buffer;
                    // the partial file is deleted before CANCELLED is sent.
                    if (isCancelled(intent)) {
                        out.close();
                        temp.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS broadcast follows every write, so a 1 MiB file sends at least
                    // 128 of them (1048576 / 8192).
                    Intent p = event("PROGRESS", intent);
                    p.putExtra("com.daldavan.vannyvabiola.extra.PROGRESS_BYTES", progress);
                    p.putExtra("com.daldavan.vannyvabiola.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(p);
                }
                out.close();
                // The target name appears only once the whole body is on disk, so readers of
                // TO_PATH never see a partial file.
                if (!temp.renameTo(to))
                    error = "Unable to move " + temp + " to " + to;
            }
        } catch (IOException e) {
            // Connection and stream failures end in the same ERROR broadcast as HTTP and
            // content-type errors.
            error = e.toString();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                // Nothing more to report
            }
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }

        if (error != null) {
            // The .part file may hold part of the body after a failed read or rename, so it is
            // deleted before ERROR is sent.
            temp.delete();
            Intent e = event("ERROR", intent);
            e.putExtra("com.daldavan.vannyvabiola.extra.ERROR_MESSAGE", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(e);
        } else
            broadcast("DOWNLOADED", intent);
    }

    private boolean isCancelled(Intent request) {
        // A request is cancelled when the latest cancel for its URL is at or after its TIMESTAMP,
        // and a request without one counts as 0. For example, a cancel at 1000 stops requests
        // stamped 900 or 1000 but not one stamped 1001.
        Long cancel = cancels.get(request.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI"));
        return cancel != null && request.getLongExtra("com.daldavan.vannyvabiola.extra.TIMESTAMP", 0) <= cancel;
    }

    private Intent event(String name, Intent request) {
        // Every broadcast carries all the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
        // AUTOPLAY, AUTOPLAY_INTENT, ...)
        Intent intent = new Intent("com.daldavan.vannyvabiola.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets each receiver match the event to the request it made.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event(name, request));
    }
}
