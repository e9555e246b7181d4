package com.daldavan.vannyvabiola;

import android.support.v7.app.AppCompatActivity;

/**
 * SKELETON.
 */
public class Audioplayer_1614050618_37730f0f80 extends AppCompatActivity {
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;

    static void access$3300(Audioplayer_1614050618_37730f0f80 activity, AudioItem item, MediaDetails details) { }
    static void access$5100(Audioplayer_1614050618_37730f0f80 activity) { }
    static void access$5300(Audioplayer_1614050618_37730f0f80 activity) { }
    static void access$5500(Audioplayer_1614050618_37730f0f80 activity) { }
}
