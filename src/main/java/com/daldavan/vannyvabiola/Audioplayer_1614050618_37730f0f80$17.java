package com.daldavan.vannyvabiola;

/**
 * Fills the track fields for one item. Title and description always come from the item, and only
 * artist, album and genre come from trackInfo.
 */
final class Audioplayer_1614050618_37730f0f80$17 implements TrackInfoListener {
    final Audioplayer_1614050618_37730f0f80 this$0;
    final AudioItem val$item;

    Audioplayer_1614050618_37730f0f80$17(Audioplayer_1614050618_37730f0f80 activity, AudioItem audioItem) {
        this$0 = activity;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 is shown only after trackInfoLoaded is set.
        this$0.removeDialog(3);
        Audioplayer_1614050618_37730f0f80.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackGenre = trackInfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1614050618_37730f0f80.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        Audioplayer_1614050618_37730f0f80.access$5500(this$0);
        this$0.showDialog(2);
    }
}
