package com.daldavan.vannyvabiola;

/**
 * Fills the same fields as the null-trackInfo case, with artist, album, genre and comment blank,
 * and still marks the track info as loaded.
 */
final class Audioplayer_1614050618_37730f0f80$18 implements Runnable {
    final Audioplayer_1614050618_37730f0f80 this$0;
    final AudioItem val$item;

    Audioplayer_1614050618_37730f0f80$18(Audioplayer_1614050618_37730f0f80 activity, AudioItem audioItem) {
        this$0 = activity;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1614050618_37730f0f80.access$5300(this$0);
        Audioplayer_1614050618_37730f0f80.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1614050618_37730f0f80.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
