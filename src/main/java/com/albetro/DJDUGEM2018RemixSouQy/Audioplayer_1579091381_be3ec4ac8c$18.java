package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * An inner class used as a callback for Audioplayer_1579091381_be3ec4ac8c.
 */
final class Audioplayer_1579091381_be3ec4ac8c$18 implements Runnable {
    final Audioplayer_1579091381_be3ec4ac8c owner;
    final AudioItem item;

    Audioplayer_1579091381_be3ec4ac8c$18(Audioplayer_1579091381_be3ec4ac8c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Path without metadata: title and description come from the item, every other field is
        // emptied, and dialog 2 still opens.
        owner.removeDialog(3);
        Audioplayer_1579091381_be3ec4ac8c.access$5300(owner);
        Audioplayer_1579091381_be3ec4ac8c.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        Audioplayer_1579091381_be3ec4ac8c.access$5100(owner);
        // Marked as loaded even though no metadata was obtained.
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
