/*
 * A single-method callback, so a lambda can serve as the listener.
 */
package com.beldatec.suara.hobby;

/** Told the tags of a track; info is null when none could be read. Called on the main thread. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
