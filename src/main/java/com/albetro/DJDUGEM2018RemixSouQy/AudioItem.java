/*
 * A plain holder for one track's text and address; url may be relative, in which case
 * AudioplayerActivity.trackUrl puts the base address in front of it.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String description;
    public String url;
    public String trackType;

    public AudioItem(String title, String description, String url, String trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }
}
