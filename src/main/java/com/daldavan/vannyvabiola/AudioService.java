package com.daldavan.vannyvabiola;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: to be written (issue "Playlist").
 */
public class AudioService extends Service {
    static void setPlaylist(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
