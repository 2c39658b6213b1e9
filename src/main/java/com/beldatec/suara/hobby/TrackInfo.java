/*
 * Gathers the title, artist, album and year tags of a track from a MediaMetadataRetriever whose
 * data source is already set; any single tag may be null.
 */
package com.beldatec.suara.hobby;

import android.media.MediaMetadataRetriever;

/** The tags of a track */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The tags that the retriever read from its data source, or null when it read none */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returns null only when all four tags are missing, so a non-null result has at least one
        // tag set.
        boolean none = info.title == null && info.artist == null && info.album == null && info.year == null;
        return none ? null : info;
    }
}
