package com.albetro.DJDUGEM2018RemixSouQy;

final
class Audioplayer_1579091308_0114c286e5$18 implements Runnable {
    final Audioplayer_1579091308_0114c286e5 activity;
    final AudioItem item;

    Audioplayer_1579091308_0114c286e5$18(Audioplayer_1579091308_0114c286e5 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as the track-info callback, but without track info: only the title and
        // artwork come from the item. Here access$5500 runs before the fields are set, not after.
        this.activity.removeDialog(3);
        Audioplayer_1579091308_0114c286e5.access$5300(this.activity);
        Audioplayer_1579091308_0114c286e5.access$5500(this.activity);
        this.activity.title = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.year = "";
        this.activity.genre = "";
        this.activity.artwork = this.item.artwork;
        Audioplayer_1579091308_0114c286e5.access$5100(this.activity);
        this.activity.infoLoaded = true;
        this.activity.showDialog(2);
    }
}
