/*
 * Runs one HTTP HEAD request on an AsyncTask worker and hands the content type and length to a
 * listener on the main thread. On any failure, doInBackground stores an error code and message in
 * fields and returns null. onPostExecute, which AsyncTask runs after doInBackground has finished,
 * reads those fields. It then calls onErrorCode before onDetailsLoaded.
 */
package com.daldavan.vannyvabiola;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks a track's URL for its media details (HTTP HEAD) off the main thread and answers on it.
 * After a failure onErrorCode comes first, then onDetailsLoaded with null details.
 */
public class Fetcher extends AsyncTask<Void, Void, MediaDetails> {

    public interface FetchListener {
        void onDetailsLoaded(MediaDetails mediaDetails);

        void onErrorCode(String errMsg, int errCode);
    }

    /** An I/O failure; the message is the exception's. */
    static final int ERROR_IO = -1;
    /** A URL that can't be asked for details (not HTTP, or malformed). */
    static final int ERROR_URL = -2;
    /** An HTTP error status; the message is the status line. */
    static final int ERROR_HTTP = -3;

    private final String url;
    private final FetchListener listener;
    /**
     * Written on the worker and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private String errMsg;
    private int errCode;

    public Fetcher(String url, FetchListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected MediaDetails doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            URLConnection c = new URL(url).openConnection();
            // setRequestMethod exists only on HttpURLConnection, so a URL of another scheme fails
            // here with the URL itself as message.
            if (!(c instanceof HttpURLConnection)) {
                errCode = ERROR_URL;
                errMsg = url;
                return null;
            }
            connection = (HttpURLConnection) c;
            connection.setRequestMethod("HEAD");
            if (connection.getResponseCode() >= 400) {
                errCode = ERROR_HTTP;
                // Header field 0 is the status line, for example HTTP/1.1 404 Not Found.
                errMsg = connection.getHeaderField(0);
                return null;
            }
            // getContentLength gives -1 when the server sends no length.
            return new MediaDetails(connection.getContentType(), connection.getContentLength());
        } catch (java.net.MalformedURLException e) {
            errCode = ERROR_URL;
            errMsg = e.getMessage();
        } catch (IOException e) {
            errCode = ERROR_IO;
            errMsg = e.toString();
        } finally {
            // Runs on every path, including the early returns, so no connection is left open.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(MediaDetails details) {
        if (details == null)
            listener.onErrorCode(errMsg, errCode);
        listener.onDetailsLoaded(details);
    }
}
