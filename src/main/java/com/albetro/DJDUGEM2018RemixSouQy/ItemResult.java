/*
 * Immutable pair set by the package-private constructor, so only code in this package builds
 * results.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * What TrackInfoLoader found for a track: the file to read its metadata from (null when there is
 * nothing to read), or the error code of a failed lookup.
 */
public class ItemResult {
    public final String path;
    public final int error;

    ItemResult(String path, int error) {
        this.path = path;
        this.error = error;
    }
}
