/*
 * Implementers must handle a null argument, which means no metadata was read.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Answers a track's metadata; null when none could be read.
 */
public interface MetadataCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
