/*
 * A plain holder whose fields stay null until someone sets them.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * The metadata read from a track's file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
}
