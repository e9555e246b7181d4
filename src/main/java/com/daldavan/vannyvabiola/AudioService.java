/*
 * Plays one local file at a time as a foreground service. onStartCommand handles PLAY intents: it
 * compares FROM_URI with the URL playing and releases any MediaPlayer. It then either stops, or
 * builds a new player for PATH and titles the notification through titleOf() and the static
 * playlist set by setPlaylist or onPlaylistExpanded. onCompletion and a failed preparation call
 * stopSelf, and onDestroy releases the player.
 */
package com.daldavan.vannyvabiola;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a cached track in the foreground. A PLAY intent names the track by its URL (FROM_URI) and
 * its cached file (PATH): it starts that track, switches to it from another one, or stops the
 * track if it is the one playing. The service stops when the track ends.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    /** The playlist kept by the playlist managers; its tracks give the titles shown. */
    private static volatile Playlist playlist;

    /**
     * Non-null only between a PLAY set-up and release(); onStartCommand reads it to tell whether a
     * track is playing.
     */
    private MediaPlayer player;
    /** The URL of the track playing. */
    private String url;

    static void setPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels are required from Android O (API level 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.daldavan.vannyvabiola.AudioService.action.PLAY".equals(intent.getAction())) {
            String from_uri = intent.getStringExtra("com.daldavan.vannyvabiola.extra.FROM_URI");
            // Computed before release(), which nulls player. If A is playing, PLAY A gives true
            // and stops; PLAY B gives false and switches to B.
            boolean playing = player != null && from_uri.equals(url);
            release();
            if (playing) {
                // PLAY for the track that is playing stops it.
                stopSelf();
                return START_NOT_STICKY;
            }
            url = from_uri;
            // The service goes to the foreground before preparing, with the track's title.
            startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, "audio_player")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(titleOf(from_uri))
                    .build());
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            try {
                player.setDataSource(intent.getStringExtra("com.daldavan.vannyvabiola.extra.PATH"));
                // prepare is synchronous, so start follows directly on the main thread.
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A file that cannot be opened ends the service, and its notification goes with
                // it.
                stopSelf();
            }
        }
        // The system does not restart the service after killing it; intents with any other action
        // are ignored.
        return START_NOT_STICKY;
    }

    /** The title of the kept playlist's track with this URL, else the URL's last path segment. */
    private static String titleOf(String url) {
        // Read once, so a concurrent setPlaylist cannot swap the list mid-loop. A URL ending in
        // /x/song.mp3 that no track has gives song.mp3.
        Playlist current = playlist;
        if (current != null)
            for (AudioItem track : current.tracks)
                if (url.equals(track.url))
                    return track.title;
        return Uri.parse(url).getLastPathSegment();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // stopSelf leads to onDestroy, which releases the player.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
