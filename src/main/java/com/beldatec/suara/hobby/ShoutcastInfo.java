/*
 * Holds the listener counts, bitrate and song title of one stream status; the single shared EMPTY
 * instance means no info, so callers compare with == rather than by field values.
 */
package com.beldatec.suara.hobby;

/** The status of a Shoutcast stream, from its 7.html page */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** Nonzero when the stream is online */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** "No stream info", compared by reference */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song or stream title, "" if none */
    public String getDescription() {
        return songTitle;
    }
}
