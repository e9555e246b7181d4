/*
 * Robolectric test that plays tracks through AudioService by start intents and checks the
 * foreground notification's title, the stop on a repeated track and the stop at the track's end.
 */
package com.daldavan.vannyvabiola;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static Intent play(String url) {
        // The path is the cache directory plus the URL's hash, and the shadow media player is told
        // it lasts 1000 ms with no preparation delay, so the service can prepare it without a real
        // file.
        String path = RuntimeEnvironment.getApplication().getCacheDir() + "/" + url.hashCode();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return new Intent("com.daldavan.vannyvabiola.AudioService.action.PLAY", null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra("com.daldavan.vannyvabiola.extra.FROM_URI", url).putExtra("com.daldavan.vannyvabiola.extra.PATH", path);
    }

    static String title(AudioService service) {
        return shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString();
    }

    static void awaitStopped() {
        AppStart.settle(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppStart.service(AudioService.class) == null;
            }
        }, 5000);
    }

    @Test
    public void playSwitchesStopsAndEndsWithTheTrack() {
        AppStart.newProcess();
        Playlist playlist = new Playlist("p", "P");
        playlist.tracks.add(new AudioItem("http://h/morning.mp3", "Morning", null, null));
        AudioService.setPlaylist(playlist);
        AudioService service = (AudioService) AppStart.start(play("http://h/morning.mp3"));
        assertEquals("Morning", title(service));
        // Another track switches; a track the playlist lacks is named by its file.
        AppStart.start(play("http://h/river.mp3"));
        assertEquals("river.mp3", title(service));
        // Starting the track already playing stops the service instead of restarting it.
        AppStart.start(play("http://h/river.mp3"));
        awaitStopped();

        // The end of the track stops the service.
        service = (AudioService) AppStart.start(play("http://h/morning.mp3"));
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Advancing the main looper by the registered 1000 ms reaches the track's end, which must
        // then stop the service that had not stopped itself before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        awaitStopped();
    }
}
